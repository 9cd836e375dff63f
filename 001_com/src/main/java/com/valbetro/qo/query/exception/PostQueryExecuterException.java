package com.valbetro.qo.query.exception;

/**
 * This indicates the application calling has encountered an exception when
 * executing the post query handler.
 */
public class PostQueryExecuterException extends Exception
{
    /**
     * Creates an instance of PostQueryExecuterException with no detailed message.
     */
    public PostQueryExecuterException()
    {
        // With no message, getMessage() returns null, so code that logs or shows this exception
        // must handle a null message.
        super();
    }

    /**
     * Creates an instance of PostQueryExecuterException with the supplied detailed message.
     *
     * @param s the detailed message.
     */
    public PostQueryExecuterException(String s)
    {
        super(s);
    }
}
