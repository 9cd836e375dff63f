/*
 * Thin wrapper over DbActionService: execution and the connection it uses are both delegated to
 * the engine created in the constructor.
 */
package com.valbetro.qo.dbo;

import app.sql.DbActionService;

import java.sql.Connection;

public class DoService {
    DbActionService engine = null;

    public DoService() {
        engine = new DbActionService();
    }

    public int execute(DoRequestI req, DoResponseI res) throws Exception {
        return engine.execute(req, res);
    }


    public void setCon(Connection con) {
        engine.setConnection(con);
    }

    public Connection getCon() {
        return engine.getConnection();
    }
}
