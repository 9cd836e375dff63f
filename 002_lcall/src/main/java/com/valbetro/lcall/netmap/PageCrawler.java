/*
 * Crawls one site for a NetmapRequest. Starting from the request's url, it repeatedly takes the
 * next queued URL from the request's PageStore, records it as visited, hands it to
 * PageAnalyzer.analyzePage and queues the links that come back. The loop ends when the queue is
 * empty, when the visited count passes a page limit, or after setStop(true). It then marks the
 * request ST_OK, removes it from the NetmapServerThread looked up by name, writes HTML and XML
 * sitemaps and, in the default mode, records the run and a per-domain summary through the database
 * services. When PageFilter reports blockAll, the request ends as ST_FAILED before any page is
 * analysed.
 */
package com.valbetro.lcall.netmap;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.vm;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public class PageCrawler {
  static Logger log = Logger.getLogger(PageCrawler.class.getName());
    /* http 请求 */
    NetmapRequest request = null;
    /**
     * Null unless the two-argument setRequest supplies it; it is passed to analyzePage and used
     * for the blocked-site message.
     */
    JspWriter out = null;
    /**
     * Checked on every loop pass, so setStop(true) ends the crawl after the current page, and the
     * normal completion steps still run.
     */
    boolean stopped = false;
    /**
     * Starts from request.charset in analyze and may be replaced after a charset mismatch; the
     * replacement then applies to every later page of the same crawl.
     */
    String charset="";
    /**
     * Filled in by each constructor from VBeanManager; analyze calls removeRequest on it when the
     * crawl ends.
     */
    NetmapServerThread serverThread=null;
    
    /* 是否输出程序分析的过程信息 */
    boolean verbose = false;
    /* 是否遵循URL标准化 */
    boolean strictMode = false;
    /* 是否遵行外链处理 */
    boolean followExternal = false;
    /* 是否遵行图片处理 */
    boolean followImages = false;

    PageFilter robotsRules = null;
    DoService doService = new DoService();

    /**
     * 默认构造函数
     */
    public PageCrawler() {
       serverThread =(NetmapServerThread) VBeanManager.
                          getServerByName("NetmapServerThread");
    }

    /**
     * 构造函数
     * 
     * @param verbose
     *            是否输出分析中的过程信息
     * @param strictmode
     *            是否遵循URL标准化
     */
    public PageCrawler(String verbose, String strictmode) {
      serverThread =(NetmapServerThread) VBeanManager.
                          getServerByName("NetmapServerThread");
      // Only the exact string "true" turns a flag on; null or any other value leaves it false.
      if (verbose != null && verbose.equals("true")) {
            this.verbose = true;
        }
        if (strictmode != null && strictmode.equals("true")) {
            this.strictMode = true;
        }
    }

    /**
     * Same as the two-argument form, plus the external-link and image flags, which analyze passes
     * to PageFilter.
     */
    public PageCrawler(String verbose, String strictmode, 
                       String followexternal,
                       String followimages) {
       serverThread =(NetmapServerThread) VBeanManager.
                          getServerByName("NetmapServerThread");
      if (verbose != null && verbose.equals("true")) {
           this.verbose = true;
       }
       if (strictmode != null && strictmode.equals("true")) {
           this.strictMode = true;
       }
       if (followexternal != null && followexternal.equals("true")) {
           this.followExternal = true;
       }
       if (followimages != null && followimages.equals("true")) {
           this.followImages = true;
       }
   }
    
    /**
     * 重置分析器
     */
    public void reset() {
        // Clears the stop flag so the same crawler can run again; the request's own state is also
        // reset when a request is set.
        stopped = false;
        if (request != null)
            request.reset();
    }

    /**
     * 设置分析的数据
     * @param request
     *            http请求
     * @param out
     *            分析过程的输出到的网页流
     */
    public void setRequest(NetmapRequest request, JspWriter out) {
        this.request = request;
        this.out = out;
    }
    /**
     * 只设置分析的请求数据
     * 
     * @param request
     *            http请求
     */
    public void setRequest(NetmapRequest request) {
        // Leaves out unset, so analyze writes no page output.
        this.request = request;
    }

    /**
     * 设置停止标记
     * 
     * @param stop
     *            是否停止分析采集程序
     */
    public void setStop(boolean stop) {
        stopped = stop;
    }

    /**
     * 批量加入要分析的页面URL数据
     * 
     * @param urls
     *            url列表
     */
    private void addUnvisitedUrls(String[] urls) {
        // Each URL goes through the PageStore checks, so null, blank, already visited or already
        // queued entries are dropped.
        for (int i = 0; i < urls.length; i++) {
            request.pageStore.addUnvisitedUrl(urls[i]);
        }
    }

    /**
     * 主要分析方法.
     * 
     * @throws Exception
     */
    public void analyze() throws Exception {
        log.debug("begin ..anayze...");         
        // Built per run from the request's domain and the two follow flags; its blockAll result
        // decides the early exit below.
        PageFilter filter = new PageFilter(this.request.domain,this.followExternal,this.followImages);
        
        DomainLinkChecker linkChecker = new DomainLinkChecker(this.request.domain);
        charset = request.charset;
        
        log.debug("begin ..anayze...2");
        // The start URL is trimmed; if it is blank the store ignores it, the queue stays empty,
        // and the run goes straight to completion with no pages.
        String[] urls = {this.request.url.trim()};
        addUnvisitedUrls(urls);

        log.debug("begin ..anayze...3");
        // A fully blocked site ends as failed and leaves the server; no sitemap or database row is
        // written.
        if (filter.blockAll) {
        	String err="该网站robots.txt定义为拦截所有,小爬虫www.crawler-host.example ";
            if (out != null) {
                out.println("<tr>");
                out.println("<td colspan=\"5\"><span class=\"STYLE161\">"+err+"</span></td>");
                out.println("</tr>");
                out.println("<br>");
                out.flush();
            }
            request.status = NetmapC.ST_FAILED;
            request.ltm_complete = System.currentTimeMillis();
            serverThread.removeRequest(request);
        	return ;
            
        }

		// The number of the page passed to analyzePage. It rises only after a page was analyzed.
		int pageNo = 1;
        // The default cap is 500, and it becomes 10,000,000 when vm.isLBox, vm.isas or vm.iscs is
        // true. The test runs before each dequeue, so with a cap of 500 the loop still starts when
        // 500 URLs have been visited and can take a 501st.
        int maxVisitedPage = 500;
        if (vm.isLBox() || vm.isas() || vm.iscs()) {
            maxVisitedPage = 10000000;
        }      
        while (!request.pageStore.unVisitedUrlsEmpty()
                && request.pageStore.getVisitedUrlNum() <= maxVisitedPage && !stopped) {
            String visitUrl = request.pageStore.unVisitedUrlDeQueue();
            if (visitUrl == null) continue;
            // Marked visited before analysis, so a URL that fails still counts toward the page cap
            // and is not queued again.
            request.pageStore.addVisitedUrl(visitUrl);
            // Becomes true only when the retry with the corrected charset succeeds, which lets the
            // error check below fall through to link handling.
            boolean goon = false; // charset err

            HashSet linkSet = null;
            try {
                linkSet = PageAnalyzer.analyzePage(pageNo, charset, 
                                                   visitUrl, linkChecker,
                                                   request.pageStore, out,
                                                   verbose, strictMode, filter);
                pageNo++;
            } catch (Exception cue) {
                String cuemsg = cue.toString();
                // Only a mismatch message triggers a retry; pageNo does not advance on a failed
                // attempt, so the retry reuses the same number.
                if (cuemsg.indexOf("character mismatch") != -1) {
                    // 1:found:ISO-8859-1 and window-1252 , now change from
                    // ISO-8859-1 to window-1252
                    int pos = cuemsg.indexOf("change from ") + 12;
                    String s1 = cuemsg.substring(pos);

                    // window-1252 ..
                    int pos2 = s1.indexOf("to ") + 3;
                    String s2 = s1.substring(pos2);

                    int pos3 = s2.indexOf(" ");
                    charset = s2.substring(0, pos3).trim().toLowerCase();

                    try {
                        linkSet = PageAnalyzer.analyzePage(pageNo, charset,
                                visitUrl, linkChecker,
                                this.request.pageStore, out, 
                                verbose, strictMode, filter);
                        pageNo++;
                        goon = true;
                    } catch (Exception e2) {
                        log.error("analyze link " + visitUrl + " error="+e2);
                        // A page that fails even with the new charset is recorded as an error and
                        // skipped, but the new charset is kept for later pages.
                        request.pageStore.addErrorUrl(visitUrl);
                        continue;
                    }
                }
                // Any exception other than a charset mismatch ends up here, and the URL is
                // recorded as an error.
                if (goon == false) {
                    log.error("analyze link " + visitUrl + " error="+cue);
                    request.pageStore.addErrorUrl(visitUrl);
                    continue;
                }
            }
            // Links already visited or already queued are dropped by addUnvisitedUrl, so each URL
            // string is analysed at most once per run.
            Iterator iterator = linkSet.iterator();
            while (iterator.hasNext()) {
                request.pageStore.addUnvisitedUrl( (String) iterator.next());
            }
        } // end while

        /*
         * 分析完结束
         */
        request.status = NetmapC.ST_OK;
        // This end time feeds tm_cost in saveToDBReq; the request leaves the server before the
        // sitemaps are written.
        request.ltm_complete = System.currentTimeMillis();        
        log.debug("anaylze OK!");
        serverThread.removeRequest(request);
        
        SitemapWriter.createDownloadDir(request);
        SitemapWriter.writeHtmlSitemapDefault(request); //default
        SitemapWriter.writeXmlSitemapDefault(request); //default        
        // Database rows are written only when none of the three vm checks holds, the opposite of
        // the case that raised the page cap.
        if(!vm.isLBox() && !vm.isas() && !vm.iscs()){  
            saveToDBReq(request);
            saveToDBDomain(request);
        }
        log.debug("anaylze return!");
    }

    /**
     * Inserts one row per finished request, with tm_cost in seconds: ltm_submit 5,000 and
     * ltm_complete 125,500 give 120.5. Any failure is logged and swallowed, so analyze still
     * returns normally.
     */
    public void saveToDBReq(NetmapRequest request) {
        try {
            DoRequestI doRequestI = new DoRequestLocal("do_netmap_req");
            DoResponse response = new DoResponse();
            doRequestI.setParameter("action", "Insert");
            doRequestI.setParameter("id_nm", request.id_nm);
            doRequestI.setParameter("domain", request.domain);
            doRequestI.setParameter("dt_submit", request.dt_submit);
            doRequestI.setParameter("tm_submit", request.tm_submit);

            double timecost = (request.ltm_complete - request.ltm_submit) / 1000.0;
            doRequestI.setParameter("tm_cost", String.valueOf(timecost));
            doRequestI.setParameter("url_cnt", String.valueOf(request.pageStore.getUrlCnt()));
            doRequestI.setParameter("err_url_cnt", String.valueOf(request.pageStore.getErrUrlCnt()));
            doRequestI.setParameter("changefreq", request.changefreq);
            doRequestI.setParameter("priority", request.priority);
            doRequestI.setParameter("lastmod", request.lastmod);
            doRequestI.setParameter("ip", request.ip);
            doRequestI.setParameter("refer", request.refer);
            doRequestI.setParameter("anchfilter", request.anchfilter);
            doRequestI.setParameter("parafilter", request.parafilter);
            doRequestI.setParameter("status", String.valueOf(request.status));

            doService.execute(doRequestI, response);

        } catch (Exception e) {
            log.error("saveToDB err="+e);
        }
    }

    /**
     * Looks up the domain row; no row means a first visit and an insert, otherwise the stored
     * counters are updated. Errors from either branch are logged, not thrown.
     */
    public void saveToDBDomain(NetmapRequest request) {
        try {
            QueryRequestI queryRequestI = new QueryRequestLocal("qo_netmap_domain");
            queryRequestI.setParameter("domain", request.domain);                       
 
            QueryService qs = new QueryService();
            MyHashMap map = qs.getOneRowValue(queryRequestI);
            if (map == null) {
                insertDBDomain(request);
            } else {
                updateDBDomain(map, request);
            }

        } catch (Exception e) {
            log.error("saveToDB err="+e);
        }
    }

    /**
     * On a first visit both dates take the submit date and both counters start at 1.
     */
    public void insertDBDomain(NetmapRequest request) throws Exception {
        DoRequestI doRequestI = new DoRequestLocal("do_netmap_domain");
        DoResponse response = new DoResponse();
        doRequestI.setParameter("action", "Insert");
        doRequestI.setParameter("domain", request.domain);
        doRequestI.setParameter("dt_first", request.dt_submit);
        doRequestI.setParameter("dt_last", request.dt_submit);
        doRequestI.setParameter("total_cnt", "1");
        doRequestI.setParameter("avg_cnt", "1");

        doService.execute(doRequestI, response);

    }

    /**
     * Raises total_cnt (1 if it is missing) by one and sets avg_cnt to (days between dt_first and
     * this submit date + 1) / total_cnt as an absolute value. For example, if dayDiff gives 9 and
     * the stored count is 4, total_cnt becomes 5 and avg_cnt is 10 / 5 = 2.0. Both dates must
     * parse as yyyy-MM-dd; otherwise a ParseException reaches saveToDBDomain's catch and nothing
     * is written.
     */
    public void updateDBDomain(MyHashMap map, NetmapRequest request) throws Exception {
        DoRequestI doRequestI = new DoRequestLocal("do_netmap_domain");
        DoResponse response = new DoResponse();
        doRequestI.setParameter("action", "updateByIndexField");
        doRequestI.setParameter("indexId", request.domain);
        doRequestI.setParameter("domain", request.domain);
        doRequestI.setParameter("dt_last", request.dt_submit);

        int total_cnt = map.getInt("total_cnt", 1);
        total_cnt++;

        log.debug("first="+ map.get2("dt_first").trim());
        log.debug("last="+ request.dt_submit.trim());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date d_f = format.parse(map.get2("dt_first").trim());
        java.util.Date d_l = format.parse(request.dt_submit.trim());
        // The * 1.0 on the left makes the division floating point, so 10 / 4 gives 2.5 rather than
        // 2.
        double avg_cnt = (DateHelper.dayDiff(d_f, d_l) + 1) * 1.0 / total_cnt
                * 1.0;
        avg_cnt = Math.abs(avg_cnt);

        doRequestI.setParameter("total_cnt", String.valueOf(total_cnt));
        doRequestI.setParameter("avg_cnt", String.valueOf(avg_cnt));

        doService.execute(doRequestI, response);
    }

}
