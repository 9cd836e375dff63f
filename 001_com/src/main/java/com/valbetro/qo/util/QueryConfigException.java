/*
 * Plain checked exception; both constructors defer to Exception, and only the second stores a
 * message for getMessage.
 */
package com.valbetro.qo.util;

public class QueryConfigException extends Exception {
    /**
     * Constructor for QueryConfigException.
     */
    public QueryConfigException() {
        super();
    }

    /**
     * Constructor for QueryConfigException.
     */
    public QueryConfigException(String message) {
        super(message);
    }

}
