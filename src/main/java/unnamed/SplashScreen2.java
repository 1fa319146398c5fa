/*
 * Shows a centred logo on a white screen until a one-shot timer set by show fires and moves the
 * canvas to the menu state; dismiss cancels that timer and releases the logo image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen2 extends ScrollList {
	public MainCanvas game;
	
	public Image	logo;
	public int		logoX;
	public int		logoY;
	
	public SplashScreen2(MainCanvas game) {
		this.game = game;
		
		logo	= ResourceCache.getImage("/tBAA/bbx.png");
		// Centred once, from the fixed screen size.
		logoX	= (MainCanvas.screenWidth - logo.getWidth()) / 2;
		logoY	= (MainCanvas.screenHeight - logo.getHeight()) / 2;
	}
	
	public final void show() {			
		game.scheduleOnce(this, 0, 3000);
	}
	
	public final void dismiss() {		
		// Cancelling keeps the timer from firing after a key has already skipped the splash, which
		// would enter the menu a second time.
		game.cancelRow(this, 0);
		
		ResourceCache.releaseImage("/tBAA/bbx.png");
		logo = null;
	}
	
	public final void render(Graphics g, int frameTick) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.drawImage(logo, logoX, logoY, Graphics.TOP | Graphics.LEFT);	
	}

	// event 0 is the timeout scheduled in show()
	public final void onTimer(int row, int delay) {
		switch (row) {
		case 0:
			dismiss();				
			game.setState(3);
			break;
		}
	}
}
