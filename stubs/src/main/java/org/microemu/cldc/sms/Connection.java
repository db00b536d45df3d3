package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the carrier's billing SMS, which is not rebuilt: MicroEmulator's Connector finds
 * this class for "sms://". It never sends, so every purchase stays unpaid.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("no carrier: the billing SMS is refused");
    }

    public void close() {
    }
}
