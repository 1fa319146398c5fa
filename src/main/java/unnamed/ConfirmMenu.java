package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * ConfirmMenu
 * 游戏内菜单
 */
public final class ConfirmMenu extends ScrollList 
{
	/** The game canvas. */
	private GameCanvas	canvas		= null;
	/** The music on/off menu. */
	private MainMenu	musicMenu	= null;
	/** The current selection. */
	public int			selectedItem	= 0;
	/** Menu options: resume, music, back to the title menu. */
	private static final String[] options = {"继续游戏", "音乐设置", "返回主菜单"};
	
	/**
	 * Create the in-game menu.
	 * @param canvas The parent game.
	 */
	public ConfirmMenu(GameCanvas canvas) 
	{
		this.canvas = canvas;
		musicMenu = new MainMenu(canvas);
		posX = 60;
		posY = 70;
	}
	
	/**
	 * Open the menu over the paused fight and take the keys; the music menu comes back here when
	 * it closes.
	 */
	public final void show() 
	{
		visible = true;
		// Clearing the keys stops the press that opened this menu from also acting on its first
		// row.
		canvas.keys = 0;
	}
	
	/**
	 * Handle a key; while the music menu is open it takes the keys.
	 */
	public final void onKey(int keyCode) 
	{
		int keyState = canvas.keys;
		if (!visible) 
		{
			// This menu is hidden while the music menu is open, so keys go there until the music
			// menu calls show() again.
			musicMenu.update();
		}
		// up
		else if ((keyState & 0x100002) != 0) 
		{
			// Up wraps: from row 0 it goes to the last row, 2.
			selectedItem = (selectedItem > 0 ? selectedItem : options.length) - 1;
		} 
		// down
		else if ((keyState & 0x4000040) != 0) 
		{
			selectedItem = (selectedItem + 1) % options.length;
		} 
		// select
		else if ((keyState & 0x800100) != 0 || (keyState & 0x2000) != 0) 
		{
			activateOption(selectedItem);
		} 
		// back to the fight
		else if ((keyState & 0x4000) != 0) 
		{
			activateOption(0);
		}
		// Keys are cleared after handling, so one press acts once.
		canvas.keys = 0;
	}
	
	/**
	 * @param option 0 resume the fight, 1 music menu, 2 back to the title menu.
	 */
	private void activateOption(int option) 
	{
		switch (option) 
		{
			case 0:
				// playState 1 is the running fight, the value the tests check after a resume.
				canvas.playState = 1;
				canvas.enterState(0);
				break;
			case 1:
				// Hiding this menu hands both keys and painting to the music menu.
				visible = false;
				musicMenu.show();
				break;
			case 2:
				canvas.enterState(2);
				break;
			default: break;
		}
	}
	
	/**
	 * Render the menu, or the music menu while it is open.
	 * @param g Graphics.
	 */
	public final void render(Graphics g, int s) 
	{
		if (!visible) 
		{
			musicMenu.render(g, s);
			return;
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xffffff);
		// Rows are the font height plus 4 pixels apart. The marker sits 17 pixels left of the
		// selected row's text and 2 pixels down.
		int h = g.getFont().getHeight() + 4;
		for (int ix = 0; ix < options.length; ix++) 
		{
			g.drawString(options[ix], posX, posY + h * ix, Graphics.TOP | Graphics.LEFT);
			if (ix == selectedItem) 
				g.drawImage(canvas.signImage, posX - 17, posY + h * ix + 2, Graphics.TOP | Graphics.LEFT);
		}
	}
}
