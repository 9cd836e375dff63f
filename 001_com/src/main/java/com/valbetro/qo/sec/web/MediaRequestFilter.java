/*
 * Servlet filter that lets requests for .wav, .mp3 and .voc media through only when the query
 * string is exactly secid= followed by the hashCode of the URI's last path segment, and redirects
 * other media requests to an error page. doFilter decides whether the URI names media and hands
 * the token comparison to checkSecId. Requests that do not name media go down the chain unchanged.
 */
package com.valbetro.qo.sec.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: QO Framework</p>
 *
 * <p>Description: 判断声音是否合法请求的过滤器</p>
 *
 * 对 .wav、.mp3、.voc 的请求，查询串必须为 secid=文件名的hashCode，否则视为非法请求。
 */

public class MediaRequestFilter implements Filter {
    private FilterConfig filterConfig = null;
    /**
     * Initialize this filter
     */
    public void init(FilterConfig config) throws ServletException {
        this.filterConfig = config;
    }

    /**
     * Destroy method
     */
    public void destroy() {
        this.filterConfig = null;
    }

    public void passThrough(ServletRequest request,ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        chain.doFilter(request, response);
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
       HttpServletRequest httpRequest = (HttpServletRequest) request;
       HttpServletResponse httpResponse = (HttpServletResponse) response;
       String request_uri = httpRequest.getRequestURI();
       if(request_uri==null){
    	   request_uri = "";
       }
       boolean isLegel = true;
       // The extensions are matched anywhere in the URI and case-sensitively, so /a.MP3 skips the
       // check while /x.wav/y is checked.
       if ( ( request_uri.indexOf(".wav") != -1) || request_uri.indexOf(".mp3") != -1 || request_uri.indexOf(".voc")!=-1) {
            isLegel = checkSecId(request_uri,httpRequest.getQueryString());
       }
       if(!isLegel){
    	   // sendRedirect resolves a location with a leading slash against the server root, not
    	   // against this application's context path.
    	   String url = "/v/error.jsp?ERRMSG=invalid media request!";
    	   httpResponse.sendRedirect(url);
    	   return;
       }
       chain.doFilter(request, response);
    }
     /**
      * Example: for /media/song.wav the segment is song.wav, and the query must be secid= followed
      * by String.valueOf("song.wav".hashCode()) in decimal. The parameter name is compared
      * ignoring case, but the value must match exactly.
      */
     boolean checkSecId(String url,String query_string){
       boolean checkOk = true;
       if(query_string==null||query_string.length()==0){
    	   return false;
       }
       int idx = url.lastIndexOf("/");
       if(idx==-1){
    	   return false;
       }
       String wavId = url.substring(idx+1);
       if(wavId==null||wavId.length()==0||wavId.equals("/")){
    	   return false;
       }
       // split drops trailing empty strings, so "secid=" yields one part and fails, while
       // "secid=1&x=2" yields three parts and also fails.
       String[] queryss = query_string.split("=");
       if(queryss.length<2||queryss.length>2){
    	   return false;
       }
       else if(queryss[0]==null||queryss[0].length()==0||queryss[1]==null||queryss[1].length()==0){
    	   return false;
       } else if(!queryss[0].equalsIgnoreCase("secid")){
    	   return false;
       }
       String sessionSecId = queryss[1];
       String wavSecId = String.valueOf(wavId.hashCode());
       if(!wavSecId.equals(sessionSecId)){
    	   return false;
       }
     return checkOk;
    }
}
