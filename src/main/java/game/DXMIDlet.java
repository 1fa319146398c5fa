package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.MainCanvas;
import unnamed.MessageSender;

/**
 * DXMIDlet
 * 游戏主类
 */
public class DXMIDlet extends MIDlet 
{
	/**界面控制对象*/
	public Display 		display 		= null;
	/**游戏画布对象*/
	public MainCanvas	gameWorld 		= null;
	
	public DXMIDlet()
	{
		//Initialize the SMS settings before creating the canvas.
		MessageSender.savedText = new StringBuffer("89171013").append(getAppProperty("Media-SMS-Code")).toString();
		// The fallback applies only when the property value leaves the prefix unchanged; the
		// address below is set unconditionally.
		if(MessageSender.savedText.equals("89171013")) MessageSender.savedText = "89171013P007000";			
		MessageSender.savedAddress = "106000000";  
		
		MessageSender.ensureRecord("first", 0); 
		MessageSender.ensureRecord("second", 0);  
		MessageSender.ensureRecord("third", 0); 
		
		if(getAppProperty("Media-SMS")==null) return;
	}
	
	/**
	 * Called when the game activates.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		// The canvas is built only on first start, so resuming after a pause keeps the same game
		// state.
		if(gameWorld==null) gameWorld = new GameCanvas(this);
		display = Display.getDisplay(this);		
		display.setCurrent(gameWorld);
	}
	
	/**
	 * Called when the phone receives a higher priority event, 
	 * or when the game is set to the background by the user.
	 */
	public void pauseApp()
	{
		// The display reference is dropped on pause; startApp fetches it again before showing the
		// canvas.
		display = null;
	}
	
	/**
	 * Called when the game shuts down.
	 */
	public void destroyApp(boolean unconditional)
	{	
		gameWorld.setMusic(false, false);
	}
	
}
