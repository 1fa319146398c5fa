package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TitleScreen
 * 标题画面
 */
public final class TitleScreen extends ScrollList 
{	
	/** The game canvas. */
	private MainCanvas	game 		= null;
	/** Menu option frames. */
	private Sprite		cursor 		= null;
	/** Full screen image. */
	public Image 		titleImage 	= null;
	public static int optionCount = 8;
	public int cursorPos = 0;
	
	/**
	 * Initialize the title screen.
	 */
	public TitleScreen(MainCanvas g) 
	{
		game = g;
		visible = false;
		posX = 50;
		posY = 5; 
	}
	
	/**
	 * Show the title screen.
	 */
	public final void show() 
	{
		visible = true;
	}	
	/**
	 * Hide the title screen's menu.
	 */
	public final void hide() 
	{
		visible = false;
	}
	
	/**
	 * Load the title screen's imagery.
	 */
	public final void loadImages() 
	{ 
		// Loading is skipped while the title image is held, so repeat calls do not reload.
		if (titleImage == null) 
		{
			Image image = ResourceCache.getImage("/tBAA/m0.png");
			// The sprite keeps the image after its cache entry is released, so only the cache
			// drops it.
			cursor = new Sprite(image,1,16);
			//Dispose.			
			ResourceCache.releaseImage("/tBAA/m0.png");
			/// Full screen image.
			titleImage = ResourceCache.getImage("/tBAA/title.png");
		} 
	}
	
	/**
	 * Release the title screen's imagery.
	 */
	public final void unloadImages() 
	{
		cursor = null;
		ResourceCache.releaseImage("/tBAA/title.png");
		titleImage = null;
	}
	
	/**
	 * Update the title screen.
	 */
	public final void update() 
	{
		if (!visible) return;		
		int keyState = game.keys;
		// up
		if ((keyState & 0x100002) != 0) 
		{
			// Moving up from 0 wraps to optionCount-1; down wraps back to 0.
			cursorPos = (cursorPos > 0 ? cursorPos : optionCount ) - 1;
		} 
		// down
		else if ((keyState & 0x4000040) != 0) 
		{
			cursorPos = (cursorPos + 1) % optionCount;
		} 
		// select
		else if ((keyState & 0x800100) != 0 || (keyState & 0x2000) != 0) 
		{
			game.onMenuChoice(cursorPos);
		} 
		

		// Keys are cleared after handling, so one press acts once and is not repeated on the next
		// update.
		game.keys = 0;
	}
	
	/**
	 * Render the title screen; the selected option uses the frame offset by optionCount.
	 * @param graphics Graphics.
	 */	
	public final void render(Graphics graphics,int subFrame) 
	{		
		int x = posX;
		int y = posY;
		if (visible) 
		{			
			graphics.drawImage(titleImage,0,0,Graphics.LEFT|Graphics.TOP);
			// The marker follows the same 17-pixel row spacing as the option labels, raised 4
			// pixels.
			graphics.drawImage(game.signImage,x - 20, y - 4 + 17*cursorPos,Graphics.LEFT|Graphics.TOP);
			if(cursorPos==0){
				// Each branch draws the same rows, but the selected row uses its frame plus
				// optionCount, the highlighted copy; with optionCount 8 the highlighted frames are
				// 8..15.
				cursor.paint(graphics,0 + optionCount,x,y+0);
				// Rows are listed in screen order, and the fourth row shows frame 7 rather than 3,
				// so row order and frame numbers differ from there on.
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5, x, y + 102);
				cursor.paint(graphics,6, x, y + 119);
			}
			else if(cursorPos==1)
			{
				cursor.paint(graphics,0, x, y);
				cursor.paint(graphics,1 + optionCount, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5, x, y + 102);
				cursor.paint(graphics,6, x, y + 119);				
			}
			else if(cursorPos==2){
				cursor.paint(graphics,0, x, y+0);
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2 + optionCount, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5, x, y + 102); 
				cursor.paint(graphics,6, x, y + 119);
			}
			else if(cursorPos==3){
				cursor.paint(graphics,0, x, y+0);
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				// The fourth row is selected here, so its highlighted frame is 7+8 = 15, the last
				// of the sprite's 16 frames.
				cursor.paint(graphics,7 + optionCount, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5, x, y + 102); 
				cursor.paint(graphics,6, x, y + 119);
			}
			else if(cursorPos==4){
				cursor.paint(graphics,0, x, y+0);
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				// From row five on, the highlighted frame is the row's frame number, one less than
				// the row, plus optionCount.
				cursor.paint(graphics,3 + optionCount, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5, x, y + 102); 
				cursor.paint(graphics,6, x, y + 119);
			}
			else if(cursorPos==5){
				cursor.paint(graphics,0, x, y+0);
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4 + optionCount, x, y + 85);
				cursor.paint(graphics,5, x, y + 102);
				cursor.paint(graphics,6, x, y + 119);
			}
			else if(cursorPos==6){
				cursor.paint(graphics,0, x, y+0);
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5 + optionCount, x, y + 102);
				cursor.paint(graphics,6, x, y + 119);
			}
			else if(cursorPos==7){
				cursor.paint(graphics,0, x, y+0);
				cursor.paint(graphics,1, x, y+17);
				cursor.paint(graphics,2, x, y + 34);
				cursor.paint(graphics,7, x, y + 51);
				cursor.paint(graphics,3, x, y + 68);
				cursor.paint(graphics,4, x, y + 85);
				cursor.paint(graphics,5, x, y + 102);
				cursor.paint(graphics,6 + optionCount, x, y + 119);
			}
		}
	}
}
