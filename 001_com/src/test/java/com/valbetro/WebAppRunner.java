package com.valbetro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.valbetro.qo.util.ConnectionPool;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the web app (001_com/WebRoot, context /v) once per test JVM in an embedded Jetty on loopback
 * port 7627, where the crawl processor calls it, and makes browser-style requests to it (cookies
 * kept).
 */
public class WebAppRunner {
  static Server server;
  static String base;

  /**
   * Setup runs once per JVM, and later calls only return base. The order matters: drop the
   * database, start the app, open a pooled connection, then sign on.
   */
  public static synchronized String start() throws Exception {
    if (server == null) {
      // the Access stand-in makes the database anew from 001_com/db/security.sql
      Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
      // The database is dropped so that each test JVM starts without data left by an earlier run.
      con.createStatement().executeUpdate("DROP DATABASE IF EXISTS security");
      con.close();
      server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      connector.setPort(7627); // NetmapProcessorServer posts to localhost:7627/v/vack
      server.addConnector(connector);
      // This adds annotation scanning ahead of jetty-web.xml processing, so annotated classes in
      // the app are registered.
      Configuration.ClassList.setServerDefault(server).addBefore(
          "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
      WebAppContext context = new WebAppContext("001_com/WebRoot", "/v");
      // Parent-first loading means tests and app share one copy of classes such as ConnectionPool
      // and VBeanManager, with their statics.
      context.setParentLoaderPriority(true);
      // Container jar scanning is limited to the apache-jsp jars.
      context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$");
      server.setHandler(context);
      server.start();
      // base has no trailing slash, so every path passed in must start with "/".
      base = "http://127.0.0.1:" + connector.getLocalPort() + "/v";
      // the first connection through the pool makes the database
      ConnectionPool.markIdle(ConnectionPool.acquire(""));
      // There is one JVM-wide cookie store, so all HttpURLConnection requests share a single
      // session until anonymous clears it.
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
      logon("admin", "admin123");
    }
    return base;
  }

  /** Forgets the session cookie, so the next request starts a new session. */
  public static void anonymous() throws Exception {
    start();
    ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
  }

  /** A new session, signed on as the administrator the tests run as. */
  public static void newSession() throws Exception {
    anonymous();
    logon("admin", "admin123");
  }

  /** Signs on through the sign-on page's form; returns the page that answers. */
  public static String logon(String user, String password) throws Exception {
    // The form's sysId must be sent back. If the page lacks it, m.group throws
    // IllegalStateException.
    Matcher m = Pattern.compile("name=\"sysId\" value=\"(\\d+)\"").matcher(request("/signon.jsp"));
    m.find();
    return request("/logon", "sysId", m.group(1), "j_username", user, "j_password", password);
  }

  /** The cells of each table row of a page ("<tr><td>..</td>..</tr>"). */
  public static List<List<String>> rows(String page) {
    List<List<String>> rows = new ArrayList<List<String>>();
    // Only rows where <td> follows <tr> directly match. Rows with <th>, attributes or whitespace
    // are skipped, and a row spanning lines is missed, since there is no DOTALL.
    Matcher tr = Pattern.compile("<tr>(<td>.*?)</tr>").matcher(page);
    while (tr.find()) {
      List<String> cells = new ArrayList<String>();
      Matcher td = Pattern.compile("<td>(.*?)</td>").matcher(tr.group(1));
      while (td.find()) cells.add(td.group(1));
      rows.add(cells);
    }
    return rows;
  }

  /** The application database, to check what a request wrote. */
  public static Connection db() throws Exception {
    start();
    // Each call opens a new connection, and the caller closes it.
    return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/security", "root", "");
  }

  /** First column of the first row, or null. */
  public static String value(String sql) throws Exception {
    Connection con = db();
    try {
      ResultSet rs = con.createStatement().executeQuery(sql);
      return rs.next() ? rs.getString(1) : null;
    } finally {
      con.close();
    }
  }

  public static void update(String sql) throws Exception {
    Connection con = db();
    try {
      con.createStatement().executeUpdate(sql);
    } finally {
      con.close();
    }
  }

  /** A form POST sent from another loopback address (the crawl service limits requests per address). */
  public static String requestFrom(String localAddress, String path, String... params) throws Exception {
    // Commons HttpClient keeps its own cookie state, so this request carries no session from the
    // shared store.
    HttpClient client = new HttpClient();
    HostConfiguration host = new HostConfiguration();
    // Binding the local address makes the server see a distinct client for each caller.
    host.setLocalAddress(InetAddress.getByName(localAddress));
    PostMethod post = new PostMethod(start() + path);
    post.getParams().setContentCharset("UTF-8");
    // params alternate name and value. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2) post.addParameter(params[i], params[i + 1]);
    try {
      int status = client.executeMethod(host, post);
      return status + "\n" + new String(post.getResponseBody(), "UTF-8");
    } finally {
      post.releaseConnection();
    }
  }

  /** GET (params null) or form POST; returns "status\nbody". */
  public static String request(String path, String... params) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
    con.setInstanceFollowRedirects(true);
    // With no params this is a GET; setDoOutput turns it into a POST.
    if (params.length > 0) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < params.length; i += 2) {
        if (sb.length() > 0) sb.append('&');
        sb.append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
      }
      con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
      OutputStream out = con.getOutputStream();
      out.write(sb.toString().getBytes("UTF-8"));
      out.close();
    }
    // Redirects are followed first, so the status is that of the final page.
    int status = con.getResponseCode();
    return status + "\n" + new String(read(con), "UTF-8");
  }

  public static byte[] read(HttpURLConnection con) throws Exception {
    // An error status puts its body on getErrorStream, which may be null; then an empty body is
    // returned.
    InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    if (in == null) return bytes.toByteArray();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0;) bytes.write(buf, 0, n);
    in.close();
    return bytes.toByteArray();
  }
}
