package au.quatetia;

/**
 * Error of a request, with the numeric code of the step that failed.
 */
public class EMException extends Exception
{
    private final int __code;

    public EMException(int code, String message)
    {
        super(message);
        __code = code;
    }

    public EMException(int code, String message, Throwable cause)
    {
        super(message, cause);
        __code = code;
    }

    public int _GetCode()
    {
        return __code;
    }
}
