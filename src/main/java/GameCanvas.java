/*
 * Runs a small MIDP interface driven by the static state field. run loads the first item, switches
 * to state 2 and then repaints every 10 ms until state is zero or below. paint draws a
 * sprite-sheet frame and then, depending on state, one of four screens: a waiting label (1), a
 * centred main menu (2), a titled menu list (3) or a text page with an optional image overlay (4).
 * Titles, labels and texts come from ItemDialog's static arrays. In states 2 and 3, paint starts
 * GameLoop threads when ItemDialog.currentItem doesn't match the wanted item, and state 3 draws
 * its list only once they agree. keyPressed forwards keys to ItemDialog.handleKey, using mode 1
 * for menus and 0 for pages, and in state 4 it toggles the image overlay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that is also the Runnable for its own repaint thread. Every field is static, so paint,
 * keyPressed and other classes share one copy; ImageLoader reads sprites directly.
 */
public final class GameCanvas extends Canvas implements Runnable
{	// Canvas for drawing
	/**
	 * Screen mode: 1 waiting, 2 main menu, 3 menu list, 4 text page. The run loop exits once this
	 * is zero or below, and paint draws only the frame for any other value.
	 */
	public static int state = 1;
	/**
	 * Item the menu list wants loaded. It is reset to 0 in state 2. When it is nonzero, a page
	 * shows a back label and builds its textOnSelect code from it.
	 */
	public static int selectedItem = 0;
	/**
	 * Set by every paint from the clip and capped at 240 by 320; it stays zero until the first
	 * paint.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/**
	 * Sprite sheet for every frame piece. paint and ImageLoader.drawLayout both draw from it
	 * without a null check, so it must be set before the first repaint.
	 */
	public static Image sprites = null;
	public static String url = "";
	/**
	 * Copied from ItemDialog.menuSelected[0] when key -5 is pressed in state 2.
	 */
	public static int mainMenuSelected;
    /**
     * loading is set true when state 3 starts a GameLoop thread. While it stays true, paint
     * neither starts another thread nor draws the list. showingImage toggles the page image
     * overlay and is cleared by states 2 and 3.
     */
    public static boolean loading = false, showingImage = false;
       
    public final void run()
	{	// Thread body: repaint until state drops to zero
        // Item 0 is loaded before the state switch, so the state 1 waiting screen stays up for the
        // whole load.
        ItemDialog.loadItem(0, 0); 
		state = 2; // Switch to menu state
        while (state > 0)
		{	// Wait for state update
			repaint();	// Show information
			// serviceRepaints blocks until the queued paint has finished, so each pass paints at
			// most once before sleeping.
			serviceRepaints();	// Invoke paint
			try
			{	// Poll every 10 ms
				Thread.sleep(10);
			}
			catch (InterruptedException ex)
			{	// Thread interrupted 
				// An interrupt only cuts the sleep short; the loop goes on until state drops.
				ex.printStackTrace();	// Print stack trace
			}
		}
	}
	
    public final void paint(final Graphics g)
	{	// Draw the interface 
		int i;
		
        // The clip's width and height are taken as the screen size.
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
		// If either side is too large, both are reset. For example, a 320 by 240 clip becomes 240
		// by 320.
		if (screenWidth > 240 || screenHeight > 320)
		{	// Check size of screen
            screenWidth = 240;
        	screenHeight = 320;			
		}
		
        g.setColor(0xeeede9); 
        g.fillRect(0, 0, screenWidth, screenHeight);
		 
		// Side bar tiles are 16 pixels tall, and each one is mirrored onto the right edge. With
		// height 320 they sit at y 120, 136, up to 200, leaving the top and bottom 120 pixels to
		// the 120-pixel corner pieces.
		for (i = 120; i <= screenHeight - 120; i += 16) // Draw background-bar
		{  
            g.drawRegion(sprites, 54, 32, 8, 16, Sprite.TRANS_NONE, 0, i, Graphics.LEFT | Graphics.VCENTER);
            g.drawRegion(sprites, 54, 32, 8, 16, Sprite.TRANS_MIRROR, screenWidth, i, Graphics.RIGHT | Graphics.VCENTER);
        }
		
		// Draw corners
        g.drawRegion(sprites, 0, 0, 54, 120, Sprite.TRANS_NONE, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Every corner reuses the same two regions, a 54 by 120 piece and a 66 by 32 strip beside
        // it. Each is flipped with a per-corner transform and anchored to that corner.
        g.drawRegion(sprites, 54, 0, 66, 32, Sprite.TRANS_NONE, 54, 0, Graphics.LEFT | Graphics.TOP);	
        g.drawRegion(sprites, 0, 0, 54, 120, Sprite.TRANS_MIRROR_ROT180, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRegion(sprites, 54, 0, 66, 32, Sprite.TRANS_MIRROR_ROT180, 54, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.drawRegion(sprites, 0, 0, 54, 120, Sprite.TRANS_MIRROR, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(sprites, 54, 0, 66, 32, Sprite.TRANS_MIRROR, screenWidth-54, 0, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(sprites, 0, 0, 54, 120, Sprite.TRANS_ROT180, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        g.drawRegion(sprites, 54, 0, 66, 32, Sprite.TRANS_ROT180, screenWidth-54, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		
		// States 1 and 2 get the decorative bottom pieces, drawn as mirrored pairs around
		// screenWidth/2. State 1 also stacks extra centred pieces starting 90 pixels above
		// mid-height.
		if (state < 3)
		{	// Draw other images
			g.drawRegion(sprites, 120, 0, 49, 120, Sprite.TRANS_NONE, screenWidth/2-120, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(sprites, 169, 0, 71, 86, Sprite.TRANS_NONE, screenWidth/2-71, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(sprites, 120, 0, 49, 120, Sprite.TRANS_MIRROR, screenWidth/2+71, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			g.drawRegion(sprites, 169, 0, 71, 86, Sprite.TRANS_MIRROR, screenWidth/2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			if (state < 2)	// Only in state 1
			{
				i = screenHeight/2-90;
				g.drawRegion(sprites, 83, 109, 13, 37, Sprite.TRANS_NONE, screenWidth/2, i, Graphics.RIGHT | Graphics.TOP);
				g.drawRegion(sprites, 83, 109, 13, 37, Sprite.TRANS_MIRROR, screenWidth/2, i, Graphics.LEFT | Graphics.TOP);

				g.drawRegion(sprites, 96, 32, 24, 97, Sprite.TRANS_NONE, screenWidth/2, i+37, Graphics.RIGHT | Graphics.TOP);
				g.drawRegion(sprites, 96, 32, 24, 97, Sprite.TRANS_MIRROR, screenWidth/2, i+37, Graphics.LEFT | Graphics.TOP);

				g.drawRegion(sprites, 62, 32, 34, 60, Sprite.TRANS_NONE, screenWidth/2-24, i+43, Graphics.RIGHT | Graphics.TOP);
				g.drawRegion(sprites, 62, 32, 34, 60, Sprite.TRANS_MIRROR, screenWidth/2+24, i+43, Graphics.LEFT | Graphics.TOP);

				g.drawRegion(sprites, 72, 92, 24, 17, Sprite.TRANS_NONE, screenWidth/2-53, i+94, Graphics.RIGHT | Graphics.TOP);
				g.drawRegion(sprites, 72, 92, 24, 17, Sprite.TRANS_MIRROR, screenWidth/2+53, i+94, Graphics.LEFT | Graphics.TOP);
			}
			g.drawRegion(sprites, 169, 86, 71, 60, Sprite.TRANS_NONE, screenWidth/2, screenHeight-25, Graphics.RIGHT | Graphics.BOTTOM);
			g.drawRegion(sprites, 169, 86, 71, 60, Sprite.TRANS_MIRROR, screenWidth/2, screenHeight-25, Graphics.LEFT | Graphics.BOTTOM);
			
                        g.drawRegion(sprites, 0, 120, 66, 25, Sprite.TRANS_NONE, screenWidth/2-30, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                        g.drawRegion(sprites, 0, 120, 66, 25, Sprite.TRANS_MIRROR, screenWidth/2+30, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

                }
		
		// Setup initial variables
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
	// This is the small plain font height. The list and page cases replace it with their title
	// font's height before laying out text.
	int textH = font.getHeight();
		
		// Draw current state
		switch(state)
		{	// Switch state and draw items
			case 3:	//	Draw menu
					showingImage = false;

                        if (ItemDialog.currentMenu >= ItemDialog.menuCount) 
                        ItemDialog.currentMenu = 0;
				
							if (ItemDialog.currentItem!=selectedItem && !loading)
							{	// Start loading of items
								// loading goes true before the thread starts, so the 10 ms
								// repaints that follow neither start more threads nor draw a
								// half-loaded list.
								loading = true;
								new Thread(new GameLoop()).start();								
							}
				
							// Drawn only once ItemDialog.currentItem matches selectedItem and
							// loading is false; until then only the frame shows.
							if (ItemDialog.currentItem==selectedItem && !loading)
							{	// Draw current item
								font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
								g.setFont(font);
	                            g.setColor(0xb97a40);
    	                        // The title is drawn twice: a darker copy one pixel right and
    	                        // down, then the bright one over it, giving a drop shadow. Every
    	                        // label below uses the same pattern.
    	                        g.drawString(ItemDialog.menuTitles[ItemDialog.currentMenu], screenWidth / 2 + 1, 1, Graphics.HCENTER | Graphics.TOP);
        	                    g.setColor(0xf0b418);
            	                g.drawString(ItemDialog.menuTitles[ItemDialog.currentMenu], screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
								textH = font.getHeight();

                                // Draw text items
                                g.setColor(0x404040);
                                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                g.setFont(font);
                                // The text area starts two pixels under the title and sits 16
                                // pixels in from each side. It stops about one small-font line
                                // above the bottom, where the softkey labels go.
                                ItemDialog.drawDialog(g, 1, ItemDialog.currentMenu, font, 16, 2 + textH, screenWidth - 32, screenHeight - textH - font.getHeight(), 0);

								// Bottom Menu
								g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
								g.setColor(0xeeede9);
								g.drawString(ItemDialog.menuLeftLabels[ItemDialog.currentMenu], 8, screenHeight , Graphics.LEFT | Graphics.BOTTOM);
								g.setColor(0x7991c8);
								g.drawString(ItemDialog.menuLeftLabels[ItemDialog.currentMenu], 8, screenHeight-1 , Graphics.LEFT | Graphics.BOTTOM);
								g.setColor(0xeeede9);
								g.drawString(ItemDialog.menuRightLabels[ItemDialog.currentMenu], screenWidth-8, screenHeight , Graphics.RIGHT | Graphics.BOTTOM);
								g.setColor(0x7991c8);
								g.drawString(ItemDialog.menuRightLabels[ItemDialog.currentMenu], screenWidth-8, screenHeight-1 , Graphics.RIGHT | Graphics.BOTTOM);
							}
			break;
			case 2:
			        // Entering the main menu clears selectedItem, so pages opened afterwards show
			        // textSelectLabels instead of the back label.
			        selectedItem = 0;
					showingImage = false;

					if (ItemDialog.currentMenu >= ItemDialog.menuCount) 
					ItemDialog.currentMenu = 0;

					// Starts a GameLoop thread on any paint where ItemDialog.currentItem isn't 0,
					// leaving loading false.
					if (ItemDialog.currentItem != 0 && !loading)
					{	// Start loading of items
						loading = false;
						new Thread(new GameLoop()).start();
					}
					
					// Draw another items
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					g.setFont(font);
					g.setColor(0xf0d7a9);
					
					// Lines get a pitch of font height minus 2, and the block is centred in the
					// height above the bottom 90 pixels. With height 320 and a 16-pixel font,
					// 230/16 gives 14 lines and a 196-pixel block. That puts y at 115 - 98 + 1 =
					// 18 for this light shadow pass at x 21.
					ItemDialog.drawDialog(g, 1, 0, font, 21, 
							(screenHeight-90) / 2 - ((screenHeight-90) / font.getHeight())*(font.getHeight()-2)/2 + 1, 
							screenWidth - 40, 
							((screenHeight-90) / font.getHeight())*(font.getHeight()-2), 1);
					
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					g.setFont(font);
					g.setColor(0x404040);
					
					// Main pass in dark grey, one pixel left of and above the shadow pass: x 20
					// and y 17 in the example above.
					ItemDialog.drawDialog(g, 1, 0, font, 20, 
							(screenHeight-90) / 2 - ((screenHeight-90) / font.getHeight())*(font.getHeight()-2)/2, 
							screenWidth - 40, 
							((screenHeight-90) / font.getHeight())*(font.getHeight()-2), 1);
					
					// Bottom Menu
	    	        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					// Here the label shadow is light blue and the text dark grey, the reverse of
					// the colour scheme in states 3 and 4.
					g.setColor(0xcbdff5);
					g.drawString(ItemDialog.menuLeftLabels[ItemDialog.currentMenu], 8, screenHeight , Graphics.LEFT | Graphics.BOTTOM);
					g.setColor(0x404040);
					g.drawString(ItemDialog.menuLeftLabels[ItemDialog.currentMenu], 8, screenHeight-1 , Graphics.LEFT | Graphics.BOTTOM);
					g.setColor(0xcbdff5);
					g.drawString(ItemDialog.menuRightLabels[ItemDialog.currentMenu], screenWidth-8, screenHeight , Graphics.RIGHT | Graphics.BOTTOM);
					g.setColor(0x404040);
					g.drawString(ItemDialog.menuRightLabels[ItemDialog.currentMenu], screenWidth-8, screenHeight-1 , Graphics.RIGHT | Graphics.BOTTOM);
					 
                    break;
					case 1:	//	Draw waiting text
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					g.setFont(font);
					            g.setColor(0xb97a40);
						 // Fixed label drawn 100 pixels above the bottom, with the same one-pixel
						 // shadow.
						 g.drawString("ждите", screenWidth / 2 + 1, screenHeight - 99, Graphics.HCENTER | Graphics.TOP);
	                        g.setColor(0xf0b418);
		              g.drawString("ждите", screenWidth / 2, screenHeight - 100, Graphics.HCENTER | Graphics.TOP);
				
			break;
			case 4:	// Draw page
					// An out-of-range index wraps to the first text, so textTitles and the other
					// text arrays are read in range.
					if (ItemDialog.currentIndex >= ItemDialog.textCount) 
					ItemDialog.currentIndex = 0;
					
					// Headline texts
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
					g.setFont(font);
                    g.setColor(0xb97a40);
                    g.drawString(ItemDialog.textTitles[ItemDialog.currentIndex], screenWidth / 2 + 1, 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xf0b418);
                    g.drawString(ItemDialog.textTitles[ItemDialog.currentIndex], screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
					textH = font.getHeight();
					
					// Draw content texts
					g.setColor(0x404040);
					font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
					g.setFont(font);
					// Same area as the state 3 list, but passing 0 and the page index instead of 1
					// and the menu index.
					ItemDialog.drawDialog(g, 0, ItemDialog.currentIndex, font, 16, 2 + textH, screenWidth - 32, screenHeight - textH - font.getHeight(), 0);
					
					// Softkeys
					if (ItemDialog.textFlags[ItemDialog.currentIndex] > 0){
						// The left label appears only for texts with a positive flag. keyPressed
						// toggles the overlay on key -6 whatever the flag is.
						g.setColor(0xeeede9);
						g.drawString("образ", 8, screenHeight , Graphics.LEFT | Graphics.BOTTOM);
						g.setColor(0x7991c8);
						g.drawString("образ", 8, screenHeight-1 , Graphics.LEFT | Graphics.BOTTOM);
					}
					// With a nonzero selectedItem, the centre label is the fixed back label and
					// the page's textOnSelect is rewritten on every paint.
					if (selectedItem != 0) {
						g.setColor(0xeeede9);
						g.drawString("назад", screenWidth / 2, screenHeight , Graphics.HCENTER | Graphics.BOTTOM);
						g.setColor(0x7991c8);
						g.drawString("назад", screenWidth / 2, screenHeight-1 , Graphics.HCENTER | Graphics.BOTTOM);
						//set on select
						if (selectedItem > 9) {
							// The code is 3, then the item number padded to two digits, then 000.
							// Item 12 gives 312000, and item 7 gives 307000 through the else
							// branch.
							ItemDialog.textOnSelect[ItemDialog.currentIndex] = "3"+Integer.toString(selectedItem)+"000";
						}
						else {
							ItemDialog.textOnSelect[ItemDialog.currentIndex] = "30"+Integer.toString(selectedItem)+"000";
						}
					}
					else	{
						g.setColor(0xeeede9);
						g.drawString(ItemDialog.textSelectLabels[ItemDialog.currentIndex], screenWidth / 2, screenHeight , Graphics.HCENTER | Graphics.BOTTOM);
						g.setColor(0x7991c8);
						g.drawString(ItemDialog.textSelectLabels[ItemDialog.currentIndex], screenWidth / 2, screenHeight-1 , Graphics.HCENTER | Graphics.BOTTOM);
					}
					
					g.setColor(0xeeede9);
					g.drawString(ItemDialog.textCancelLabels[ItemDialog.currentIndex], screenWidth-8, screenHeight , Graphics.RIGHT | Graphics.BOTTOM);
					g.setColor(0x7991c8);
					g.drawString(ItemDialog.textCancelLabels[ItemDialog.currentIndex], screenWidth-8, screenHeight-1 , Graphics.RIGHT | Graphics.BOTTOM);
					
        			if (showingImage) {
                    	// drawLayout builds the overlay image from the page's textRaw and reuses
                    	// it while that same string is passed. The image is then centred on the
                    	// screen.
                    	ImageLoader.drawLayout(g, ItemDialog.textRaw[ItemDialog.currentIndex]); 
    	                g.drawImage(ImageLoader.currentImage, screenWidth/2-ImageLoader.currentImage.getWidth()/2, screenHeight/2-ImageLoader.currentImage.getHeight()/2, 0);
        	            // Draw frame around image
            	        g.setColor(0xe7cba6);
                	    // Four one-pixel rectangles ring the image, each one pixel further out.
                	    // For a 100-pixel-wide image, the last drawRect with width plus 7 spans
                	    // 108 pixels, four beyond each side.
                	    g.drawRect(screenWidth/2-ImageLoader.currentImage.getWidth()/2-1, screenHeight/2-ImageLoader.currentImage.getHeight()/2-1,
                    	    ImageLoader.currentImage.getWidth()+1, ImageLoader.currentImage.getHeight()+1);
                    	g.setColor(0xb97a40);
	                    g.drawRect(screenWidth/2-ImageLoader.currentImage.getWidth()/2-2, screenHeight/2-ImageLoader.currentImage.getHeight()/2-2,
    	                    ImageLoader.currentImage.getWidth()+3, ImageLoader.currentImage.getHeight()+3);
                    	g.setColor(0xf2e2ce);
	                    g.drawRect(screenWidth/2-ImageLoader.currentImage.getWidth()/2-3, screenHeight/2-ImageLoader.currentImage.getHeight()/2-3,
    	                    ImageLoader.currentImage.getWidth()+5, ImageLoader.currentImage.getHeight()+5);
        	            g.setColor(0xeeede9);
            	        g.drawRect(screenWidth/2-ImageLoader.currentImage.getWidth()/2-4, screenHeight/2-ImageLoader.currentImage.getHeight()/2-4,
                	        ImageLoader.currentImage.getWidth()+7, ImageLoader.currentImage.getHeight()+7);
            		  }
			
			break;
		}
    }
    
    /**
     * Routes keys by state: menus pass mode 1 to ItemDialog.handleKey and pages pass mode 0. Keys
     * in state 1 or any other state are ignored.
     */
    public final void keyPressed(final int keyCode)
    {
		switch (state){
			case 3:
				ItemDialog.handleKey(keyCode, 1);
				break;
			case 2:
				ItemDialog.handleKey(keyCode, 1);
				// Key -5 records the main menu's first selection after handleKey has run, so it
				// sees any change that call made.
				if (keyCode == -5){
					mainMenuSelected = ItemDialog.menuSelected[0];
				}
				break;
			case 4:
				// On a page, -6 opens the overlay. While it is open, any key only closes it and is
				// not passed to handleKey.
				if (keyCode == -6 && !showingImage) {
					showingImage = true;
				} else {
					if (showingImage) {
						showingImage = false;
					} else {	
						ItemDialog.handleKey(keyCode, 0);
					}
				}
				break;
		}
    }

}
