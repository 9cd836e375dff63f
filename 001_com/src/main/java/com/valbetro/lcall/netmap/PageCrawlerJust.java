/*
 * Crawls from the request's URL using String URLs. Each dequeued URL is passed to
 * PageAnalyzer.analyzePage with the current charset, a DomainLinkChecker for the request's domain,
 * the JSP writer and the verbose and strict flags. Each link it returns is queued as unvisited in
 * the request's pageStore. Failures are recorded as error URLs, and a character-mismatch failure
 * is retried once with the charset named in the message.
 */
package com.valbetro.lcall.netmap;

import com.valbetro.qo.dbo.DoService;

import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

/**
 * Same crawl as PageCrawler with PageAnalyzer.analyzePage and the same flags. It only sets status
 * and the completion time, with no server-thread removal, sitemap writing or database writes.
 */
public class PageCrawlerJust{
    static Logger logger = Logger.getLogger(PageCrawlerJust.class.getName());
    NetmapRequest request = null;
    JspWriter out = null;
    boolean stop = false;
    String charset = "";
    boolean verbose = false;
    boolean strictMode = false;
    DoService doService = new DoService();

    public PageCrawlerJust(){ 
    }
    public PageCrawlerJust(String verbose,String strictmode){
	// Only the exact lowercase string "true" turns a flag on; null or any other value leaves it
	// false.
	if(verbose!=null && verbose.equals("true")) this.verbose = true;
	if(strictmode!=null && strictmode.equals("true")) this.strictMode = true;
    }
    public void reset(){
	stop = false;
	if(request!=null)
	    request.reset();
    }
    public void setRequest(NetmapRequest r,JspWriter o){
	request = r;
	out = o;
    }
    /**
     * This form leaves out as it was, so out is null unless the two-argument form was called
     * earlier.
     */
    public void setRequest(NetmapRequest r){
	request = r;
    }
    public void setStop(boolean b){
	stop = b;
    }
    private void addSeeds(String[] seeds) {
	for (int i = 0; i < seeds.length; i++) {
	    request.pageStore.addUnvisitedUrl(seeds[i]);
	}        
    }
    public void analyze()throws Exception {
	logger.debug("begin ..anayze 1...");
	String[] seeds = null;
	HashSet links = null;
	DomainLinkChecker crawlFilter = new DomainLinkChecker(request.domain);
	charset = request.charset;
	logger.debug("begin ..anayze...2");
	seeds = new String[1];
	seeds[0] = request.url.trim();
	addSeeds(seeds);
	logger.debug("begin ..anayze...3");
	int i = 1;
	boolean isErr = false;
	String url = "";
	// Ends on an empty queue, the stop flag, or a visited count above 500, all tested before each
	// dequeue.
	while((!request.pageStore.unVisitedUrlsEmpty()) && (request.pageStore.getVisitedUrlNum()<=500) && (stop==false)){
	    isErr = false;
	    url = request.pageStore.unVisitedUrlDeQueue();
	    if(url == null) continue;
	    else request.pageStore.addVisitedUrl(url);
	    try{		
		links = PageAnalyzer.analyzePage(i,charset,url,crawlFilter,request.pageStore,out,verbose,strictMode);
		i++;
	    }catch(Exception e){
		isErr = true;
		String s = e.toString();
		// retry with the charset named in the mismatch message
		if (s.indexOf("character mismatch")!=-1){
		    // Example: a message "... character mismatch, change from gbk to UTF-8 now" becomes
		    // "gbk to UTF-8 now", then "UTF-8 now", then s2 "UTF-8", giving charset "utf-8". A
		    // name with no space after it makes substring throw out of analyze.
		    s = s.substring(s.indexOf("change from ")+12);
		    s = s.substring(s.indexOf("to ")+3);
		    String s2 = s.substring(0,s.indexOf(" "));
		    // The new charset stays in the field and is used for every later page as well.
		    charset = s2.trim().toLowerCase();
		    try{
			links = PageAnalyzer.analyzePage(i,charset,url,crawlFilter,request.pageStore,out,verbose,strictMode);
			i++;
			isErr = false;
		    }catch(Exception ex){
			logger.error("analyze link "+url+" error="+ex);
			request.pageStore.addErrorUrl(url);
			continue;
		    }
		}
		
		if(isErr == true){
		    logger.error("analyze link "+url+" error="+e);
		    request.pageStore.addErrorUrl(url);
		    // continue skips the enqueue loop below, which would otherwise add the links left from
		    // an earlier page.
		    continue;
		}
	    }
	    for (Iterator iter = links.iterator(); iter.hasNext();){
		request.pageStore.addUnvisitedUrl((String)iter.next());
	    }
	}//end while	
	// Reached only when the loop finishes; an exception escaping analyze leaves status and
	// ltm_complete unchanged.
	request.status = NetmapC.ST_OK;
        request.ltm_complete = System.currentTimeMillis();	    
    }
}
