/*
 * Runs the netmap pages and /vack services inside the app that WebAppRunner starts. It checks the
 * reply pages, the sitemap files written under WebRoot/download, and the netmap_req and
 * netmap_domain rows. One shared TestSite serves linked pages to the local crawler for the whole
 * class. Tests that need other robots.txt rules or titles start their own site and stop it in
 * finally. The settings file is copied before any test runs, and stop() writes the copy back and
 * calls AP.reload() so the app uses the restored values.
 */
package com.valbetro.lcall.netmap;

import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.requestFrom;
import static com.valbetro.WebAppRunner.update;
import static com.valbetro.WebAppRunner.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.b.b.web.AP;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VBeanManager;

/** The sitemap service: local crawl, crawl requests and their queue, settings. */
public class NetmapServiceTest {
  /**
   * Shared site with Home, A, B, C and a private page; its robots.txt forbids /private/.
   */
  static TestSite site;
  /**
   * Original bytes of ap.properties, kept so stop() can write them back after
   * settingsAreSavedAndReloaded rewrites the file.
   */
  static byte[] settings;
  static final File SETTINGS = new File("001_com/WebRoot/WEB-INF/ap.properties");
  static final File DOWNLOAD = new File("001_com/WebRoot/download");

  /**
   * The settings are read before any test runs, so the copy holds the values from before any save.
   */
  @BeforeClass
  public static void start() throws Exception {
    WebAppRunner.start();
    site = TestSite.linked("User-agent: *\nDisallow: /private/\n");
    settings = Files.readAllBytes(SETTINGS.toPath());
  }

  /**
   * Order matters here: the file is written back before AP.reload(), otherwise the app would
   * reload the folder and interval a test saved.
   */
  @AfterClass
  public static void stop() throws Exception {
    site.stop();
    FileOutputStream out = new FileOutputStream(SETTINGS);
    out.write(settings);
    out.close();
    AP.reload();
  }

  /**
   * Form fields of a crawl request as name/value pairs. Only the domain changes between tests, and
   * it is given as host:port with no scheme.
   */
  static String[] crawl(String domain) {
    return new String[] {"domain", domain, "charset", "utf-8", "changefreq", "weekly", "priority", "auto", "lastmod", "auto"};
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /**
   * The home page links to A and B, and A links to B and C, so sitemap.html must list all four
   * titles. The external host, the image and the robots-forbidden private page must not show.
   * netmap_req records 5 URLs, 0 errors and status 1. A second crawl from another address raises
   * total_cnt from 1 to 2 and adds a second netmap_req row.
   */
  @Test
  public void localCrawlWritesSitemapsAndStatistics() throws Exception {
    String page = requestFrom("127.0.0.11", "/netmap/buildLB.jsp", crawl(site.domain()));
    assertTrue(page, page.contains("成功:5 失败:0"));
    String html = read(new File(DOWNLOAD, site.domain() + "/sitemap.html"));
    for (String title : new String[] {"Home", "Page A", "Page B", "Page C"}) assertTrue(html, html.contains(">" + title + "</a>"));
    assertTrue(html, !html.contains("Private") && !html.contains("pic.jpg") && !html.contains("other.example"));
    String xml = read(new File(DOWNLOAD, site.domain() + "/sitemap.xml"));
    assertTrue(xml, xml.contains("<loc>http://" + site.domain() + "/c.html</loc>"));
    assertEquals("5 0 1", value("select concat(url_cnt,' ',err_url_cnt,' ',status) from netmap_req where domain='" + site.domain() + "'"));
    assertEquals("1", value("select total_cnt from netmap_domain where domain='" + site.domain() + "'"));
    requestFrom("127.0.0.12", "/netmap/buildLB.jsp", crawl(site.domain()));
    assertEquals("2", value("select total_cnt from netmap_domain where domain='" + site.domain() + "'"));
    assertEquals("2", value("select count(*) from netmap_req where domain='" + site.domain() + "'"));
  }

  /**
   * A title holding "<" must appear escaped as &lt; in three places: the result table cell, the
   * title line of the result page and the link text of sitemap.html. The empty robots.txt forbids
   * nothing.
   */
  @Test
  public void crawledTitlesStayTextInThePages() throws Exception {
    TestSite odd = new TestSite();
    odd.pages.put("/", TestSite.page("Home", "<a href=\"d.html\">d</a>"));
    odd.pages.put("/d.html", TestSite.page("1 < 2", "end"));
    odd.pages.put("/robots.txt", "");
    try {
      String page = requestFrom("127.0.0.18", "/netmap/buildLB.jsp", crawl(odd.domain()));
      assertTrue(page, page.contains("<td>1 &lt; 2</td>") && page.contains("标题:1 &lt; 2"));
      String html = read(new File(DOWNLOAD, odd.domain() + "/sitemap.html"));
      assertTrue(html, html.contains(">1 &lt; 2</a>"));
    } finally {
      odd.stop();
    }
  }

  /**
   * A robots.txt that disallows / ends the crawl with the blocking message and leaves no
   * netmap_req row for the domain.
   */
  @Test
  public void robotsTxtThatBlocksAllStopsTheCrawl() throws Exception {
    TestSite blocked = TestSite.linked("User-agent: *\nDisallow: /\n");
    try {
      String page = requestFrom("127.0.0.13", "/netmap/buildLB.jsp", crawl(blocked.domain()));
      assertTrue(page, page.contains("该网站robots.txt定义为拦截所有"));
      assertNull(value("select domain from netmap_req where domain='" + blocked.domain() + "'"));
      // the blocked crawl has ended, so the site may be asked for again at once
      page = requestFrom("127.0.0.17", "/netmap/buildLB.jsp", crawl(blocked.domain()));
      assertTrue(page, page.contains("该网站robots.txt定义为拦截所有"));
    } finally {
      blocked.stop();
    }
  }

  @Test
  public void onlineCrawlRequestIsQueuedOrRefused() throws Exception {
    String domain = "127.0.0.1:1";
    String page = requestFrom("127.0.0.14", "/netmap/buildJ.jsp", crawl(domain));
    assertTrue(page, page.contains("域名:" + domain) && page.contains("id=\"id_nm\""));
    // the same domain again within 30 s
    page = requestFrom("127.0.0.15", "/netmap/buildJ.jsp", crawl(domain));
    assertTrue(page, page.contains("err=-100") && page.contains("domain"));
    page = requestFrom("127.0.0.16", "/netmap/buildJ.jsp", crawl("http://" + domain));
    assertTrue(page, page.contains("无需http://"));
    update("insert into netmap_domain(domain,dt_first,dt_last,total_cnt,avg_cnt,date_end) values ('busy.test','2026-01-01','2026-03-01',25,2,''),('paid.test','2026-01-01','2026-03-01',25,2,'2020-01-01')");
    assertTrue(requestFrom("127.0.0.16", "/netmap/buildJ.jsp", crawl("busy.test")).contains("过频，请下载本地版"));
    assertTrue(requestFrom("127.0.0.16", "/netmap/buildJ.jsp", crawl("paid.test")).contains("2020-01-01已过期"));
  }

  /**
   * Builds a crawl request whose id also gives its domain, address and URL, with ltm_submit as its
   * submit time. It is put on the queue of the server named NetmapServerThread. The same object is
   * returned, so a test can read the fields the service later sets on it.
   */
  static NetmapRequest waiting(String id, long submitted) throws Exception {
    NetmapRequest r = new NetmapRequest();
    r.id_nm = id;
    r.domain = id + ".test";
    r.ip = id;
    r.url = "http://" + r.domain;
    r.ltm_submit = submitted;
    ((NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread")).addCRJ(r);
    return r;
  }

  /**
   * Requests submitted at times 2 and 1 must come back oldest first: fetch1, then fetch2. The loop
   * then asks up to ten more times until r is -1, because requests queued by other tests in this
   * class may still be waiting. requestCount is put back to 0 in finally whatever the outcome.
   */
  @Test
  public void fetchGivesTheOldestWaitingRequestThenNone() throws Exception {
    NetmapProcessorServer.requestCount = NetmapProcessorServer.maxRequestB4Processing; // the processor takes none now
    try {
      waiting("fetch2", 2);
      waiting("fetch1", 1);
      MyHttpPost post = new MyHttpPost();
      CRequest req = new CRequest("vo_id", "fetchNCR");
      req.setParameter("pid", "tester");
      assertEquals("fetch1", post.sendRequest_XML_V2(req, WebAppRunner.start() + "/vack").getParameter("id_nm"));
      assertEquals("fetch2", post.sendRequest_XML_V2(req, WebAppRunner.start() + "/vack").getParameter("id_nm"));
      String r = "0";
      for (int i = 0; i < 10 && !r.equals("-1"); i++) r = (String) post.sendRequest_XML_V2(req, WebAppRunner.start() + "/vack").getParameter("r");
      assertEquals("-1", r);
    } finally {
      NetmapProcessorServer.requestCount = 0;
    }
  }

  /**
   * updateNCR uploads the file named by _filename_, which must arrive in download under the same
   * nanoTime-based name. Status 1, msg and the completed flag are checked on the very object that
   * waiting queued.
   */
  @Test
  public void uploadedSitemapLandsInDownloadAndUpdatesTheRequest() throws Exception {
    NetmapRequest r = waiting("upload1", System.currentTimeMillis());
    File sitemap = new File("target/upload-" + System.nanoTime() + ".html");
    FileOutputStream out = new FileOutputStream(sitemap);
    out.write("<html>uploaded map</html>".getBytes("UTF-8"));
    out.close();
    CRequest req = new CRequest("vo_id", "updateNCR");
    req.setParameter("id_nm", "upload1");
    req.setParameter("status", "1");
    req.setParameter("msg", "done fine");
    req.setParameter("_filename_", sitemap.getAbsolutePath());
    CResponse resp = new MyHttpPost().sendFileRequest_XML_V1(req, new CRequest(), WebAppRunner.start() + "/vack");
    assertEquals(resp.getmsg(), 0, resp.getRCode());
    assertEquals("<html>uploaded map</html>", read(new File(DOWNLOAD, sitemap.getName())).trim());
    assertEquals(1, r.status);
    assertEquals("done fine", r.msg);
    assertTrue(r.getCompleted());
  }

  /**
   * Puts vo_id and the service name in front of the given pairs, e.g. row("getSitemapPara") posts
   * vo_id=getSitemapPara. It returns the raw /vack reply text.
   */
  static String row(String vo, String... params) throws Exception {
    String[] all = new String[params.length + 2];
    all[0] = "vo_id";
    all[1] = vo;
    System.arraycopy(params, 0, all, 2, params.length);
    return request("/vack", all);
  }

  /**
   * A missing folder is refused with rcode -1 and a message naming it. A valid folder saved with
   * if_reload true reads back through getSitemapPara. ap.properties holds the time as 03\:30\:00
   * because java.util.Properties escapes colons when it stores. The monitor settings follow the
   * same save-then-read path.
   */
  @Test
  public void settingsAreSavedAndReloaded() throws Exception {
    String reply = row("saveSitemapPara", "sitemapPath", "/no/such/folder", "sitemapInterval", "3");
    assertTrue(reply, reply.contains("rcode=\"-1\"") && reply.contains("/no/such/folder 不存在!"));
    String folder = new File("target").getAbsolutePath();
    reply = row("saveSitemapPara", "sitemapPath", folder, "sitemapInterval", "3", "sitemapTime", "03:30:00", "if_reload", "true");
    assertTrue(reply, reply.contains("rcode=\"0\""));
    reply = row("getSitemapPara");
    assertTrue(reply, reply.contains("<sitemapPath>" + folder + "</sitemapPath>") && reply.contains("<sitemapInterval>3</sitemapInterval>"));
    assertTrue(read(SETTINGS).contains("sitemapTime=03\\:30\\:00"));
    row("saveMonitorPara", "pingCnt", "9", "pingCntErr", "1", "pingTimeOut", "2", "pingCheckInterval", "30", "website", "http://w.test", "if_reload", "true");
    reply = row("getMonitorPara");
    assertTrue(reply, reply.contains("<pingCnt>9</pingCnt>") && reply.contains("<website>http://w.test</website>"));
  }
}
