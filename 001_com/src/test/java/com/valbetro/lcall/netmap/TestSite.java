/*
 * Serves a fixed map of URL paths to HTML on a loopback port chosen by the system, giving the
 * crawlers a real site to fetch. The handler looks pages up on every request, so entries put after
 * the constructor still take effect. domain() gives the host:port that goes into the crawl form,
 * and stop() shuts the server down without delay.
 */
package com.valbetro.lcall.netmap;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** A small site of linked pages served on a free loopback port, for the crawlers. */
public class TestSite {
  final HttpServer server;
  /**
   * Keys are request paths without query, e.g. "/a.html"; a path with no entry answers 404 with
   * the body "not found".
   */
  final Map<String, String> pages = new HashMap<String, String>();

  static String page(String title, String body) {
    return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
  }

  /** Home, A, B and C linked together, an external link, an image and a page robots.txt forbids. */
  static TestSite linked(String robots) throws Exception {
    TestSite site = new TestSite();
    site.pages.put("/", page("Home", "<a href=\"a.html\">A</a> <a href=\"/b.html#top\">B</a>"
        + " <a href=\"http://other.example/x.html\">x</a> <a href=\"pic.jpg\">pic</a> <a href=\"private/p.html\">p</a>"));
    site.pages.put("/a.html", page("Page A", "<a href=\"b.html\">B</a> <a href=\"c.html\">C</a>"));
    site.pages.put("/b.html", page("Page B", "<a href=\"/\">home</a>"));
    site.pages.put("/c.html", page("Page C", "end"));
    site.pages.put("/private/p.html", page("Private", ""));
    site.pages.put("/robots.txt", robots);
    return site;
  }

  TestSite() throws Exception {
    // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws java.io.IOException {
        String text = pages.get(ex.getRequestURI().getPath());
        byte[] body = (text == null ? "not found" : text).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The length is taken from the encoded bytes, so multi-byte content still matches the
        // declared body length.
        ex.sendResponseHeaders(text == null ? 404 : 200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  String domain() {
    return "127.0.0.1:" + server.getAddress().getPort();
  }

  void stop() {
    server.stop(0);
  }
}
