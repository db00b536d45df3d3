package javax.wireless.messaging;

/** Stand-in for the WMA API (JSR 120), which MicroEmulator lacks: a message to send. */
public interface Message {
}
