package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 加载进度画面
 * LoadingScreen
 */
public final class LoadingScreen implements Runnable 
{		
	private HomeMenu	scene = null;
	private BattleScene		loop = null;
	/** The game font. */
	private Font font = null;
	/** The progress bar target. */
	private short target;
	/** The progress bar width. */
	private short barWidth;
	/** Whether loading is ready. */
	private boolean ready;	
	/**
	 * Create a new LoadingScreen instance.
	 * @param g The current game screen.
	 */
	public LoadingScreen(GameCanvas g) 
	{
		scene = g.transition;
		loop = g.playField;
		font = g.font;
	}
	
	/**
	 * Do all the loading here.
	 */
	public final void run() 
	{			
		// The bar chases target; each loading step raises target by 10 before the jump to 100.
		target = 50;
		barWidth = 10;
		ready = false;					
		/// Sleep.
		try {
			Thread.sleep(100);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		target += 10;
		
		loop.resetRound(); 
		
		target += 10;
		
		loop.loadStage();
		
		target += 10;
		
        loop.clearAttackFlags();
		loop.startRound();
		// ready is set only after the round has started, so the scene cannot switch before the
		// stage is loaded.
		target = 100;
		ready = true;
				
		/// Sleep.
		try {
			Thread.sleep(300);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}	
	/**
	 * Draw the progress bar.
	 * @param g Graphics.
	 */
	public final void drawProgress(Graphics g) 
	{
		g.setFont(font);		
		g.setColor(0xffffff);
		g.drawString("加载中...", 60, MainCanvas.screenHeight - 55, 0);
		g.drawRect((MainCanvas.screenWidth-104)/2, MainCanvas.screenHeight - 34, 104, 7);		
		g.setColor(0xff691e);		
		g.fillRect((MainCanvas.screenWidth-100)/2, MainCanvas.screenHeight - 32, barWidth, 4);		
		// The bar grows 5 pixels per draw call, so it animates toward target; e.g. from 70 to 100
		// takes 6 calls.
		if (barWidth < target) 
		{
			barWidth += 5;
		}
		else if (barWidth >= target && ready) 
		{
			scene.state = 2; 
			scene.runState();
			scene.releaseImages();
		}
	}
}
