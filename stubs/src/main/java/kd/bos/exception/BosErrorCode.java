/* Stand-in for the host platform (not the platform itself): the host's error codes. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
}
