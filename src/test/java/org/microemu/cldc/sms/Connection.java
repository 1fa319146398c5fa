package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test only: the emulator looks up sms:// here. Like the emulator itself it has no SMS service,
 * unless a test sets succeed, which makes every send succeed.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    /**
     * Static, so it outlives each test; UnlockIT sets it back to false before every test.
     */
    public static boolean succeed = false;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        // Without succeed, opening fails as if no SMS service existed. With it, every open gives a
        // fresh connection.
        if (!succeed) throw new ConnectionNotFoundException("no SMS service");
        return new Connection();
    }

    public Message newMessage(String type) {
        // The payload is dropped and send does nothing, so a send succeeds without going anywhere.
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) {
    }

    public void close() {
    }
}
