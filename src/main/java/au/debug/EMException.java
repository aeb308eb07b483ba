package au.debug;

/**
 * A request error with its numeric code.
 */
public class EMException extends Exception {

    public final int _code;

    public EMException(int code, String message, Exception cause) {
        super(message, cause);
        _code = code;
    }
}
