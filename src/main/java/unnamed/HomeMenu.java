package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HomeMenu
 * 过渡画面: 选择人物, 加载, 回合开场, 回合结果
 */
public final class HomeMenu 
{
	/** The game canvas. */
	private GameCanvas		game		= null;
	/** Fighter heads, the six cells of barhead.png. */
	private Sprite			heads		= null;
	/** The loading thread. */
	private LoadingScreen	loader		= null;
	/** The game font. */
	private Font			font		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 0 fighter select, 1 loading, 2 round intro, 3 round result. */
	public int				state		= 0;
	/** The state start() shows. */
	public int				mode		= 0;
	/** The fighter under the cursor. */
	private int				cursor		= 0;
	/** Intro step: 0 round number, 1 start call. */
	private int				introStep	= 0;
	/** Fighter names, in the order of the help text. */
	private static final String[] names = {"圣殿角斗士", "黎明之鬼", "巨臂红魔", "英之烈鸟", "雷厉战神", "乐之死神"};
	
	public HomeMenu(GameCanvas game) 
	{
		this.game = game;
	}
	
	/**
	 * Load the fighter heads.
	 */
	public final void loadImages() 
	{
		// The heads load only once per fighter select. releaseImages() clears them, so the next
		// select loads them again.
		if (heads == null) 
		{
			Image image = ResourceCache.getImage("/other/barhead.png");
			heads = new Sprite(image, 3, 2);
			ResourceCache.releaseImage("/other/barhead.png");
		}
	}
	
	/**
	 * Release the fighter heads.
	 */
	public final void releaseImages() 
	{
		heads = null;
	}
	
	/**
	 * Enter the current state.
	 */
	public final void runState() 
	{
		switch (state) 
		{
			case 0:
				loadImages();
				break;
			case 1:
				loader = new LoadingScreen(game);
				// Loading runs on its own thread. Meanwhile paint shows its progress through
				// drawProgress.
				new Thread(loader).start();
				break;
			case 2:
				introStep = 0;
				break;
			case 3:
				// A knocked-out player left phase at 2; the result screen takes keys.
				game.phase = 1;
				break;
		}
	}
	
	/**
	 * Show the state mode names, the round result at the end of a round.
	 */
	public final void start() 
	{
		state = mode;
		runState();
	}
	
	public final void handleKeys() 
	{
		int keyState = game.keys;
		// The cursor 0..5 lays out as paint draws it: column i % 3, row i / 3. Adding 3 mod 6
		// keeps the column and swaps the row, e.g. 4 -> 1 and 1 -> 4.
		if (state == 0) 
		{
			// left / right step through the six fighters, up / down change the row
			if ((keyState & 0x400004) != 0) 
				cursor = (cursor > 0 ? cursor : names.length) - 1;
			else if ((keyState & 0x1000020) != 0) 
				cursor = (cursor + 1) % names.length;
			else if ((keyState & 0x100002) != 0 || (keyState & 0x4000040) != 0) 
				cursor = (cursor + 3) % names.length;
			else if ((keyState & 0x800100) != 0 || (keyState & 0x2000) != 0) 
				choose();
			else if ((keyState & 0x4000) != 0) 
				game.enterState(2);
		} 
		else if (state == 3 && (keyState & 0x2000) != 0) 
		{
			goOn();
		}
		// Keys are cleared after handling, so one press acts once.
		game.keys = 0;
	}
	
	/**
	 * Take the fighter under the cursor and the first free opponent.
	 */
	private void choose() 
	{
		BattleScene field = game.playField;
		// A changed pick loads its sheets anew in resetRound.
		if (field.playerMoveId != cursor) 
			field.player.clearAnims();
		field.playerMoveId = (byte)cursor;
		// The player's own pick is marked used first, so nextFreeFighter never returns it as the
		// opponent.
		field.fighterUsed[cursor] = true;
		load(field.nextFreeFighter());
	}
	
	/**
	 * Load the fight against opponent, in the opponent's arena.
	 */
	private void load(int opponent) 
	{
		game.playField.opponentMoveId = (byte)opponent;
		// The opponent index also picks the arena.
		game.mode = (byte)opponent;
		game.playState = 3;
		state = 1;
		runState();
	}
	
	/**
	 * After a round result: the next round, the next story fight or the ending.
	 */
	private void goOn() 
	{
		BattleScene field = game.playField;
		// The match is best of three. A side with two wins ends it, and 1 : 1 plays a third round.
		// In the story (menuChoice 1) a won match moves on through startSecondStage; any other end
		// goes to the ending.
		if (field.playerWins < 2 && field.opponentWins < 2) 
		{
			field.startRound();
			state = 2;
			runState();
		} 
		else if (game.menuChoice == 1 && field.playerWins >= 2) 
			game.startSecondStage(2);
		else 
			end(field.playerWins >= 2);
	}
	
	private void end(boolean won) 
	{
		game.victory = won;
		game.startEnding();
	}
	
	/**
	 * The next story fight; with every opponent beaten, the winning ending.
	 */
	public final void startGame() 
	{
		int opponent = game.playField.nextFreeFighter();
		// A negative result means every fighter is used, so the story is won.
		if (opponent < 0) 
			end(true);
		else 
			load(opponent);
	}
	
	/**
	 * Back to the fighter select with the story cleared.
	 */
	public final void restartGame() 
	{
		game.playField.clearKeys();
		game.playState = 3;
		state = 0;
		runState();
	}
	
	/**
	 * Step the round intro; after the start call the fight takes over.
	 */
	public final void tickIntro() 
	{
		// The intro shows the round number on entry and the start call after one tick. Two ticks
		// in (introStep 2) it hands over to the fight.
		if (state == 2 && ++introStep > 1) 
		{
			game.playState = 1;
			game.phase = 1;
		}
	}
	
	public final void paint(Graphics g, int tick) 
	{
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		g.setFont(font);
		g.setColor(0xffffff);
		switch (state) 
		{
			case 0:
				g.drawString("选择人物", w / 2, 30, Graphics.TOP | Graphics.HCENTER);
				for (int i = 0; i < names.length; i++) 
				{
					// The grid has three columns 36 pixels apart, centred. On a 176-pixel screen
					// they sit at x 34, 70 and 106, and the rows at y 70 and 106.
					int x = w / 2 - 54 + (i % 3) * 36;
					int y = 70 + (i / 3) * 36;
					heads.paint(g, i, x + 9, y + 9);
					if (i == cursor) 
						g.drawRect(x + 4, y + 4, heads.cellWidth + 9, heads.cellHeight + 9);
				}
				g.drawString(names[cursor], w / 2, 150, Graphics.TOP | Graphics.HCENTER);
				break;
			case 1:
				// loader is set, since state 1 is reached only through load(), and load() runs
				// runState before any paint.
				loader.drawProgress(g);
				break;
			case 2:
				g.drawString(introStep == 0 ? "第 " + game.playField.roundCount + " 回合" : "开始！", w / 2, h / 2 - 10, Graphics.TOP | Graphics.HCENTER);
				break;
			case 3:
				g.drawString(game.playField.lastRoundWon ? "你赢了这一回合" : "你输了这一回合", w / 2, h / 2 - 10, Graphics.TOP | Graphics.HCENTER);
				break;
		}
	}
}
