/*
 * Turns a request's query config into an executor; dtype T and dtype P both yield an
 * UpdateExecutor.
 */
package com.valbetro.qo.dbo;

import app.sql.Executor;
import app.sql.UpdateExecutor;

import com.valbetro.qo.util.QueryConfig;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

public class DoFactory implements Serializable {
    static Logger log = Logger.getLogger(com.valbetro.qo.dbo.DoFactory.class.getName());

    public DoFactory() {
    }

    /**
     * A failure reading dtype is rethrown as a new exception without the original cause, a null
     * dtype throws, and any value other than T or P throws as a config type error.
     */
    public Executor createExecutor(QueryConfig qc, DoRequestI req, Connection con) throws Exception {
        Executor executor = null;
        String dtype = null;
        try {
            dtype = qc.getValue("dtype");
        } catch (Exception e) {
            throw new Exception("query config get dtype error!");
        }

        if (dtype == null) {
            throw new Exception("query config get dtype null!");
        }

        if (dtype.equals("T")) {
            executor = new UpdateExecutor(qc, req, con);
        } else {
            if (dtype.equals("P")) {
                executor = new UpdateExecutor(qc, req, con);
            } else {
                throw new Exception("query config type error!");
            }
        }

        return executor;
    }


}
