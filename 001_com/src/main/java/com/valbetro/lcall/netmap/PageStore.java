package com.valbetro.lcall.netmap;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Holds the crawl state: visited, queued and failed URLs plus URL titles. A URL is queued only if
 * it was never visited and is not already queued.
 */
public class PageStore{
       static Logger logger = Logger.getLogger(PageStore.class.getName());
    int urlCount = 0;  //已抓回来的连接数
    int errorUrlCount = 0;
    String lastUrl = ""; //最新抓回来的连接
    String lastTitle = ""; //最新抓回来的连接的标题
    public String seed = "";
    public String seedTitle = "";
    private HashSet visitedUrls = new HashSet(); //已访问过的连接
    private HashMap urlTitles = new HashMap();   //连接对应的标题
    private i unvisitedUrls = new i(); //等待访问的连接
    private HashSet errorUrls = new HashSet();   //出错的连接
    public String getLastUrl(){
	// The lock is on the current String value, which the setter replaces. Two threads can hold
	// different locks, so this does not serialize access.
	synchronized(lastUrl){ 
	    return lastUrl;
	}
    }
    public void setLastUrl(String s){
	if(s == null) return;
	synchronized(lastUrl){ 
	    lastUrl = s;
	}
    }
    public String getLastTitle(){
	synchronized(lastTitle){
	    return lastTitle;
	}
    }
    public void setLastTitle(String s){
	if(s == null) return;
	synchronized(lastTitle){
	    lastTitle = s;
	}
    }
    public i getUnVisitedUrl(){
	return unvisitedUrls;
    }
    /**
     * seed and seedTitle are kept, and lastUrl/lastTitle are not cleared.
     */
    public void reset(){
	urlCount = 0;
	errorUrlCount = 0;
	visitedUrls.clear(); //已访问过的连接
	urlTitles.clear();   //连接对应的标题
	unvisitedUrls.a(); //等待访问的连接
	errorUrls.clear();   //出错的连接
    }
    public void addUrlTitle(String url,String ptitle){    
	// Only the first title for a URL is kept, and urlCount counts distinct URLs.
	if(urlTitles.containsKey(url) == false){
	   urlTitles.put(url,ptitle);
	   urlCount++;
	   lastUrl = url;
	   lastTitle = ptitle;
	}
    }
    public HashMap getUrlTitle(){
	return urlTitles;
    }
    public void addVisitedUrl(MyUrl url){
	visitedUrls.add(url);
    }
    public void addVisitedUrl(String url){
	visitedUrls.add(url);
    }
    public void addErrorUrl(MyUrl url){
        errorUrls.add(url);
        // errorUrlCount goes up on every call even when the URL is already in the set, so it can
        // exceed the set size.
        errorUrlCount++;
    }
    public void addErrorUrl(String url){
        errorUrls.add(url);
        errorUrlCount++;
    }
    public HashSet getErrorUrl(){
	return errorUrls;
    }
    public int getErrUrlCnt(){
	return errorUrlCount;
    }
    public int getUrlCnt(){
	return urlCount;
    }
    public void removeVisitedUrl(MyUrl url){
	visitedUrls.remove(url);//删除已经访问过的连接
    }

    public void removeVisitedUrl(String url){
	visitedUrls.remove(url);//删除已经访问过的连接
    }
    public MyUrl unVisitedMyUrlDeQueue() {
	return (MyUrl)unvisitedUrls.if_();
    }
    public String unVisitedUrlDeQueue() {
	return (String)unvisitedUrls.if_();
    }
    public void addUnvisitedUrl(MyUrl url) {
	// Blank, already visited and already queued URLs are skipped. MyUrl matching depends on its
	// equals and hashCode.
	if (url != null && !url.url.trim().equals("") && !visitedUrls.contains(url) && !unvisitedUrls.if__2(url)){
	    unvisitedUrls.a(url);
	}
    }
    public void addUnvisitedUrl(String url) {
	if (url != null && !url.trim().equals("") && !visitedUrls.contains(url) && !unvisitedUrls.if__2(url)){
	    unvisitedUrls.a(url);
	}
    }

    public int getVisitedUrlNum() {
	return visitedUrls.size();
    }

    public boolean unVisitedUrlsEmpty() {
	return unvisitedUrls.do_();
    }
}
