/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves: only the
 * members MessageSender calls. No SMS service stands behind it, so every send fails.
 */
package javax.wireless.messaging;

/**
 * No getPayloadText, unlike JSR 120.
 */
public interface TextMessage extends Message {
	void setPayloadText(String data);
}
