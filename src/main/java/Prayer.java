import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Prayer extends MIDlet {
    private GameCanvas canvas;

    public void startApp() {
		try { GameCanvas.sprites=Image.createImage("/scr.png"); } catch(IOException ex) {ex.printStackTrace();}
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.setFullScreenMode(true);
        canvas.run();
		if(GameCanvas.label!="") {try {platformRequest(GameCanvas.label);}catch(Exception e){GameCanvas.label="";};}
		destroyApp(true);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean arg0) {
		notifyDestroyed();
		System.gc();
    }
}
