package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** Stand-in for the WMA API (JSR 120): the calls that Config.charge makes. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
