/* Stand-in for the host platform (not the platform itself): acknowledges a delivered message. */
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);
}
