package net.velvero.gdata;

/**
 * Raised when local data and remote rows cannot be converted into each other.
 */
public class DataFormatException extends Exception
{

    /**
     * A fixed value keeps serialized instances readable after the class changes.
     */
    private static final long serialVersionUID = 2318054723904121946L;

    public DataFormatException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
