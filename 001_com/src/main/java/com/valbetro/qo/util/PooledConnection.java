/*
 * Pool entry pairing one JDBC connection with an idle flag, a serial and the database key that
 * ConnectionPool matches on before reusing it.
 */
package com.valbetro.qo.util;

import java.sql.Connection;

public class PooledConnection {
  public Connection connection;
  public boolean idle;
  public int serial=0;
  public String dbKey="";

  public PooledConnection(Connection connection,int serial,String dbKey ) {
      this.connection=connection;
      // Entries start idle.
      this.idle=true;
      this.serial=serial;
      this.dbKey=dbKey;
  }

  /**
   * setBusy
   */
     public void markBusy(){
      this.idle=false;
    }

    /**
     * setIdle
     */
    public void markIdle(){
      this.idle=true;
    }
}
