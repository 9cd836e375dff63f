package com.valbetro.lcall.netmap;

import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.requestFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.v.web.VBeanManager;

/** The crawl processor's round trip: fetchNCR, crawl in a NetmapThread, sitemap upload by updateNCR. */
public class NetmapProcessorServerTest {

  /**
   * These are name and value pairs in the order requestFrom expects.
   */
  static String[] crawl(String domain) {
    return new String[] {"domain", domain, "charset", "utf-8", "changefreq", "weekly", "priority", "auto", "lastmod", "auto"};
  }

  /** Queues an online crawl through its page and waits until the processor has reported it. */
  static NetmapRequest crawled(String from, String domain) throws Exception {
    WebAppRunner.start();
    // Each test posts from its own loopback address so that the per-address limit does not refuse
    // the other test.
    String page = requestFrom(from, "/netmap/buildJ.jsp", crawl(domain));
    Matcher m = Pattern.compile("id=\"id_nm\">([^<]+)<").matcher(page);
    assertTrue(page, m.find());
    NetmapServerThread server = (NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread");
    NetmapRequest r = server.getRequest(m.group(1));
    // The loop polls up to 120 × 500 ms, which is 60 s, for the processor to report.
    for (int i = 0; i < 120 && !r.getCompleted(); i++) Thread.sleep(500);
    assertTrue("not reported: " + r.id_nm, r.getCompleted());
    page = request("/netmap/buildJ.jsp", "id_nm", r.id_nm);
    // The page must show the same status the request object holds.
    assertTrue(page, page.contains("<span id=\"status\">" + r.status + "</span>"));
    return r;
  }

  @Test
  public void requestIsCrawledAndItsSitemapUploaded() throws Exception {
    TestSite site = TestSite.linked("");
    site.pages.put("/", TestSite.page("新首页", "<a href=\"a.html\">A</a>"));
    try {
      NetmapRequest r = crawled("127.0.0.21", site.domain());
      assertEquals(NetmapC.ST_OK, r.status);
      assertEquals("pages:5,errors:0", r.msg); // home, A, B, C and "/" linked from B
      // the title went up in the GBK query string; the page is written in the gb2312 it declares
      URL url = new URL(WebAppRunner.start() + "/download/sitemap.html");
      String map = new String(WebAppRunner.read((HttpURLConnection) url.openConnection()), "gb2312");
      assertTrue(map, map.contains("<title>网站地图-新首页</title>") && map.contains(">Page C</a>"));
    } finally {
      site.stop();
    }
  }

  @Test
  public void siteThatDoesNotAnswerEndsAsFailed() throws Exception {
    TestSite gone = TestSite.linked("");
    String domain = gone.domain();
    // The site is stopped before the crawl, so its first page fails and NetmapThread ends the
    // request as failed with the unreachable message.
    gone.stop();
    NetmapRequest r = crawled("127.0.0.22", domain);
    assertEquals(NetmapC.ST_FAILED, r.status);
    assertEquals("unreachable:http://" + domain, r.msg);
  }
}
