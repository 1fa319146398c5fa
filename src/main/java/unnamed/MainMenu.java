package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MainMenu
 * 游戏主菜单
 */
public final class MainMenu extends ScrollList 
{
	/** The game canvas. */
	private GameCanvas 	canvas 		= null;
	/** Menu option frames. */
	private Sprite		cursor 		= null;
	/** Whether the menu is active. */
	public boolean 		active 		= false;
	/** The current selection. */
	private int 		selected 	= 0;
	/** Number of menu options. */
	private int 		length 		= 2;
	
	/**
	 * Create a main menu for the game.
	 * @param canvas The parent game.
	 */
	public MainMenu(GameCanvas canvas) 
	{
		this.canvas = canvas;
		//Load resources.
		if(cursor==null)
		{
			Image image = ResourceCache.getImage("/tBAA/m1A.png");
			cursor = new Sprite(image,1,2);
			posX = (MainCanvas.screenWidth - image.getWidth())/2;
			// The image holds two stacked frames, so half its height is one option; e.g. screen
			// 208, image 32 high gives (208-16)/2 = 96.
			posY = (MainCanvas.screenHeight-image.getHeight()/2)/2;
			ResourceCache.releaseImage("/tBAA/m1A.png");
		}
	}
	
	/**
	 * Make the menu visible.
	 */
	public final void show() 
	{
		active = true;
		// The cursor starts on the option that toggles the current music state: music on selects
		// option 1, which turns it off.
		selected = canvas.musicOn? 1:0;		
	}
	
	/**
	 * Hide the menu.
	 */
	private void hide() 
	{
		active = false;		
	}
	
	/**
	 * Update the menu.
	 */
	public final void update() 
	{
		// Each direction mask tests two key bits, so either key of the pair triggers the action.
		int keyState = canvas.keys;
		// up
		if ((keyState & 0x100002) != 0) 
		{
			// Moving up from 0 wraps to the last option, length-1.
			selected = (selected > 0 ? selected : length) - 1;
		} 
		// down
		else if ((keyState & 0x4000040) != 0) 
		{
			selected = (selected + 1) % length;
		} 
		// select
		else if ((keyState & 0x800100) != 0 || (keyState & 0x2000) != 0) 
		{			
			activateOption(selected);
		} 
		// back
		else if ((keyState & 0x4000) != 0) 
		{
			hide();
			canvas.gameMenu.show();
		}
	}
    
	/**
	 * Render the menu.
	 * @param g Graphics.
	 */
	public final void render(Graphics g, int s) 
	{
		if (active) 
		{			
			for(int ix=0;ix<length;ix++)
			{
				// Frame ix is the label for option ix; options are drawn 16 pixels apart, matching
				// the frame height.
				cursor.paint(g,ix, posX, posY + 16*ix);
				if(ix == selected) 
					g.drawImage(canvas.signImage,posX - 17,posY + 16*ix + 2,Graphics.TOP | Graphics.LEFT);				
			}
		}
	}
	/**
	 * Activate an option, then return to the in-game menu.
	 * @param option Option index, 0 = music on, 1 = music off.
	 */
	private void activateOption(int option) 
	{
		switch (option) 
		{
			case 0:
				canvas.setMusic(true,false);
				break;
			case 1:
				canvas.setMusic(false,false);
				break;
			default: break;
		}
		hide();
		// Every choice, including an unknown index, closes the menu and returns to the in-game
		// menu.
		canvas.gameMenu.show();
	}
}
