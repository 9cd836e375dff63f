/*
 * Runs a background polling loop that pulls netmap crawl requests one at a time from a local HTTP
 * endpoint, keeps them in a static map keyed by id_nm, and hands the oldest unassigned one to an
 * idle or newly created NetmapThread. Every third pass it scans the map, times out crawls that
 * have run too long and, for each entry with a positive status, removes it and posts the result
 * plus an HTML sitemap back to the same endpoint. The request map, counters and thread pool are
 * static, so every instance shares them. Between 00:00:00 and 06:00:00 it also ends surplus idle
 * workers.
 */
package com.valbetro.lcall.netmap;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

public class NetmapProcessorServer extends Thread {
    static Logger log = Logger.getLogger(NetmapProcessorServer.class.getName());

    /**
     * Defaults to -1 until the caller sets it; within this class it is only used in the startup
     * log line.
     */
    public int    id = -1;
    /**
     * Keyed by id_nm; holds waiting, running and finished requests until checkTimeouts drops the
     * entries with a positive status.
     */
    static HashMap requests;
    /**
     * Set true by addCR and not cleared anywhere in this class, so after the first request the
     * early returns in dispatchRequest and checkTimeouts no longer apply.
     */
    static boolean hasPending;    // 是否有等待分派的任务
    /**
     * Supplies the index for each new NetmapThread and only grows.
     */
    static int     threadCounter; // 处理线程总数
    /**
     * Counts requests that have been added but not yet assigned: addCR raises it and
     * dispatchRequest lowers it on assignment, so running and finished entries do not count toward
     * maxRequestB4Processing.
     */
    static int     requestCount;
    static LinkedList threads;       // 处理线程容器

    public static final int maxLocalThread=10;           // 最大爬虫线程数目
    public static final int maxRequestB4Processing= 30;        // 待处理状态的最大cr数(不包括已经分配给线程在抓取的)
    public static final int intervalLoop= 1;           // 真正检测是否有请求的时间间隔 
    /**
     * With intervalLoop 1 and a 3 second sleep, checkTimeouts runs on every third pass, about
     * every 9 seconds plus the time the work takes.
     */
    public static final int intervalCheckRequest= 3;        //最短间隔loop个周期查看一次cr
    /**
     * 7200 passes of at least 3 seconds each keep thread cleanup at least six hours apart.
     */
    public static final int intervalCheckThread= 7200;      //  查看是否启动关闭爬虫线程
    public static final int commonLocalThread=2;             //常驻空闲爬虫线程

    public static final int maxWaitTimeB4Processing=300;      // 最长等待被处理的时间 s
    public static final int maxProcessingTime=300;           //  被处理的cr最大所耗时间s
    public static final int maxKeepTimeAfterProcessing= 30;   // 得到服务的cr在内存中保留的时间s

    /**
     * Created lazily by fetchCR or updateCR and then reused for every later call.
     */
    MyHttpPost httpPost = null;

    static {
        requests = new HashMap();
        hasPending = false;
        threadCounter = 0;
        requestCount=0;
        threads = new LinkedList();
    }

    public void run() {
        // Counts passes so that the modulo tests below can space out timeout checks and thread
        // cleanup.
        long loop = 0;
        try {
            log.info(this + " " + id + " Hello from a NetmapServerThread!..........");
            while (true) {
                loop++;
                // An interrupt from stopT during this sleep throws InterruptedException outside
                // the inner try, so the outer catch logs it and ends the thread.
                Thread.sleep(3000L);
                try {   
                  
                    // fetchCR adds at most one request and dispatchRequest assigns at most one per
                    // pass, so intake and dispatch each handle about one request every three
                    // seconds.
                    fetchCR(); // 得到本次循环的cr
                    dispatchRequest(); // 处理所有等待被处理的cr
                    
                    if (loop*intervalLoop % intervalCheckRequest ==0) {
                        checkTimeouts();          //检查超时的任务
                    }

                    if (loop*intervalLoop % intervalCheckThread ==0) {   //定期检查,只在0点到6点之间清理线程
                        String time = DateHelper.getCurTime();
                        // The bounds are compared as strings, which orders correctly only when the
                        // current time is zero-padded HH:mm:ss like these literals.
                        if (time.compareTo("06:00:00")<=0 && time.compareTo("00:00:00")>=0) {
                           log.info("checkThread time=" + time);
                           cleanupThreads(); 
                        }
                    }

                } catch (Exception e) {
                    log.error("NetmapServerThread error! " +e);
                }
            }
        } catch (Exception e) {
            log.info("NetmapProcessorServer  interrupted! " + e);
            return;
        }
    }

    public void startT() throws Exception {
        // The priority is set only after the thread has started.
        this.start();
        this.setPriority(Thread.NORM_PRIORITY);
    }

    public void stopT() throws Exception {
        log.info("NetmapProcessorServer begin do interrupt");
        this.interrupt();
    }

    /**
     * Rejects a request once 30 are waiting: with requestCount at 29 the test 30 > 30 is false and
     * the count becomes 30, while at 30 the test 31 > 30 throws err=-101. A request whose id_nm is
     * already in the map replaces the old entry, but the count still rises.
     */
    public synchronized int addCR(NetmapRequest nmr) throws Exception {
        log.debug("requestCntB4Processing=" + requestCount+" "+maxRequestB4Processing);
        if (requestCount + 1 > maxRequestB4Processing) {
            throw new Exception("err=-101,请求数过多,请稍后再试!");
        }

        log.debug("begin add cr...");
        requests.put(nmr.id_nm, nmr); //requests set
        hasPending = true; //有等待被处理的cr
        log.debug("begin add cr... ok!");
        requestCount++;
        return 0;
    }

    /**
     * Skips the HTTP call entirely while the waiting count is at the cap, so no request is pulled
     * that addCR would reject.
     */
    public synchronized void fetchCR() throws Exception {

        if (requestCount + 1 > maxRequestB4Processing) { // 如果超过最大限制
            log.debug("请求数过多,不再获取请求!");
            return;                                                          // 直接返回吧
        }

        if(httpPost==null){
          httpPost=new MyHttpPost();
        }
        
        CRequest cr = new CRequest();
        cr.setParameter("vo_id", "fetchNCR");
        cr.setParameter("pid", AP.getStringConfig("pid", "netmapprocess1"));
        cr.setParameter("_secs_","lcall");          //服务器服务名
        cr.setParameter("_log_","0");
        cr.setParameter("repType", "");
        CResponse cResponse = httpPost.sendRequest_XML_V2(cr,
                "http://localhost:7627/v/vack");

        // A missing r, or r equal to "-1", means the endpoint has nothing to hand out.
        String r = (String) cResponse.getParameter("r");
        if (r==null || r.equals("-1")) { //no records
            log.debug("无请求!");
            return;
        }
        NetmapRequest nmr = new NetmapRequest();
        nmr.charset = (String) cResponse.getParameter("charset");
        nmr.domain = (String) cResponse.getParameter("domain");
        nmr.dt_submit = (String) cResponse.getParameter("dt_submit");
        nmr.tm_submit = (String) cResponse.getParameter("tm_submit");
        // Long.valueOf throws NumberFormatException when ltm_submit is absent or not numeric; the
        // exception reaches run, which logs it, and no request is added.
        nmr.ltm_submit = Long.valueOf( (String) cResponse.getParameter("ltm_submit"));
        nmr.id_nm = (String) cResponse.getParameter("id_nm");
        nmr.url = (String) cResponse.getParameter("url");

        addCR(nmr);

    }

    /**
     * Returns null both for unknown ids and for ids already dropped by checkTimeouts.
     */
    public NetmapRequest getRequest(String id_nm) throws Exception {
        synchronized (requests) {
            return (NetmapRequest) requests.get(id_nm);
        }
    }

    /**
     * Runs under the requests lock. A running request past 300 seconds has its thread removed and
     * marked ST_TIMEOUT, but continue leaves its entry in the map for later passes. For example,
     * ltm_process 1,000,000 and cur 1,300,001 give 300,001 ms, which exceeds 300 * 1000.
     */
    private void checkTimeouts() throws Exception {
        synchronized (requests) {
            if (hasPending == false) return; // 没有等待分派的任务

            long cur = System.currentTimeMillis();

            Set keys = requests.keySet();
            for (Iterator itr = keys.iterator(); itr.hasNext(); ) {
                String key = (String) itr.next();
                NetmapRequest nmr = (NetmapRequest) requests.get(key);

                if (nmr.status ==NetmapC.ST_B4PROCESS) {
                    if ( cur - nmr.ltm_submit > (maxWaitTimeB4Processing*1000)) {
                        log.debug("no processor,timeout....");
                    }
                }
                if (nmr.status ==NetmapC.ST_PROCESSING) {
                    if ( cur - nmr.ltm_process > (maxProcessingTime*1000)) {
                        log.debug("crawling timeout will stop....");
                        timeoutThread(nmr.tid);
                        continue;
                    }
                }
                if (nmr.status >0 ) {// 只要不属于普通非等待或处理状态,都是已经处理结束的内存请求项,就要删除
                    // Removing through the iterator is what allows deletion while walking the key
                    // set; calling requests.remove(key) here would break the iteration.
                    itr.remove(); //删除内存请求项
                    updateCR(nmr);            //更新处理结果到服务器
                }
            }
        }
    }


    /**
     * Reports one finished request by sending its status, seed title and message. It writes the
     * HTML sitemap to disk first and then uploads it under the name returned by
     * writeHtmlSitemapDefault. The response code is only logged, so a failed upload is not
     * retried.
     */
    public void updateCR(NetmapRequest nmr) throws Exception {    
        if(httpPost==null){
           httpPost=new MyHttpPost();
        }
        CRequest cr2 = new CRequest();
        cr2.setParameter("vo_id", "updateNCR");
        cr2.setParameter("pid", AP.getStringConfig("pid", "netmapprocess1"));
        cr2.setParameter("_secs_","lcall");          //服务器服务名
        cr2.setParameter("repType", "");
        cr2.setParameter("id_nm", nmr.id_nm);
        cr2.setParameter("status", String.valueOf(nmr.status));
        
        PageStore ps=nmr.pageStore;
        cr2.setParameter("seedtitle", ps.seedTitle);
        cr2.setParameter("msg", nmr.msg);
        ps.getUrlTitle();

        SitemapWriter.createDownloadDir(nmr); // a new domain has no folder yet
        String htmlsitemaps = SitemapWriter.writeHtmlSitemapDefault(nmr);

        cr2.setParameter("_filename_", htmlsitemaps);

        CRequest fileCR=new CRequest();        //待上载的文件对象
        CResponse cResponse=httpPost.sendFileRequest_XML_V1(cr2,fileCR,
                  "http://localhost:7627/v/vack");
        int rcode = cResponse.getRCode();

        log.debug("after updateCR rcode=" + rcode+" msg="+cResponse.getmsg());
    }

    /**
     * Returns the unassigned entry with the smallest ltm_submit, or null when there is none;
     * entries with a tid other than -1 or a non-null pid are skipped. On equal ltm_submit values
     * the first one seen in HashMap order stays, because the test is a strict less-than.
     */
    private NetmapRequest pickPendingRequest() throws Exception {
        NetmapRequest ret = null;
        synchronized (requests) {
            Set keys = requests.keySet();
            for (Iterator itr = keys.iterator(); itr.hasNext(); ) {
                String key = (String) itr.next();
                NetmapRequest nmr = (NetmapRequest) requests.get(key);
                if (nmr.tid != -1 || nmr.pid != null) {
                    continue;
                }
                if (ret == null) {
                    ret = nmr;
                } else {
                    if (nmr.ltm_submit < ret.ltm_submit) {
                        ret = nmr;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Hands out at most one request per call. The idle check comes before the pick, so no request
     * is claimed while the pool is full. tid, status and ltm_process are set before assign, which
     * gives checkTimeouts a start time for this run.
     */
    private void dispatchRequest() throws Exception {
        if (hasPending == false) return; // 没有等待分派的任务   

        if (hasIdleThread() == false) {
            log.debug("no idle thread crsize="+requests.size());
            return;
        }

        NetmapRequest nmr = pickPendingRequest();
        if (nmr == null) {  // cr集合中没有待处理的请求项,只是所有存储的cr要么得到服务正在等待删除或正在处理
            return;
        }

        NetmapThread thread = getThread();
        log.debug("get thread " + thread);
        if (thread != null) {
            nmr.tid = thread.getId();
            nmr.status = NetmapC.ST_PROCESSING;
            nmr.ltm_process = System.currentTimeMillis();
            thread.assign(nmr); // assign request to it

            // Only a successful assignment frees a waiting slot; when getThread returns null the
            // request stays unassigned and is picked again on a later pass.
            requestCount--;
        }
    }


    /**
     * Returns at once when the pool is smaller than commonLocalThread; threads whose getId() is
     * not positive are never ended here.
     */
    private static void cleanupThreads() throws Exception {
        if (threads.size() < commonLocalThread) return;
        // For example, 10 threads and 2 kept give at most 8 idle threads ended; busy ones are left.
        int icnt = threads.size() - commonLocalThread;
        for (Iterator it = threads.iterator(); it.hasNext() && icnt > 0; ) {
            NetmapThread thread = (NetmapThread) it.next();
            if ( !thread.busy  &&  (thread.getId() > 0)) {
                it.remove();
                thread.cleanup(); // 通知线程结束并等待其结束,然后清理其所持有的资源,使之无引用
                icnt--;
            }
        }
    }

    /**
     * True when an idle thread exists or a new one may still be created, that is, when the pool
     * has fewer than maxLocalThread threads; this mirrors the choice getThread makes.
     */
    private boolean hasIdleThread() throws Exception {
        if (findIdleThread() != null) {
            return true;
        }
        if (threads.size() >= maxLocalThread) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first thread in list order that is not busy, or null.
     */
    private static NetmapThread findIdleThread() throws Exception {
        NetmapThread ret = null;
        if (threads.size() == 0) return null;
        
        for (int i = 0; i < threads.size(); i++) {
            NetmapThread thread = (NetmapThread) threads.get(i);
            if ( !thread.busy) {
                ret = thread;
                break;
            }
        }
        return ret;
    }

    /**
     * Reuses an idle thread when there is one. Otherwise it creates one under the next
     * threadCounter index, initialises it and adds it, up to maxLocalThread; with 10 threads all
     * busy it returns null. init runs before the add, so an init failure leaves the pool
     * unchanged.
     */
    public static NetmapThread getThread() throws Exception {
        log.debug("before get NetmapThread ..."); 
        NetmapThread thread = findIdleThread();
        if (thread == null) {
            if (threads.size() >= maxLocalThread) {
                log.error("max NetmapThread limitation err!size=" + threads.size());
                return null;
            }
            thread = new NetmapThread(threadCounter++);
            log.debug("add a new NetmapThread index="+thread.index+" size="+threads.size());
            thread.init();
            threads.add(thread);
        }
        log.debug("after get NetmapThread thread ..."+"idx="+thread.index); 
        return thread;
    }

    /**
     * Drops each pool thread whose getId() equals tid and marks it ST_TIMEOUT; once out of the
     * list it is no longer offered by findIdleThread or counted against maxLocalThread.
     */
    private static NetmapThread timeoutThread(int tid) throws Exception {
        NetmapThread ret = null;
        if (threads.size() == 0) return null;
        for (int i = 0; i < threads.size(); i++) {
            NetmapThread thread = (NetmapThread) threads.get(i);
            if (thread.getId()==tid) {
                threads.remove(thread);
                thread.setStatus(NetmapC.ST_TIMEOUT);
            }
        }
        return ret;
    }
}
