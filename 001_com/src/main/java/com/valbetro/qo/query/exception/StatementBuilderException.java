package com.valbetro.qo.query.exception;

/**
 * Checked exception, so callers must catch or declare it. Both constructors only forward to
 * Exception.
 */
public class StatementBuilderException extends Exception
{
    /**
     * Creates an instance of StatementBuilderException with no detailed message.
     */
    public StatementBuilderException()
    {
        super();
    }

    /**
     * Creates an instance of StatementBuilderException with the supplied detailed message.
     *
     * @param s the detailed message.
     */
    public StatementBuilderException(String s)
    {
        super(s);
    }
}
