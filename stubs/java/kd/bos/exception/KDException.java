// Stand-in for the host's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        // Here the first argument becomes the whole message, whereas the host's KDException
        // formats the error code's message with the arguments.
        super(args.length > 0 ? String.valueOf(args[0]) : errorCode.getMessage());
    }
}
