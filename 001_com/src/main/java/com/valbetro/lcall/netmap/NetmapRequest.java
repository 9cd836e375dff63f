/*
 * Holds one request as a record of public fields: its id, target URL and domain, submitter ip, a
 * status code from NetmapC, submit, process and complete times, the thread or process it is
 * assigned to, and sitemap options. The constructor sets the unassigned defaults and a new
 * PageStore. The helper methods lock that PageStore to read or reset its page counters. A
 * completion flag, kept as the string "1" or "0", is read and written through getCompleted and
 * setCompleted.
 */
package com.valbetro.lcall.netmap;

import org.apache.log4j.Logger;

/*
 * 包装类，便于请求参数传递。及饱和请求队列。
 */


public class NetmapRequest
{
  public String id_nm;
  public String url;
  public String domain;
  public int status;
  public String dt_submit;
  public String tm_submit;
  /**
   * Milliseconds, matching System.currentTimeMillis. NetmapServerThread compares it against a 30
   * second window for duplicate checks, uses it to pick the earliest pending request, and measures
   * the processing timeout from it.
   */
  public long ltm_submit;
  public long ltm_process;
  public long ltm_complete;
  public String ip;
  public int tid; //线程分配ID
  public String charset; //辨识字符集
  public String msg; //完成报告
  public PageStore pageStore=null;
  public String completed="0";
  public String pid;
  public String changefreq="weekly";//网页更新频率
  public String priority="auto";
  public String lastmod="auto";
  public String anchfilter;
  public String parafilter;
  public String refer;
  static Logger LOG = Logger.getLogger(NetmapRequest.class.getName());
  public NetmapRequest()    {
      //成员数据对象复位;
      url=null;
      domain=null;
      // tid -1 and pid null mark the request as not yet assigned.
      status=NetmapC.ST_B4PROCESS;
      tid=-1;
      charset="utf-8" ;
      pageStore= new  PageStore() ;
      completed="0";
      msg="";
      pid=null;
      changefreq="weekly";
      priority="auto";
      lastmod="auto"; 
      anchfilter="";
      parafilter="";
      refer="";
  }

  /**
   * Identity is id_nm alone. The cast is unchecked, so a non-NetmapRequest argument throws
   * ClassCastException, and a null id_nm throws NullPointerException.
   */
  public boolean equals(Object o) {
      return id_nm.equals(((NetmapRequest) o).id_nm);
  }

  public void reset() {
      synchronized (pageStore) {
          pageStore.reset();
      }
  }

  //有失败页面且没有成功页面
  public boolean isErrorFirstTime() {
      synchronized (pageStore) {
          // True only when at least one page failed and none succeeded, for example 2 failed and 0
          // succeeded.
          if (pageStore.getErrUrlCnt() > 0 && pageStore.getUrlCnt() == 0) {
              return true;
          }
          return false;
      }
  }

  public boolean getCompleted() {
      boolean done;
      synchronized (completed) {
          // Only the exact string "1" counts as done; any other value reads as not done.
          done = completed.equals("1");
      }
      return done;
  }

  public void setCompleted(String completed) {
      synchronized (this.completed) {
          this.completed = completed;
      }
  }

  public String getLastRunInfo() {
      String info;
      synchronized (pageStore) {
          // Builds an HTML fragment: the page URL and title go through SitemapWriter.escapeHtml,
          // while the numeric counts are inserted as they are.
          info = "--->成功:" + pageStore.getUrlCnt() + " 失败:" + pageStore.getErrUrlCnt()
                  + " &nbsp;&nbsp;当前页面:" + SitemapWriter.escapeHtml(pageStore.getLastUrl()) + " 标题:" + SitemapWriter.escapeHtml(pageStore.getLastTitle());
      }
      return info;
  }

}
