/*
 * Draws and handles a full-screen confirmation dialog on top of the menu: show records which menu
 * choice opened it, render paints prompt lines and two bottom labels for the current mode and
 * stage, and onKey acts on key codes -6 and -7. In the exit flow the dialog needs two
 * confirmations: the first -6 only advances stage to 1, after which either key ends the
 * application, -6 first asking the platform to open the site. Backing out hides the dialog and
 * reopens the title screen if the canvas is still in the menu state.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ExitDialog extends ScrollList {
	public MainCanvas game;
	
	/**
	 * Exit confirmation step: 0 shows the plain question, 1 the second page; only onKey raises it
	 * and nothing here lowers it.
	 */
	public int stage = 0;
	/**
	 * The menu choice passed to show; only 3 is handled specially, any other value follows the
	 * exit flow.
	 */
	public int mode = 0;
	
	public ExitDialog(MainCanvas game) {
		this.game	= game;
		visible		= false;
	}
	
	private void hide() {
		visible = false;
	}
	
	public final void show(int choice) {
		visible	= true;
		// Clears the canvas key bitmask that keyReleased maintains, so no key state from before
		// the dialog remains.
		game.keys = 0;
		mode = choice;
	}
	
	public final void render(Graphics g, int frameTick) {
		if (visible) {
			g.setColor(0x000000);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			
			// A wide CJK glyph's width serves as the per-character width for centring: a line of n
			// characters starts at (screenWidth - n*w)/2, e.g. with w of 12 on the 176-pixel
			// screen a 6-character line starts at x=52.
			int w = g.getFont().charWidth('啊');
			int h = g.getFont().getHeight();
			
		// mode 3 asks to visit the web site, any other mode confirms exiting
		if (mode == 3) {
	g.drawString("你确定要访问", (MainCanvas.screenWidth - 6 * w) / 2, MainCanvas.screenHeight / 3 - 5, Graphics.TOP | Graphics.LEFT);
	g.drawString("游戏网", (MainCanvas.screenWidth - 3 * w) / 2, MainCanvas.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
	g.drawString("并退出游戏吗？", (MainCanvas.screenWidth - 7 * w) / 2, MainCanvas.screenHeight / 3 + 20 + h, Graphics.TOP | Graphics.LEFT);
		}
		else {
		if (stage == 0)
			g.drawString("确定退出", (MainCanvas.screenWidth - 4 * w) / 2, MainCanvas.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);		
		else {
	g.drawString("更多精彩游戏，", (MainCanvas.screenWidth - 7 * w) / 2, MainCanvas.screenHeight / 3 - 5, Graphics.TOP | Graphics.LEFT);
	g.drawString("尽在游戏网", (MainCanvas.screenWidth - 5 * w) / 2, MainCanvas.screenHeight / 3 + 20, Graphics.TOP | Graphics.LEFT);
	g.drawString("www.games.example/wap", (MainCanvas.screenWidth - 9 * w) / 2, MainCanvas.screenHeight / 3 + 20 + h + 5, Graphics.TOP | Graphics.LEFT);
		}
		} //if
						
			//buttons
		if (mode == 3) {
			// Labels sit on the bottom row, one flush left at x=0 and one right-aligned by
			// subtracting its character count times w.
			g.drawString("确定", 0, MainCanvas.screenHeight - h, Graphics.TOP | Graphics.LEFT);
			g.drawString("返回", MainCanvas.screenWidth - 2 * w, MainCanvas.screenHeight - h, Graphics.TOP | Graphics.LEFT);
		}
		else {
		if (stage == 0) {
			g.drawString("是", 0, MainCanvas.screenHeight - h, Graphics.TOP | Graphics.LEFT);
			g.drawString("否", MainCanvas.screenWidth - w, MainCanvas.screenHeight - h, Graphics.TOP | Graphics.LEFT);
		}
		else {
			g.drawString("确定", 0, MainCanvas.screenHeight - h, Graphics.TOP | Graphics.LEFT);
			g.drawString("退出", MainCanvas.screenWidth - 2 * w, MainCanvas.screenHeight - h, Graphics.TOP | Graphics.LEFT);			
		}
		} //if
		}
	}

	public final void onKey(int keyCode) {
		if (!visible)
			return;
		
		// In mode 3 this opens the site and closes at once; in the exit flow the first press only
		// moves to stage 1 and the second opens the site and closes.
		if (keyCode == -6) {
			try {
				if (mode == 3) {
					game.midlet2.platformRequest("http://www.games.example/wap");
					game.midlet2.destroyApp(true);
					game.midlet2.notifyDestroyed();					
				}
				else {
				if (stage == 0)
					stage++;
				else {				
					game.midlet2.platformRequest("http://www.games.example/wap");
					
					game.midlet2.destroyApp(true);
					game.midlet2.notifyDestroyed();
				}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// The player confirmed leaving, so a failed request still ends the game.
				game.midlet2.destroyApp(true);
				game.midlet2.notifyDestroyed();
			}
		}
		else if (keyCode == -7) {			
			// Backing out restores the title screen only when the canvas is in menu state 3; on
			// the second exit page this key closes without the platform request.
			if (mode == 3) {
				hide();
				if (MainCanvas.state == 3)
					game.menu.show();
			}
			else {
			if (stage == 0) {
				hide();				
				if (MainCanvas.state == 3)
					game.menu.show();				
			}
			else {
				game.midlet2.destroyApp(true);
				game.midlet2.notifyDestroyed();
			}
			} //if
		}
	}
}
