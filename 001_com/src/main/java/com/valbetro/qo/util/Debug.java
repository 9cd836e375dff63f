/*
 * Thin logging facade: debug and info hand text to a log4j Logger named after this class, whose
 * configured level decides what is output, while the print methods do nothing.
 */
package com.valbetro.qo.util;

import org.apache.log4j.Logger;

public final class Debug {

    /**
     * Compile-time constants set to false; nothing in this class reads them.
     */
    public final static boolean debugEnabled = false;

    public final static boolean infoEnabled = false;

    static Logger logger = Logger
            .getLogger(Debug.class.getName());

    public static final Object isnull(Object obj) {
        return obj == null ? " " : obj;
    }

    public static final void print(String str) {
    }

    public static final void print(String str, Object obj) {
    }

    public static final void print2(String str) {
    }

    public static final void debug(String str) {
        logger.debug(str);
    }

    public static final void info(String str) {
        logger.info(str);
    }

}
