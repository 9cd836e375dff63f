/*
 * Runs one crawl at a time on its own daemon thread: the thread waits on this object's monitor
 * until assign hands it a NetmapRequest, crawls it with a PageCrawlerJust, then clears the request
 * and waits again. The request, the live crawler and endStatus are shared with callers of
 * setStatus and cleanup and are changed under this object's lock, while the request's status and
 * msg are written under the request's own lock. init must run before assign, or no crawl happens.
 */
package com.valbetro.lcall.netmap;

import org.apache.log4j.Logger;

/**
 * 爬虫工作线程:由init启动,assign交给它一个请求,用PageCrawlerJust抓取该请求的网站。
 * 抓取结束后请求的状态为成功;只有失败页面时为失败,出错时为异常;setStatus(超时)中止抓取。
 */
public class NetmapThread implements Runnable {
    static Logger log = Logger.getLogger(NetmapThread.class.getName());

    public int index;
    public boolean busy = false;
    NetmapRequest request = null;
    PageCrawlerJust crawler = null;
    Thread thread = null;
    boolean stopped = false;
    int endStatus = 0; // setStatus设定的结束状态

    public NetmapThread(int index) {
        this.index = index;
    }

    public int getId() {
        return index;
    }

    public void init() {
        thread = new Thread(this, "NetmapThread-" + index);
        // Daemon, so a waiting worker does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only give a request when busy is false: a request assigned during a crawl is set back to
     * null when that crawl ends and is never crawled.
     */
    public synchronized void assign(NetmapRequest req) {
        request = req;
        busy = true;
        notifyAll();
    }

    public void run() {
        while (!stopped) {
            NetmapRequest req;
            synchronized (this) {
                while (request == null && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // cleanup interrupts the thread, so an interrupt ends it.
                        return;
                    }
                }
                req = request;
            }
            // Reached only when stopped is set with no request waiting.
            if (req == null) return;
            crawl(req);
            // The request stays in place until crawl returns, so setStatus can still reach it
            // during the crawl.
            synchronized (this) {
                request = null;
                crawler = null;
                busy = false;
            }
        }
    }

    private void crawl(NetmapRequest req) {
        try {
            PageCrawlerJust c = new PageCrawlerJust();
            c.setRequest(req);
            synchronized (this) {
                crawler = c;
                // Reset before analyze so a status left from an earlier crawl does not mark this
                // one.
                endStatus = 0;
            }
            c.analyze();
            synchronized (req) {
                // A status set by setStatus during the crawl wins over the crawl's own result; on
                // success only msg is written and status is left as it was.
                if (endStatus != 0) {
                    req.status = endStatus;
                } else if (req.isErrorFirstTime()) {
                    req.status = NetmapC.ST_FAILED;
                    req.msg = "unreachable:" + req.url;
                } else {
                    req.msg = "pages:" + req.pageStore.getUrlCnt() + ",errors:" + req.pageStore.getErrUrlCnt();
                }
            }
        } catch (Exception e) {
            log.error("NetmapThread " + index + " crawl " + req.url + " error " + e);
            synchronized (req) {
                req.status = NetmapC.ST_EXCEPTION;
                req.msg = e.toString();
            }
        }
        log.debug("NetmapThread " + index + " done " + req.id_nm + " status=" + req.status);
    }

    // 例如超时:停止抓取,请求以该状态结束
    public synchronized void setStatus(int status) {
        endStatus = status;
        if (crawler != null) crawler.setStop(true);
        if (request != null) {
            synchronized (request) {
                request.status = status;
                // msg becomes "timeout" only for ST_TIMEOUT; any other status keeps the existing
                // msg.
                request.msg = status == NetmapC.ST_TIMEOUT ? "timeout" : request.msg;
            }
        }
    }

    public void cleanup() {
        synchronized (this) {
            stopped = true;
            if (crawler != null) crawler.setStop(true);
            notifyAll();
        }
        if (thread != null) thread.interrupt();
    }
}
