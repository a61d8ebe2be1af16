/* Stand-in for the host platform (not the platform itself): an error of the platform. */
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args));
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(args == null || args.length == 0 ? String.valueOf(cause.getMessage()) : String.format(code.getMessage(), args), cause);
    }
}
