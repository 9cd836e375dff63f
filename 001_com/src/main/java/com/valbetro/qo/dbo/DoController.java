/*
 * Runs one configured update for a request through an executor from DoFactory, and also manages a
 * pooled connection of its own: connect acquires it per database id and sets its auto-commit mode,
 * commit and rollback act only while auto-commit is off, and returnConnection hands it back as
 * idle while release discards it.
 */
package com.valbetro.qo.dbo;

import app.sql.Executor;

import com.valbetro.qo.util.ConnectionPool;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.QueryConfig;

import java.io.Serializable;
import java.sql.Connection;

import org.apache.log4j.Logger;

public class DoController implements Serializable {
    private String db_id = "";
    private Connection con = null;
    private PooledConnection oneCon = null;
    private boolean needTran = false;
    private QueryConfig mainqc;
    private DoRequestI req;

    DoFactory df = null;

    static Logger log = Logger.getLogger(com.valbetro.qo.dbo.DoController.class.getName());

    public DoController() {
        df = new DoFactory();
    }

    public void setConnection(Connection con) {
        this.con = con;
    }

    public Connection getConnection() {
        return con;
    }

    /**
     * Uses the connection passed in, not the one held in this controller. Rewriting do_id with its
     * own value stores it through setParameter, which for a DoRequestHttp turns a request
     * parameter or session value into a request attribute.
     */
    public int executeDo(DoRequestI req, Connection con) throws Exception {
        this.req = req;

        mainqc = this.req.getQueryConfig();

        this.req.setParameter("do_id", this.req.getParameter("do_id"));

        Executor executor = df.createExecutor(mainqc, this.req, con);
        return executor.execute();
    }


    public void connectDefault() throws Exception {
        if (oneCon == null) {
            oneCon = ConnectionPool.acquire("");
            con = oneCon.connection;
        }
    }

    /**
     * A different db_id first returns the held connection to the pool, and a fresh one is acquired
     * only when none is held. Auto-commit is then set to the opposite of needTran, and a failure
     * to switch it is only logged.
     */
    public void connect(String db_id, boolean needTran) throws Exception {
        if (!(this.db_id.equals(db_id))) {
            returnConnection();
            this.db_id = "";
        }

        if (oneCon == null) {
            oneCon = ConnectionPool.acquire(db_id);
            this.db_id = db_id;
            con = oneCon.connection;
        }
        this.needTran = needTran;

        if (!con.getAutoCommit() && !needTran) {
            try {
                con.setAutoCommit(true);
            } catch (Exception e) {
                log.error(e);
            }
        }

        if (needTran && con.getAutoCommit()) {
            try {
                con.setAutoCommit(false);
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    public Connection getCurrentConnection() {
        return con;
    }

    public void commit() throws Exception {
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    public void rollback() throws Exception {
        if (!con.getAutoCommit()) {
            con.rollback();
        }
    }

    public void release() {
        closeConnection();
    }

    private void closeConnection() {
        try {
            ConnectionPool.discardConnection(oneCon);
            oneCon = null;
        } catch (Exception ee) {

        }
    }

    public void returnConnection() {
        markIdle();
    }

    private void markIdle() {
        try {
            ConnectionPool.markIdle(oneCon);
            oneCon = null;
        } catch (Exception ee) {
            oneCon = null;
        }
    }


    /**
     * A controller collected while still holding a connection hands it back to the pool as idle.
     */
    protected void finalize() {
        try {
            super.finalize();
        } catch (Throwable t) {

        }
        try {
            if (oneCon != null) {
                ConnectionPool.markIdle(oneCon);
            }
        } catch (Exception ee) {

        }
    }
}
