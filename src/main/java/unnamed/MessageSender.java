package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * MessageSender
 * 短信发送与解锁记录
 */
public final class MessageSender implements Runnable
{
	/** The SMS text, set by DXMIDlet. */
	public static String	savedText		= null;
	/** The number the SMS goes to, set by DXMIDlet. */
	public static String	savedAddress	= null;
	/** 0 idle, 3 sending, 1 sent, 2 failed. */
	public static int		status			= 0;

	public static final void setStatus(int s)
	{
		status = s;
	}

	public static final int getStatus()
	{
		return status;
	}

	/**
	 * Start one send. The counters the send is judged by restart here, and row 18 ticks for
	 * GameCanvas until it clears the row.
	 * @param game The game canvas.
	 * @return The sender of this send.
	 */
	public static final MessageSender launch(GameCanvas game)
	{
		// status is set before the thread starts, so a reader never sees the previous send's
		// status.
		status = 3;
		GameCanvas.elapsedTicks = 0;
		SmsDialog.failCount = 0;
		game.scheduleRepeat(null, 18, 1000);
		MessageSender sender = new MessageSender();
		new Thread(sender).start();
		return sender;
	}

	/**
	 * Send savedText to savedAddress; any failure sets status 2.
	 */
	public final void run()
	{
		MessageConnection conn = null;
		try
		{
			conn = (MessageConnection) Connector.open("sms://" + savedAddress);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(savedText);
			conn.send(message);
		}
		catch (Throwable e)
		{
			status = 2;
		}
		// The connection is closed after success or failure. A close error is swallowed so it
		// cannot change status.
		try
		{
			if (conn != null) conn.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Write value only where the store holds none yet.
	 */
	public static final void ensureRecord(String name, int value)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0)
			{
				// The value is stored as decimal text, e.g. 2 as the bytes of "2", which
				// readRecord parses back.
				byte[] data = String.valueOf(value).getBytes();
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return The value kept under name, 0 when there is none.
	 */
	public static final int readRecord(String name)
	{
		int value = 0;
		try
		{
			// With create true, reading an unknown name makes an empty store and returns 0.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0)
				value = Integer.parseInt(new String(store.getRecord(1)));
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return value;
	}

	public static final void writeRecord(String name, int value)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] data = String.valueOf(value).getBytes();
			// Each store holds a single record, ID 1, which is added once and overwritten
			// afterwards.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
