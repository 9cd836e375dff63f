/*
 * Stand-in for the JDBC-ODBC bridge (sun.jdbc.odbc.JdbcOdbcDriver, gone since Java 8) with the
 * Microsoft Access driver behind it. It takes "jdbc:odbc:...;DBQ=<path>.mdb" URLs and hands them on
 * to MariaDB through Connector/J: the database is named after the DBQ file (".../db/security.mdb"
 * gives "security"). Host, port, user and password come from the system properties odbc.host,
 * odbc.port, odbc.user and odbc.password (default 127.0.0.1, 3306, root, empty); the user and
 * password the caller passes are ignored, as an unsecured .mdb ignores them. A database that does
 * not exist yet is created from the schema file beside the DBQ path (same name, ".sql"). As with
 * the ODBC driver, result metadata names a column by its alias.
 */
package sun.jdbc.odbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class JdbcOdbcDriver implements Driver {
  static {
    try {
      DriverManager.registerDriver(new JdbcOdbcDriver());
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:odbc:");
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) return null;
    int i = url.toUpperCase().indexOf("DBQ=");
    // A URL that names only a DSN, such as "jdbc:odbc:name", fails here, unlike the ODBC bridge,
    // which looks the DSN up.
    if (i < 0) throw new SQLException("no DBQ in " + url);
    // Only DBQ is read. Other attributes, such as Driver= or UID=, are ignored, whereas the bridge
    // hands the whole string to ODBC.
    String dbq = url.substring(i + 4);
    int end = dbq.indexOf(';');
    if (end >= 0) dbq = dbq.substring(0, end);
    File file = new File(dbq.trim());
    String name = file.getName();
    if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
    String server = "jdbc:mariadb://" + System.getProperty("odbc.host", "127.0.0.1") + ":"
        + System.getProperty("odbc.port", "3306") + "/";
    String user = System.getProperty("odbc.user", "root");
    String password = System.getProperty("odbc.password", "");
    createIfMissing(server, user, password, name, new File(file.getParentFile(), name + ".sql"));
    Connection con = DriverManager.getConnection(server + name
        + "?useUnicode=true&characterEncoding=utf8&useOldAliasMetadataBehavior=true", user, password);
    // every statement reads what is committed, as with Access
    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    return con;
  }

  private static synchronized void createIfMissing(String server, String user, String password,
      String name, File schema) throws SQLException {
    Connection con = DriverManager.getConnection(server, user, password);
    try {
      ResultSet rs = con.getMetaData().getCatalogs();
      while (rs.next()) {
        if (rs.getString(1).equalsIgnoreCase(name)) return;
      }
      Statement st = con.createStatement();
      st.executeUpdate("CREATE DATABASE `" + name + "` CHARACTER SET utf8mb4");
      st.execute("USE `" + name + "`");
      try {
        if (schema.exists()) runScript(st, schema);
      } catch (SQLException e) {
        st.executeUpdate("DROP DATABASE `" + name + "`");
        throw e;
      }
    } finally {
      con.close();
    }
  }

  // Statements end with the delimiter at the end of a line; "DELIMITER x" lines change it (for
  // procedures), "--" lines are comments.
  private static void runScript(Statement st, File schema) throws SQLException {
    String text;
    try {
      Reader in = new InputStreamReader(new FileInputStream(schema), "UTF-8");
      StringBuilder sb = new StringBuilder();
      char[] buf = new char[8192];
      for (int n; (n = in.read(buf)) > 0;) sb.append(buf, 0, n);
      in.close();
      text = sb.toString();
    } catch (Exception e) {
      throw new SQLException("cannot read " + schema + ": " + e);
    }
    String delimiter = ";";
    StringBuilder stmt = new StringBuilder();
    for (String line : text.split("\r?\n")) {
      String t = line.trim();
      if (stmt.length() == 0 && (t.length() == 0 || t.startsWith("--"))) continue;
      if (stmt.length() == 0 && t.toUpperCase().startsWith("DELIMITER ")) {
        delimiter = t.substring(10).trim();
        continue;
      }
      stmt.append(line).append('\n');
      if (t.endsWith(delimiter)) {
        String sql = stmt.toString().trim();
        st.execute(sql.substring(0, sql.length() - delimiter.length()));
        stmt.setLength(0);
      }
    }
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
