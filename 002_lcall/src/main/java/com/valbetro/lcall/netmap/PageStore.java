/*
 * Holds the crawl state of one request: a set of visited URLs, a queue of URLs still to visit, a
 * set of failed URLs and a map from URL to page title, with counters for titled and failed URLs.
 * The crawler marks a URL visited before analysing it and queues found links through
 * addUnvisitedUrl, which refuses anything already visited or queued, so each URL enters the queue
 * at most once between resets. The String and MyUrl overloads share the same collections.
 */
package com.valbetro.lcall.netmap;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * 页面存取
 */

public class PageStore {
	static Logger log = Logger.getLogger(PageStore.class.getName());
    /**
     * Counts distinct URLs given a title through addUrlTitle, not pages visited.
     */
    int urlCount=0;
    /**
     * Raised on every addErrorUrl call, even for a URL already in errorUrls, so it counts calls
     * rather than distinct URLs.
     */
    int errorCount=0;
    
    String lastUrl="";
    String lastTitle="";
    public String seed="";
    public String seedTitle="";
        
    // 访问过得url的集合
    private HashSet visitedUrls = new HashSet();
    private HashMap urlTitles = new HashMap();
    // 未访问过得url的集合
    private UrlQueue unVisitedUrls = new UrlQueue();
    private HashSet errorUrls=new HashSet();
    
    public String getLastUrl(){
        synchronized (lastUrl) {
            return this.lastUrl;
        }
    }
    
    public void setLastUrl(String last){
        if(last==null)
           return;
            
        synchronized (lastUrl) {
            this.lastUrl=last;
        }
    }
    
    public String getLastTitle(){
        synchronized (lastTitle) {
            return this.lastTitle;
        }
    }
    
    
    public void setLastTitle(String title){        
        if(title==null)
           return;       
        synchronized (lastTitle) {
            this.lastTitle=title;
        }
    }
    
    

    /**
     * Returns the live queue, so anything added through it skips the duplicate checks in
     * addUnvisitedUrl.
     */
    public UrlQueue getUnVisitedUrl() {
        return this.unVisitedUrls;
    }

    /**
     * Leaves seed, seedTitle, lastUrl and lastTitle as they were.
     */
    public void reset() {
        urlCount = 0;
        errorCount=0;
        visitedUrls.clear();
        urlTitles.clear();
        unVisitedUrls.clear();
        errorUrls.clear();
    }

    /**
     * 添加新的url及其标题
     * 
     * @param url
     */
    public void addUrlTitle(String url, String title) {
        // A repeated URL keeps its first title and changes neither the count nor lastUrl and
        // lastTitle.
        if(!urlTitles.containsKey(url)){
            urlTitles.put(url, title);
            urlCount++;
            lastUrl=url;
            lastTitle=title;
        }
    }
    
    /**
     * Returns the live map, so the caller sees later additions.
     */
    public HashMap getUrlTitle() {
        return this.urlTitles;
    }
    

    /**
     * 添加访问过的的url
     * 
     * @param url
     */
    public void addVisitedUrl(MyUrl url) {
        visitedUrls.add(url);
    }

    /**
     * 添加访问过的的url
     * 
     * @param url
     */
    public void addVisitedUrl(String url) {
        visitedUrls.add(url);
    }
    
    /**
     * 添加错误的url
     * 
     * @param url
     */
    public void addErrorUrl(MyUrl url) {
        errorUrls.add(url);
        errorCount++;
    }
    
    /**
     * 添加错误的url
     * 
     * @param url
     */
    public void addErrorUrl(String url) {
        errorUrls.add(url);
        errorCount++;
    }
    
    public HashSet getErrorUrl() {
        return this.errorUrls;
    }
    
    public int getErrUrlCnt(){
        return this.errorCount ;
    }
    
    
    public int getUrlCnt(){
        return this.urlCount ;
    }
    

    /**
     * 移除访问过的url
     * 
     * @param url
     */
    public void removeVisitedUrl(MyUrl url) {
        visitedUrls.remove(url);
    }

    /**
     * 移除访问过的url
     * 
     * @param url
     */
    public void removeVisitedUrl(String url) {
        visitedUrls.remove(url);
    }

    /**
     * 未访问的url出列
     */
    public MyUrl unVisitedMyUrlDeQueue() {
        // The cast requires a MyUrl at the head of the queue; a String there throws
        // ClassCastException, and the reverse holds for unVisitedUrlDeQueue.
        return (MyUrl) unVisitedUrls.poll();
    }

    public String unVisitedUrlDeQueue() {
        return (String) unVisitedUrls.poll();
    }

    /**
     * 保证添加的url为新的
     * 
     * @param url
     */
    public void addUnvisitedUrl(MyUrl url) {
        if (url != null && !url.url.trim().equals("")
                && !visitedUrls.contains(url) 
                && !unVisitedUrls.contains(url))
            unVisitedUrls.enqueue(url);
    }


    /**
     * 保证添加的url为新的
     * 
     * @param url
     */
    public void addUnvisitedUrl(String url) {
        // Null, empty and whitespace-only URLs are dropped. The checks use the URL as given, so
        // strings that differ only in surrounding spaces count as different.
        if (url != null && !url.trim().equals("")
                && !visitedUrls.contains(url)
                && !unVisitedUrls.contains(url))
            unVisitedUrls.enqueue(url);
    }

    /**
     * 获得访问过的URL数目
     */
    public int getVisitedUrlNum() {
        // Includes URLs that failed analysis, because the crawler marks each one visited before
        // analysing it.
        return visitedUrls.size();
    }

    /**
     * @return: unVisitedUrlQueue isEmpty
     */
    public boolean unVisitedUrlsEmpty() {
        return unVisitedUrls.isEmpty();
    }

}
