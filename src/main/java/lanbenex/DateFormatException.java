/*
 * Unchecked exception with an optional message; callers need no throws clause.
 */
package lanbenex;

public class DateFormatException extends RuntimeException
{

    public DateFormatException()
    {
        super();
    }

    public DateFormatException(String msg)
    {
        super(msg);
    }

}
