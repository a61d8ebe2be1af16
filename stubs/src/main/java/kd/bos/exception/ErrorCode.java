/* Stand-in for the host platform (not the platform itself): an error code (the caller names it; only its message is kept). */
package kd.bos.exception;

public class ErrorCode {
    private final String message;

    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
