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

/**
 * Polling loop that pulls requests from the local service, hands them to worker objects and
 * reports finished ones back.
 */
public class NetmapProcessorServer extends Thread
{
    // 日志物件
    static Logger LOG = Logger.getLogger(NetmapProcessorServer.class.getName());;
    public int id=-1;
    /**
     * Static, so every server instance shares the same request map, counters and worker list.
     */
    static HashMap requests = new HashMap();
    static boolean hasNewRequest=false;//表示该服务已经没有处理对象,控制runes不进行无意义的遍历
    static int threadCounter = 0; //启动线程计算，上不封顶
    static int requestCount=0;//当前激活请求计数（包括待处理，处理中过程）
    static LinkedList threads = new LinkedList();//业务处理对象对列
    public static final int maxLocalThread=10;
    public static final int maxRequestB4Processing=30;
    public static final int intervalLoop=1;
    public static final int intervalCheckRequest=3;
    public static final int intervalCheckThread=7200;
    public static final int commonLocalThread=2;
    public static final int maxWaitTimeB4Processing=300;
    public static final int maxProcessingTime=300;//5分钟
    public static final int maxKeepTimeAfterProcessing=30;//30秒
    MyHttpPost httpPost=null;
    public NetmapProcessorServer()    
    {
    }
    public void run()
    {
        long loop = 0;
        try {
            LOG.info(this+" "+id+" Hello from a NetmapServerThread!..........");
          while (true) {
            loop=loop+1;
              // Sleeps a fixed 3 seconds per loop, so interval checks count loops rather than
              // seconds: checkTimeouts runs every 3 loops, about 9 seconds.
              Thread.sleep(3000);
              try {
                  //取请求
                  fetchCR();
                  dispatchRequest();
                  if(loop*intervalLoop% intervalCheckRequest==0){
                      checkTimeouts();
                  }
                  if(loop*intervalLoop%intervalCheckThread==0){//检查线程，清除闲置线程
                      //在0~6点之间才释放
                      String curTime=DateHelper.getCurTime();
                      
                      // Compares "HH:mm:ss" text, which sorts the same as time of day; workers are
                      // only trimmed between midnight and 06:00.
                      if(curTime.compareTo("06:00:00")<=0&&curTime.compareTo("00:00:00")>=0)
                      {
                          LOG.info("checkThread time="+curTime);
                          cleanThreads();
                      }
                  }
                 }
                 catch (Exception e) {
                     LOG.error("NetmapServerThread error! "+ e);
                 }
          }
       }
       catch (Exception e) {
           LOG.info("NetmapProcessorServer  interrupted! "+ e);
       }
    }
    public void startT() throws Exception{
        this.start();
        this.setPriority(Thread.NORM_PRIORITY);
    }
   public void stopT() throws Exception{//中断线程
        LOG.info("NetmapProcessorServer begin do interrupt");
         this.interrupt();

    }
   /**
    * Rejects the request once requestCount would exceed 30; a request with an id_nm already in the
    * map replaces the old entry but still raises the count.
    */
   public synchronized int addCR(NetmapRequest nreq) throws Exception {
        LOG.debug("requestCntB4Processing="+requestCount+" "+maxRequestB4Processing);
        if( (requestCount+1)>maxRequestB4Processing)
        {
            throw new Exception("err=-101,请求数过多,请稍后再试!");
        }
        LOG.debug("begin add cr...");
        requests.put(nreq.id_nm, nreq);
        hasNewRequest=true;
        LOG.debug("begin add cr... ok!");
        requestCount++;
        return 0;
    }
   public synchronized void fetchCR() throws Exception{

       // Skips polling while the queue is full, so addCR below is not expected to throw for
       // capacity.
       if( (requestCount+1)>maxRequestB4Processing)
       {
           LOG.debug("请求数过多,不再获取请求!");
           return;
       }
       if(httpPost==null){
           httpPost=new MyHttpPost();
       }
       CRequest creqW=new CRequest();
       creqW.setParameter("vo_id",  "fetchNCR");
       creqW.setParameter("pid",  AP.getStringConfig("pid","netmapprocess1"));
       creqW.setParameter("_secs_"   ,  "lcall");
       creqW.setParameter("_log_" , "0");
       creqW.setParameter("repType"   ,  "");

       CResponse creqrW=httpPost.sendRequest_XML_V2(creqW ,"http://localhost:7627/v/vack");
       String ret=(String)creqrW.getParameter("r");
       // A null or "-1" reply means there is no request waiting upstream.
       if(ret==null|| ret.equals("-1"))
       {
           LOG.debug("无请求!");
           return;
       }
       NetmapRequest nreq=new NetmapRequest();
       nreq.charset=(String)creqrW.getParameter("charset");
       nreq.domain=(String)creqrW.getParameter("domain");
       nreq.dt_submit=(String)creqrW.getParameter("dt_submit");
       nreq.tm_submit=(String)creqrW.getParameter("tm_submit");
       // Throws if ltm_submit is missing or not numeric, and that aborts this pass.
       nreq.ltm_submit=Long.valueOf((String)creqrW.getParameter("ltm_submit")).longValue();
       nreq.id_nm=(String)creqrW.getParameter("id_nm");
       nreq.url=(String)creqrW.getParameter("url");
       this.addCR(nreq);
   }
   public NetmapRequest getRequest(String rid) throws Exception {
       synchronized (requests){
           NetmapRequest req=(NetmapRequest)requests.get(rid);
           return    req;
       }
   }
   private void checkTimeouts() throws Exception {
       synchronized (requests){
           // Does nothing until at least one request has been added since startup.
           if(!hasNewRequest)
           {return;}
      long now = System.currentTimeMillis();
      Set keys=requests.keySet();
      Iterator it=keys.iterator();
      String key=null;
      NetmapRequest req=null;
      while(it.hasNext())
      {
       key=((String)it.next());
       req=(NetmapRequest)requests.get(key);
       // A request left pending too long is only logged; it stays in the map.
       if(req.status==NetmapC.ST_B4PROCESS && ((now - req.ltm_submit) > (1000 *maxWaitTimeB4Processing))){
           LOG.debug("no processor,timeout....");
       }
       if(req.status==NetmapC.ST_PROCESSING && ((now - req.ltm_process) > (1000 *maxProcessingTime))){
           LOG.debug("crawling timeout will stop....");
           // Stops the worker but leaves the request in the map with its status unchanged, and
           // skips the removal step below.
           stopThreadById(req.tid);
           continue;
       }
      // Status above zero (OK, failed, timeout, exception) counts as finished: the request is
      // removed, then reported.
      if(req.status >0){
          it.remove();
          updateCR(req);
      }
      }
      }
  }

    public void updateCR(NetmapRequest req) throws Exception{

        if(httpPost==null){
            httpPost=new MyHttpPost();
        }
        CRequest creqW=new CRequest();
        creqW.setParameter("vo_id",  "updateNCR");
        creqW.setParameter("pid",  AP.getStringConfig("pid","netmapprocess1"));
        creqW.setParameter("_secs_"   ,  "lcall");
        creqW.setParameter("repType"   ,  "");
        creqW.setParameter("id_nm"   ,  req.id_nm);
        creqW.setParameter("status"   ,  String.valueOf(req.status));
        // pageStore is always set by the NetmapRequest constructor, so seedTitle can be read
        // directly here.
        creqW.setParameter("seedtitle"   ,  req.pageStore.seedTitle);
        creqW.setParameter("msg"   ,  req.msg);
        req.pageStore.getUrlTitle();
        creqW.setParameter("_filename_",   h.a(req));

        CRequest creqR=new CRequest();
        
        CResponse creqrW=httpPost.sendFileRequest_XML_V1(creqW,creqR,"http://localhost:7627/v/vack");
        int rcode=creqrW.getRCode();
        LOG.debug("after updateCR rcode="+rcode+" msg="+creqrW.getmsg());
    }
    /**
     * Returns the unassigned request with the smallest ltm_submit, or null if none; ties keep
     * whichever the map iterates first.
     */
    private NetmapRequest pickPendingRequest() throws Exception {
        synchronized (requests){
            NetmapRequest earlyReq=null;
            Set keys=requests.keySet();
            Iterator it=keys.iterator();
            String key=null;
            NetmapRequest req=null;
            while(it.hasNext())
            {
                key=((String)it.next());
                req=(NetmapRequest)requests.get(key);
                if(req.tid==-1 && req.pid==null)//待分配线程&待分配pid
                {
                    if(earlyReq==null){
                        earlyReq=req;
                    }
                    else{
                        if(req.ltm_submit<earlyReq.ltm_submit){earlyReq=req;}
                    }
                }
            }
            return earlyReq;
        }
    }
    private void dispatchRequest() throws Exception {
        if(!hasNewRequest)
        {return;}
        boolean hasIdle=hasIdleThread();
        if(!hasIdle){
          LOG.debug("no idle thread crsize="+requests.size());
            return;
        }
        NetmapRequest req=pickPendingRequest();
        if(req==null){
            return;
        }
        // Finds an idle worker or creates one, up to maxLocalThread; returns null at the limit.
        c t=getThread();
        LOG.debug("get thread "+t);
        if(t==null){ return;}
        req.tid=t.for_();
        req.status=NetmapC.ST_PROCESSING;
        req.ltm_process=System.currentTimeMillis();
        t.a(req);
        // The request stays in the map after dispatch, but it no longer counts against the pending
        // limit.
        this.requestCount--;
    }
   
      private static void cleanThreads() throws Exception {
         
          if (threads.size()<commonLocalThread) {
           return;
          }
          c t=null;          
          // Looks at most size minus commonLocalThread times; with a short counter the list is
          // expected to stay small.
          for (short i=0,l=(short)(threads.size() - commonLocalThread); i < l; i++) {
              t = (c) threads.getFirst();
              if (!t.for_&&t.for_()>0) {
                  threads.remove(t);
              }
              t.a();
           }
       }
       /**
        * True when an idle worker exists or a new one can still be created.
        */
       private boolean hasIdleThread() throws Exception {
          c t=findIdleThread();
          if(t==null && threads.size() >= maxLocalThread){
              return false;
          }
          return true;
       }
      private static c findIdleThread() throws Exception {
           if (threads.size()==0) {
               return null;
              }
          int i = 0;
          c t=null;
          while (i < threads.size()) {
            t=(c) threads.get(i);
            if (!t.for_) {
               return t;
               }
            i++;
            }
          return null;
      }
     public static c getThread() throws Exception {
       LOG.debug("before get NetmapThread ...");
       c t = findIdleThread();
       if(t==null){
           if (threads.size() >= maxLocalThread){
             LOG.error("max NetmapThread limitation err!size="+threads.size());
              return null;
            }
               // threadCounter only ever grows, so each new worker gets a new index.
               t = new c(threadCounter++);
           LOG.debug("add a new NetmapThread index="+t.int_+" size="+threads.size());
           t.if_();
           threads.add(t);
       }
       LOG.debug("after get NetmapThread thread ...idx="+t.int_);
       return t;
     }
    private static c stopThreadById(int tid) throws Exception {
           if (threads.size()==0) {
               return null;
              }
          int i = 0;
          c t=null;
          while (i < threads.size()) {
            t=(c) threads.get(i);
            // Also compares every worker after a removal; because i still advances, the element
            // that shifts into slot i is skipped.
            if (t.for_()== tid) {
                threads.remove(t);
                t.if__2(NetmapC.ST_TIMEOUT);               
               }
            i++;
            }
          return null;
      }

}
