/*
 * Keeps one process-wide list of pooled JDBC connections, each tagged with a database key, and
 * reuses idle entries whose key matches. acquire counts requests and sweeps all idle entries every
 * 500th call. It then takes the first idle entry with the same key, or opens a new connection
 * while the list is below SysPara.maxDBConnection. Callers return an entry with markIdle to make
 * it reusable, or with discardConnection to drop and close it. A null or blank key opens a
 * connection from the SysPara settings; any other key loads its own settings through
 * SysPara.loadDbConfig, cached for the last key used.
 */
package com.valbetro.qo.util;

import com.valbetro.util.Crypt;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * database connection pool
 *
 *
 *
 */

public class ConnectionPool{

    static Logger logger=Logger.getLogger(ConnectionPool.class.getName());

  public ConnectionPool()
  {
    //deafault don't init pool
  }

  /**
   * Serial for the next new entry. getPoolStatus resets it to the list size, so with 3 entries a
   * new connection gets serial 3.
   */
  static int nextId=0;
  /**
   * Raw list of PooledConnection shared by every static method; the synchronized methods all lock
   * the class object.
   */
  static LinkedList connections=new LinkedList();
  /**
   * Filled by getDbUser on first use and reused afterwards; only the Access connection paths read
   * it.
   */
  static String dbUser=null; //must unsecret once
  static String dbPassword=null;

  /**
   * One shared holder that each getPoolStatus call overwrites, so every caller gets the same
   * object back.
   */
  static IndexHolder poolStatus=new IndexHolder();
  /**
   * Counts acquire calls only, to time the periodic idle sweep.
   */
  static long requestCount=0;

  /**
   * Refreshes the pool counters: first=total, second=max, third=busy, fourth=idle.
   */
 static public IndexHolder getPoolStatus() throws Exception{
        int idles=0;

        for (int i=0;i<connections.size();i++){
            PooledConnection o=(PooledConnection)connections.get(i);
            if (o.idle){
                idles++;
            }
        }
        // The list size becomes the next serial, so serials follow the current pool size rather
        // than a running total.
        nextId=connections.size();
        poolStatus.fourth=idles;
        poolStatus.second=SysPara.maxDBConnection;
        poolStatus.first=nextId;
        // Busy is total minus idle: 5 entries with 2 idle give first=5, third=3, fourth=2.
        poolStatus.third=nextId-idles;

        return poolStatus;
    }


  //multi-thread,need syncronized
  public synchronized static PooledConnection acquire(String dbKey) throws Exception{//deferent db define
        PooledConnection oc=null;
        Connection connection = null;

        requestCount++;
        // On the 500th, 1000th and later multiples, every idle connection is closed before the
        // lookup, so the pool shrinks to its busy entries.
        if (requestCount % 500 == 0)
        {
          closeIdle();
        }
        // Refreshes nextId to the list size before a serial may be handed out below.
        getPoolStatus();
        oc=findIdle(dbKey);
        if (oc==null){
            // The limit counts entries for all keys together, not per key.
            if (connections.size()>=SysPara.maxDBConnection) {
                logger.error("max limitation err!size="+connections.size()+connections.toString());
                throw new Exception("No connections!max limitation "+ connections.size());
            }
            //open connection
            connection= openConnection(dbKey);
            // The constructor creates entries as idle, so markBusy must run before the entry is
            // added and returned.
            oc = new PooledConnection(connection, nextId++, dbKey);
            oc.markBusy();
            connections.add(oc);
        }
        // Recounts so the status includes a newly added entry.
        getPoolStatus();
        return oc;
    }

  /**
   * indexOf compares with equals, and PooledConnection does not override it, so this matches the
   * same object. An entry not in the list is only logged and left as it is.
   */
  public synchronized static void markIdle(PooledConnection oc) throws Exception{
      int index=-1;
      if ((oc!=null)&&(connections!=null)){
          index=connections.indexOf(oc);
          if (index<0) {
              logger.error("removeConnection fatal error! index<0 oc="+oc+" allCon="+connections);
              return;
          }
          oc.markIdle();
          connections.set(index,oc);
      }else{
          logger.error("removeConnection fatal error! oc="+oc+" allCon="+connections);
      }
  }

    /// <summary>
    /// delete connection object
    /// </summary>
  public synchronized static void discardConnection(PooledConnection oc) throws Exception{
        // Removes the entry first, then closes its connection; a null entry is only logged.
        if ((oc!=null)&&(connections!=null)){
            connections.remove(oc);
            closeQuietly(oc.connection);
        }else{
            logger.error("releaseConnection fatal error! oc="+oc+" allCon="+connections);
        }
    }

  public synchronized static  void closeIdle() throws Exception{
      PooledConnection oc=null;
      for (int i=0;i<connections.size();i++){
          oc=(PooledConnection)connections.get(i);
          if (oc.idle){
              closeQuietly(oc.connection);
              connections.remove(oc);
              // Removing shifts later entries left by one, so the index steps back to avoid
              // skipping the entry that moved into slot i.
              i--;
          }
      }
  }

  /**
   * Returns the first idle entry in list order whose key matches, already marked busy. A null key
   * matches only entries with a null key, so a "" key never reuses a null-key entry, though both
   * open default connections.
   */
  private static PooledConnection findIdle(String dbKey) throws Exception {
      PooledConnection oc=null;
      if (connections.size()==0) return null;
      for (int i=0;i<connections.size();i++) {
          oc=(PooledConnection)connections.get(i);
           if ((oc.idle)&&((oc.dbKey==null&&dbKey==null)||(oc.dbKey!=null&&oc.dbKey.equals(dbKey)))){
               oc.markBusy();
               return oc;
           }
      }
      return null;
  }
  /**
   * Decrypts the stored value on the first call only and returns the cached result after that.
   */
  private static String getDbUser() throws Exception{
    if(dbUser==null){
        dbUser=Crypt.decrypt_2(Crypt.getKey(),"EB14C3-BDA178-7661");
    }
    return dbUser;
   }

   private static String getDbPassword() throws Exception{
     if(dbPassword==null){
        dbPassword=Crypt.decrypt_2(Crypt.getKey(),"0BCD55-589FEE-E486F5-57013C-AE6752-97");
     }
     return dbPassword;
    }

  private static Connection openConnection(String dbKey) throws Exception{
    Connection connection = null;

    // A key that is null or only whitespace selects the default connection; any other key selects
    // its own loaded settings.
    if ((dbKey==null) || (dbKey.trim().length()==0)) {
        connection=openDefaultConnection();
    }else {
        connection=openByDbId(dbKey);
    }

    return connection;
  }

  private static Connection openDefaultConnection()throws Exception {
      String dbPath;
      Connection connection = null;

      // The "access" type or an empty type opens an ODBC Access file at SysPara.baseRealParentPath
      // plus SysPara.dbpath; "mssql" uses jTDS with SysPara.dbpath as the host part of the URL.
      if (SysPara.dbType.equalsIgnoreCase("access")||(SysPara.dbType==null)||(SysPara.dbType.trim().length()==0))
      {
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        dbPath = SysPara.baseRealParentPath + SysPara.dbpath;
        logger.debug("dbpath="+dbPath);

        String dbOdbc =
            "jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ=" +
            dbPath;
        // Access connections take the decrypted user and password, while the mssql branch below
        // takes SysPara.dbuser and dbpwd as given.
        connection = DriverManager.getConnection(dbOdbc, getDbUser(), getDbPassword());
      }else if (SysPara.dbType.equalsIgnoreCase("mssql"))
      {
        String sqlServerURL;
        Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
        sqlServerURL = "jdbc:jtds:sqlserver://" + SysPara.dbpath;
        logger.debug("mssql connect url="+SysPara.dbpath);
        connection = DriverManager.getConnection(sqlServerURL, SysPara.dbuser,SysPara.dbpwd);
      }else
      {
        logger.error("unsupported db type");
        // An unsupported type fails here, so no entry without a connection enters the pool.
        throw new Exception("unsupported db type " + SysPara.dbType);
      }
    return connection;
  }

  /**
  *  关闭数据库连接
  */
  private static void closeQuietly(Connection connection){
    // SQLException is swallowed and a null connection is skipped, so cleanup loops keep going past
    // a failed close.
    try{
      if (connection != null)
      {
        connection.close();
      }
    }catch(SQLException e){
    }

  }


    protected void finalize(){
        try{
            super.finalize();
        }catch (Throwable e){
        }
        try{
            PooledConnection oc=null;
            for (int i=0;i<connections.size();i++){
                  oc=(PooledConnection)connections.get(i);
                  if (oc!=null){
                      closeQuietly(oc.connection);
                  }
            }
        }catch (Exception e){
        }
    }


    private static Connection openByDbId(String dbKey) throws Exception{
      Connection connection=null;
      // Settings are reloaded only when the key differs from the last one used, so keys A, B, A
      // cause three loads.
      if ((currentDbId==null)||(!currentDbId.equals(dbKey))){
          currentConfig=SysPara.loadDbConfig(dbKey);
          currentDbId=dbKey;
      }
      String dbType=currentConfig.getValue("dbtype");
      // A missing dbtype value is treated as Access.
      if ((dbType==null)||(dbType.equalsIgnoreCase("access"))){
          connection=openAccess(currentConfig);
      }else if (dbType.equalsIgnoreCase("mssql")){
          connection=openSqlServer(currentConfig);
      }else{
          throw new Exception("unsupported dbtype="+dbType+" db_id="+dbKey);
      }
      return connection;
    }
    private static Connection openAccess(QueryConfig currentConfig) throws Exception {
      Connection connection=null;
      String dbPath=currentConfig.getValue("dbpath");
      Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");

      String dbOdbc ="jdbc:odbc:Driver={MicroSoft Access Driver (*.mdb)};DBQ=" +dbPath;
      connection = DriverManager.getConnection(dbOdbc, getDbUser(), getDbPassword());
      return connection;
    }

    private static Connection openSqlServer(QueryConfig currentConfig) throws Exception{
      Connection connection=null;

      String ip=currentConfig.getValue("ip");
      // ip, port, database and user must be non-blank and are trimmed; the password may be null
      // and is passed untrimmed.
      if ((ip==null)||(ip.trim().length()==0)) throw new Exception("unsupported ip dbconfig db_id="+currentDbId);
      ip=ip.trim();
      String port=currentConfig.getValue("port");
      if ((port==null)||(port.trim().length()==0)) throw new Exception("unsupported port dbconfig db_id="+currentDbId);
      port=port.trim();
      String database=currentConfig.getValue("database");
      if ((database==null)||(database.trim().length()==0)) throw new Exception("unsupported database dbconfig db_id="+currentDbId);
      database=database.trim();
      String user=currentConfig.getValue("user");
      if ((user==null)||(user.trim().length()==0)) throw new Exception("unsupported user dbconfig db_id="+currentDbId);
      user=user.trim();
      String pwd=currentConfig.getValue("password");

      String sqlServerURL;
      Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
      sqlServerURL = "jdbc:jtds:sqlserver://"+ip+":"+port+"/"+database;
      logger.debug("mssql connect url="+sqlServerURL);
      connection = DriverManager.getConnection(sqlServerURL, user,pwd);

      return connection;
    }
    /**
     * Key and settings of the last openByDbId call, reached only from acquire while it holds the
     * class lock.
     */
    static String currentDbId=null;
    static QueryConfig currentConfig=null;

}
