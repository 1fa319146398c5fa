/*
 * Fills the screen white and centres a logo while loading runs. run calls the game's loaders in a
 * fixed order and raises elapsed by 10 after most stages, reaching 100 at the end. It then frees
 * the logo and sets the game state to 2. render draws only for the first MainCanvas.splashFrames
 * calls and counts them in frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashScreen
 * 加载画面
 */
public final class SplashScreen extends ScrollList implements Runnable 
{
	public MainCanvas	game 		= null;	
	/** 开始画面已显示的帧数*/
	public int 			frame 		= 0;
	/** Loading progress. */
	public int 			elapsed;
	/** Logo image. */
	public Image 		logo;
	/** Logo x coordinate. */
	public int 			logoX;
	/** Logo y coordinate. */
	public int 			logoY;
	
	/**
	 * 加载界面
	 */
	public SplashScreen(MainCanvas game) 
	{
		this.game = game;
		// getImage returns null when the file can't be read, so this file must exist for the
		// centring below to work.
		logo = ResourceCache.getImage("/tBAA/yd.png");
		logoX = (MainCanvas.screenWidth - logo.getWidth()) / 2;
		logoY = (MainCanvas.screenHeight - logo.getHeight()) / 2;
	}
	
	/**
	 * Dispose of the logo.
	 */
	private void releaseLogo() 
	{
		ResourceCache.releaseImage("/tBAA/yd.png");
		logo = null;
	}	
	/**
	 * 加载资源
	 */
	public final void run() 
	{		
		game.initSplash();
		elapsed += 10;
		
		game.loadImages();
		game.initScreens();
		
		elapsed += 10;
		
		game.initHelp();
		
		elapsed += 10;
		game.initAbout();
		elapsed += 10;
		game.loadMidi();
		elapsed += 10;				
		game.loadAssets();
		elapsed = 100;
		releaseLogo();   
		game.setState(2);
	} 
	
	/**
	 * Render the screen.
	 * @param g Graphics.
	 */
 	public final void render(Graphics g, int  s)
	{
		if (frame < MainCanvas.splashFrames)
		{
			frame++;
			g.setColor(0xffffff);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(logo,logoX,logoY,20);
		}
    } 
}
