// Stand-in for the host platform's base exception.
package kd.bos.exception;

/**
 * {n} placeholders are filled by order, not index.
 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage() == null ? null : String.format(errorCode.getMessage().replaceAll("\\{\\d+}", "%s"), args));
    }
}
