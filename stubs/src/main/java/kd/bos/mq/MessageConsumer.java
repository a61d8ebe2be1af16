/* Stand-in for the host platform (not the platform itself): a consumer of a message queue. */
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
