package com.valbetro.qo.query.exception;

/**
 * Checked exception, so callers must catch or declare it. It carries an optional detail message.
 */
public class InvalidParameterException extends Exception
{
    /**
     * Creates an instance of InvalidParameterException with no detailed message.
     */
    public InvalidParameterException()
    {
        super();
    }

    /**
     * Creates an instance of InvalidParameterException with the supplied detailed message.
     *
     * @param s the detailed message.
     */
    public InvalidParameterException(String s)
    {
        super(s);
    }
}
