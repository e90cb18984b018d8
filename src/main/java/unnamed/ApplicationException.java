/*
 * Checked exception whose four constructors hand a message, a cause, both or neither straight to
 * Exception.
 */
package unnamed;

public class ApplicationException extends Exception
{
    public ApplicationException()
    {
        super();
    }

    public ApplicationException(String str)
    {
        super(str);
    }

    public ApplicationException(String str, Throwable cause)
    {
        super(str, cause);
    }

    public ApplicationException(Throwable cause)
    {
        super(cause);
    }
}
