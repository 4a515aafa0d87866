/*
 * Starts the application: loads the sprite sheet, shows a full-screen GameCanvas and runs it, then
 * opens any stored http: link and ends the MIDlet.
 */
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
		// ItemDialog.handleCommand stores a chosen http: link in GameCanvas.url; a failed request
		// clears it.
		if(GameCanvas.url!="") {try {platformRequest(GameCanvas.url);}catch(Exception e){GameCanvas.url="";};}
		destroyApp(true);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
		notifyDestroyed();
		System.gc();
    }
}
