package com.valbetro.qo.query.exception;

/**
 * This indicates the application calling has encountered an exception when
 * issuing a query request.
 */
public class QueryExecuterException extends Exception
{
    /**
     * Creates an instance of QueryExecuterException with no detailed message.
     */
    public QueryExecuterException()
    {
        super();
    }

    /**
     * Creates an instance of QueryExecuterException with the supplied detailed message.
     *
     * @param s the detailed message.
     */
    public QueryExecuterException(String s)
    {
        // The message goes to Exception unchanged, so getMessage() returns exactly s, including
        // null.
        super(s);
    }
}
