/*
 * Abstract game canvas that owns every screen object and switches among them through a static
 * state number: setState runs the start method for each state, drawLayer paints the screens for
 * the current state, and keyPressed routes keys the same way. A repeating timer on row 0, set up
 * in the constructor, repaints and restarts the current state's MIDI track if it has stopped.
 * Subclasses supply gameplay and ending painting, input handling and the start of play. A static
 * initializer parses a bundled text resource into url, gameId, optionNum and menuStr before any
 * instance exists.
 */
package unnamed;

import game.DXMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public abstract class MainCanvas extends GameCanvas2 {
	//Loadables
    public DXMIDlet			midlet2			= null;
    public SplashScreen			loader		= null;
	public SplashScreen2			splash			= null;
	public TitleScreen			menu			= null;
	public HelpScreen		helpScreen		= null;
	public AboutScreen 	aboutScreen	= null;

   public ExitDialog		exitDialog;
   public MainMenuScreen	settingsScreen;

   //Music Objects
   public Player titleMusic, playMusic;
   /**
    * Saved music preference; setMusic overwrites it unless its defer flag is set, which lets
    * hideNotify stop sound without losing the choice.
    */
   public boolean musicOn = true;

   /**
    * Set to 1, 2 or 3 for menu choices 0, 1 and 2, just before startPlay runs.
    */
   public byte menuChoice;
   public int difficulty = 0;

	//Public
	public static int       screenWidth;
	public static int       screenHeight;
	// how many frames the loading logo is drawn
	public static int       splashFrames = 100;

	// current screen: 1 loading, 2 splash, 3 menu, 4 game, 5 ending
	public static int state = 0;
	public int playState;

	public Image	signImage		= null;
	public Sprite	tileSprite		= null;
       /**
        * Filled by the static initializer; onMenuChoice opens the exit dialog for choices 3 and 7
        * only when this passes its non-null and non-empty checks.
        */
       public static String url = "";
       public static int gameId = 0;
       public static int optionNum = 0;
       public static String[] menuStr = new String[3];

    public MainCanvas(DXMIDlet parent) {
    super(parent);
        midlet2 = parent;
        // Screen size is fixed here rather than taken from the canvas; screens such as
        // SplashScreen2 compute positions from these statics in their constructors, so they must
        // be set first.
        screenWidth = 176;
        screenHeight = 208;

		// State 1 starts the SplashScreen loader on its own thread.
		setState(1);
       addToGroup(null, 0);
       // Repeating event on row 0 with period argument 50; onEvent answers it by repainting and
       // checking the music.
       scheduleRepeat(null, 0, 50);
	}

	public final void initSplash() {
		splash = new SplashScreen2(this);
	}

	public final void loadImages() {
		// Guarded by tileSprite so repeated calls load once; the image is cut into 3 cells across
		// and 1 down, and drawLayer paints cells 0 and 1 at the bottom corners.
		if (tileSprite == null) {
			Image image = ResourceCache.getImage("/tBAA/m3.png");
			tileSprite = new Sprite(image, 3, 1);
			ResourceCache.releaseImage("/tBAA/m3.png");
			signImage = ResourceCache.getImage("/tBAA/sign.png");
		}
	}

	public final void initScreens() {
                  new TextTag("hellwrestle");
		menu = new TitleScreen(this);
		settingsScreen = new MainMenuScreen(this);
		exitDialog = new ExitDialog(this);
	}

	public final void initHelp() {
		helpScreen = new HelpScreen(this);
	}
	public final void initAbout() {
		aboutScreen = new AboutScreen(this);
	}

  	public final void loadMidi(){
		try{
                               InputStream is;
                               is = null;

                                is = getClass().getResourceAsStream("/res/tBAA/title.mid");
			// Each track loops without end (loop count -1) and is prepared up front so setMusic
			// can start it directly.
			titleMusic = Manager.createPlayer(is, "audio/midi");
			titleMusic.setLoopCount(-1);
			titleMusic.prefetch();
			titleMusic.realize();
			is.close();

                                 is = getClass().getResourceAsStream("/res/tBAA/play.mid");
			playMusic = Manager.createPlayer(is, "audio/midi");
			playMusic.setLoopCount(-1);
			playMusic.prefetch();
			playMusic.realize();
			is.close();
		}
		catch(Exception e){e.printStackTrace();}
	}

    public abstract void loadAssets();

	private void startLoader() {
		// The loader runs as a Runnable on a new thread, so loading proceeds while drawLayer keeps
		// painting it in state 1.
		this.state = 1;
		try{
			loader = new SplashScreen(this);
			Thread loadingThread = new Thread(loader);
			loadingThread.start();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void startSplash() {
		this.state = 2;

		// setMusic picks its track from state, so state must already be 2 here for the title track
		// to start.
		setMusic(musicOn, false);
		splash.show();
	}

		public final void enterMenu() {
		this.state = 3;

		menu.loadImages();
		settingsScreen.loadImages();
		menu.show();
	}

	/**
	 * Menu images are dropped while playing the game, and reloaded by enterMenu.
	 */
	public final void enterGame() {
		this.state = 4;
		menu.unloadImages();
		settingsScreen.unloadImages();
	}

	public static void enterEnding(){
		state = 5;
	}

/**
 * Only values 1 to 5 do anything; each start method sets the static state itself, so this is the
 * one entry point that also runs the per-state setup.
 */
public final void setState(int newState) {
	switch(newState) {
		case 1:
			startLoader();
		break;
		case 2:
			startSplash();
		break;
		case 3:
			enterMenu();
		break;
		case 4:
			enterGame();
		break;
	case 5:
		enterEnding();
	break;
		default:
			break;
		}
	}

/**
 * Rows come from the scheduler: row 0 is the repeating tick, rows 1, 3 and 4 return at once, row 2
 * does nothing further, and any other row goes to the subclass's onInput.
 */
public final void onEvent(int row, int delay) {
		switch (row) {
		case 0: // periodic tick scheduled in the constructor
			restartMusicIfStopped();
			this.repaint();
			return;
		case 1:
			return;
		case 2:
			// In the menu state, input reaching here is ignored while the menu or settings screen is
			// open.
			if (state == 3) {
				if (menu.visible)
					return;
				if (settingsScreen.visible)
					return;
			}
			break;
		case 3:
			return;
		case 4:
			return;
		default:
			onInput(row, delay);
			break;
		}
	}

	/**
	 * Only the current state's track is checked; a null player or one already STARTED is left
	 * alone, otherwise setMusic restarts it from time 0 when music is on, or stops it when off.
	 */
	private void restartMusicIfStopped() {
		if (state == 3) {
			if (titleMusic == null || titleMusic.getState() == Player.STARTED)
				return;
                       setMusic(musicOn, false);
		}
		else if (state == 4) {
			if (playMusic == null || playMusic.getState() == Player.STARTED)
				return;
                       setMusic(musicOn, false);
		}
	}

    public abstract void onInput(int row, int delay);

	public final void leaveSplash() {
		splash.dismiss();
		setState(3);
	}

	public final void updateMenu(int keyCode) {
		// Every menu-state key reaches the exit dialog first, then the title and settings screens
		// update; onKey returns at once while the dialog is hidden.
		exitDialog.onKey(keyCode);
		menu.update();
		settingsScreen.update();
	}

	public abstract void onGameKey(int keyCode);

    public abstract void onEndingKey();

	public void keyPressed(int keyCode){
      super.keyPressed(keyCode);

                switch (state)
                {
                case 2:
                        // Any key during the splash skips it instead of waiting for its timer.
                        leaveSplash();
                        break;
                case 5:
                        onEndingKey();
                        break;
                case 3:
                        updateMenu(keyCode);
                        break;
                case 4:
                           onGameKey(keyCode);
                        break;
                }
	}

     public void keyReleased(int keyCode){
        super.keyReleased(keyCode);

            // Outside gameplay the canvas clears bits itself, one at keyCode - 30 and one at the
            // game action; e.g. key code 50 mapped to UP (1) clears bits 20 and 1.
            if (state != 4)
            {
                    int action = getGameAction(keyCode);
                    keys &= ~(1 << keyCode - 30);
                    keys &= ~(1 << action);
                    return;
            }

           onGameRelease(keyCode);
     }

	public abstract void onGameRelease(int keyCode);

	/**
	 * Choices 0, 1 and 2 all start play and differ only in menuChoice; state is set to 4 before
	 * setMusic so the gameplay track starts after the title track stops.
	 */
	public final void onMenuChoice(int choice) {
		switch (choice) {
            case 0:
                setState(4);
                menu.hide();

		try {
		     // A MediaException from stopping is ignored, so play still starts.
		     titleMusic.stop();
		}
		catch (MediaException e) {
		}

                                           setMusic(musicOn, false);
                menuChoice = 1;

                startPlay();
                break;

            case 1:
                setState(4);
                menu.hide();

		try {
		     titleMusic.stop();
		}
		catch (MediaException e) {
		}

                                           setMusic(musicOn, false);
                menuChoice = 2;

                startPlay();
                break;

            case 2:
                setState(4);
                menu.hide();

		try {
		     titleMusic.stop();
		}
		catch (MediaException e) {
		}

                                           setMusic(musicOn, false);
                menuChoice = 3;

                startPlay();
                break;

            case 3:
            case 7:
                // Choice 3 opens the dialog in its site mode and 7 in the exit flow, but only when
                // a target URL is configured; otherwise the menu stays up.
                if (url != null && !url.equals("无") && url.length() > 0
                     && url != "" && !url.equals("")) {
         			menu.hide();
         			exitDialog.show(choice);
       			 }
			break;

            case 4:

			menu.hide();
			settingsScreen.open();
		break;
            case 5:// help

			menu.hide();
			helpScreen.open();
		break;
            case 6:

			menu.hide();
                      aboutScreen.show();
		break;
		default:
		}
	}

	public final void drawLayer(Graphics g, int frameTick) {
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (state) {
			//loading
      		case 1:
		   			loader.render(g, frameTick);
		   			break;

		   	    //splash
		   		case 2:
		   			splash.render(g, frameTick);
		   			break;

			    //menu
			    case 3:
			   			menu.render(g, frameTick);
			   			helpScreen.render(g, frameTick);
			   			aboutScreen.render(g, frameTick);
			   			settingsScreen.render(g, frameTick);

		   			// Bottom-corner markers: cell 0 at the left for the title menu, cell 1 at the
		   			// right for help and about, both for settings.
		   			if (menu.visible)
		   				tileSprite.paint(g, 0, 0, screenHeight - tileSprite.cellHeight);
					else if (helpScreen.visible || aboutScreen.visible) {
					    tileSprite.paint(g, 1, screenWidth - tileSprite.cellWidth, screenHeight - tileSprite.cellHeight);
					} else if (settingsScreen.visible) {
					tileSprite.paint(g, 0, 0, screenHeight - tileSprite.cellHeight);
				    tileSprite.paint(g, 1, screenWidth - tileSprite.cellWidth, screenHeight - tileSprite.cellHeight);
				}
		      		// Drawn last so its full-screen fill covers every menu screen behind it when
		      		// visible.
		      		exitDialog.render(g, frameTick);
		   			break;

			//game
			case 4:
					 paintGame(g, frameTick);
					 break;
				case 5:
					 paintEnding(g);
					 break;
		   }
    }



	/**
	 * Starts or stops the music of the current state.
	 * @param on
	 * @param defer if true, the saved music setting is left unchanged
	 * void
	 */
	public final void setMusic(boolean on, boolean defer)
	{
		// Track chosen by state: 2 and 3 use titleMusic, 4 uses playMusic, and states 1 and 5
		// change only the saved flag. Starting rewinds to time 0, so each start plays from the
		// beginning; MediaExceptions are swallowed.
		if (!defer)
                              musicOn = on;

		if (on) // music on
		{
			try {
				if (state == 2 || state == 3) { // menu
					titleMusic.setMediaTime(0L);
					titleMusic.start();
				} else if (state == 4) { // gameplay
					playMusic.setMediaTime(0L);
					playMusic.start();
				}
			}
			catch (MediaException e) {
			}
		} else {
			try {
				if (state == 2 || state == 3) { // menu
					titleMusic.stop();
				} else if (state == 4) { // gameplay
					playMusic.stop();
				}
			} catch (MediaException e) {
			}
		}
	}

    public abstract void paintGame(Graphics g, int frameTick);
     public abstract void paintEnding(Graphics g);

     public abstract void startPlay();

	/**
	 * called by the system when the canvas is hidden
	 * void
	 */
      public void hideNotify()
      {
            super.hideNotify();
            // Past the loading and splash states, sound stops with defer set, keeping musicOn so
            // showNotify can restore it.
            if (state > 2)
            	 setMusic(false, true);
      }

	/**
	 * called by the system when the canvas is shown again
	 * void
	 */
public void showNotify(){
    super.showNotify();
    if (state > 2)
    	setMusic(musicOn, false);
}

static {
                 // Reads the whole resource byte by byte into memory and decodes it as UTF-8.
                 final InputStream is = "/res/tBAA/url.txt".getClass().getResourceAsStream("/res/tBAA/url.txt");
                 final ByteArrayOutputStream bas = new ByteArrayOutputStream();
                 String urlStr = null;
                 if(is != null)
                 {
				try
				{
					int read;
					while ((read = is.read()) != -1)
				           bas.write(read);
				        final byte[] buf =  bas.toByteArray();
				        urlStr = new String(buf, "UTF-8");
					bas.close();
					is.close();
				}//try
				catch(IOException e)
				{
					e.printStackTrace();
				}//catch
			}//if

			// layout: @url|...^gameId#optionNum[menu0[menu1[menu2
			url = urlStr.substring(urlStr.indexOf("@")+1, urlStr.indexOf("|"));
			urlStr.substring(urlStr.indexOf("|") + 1, urlStr.indexOf("^"));
			int id_start = urlStr.indexOf("^");
			gameId = Integer.parseInt(urlStr.substring(id_start + 1, urlStr.indexOf("#")));
			int option_start = urlStr.indexOf("[");
			int num_start = urlStr.indexOf("#");
			optionNum = Integer.parseInt(urlStr.substring(num_start + 1, option_start));
			menuStr[0] = urlStr.substring(option_start + 1, urlStr.indexOf("[", option_start + 1));
			int option_start2 = urlStr.indexOf("[", option_start + 1);
			menuStr[1] = urlStr.substring(option_start2 + 1, urlStr.indexOf("[", option_start2 + 1));
			int option_start3 = urlStr.indexOf("[", option_start2 + 1);
			menuStr[2] = urlStr.substring(option_start3 + 1);

				// Copied into TitleScreen's static count while MainCanvas is being initialized,
				// which happens before its constructor can build the title screen.
				TitleScreen.optionCount = optionNum;

				// the SMS settings are read but not kept
				final InputStream smsin = "/res/tBAA/sms.txt".getClass().getResourceAsStream("/res/tBAA/sms.txt");
				try{
					// A single read fills at most 255 bytes; trim strips the unfilled zero bytes
					// at the end along with whitespace.
					byte[] smsbuf = new byte[255];
					smsin.read(smsbuf);
					String smsStr = new String(smsbuf).trim();
					smsStr.substring(0,smsStr.indexOf("|"));
					smsStr.substring(smsStr.indexOf("|")+1);
					smsin.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}//static
}
