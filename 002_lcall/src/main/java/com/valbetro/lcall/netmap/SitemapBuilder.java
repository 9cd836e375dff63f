/*
 * Crawls one domain breadth-first and then writes HTML and XML sitemaps of what it found. After
 * init supplies the NetmapRequest and JSP writer, analyze seeds the request's page store with the
 * domain root and keeps dequeuing unvisited URLs. Each one goes to PageAnalyzer, and every link it
 * returns is queued back into the same store. When the queue empties or the stopped flag is set,
 * the request is marked complete, removed from the server thread and handed to SitemapWriter. The
 * boolean options are read once in the constructors and passed unchanged to every page analysis.
 */
package com.valbetro.lcall.netmap;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.v.web.VBeanManager;

import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public class SitemapBuilder {
	static Logger log = Logger.getLogger(SitemapBuilder.class.getName());
	NetmapRequest request = null;
	JspWriter out = null;
	boolean stopped = false;
	String charset = "";
	NetmapServerThread serverThread = null;
	boolean verbose = false;
	boolean strictMode = false;
	boolean followExternal = false;
	boolean followImages = false;
	PageFilter parser = null;

	public SitemapBuilder() {

		// The registered NetmapServerThread is looked up here because analyze needs it at the end
		// to unregister the finished request.
		serverThread = (NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread");
	}

	/**
	 * Each flag becomes true only for the exact lowercase string "true". A null, "TRUE" or any
	 * other value leaves it false.
	 */
	public SitemapBuilder(String verbose, String strictmode) {

		serverThread = (NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread");
		if (verbose != null && verbose.equals("true")) {
			this.verbose = true;
		}
		if (strictmode != null && strictmode.equals("true")) {
			this.strictMode = true;
		}
		
	}
	
	/**
	 * The two follow flags are only passed into the PageFilter that analyze builds for each crawl.
	 */
	public SitemapBuilder(String verbose, String strictmode,String followexternal,String followimages) {
		
		serverThread = (NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread");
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
	 * Clears the stop flag and the request's own state so the same builder can crawl again. With
	 * no request set, only the flag is cleared.
	 */
	public void reset() {

		this.stopped = false;
		if (this.request != null) {
			this.request.reset();
		}
	}

	/**
	 * Must be called before analyze, which dereferences request without a null check. out is
	 * passed to every page analysis.
	 */
	public void init(NetmapRequest request, JspWriter out) {

		this.request = request;
		this.out = out;
	}

	public void setRequest(NetmapRequest request) {
		this.request = request;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	private void addSeedUrls(String[] seeds) {
		for (int i = 0; i < seeds.length; i++) {
			request.pageStore.addUnvisitedUrl(seeds[i]);
		}

	}
	public void analyze() throws Exception {

		log.debug("begin ..anayze...");
		// A fresh filter and link checker are built for each call from the request's domain and
		// the follow flags.
		PageFilter parser=new PageFilter(request.domain,this.followExternal,this.followImages);
		DomainLinkChecker linkChecker = new DomainLinkChecker(request.domain);
		charset = request.charset;
		log.debug("begin ..anayze...2");
		// The crawl always starts from the plain http root of the domain.
		addSeedUrls(new String[] {"http://" + request.domain});
		log.debug("begin ..anayze...3");
		// index counts successful analyses only, so a failed page does not use up a number.
		int index = 1;
		boolean isgetmsg=false;
		// setStopped(true) ends the loop before the next dequeue. The page already being analyzed
		// still finishes.
		while (!request.pageStore.unVisitedUrlsEmpty() && !stopped) {
			isgetmsg = false;
			String link = request.pageStore.unVisitedUrlDeQueue();
			if (link == null) {
				continue;
			}
			// The link is marked visited before analysis, so it is recorded even if analysis
			// fails.
			request.pageStore.addVisitedUrl(link);
			HashSet links = null;

			try {

				links = PageAnalyzer.analyzePage(index, charset, link, linkChecker, request.pageStore, out, verbose, strictMode,parser);
				index = index + 1;

			} catch (Exception e) {
				String msg = e.toString();

				// the page declared another charset: take it from the message and retry
				if (msg.indexOf("character mismatch") != -1) {
					// The new charset is cut out of the exception text. For "...change from gbk to
					// utf-8 now", s is "gbk to utf-8 now", s1 is "utf-8 now" and s2 is "utf-8".
					// The name must be followed by a space. The charset then stays in effect for
					// every later page.
					String s = msg.substring(msg
							.indexOf("change from ") + 12);
					log.debug("s=" + s);
					String s1 = s.substring(s.indexOf("to ") + 3);
					log.debug("s1=" + s1);
					String s2 = s1.substring(0, s1.indexOf(" "));
					log.debug("s2=" + s2.trim() +"]");
					charset=s2.trim().toLowerCase();
					try{
						links = PageAnalyzer.analyzePage(index, charset, link, linkChecker, request.pageStore, out, verbose, strictMode,parser);
						index = index + 1;
						
					}catch(Exception e2){
						log.error("analyze link " + link + " error=" + e2);
						request.pageStore.addErrorUrl(link);
						continue;
					}
										
					// Only a successful retry reaches this point. It suppresses the error handling
					// below so that the retried links get queued.
					isgetmsg = true;
				}
				if(!isgetmsg){
					log.error("analyze link " + link + " error=" + e);
					request.pageStore.addErrorUrl(link);
					continue;
				}

			}

			Iterator ite = links.iterator();
			while (ite.hasNext()) {
				String urlstr = (String) ite.next();
				request.pageStore.addUnvisitedUrl(urlstr);
			}

		}

		// The status is set to OK whether the loop ended by draining the queue or by being
		// stopped.
		request.status = NetmapC.ST_OK;
		request.ltm_complete = System.currentTimeMillis();
		this.serverThread.removeRequest(request);
		
		// The domain directory is created first because both sitemap files are written inside it.
		SitemapWriter.createDomainDir(request,AP.sitemapPath+"/",DateHelper.getCurDateLongestString().substring(0,8));
		SitemapWriter.writeHtmlSitemap(request,AP.sitemapPath+"/",DateHelper.getCurDateLongestString());
		SitemapWriter.writeXmlSitemap(request,AP.sitemapPath+"/",DateHelper.getCurDateLongestString());
	}
}
