/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves: only the
 * members MessageSender calls. No SMS service stands behind it, so every send fails.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only text messages and send, unlike JSR 120, which also receives.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
