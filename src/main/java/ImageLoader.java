/*
 * Decodes palette-indexed images from the imgs.dat resource and composes them into a cached layout
 * image described by a packed character string.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageLoader {
	// Images and Layouts
	public static Image 			images[] = null;
	public static Image 			currentImage = null;
	/**
	 * Last layout string drawn. drawLayout compares it by reference, so only a different String
	 * object rebuilds currentImage.
	 */
	private static String			currentKey;	
	
	/**
	 * raw lists the needed image numbers as low/high character pairs starting at index 2. Only
	 * those images are decoded and the others are read past. Errors are printed, leaving images
	 * filled as far as loading got.
	 */
	public static void loadImages(String raw) {
		DataInputStream filein = new DataInputStream ( ImageLoader.class.getResourceAsStream("/imgs.dat") );
		try {
			
			for (int i = 0; i < 19; i++){
				filein.read();
			}
			
			int palLength = filein.read();
			
			int iColors[] = new int[ palLength ];
			iColors[0] = 256*256 * filein.read() + 256 * filein.read() + filein.read();
			
			for (int i = 1; i < palLength; i++) 
			{
				// -256*256*256 is 0xFF000000 as an int, so every palette entry but 0 is opaque;
				// entry 0 has no alpha and is transparent.
				iColors[i] = -256*256*256 + 256*256 * filein.read() + 256 * filein.read() + filein.read();
			}
			
			// Counts and indices are two bytes, low byte first: bytes 5 and 1 give 261.
			int numberImages = filein.read() + 256*filein.read();
			// a file cut off before the count keeps no images of the previous file
			images = null;
			images = new Image[numberImages];
			
			int useImages[] = new int[numberImages];
			char [] raws = raw.toCharArray();
			for (int i = 2; i < raw.length(); i += 2) {
				useImages[ raws[i] + raws[i + 1] * 256 ] = 1; 	
			}
			
			for(int i = 0; i < numberImages; i++) 
			{
				int index = filein.read() + 256* filein.read() ;
				
				int width =  filein.read();
				int height = filein.read();
				
				if (useImages[index] == 1) {
					int pixels[] = new int[width * height];
					
					int shift = 0;
					for(int k = 0; k < width * height; k++) 
					{
						int j = filein.read();
						if (j == 0 || shift > 256 - palLength ) { shift = 0; }
	
						pixels[k] = iColors[j - shift];
						shift++;	
					}
					images[index] = Image.createRGBImage(pixels, width, height, true);
				}
				else {
					for(int k = 0; k < width * height; k++) 
					{
						filein.read();
					}
				}
			}
			filein.close();
		}
		catch (Exception e)
		{
			System.err.println("ERROR in Load_Src imgs.dat "+e);
		}
	}
	
	public static void drawLayout(final Graphics g, final String raw)
	{
		Graphics graph;
		char [] raws;
		if (currentKey != raw) {
	    raws = raw.toCharArray();
	    currentImage = Image.createImage(raws[0], raws[1]);
        if (currentImage != null)
        {		
			graph = currentImage.getGraphics();
		} else {
			graph = g;
		}
		graph.setColor(0xe3eff3);
        graph.fillRect(0, 0, raws[0], raws[1]);
		
		for (int i = 0; i < raws[1]; i += 8) 
		{  // paint graph line
			graph.drawRegion(GameCanvas.sprites, 0, 0, 180, 8, Sprite.TRANS_NONE, 0, i, Graphics.LEFT | Graphics.TOP);
		}
		
		// A nonzero colour in chars 2 to 4 covers the lined background with a solid fill.
		if ( raws[2] != 0 || raws[3] != 0 || raws[4] != 0 ) { // paint on chosen color
			graph.setColor(raws[2], raws[3], raws[4]);
        	graph.fillRect(0, 0, raws[0], raws[1]);
		}
		
		for (int i = 6; i < raw.length(); i += 5) 
		{	// paint Images
			// Each entry from index 6 on is five chars: image number low and high, x, y, and the
			// Sprite transform.
			graph.drawRegion(images[ raws[i] + raws[i + 1] * 256 ], 0, 0, images[ raws[i] + raws[i + 1] * 256 ].getWidth(), images[ raws[i] + raws[i + 1] * 256 ].getHeight(), raws[i + 4], raws[i + 2], raws[i + 3], Graphics.LEFT | Graphics.TOP);
		}

		currentKey = raw;
		}
	}   	
}
