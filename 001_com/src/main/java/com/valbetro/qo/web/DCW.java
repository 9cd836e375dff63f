package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoController;

import java.io.Serializable;
import java.sql.Connection;

/**
 * Thin wrapper that forwards each short-named call to one DoController created with this object.
 */
public class DCW implements Serializable {
     DoController controller = null;
     public DCW() {
        super();
        controller = new DoController();
     }


    // open a connection
    public void mct(String xmlName,boolean queryFlag) throws Exception {
        controller.connect(xmlName,queryFlag);
    }

    // current connection
    public Connection gc() {
        return controller.getCurrentConnection();
    }

    // commit
    public void ct() throws Exception{
        controller.commit();
    }

    // rollback
    public void rt() throws Exception{
        controller.rollback();
    }

    // return the connection to the pool
    public void remct() throws Exception{
        controller.returnConnection();
    }

    // close the connection and drop it from the pool
    public void relct() throws Exception{
        controller.release();
    }
}
