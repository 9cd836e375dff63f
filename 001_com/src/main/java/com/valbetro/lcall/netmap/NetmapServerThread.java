/*
 * Keeps a process-wide map of NetmapRequest objects keyed by id_nm, an admission count curReqCnt,
 * and a list of NetmapThread workers. addCRJ admits a request after a capacity check and 30 second
 * duplicate checks by domain and by ip. fetchRequest then hands the earliest unassigned request to
 * a caller-given pid, updateRequest records its outcome, and removeRequest drops it. The run loop
 * wakes every second and, on every tenth pass, drops requests still processing 30 minutes after
 * submission. The request helpers lock the map itself, while the worker-list helpers take no lock.
 */
package com.valbetro.lcall.netmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Logger;

public class NetmapServerThread extends Thread {
    // 日志物件
    static Logger LOG = Logger.getLogger(NetmapServerThread.class.getName());;
    public int id = -1;
    /**
     * Keyed by id_nm. The lookup, insert and removal code below holds this map's monitor while it
     * runs.
     */
    static HashMap requests = new HashMap();//全局请求队列
    static HashMap requestMap = new HashMap();//全局多种请求队列
    static boolean hasNewRequest = false; //表示该服务已经没有处理对象,控制runes不进行无意义的遍历
    static int threadCounter = 0; //启动线程计算，上不封顶
    static int requestCount = 0; //当前激活请求计数（包括待处理，处理中过程）
    static LinkedList threads = new LinkedList(); //业务处理对象对列
  /*
   * 各个阶段的max处理能力限制
   *
   */
  public static final int maxLocalThread = 3;
  public static final int maxReqCnt = 100;
  /**
   * Raised by addCRJ and lowered by removeExpired and removeRequest. addCRJ refuses a request that
   * would push it above maxReqCnt.
   */
  public static int curReqCnt = 0;
    public static final int intervalLoop = 1;
    public static final int intervalCheckRequest = 10;
    public static final int commonLocalThread = 3;
    public static final int maxWaitTimeB4Processing = 10 * 60; //10分钟
    /**
     * In seconds. removeExpired multiplies it by 1000, so the cutoff is 1,800,000 ms after
     * ltm_submit.
     */
    public static final int maxProcessingTime = 30 * 60; //30分钟
    public static final int maxKeepTimeAfterProcessing = -1;
    public NetmapServerThread() {
    }

    /**
     * The outer catch ends the loop, for example when stopT interrupts the sleep. The inner catch
     * only logs failures of removeExpired and keeps looping.
     */
    public void run() {
	long loop = 0;
	try {
	    LOG.info(this + " " + id +
		     " Hello from a NetmapServerThread!..........");
	    while (true) {
		loop = loop + 1;
		Thread.sleep(intervalLoop * 1000);
		try {
		    // With both intervals as set, this is true on loops 10, 20, 30 and so on, so expiry
		    // runs roughly every 10 seconds.
		    if (loop * intervalLoop % intervalCheckRequest == 0) {
			removeExpired();
		    }
		} catch (Exception e) {
		    LOG.error("NetmapServerThread error! " + e);
		}
	    }
	} catch (Exception e) {
	    LOG.info("NetmapServerThread  interrupted! " + e);
	}
    }

    public void startT() throws Exception {
	this.start();
	this.setPriority(Thread.NORM_PRIORITY);
    }

    public void stopT() throws Exception { //中断线程
	LOG.info("NetmapServerThread begin do interrupt");
	this.interrupt();

    }

    /**
     * On a -100 rejection, nreq.id_nm is overwritten with the earlier request's id before the
     * exception is thrown. Example: an earlier request from the same domain submitted at 1000 ms
     * and a new one at 20000 ms differ by 19000 ms, which is under 30000 ms, so the new one is
     * refused.
     */
    public synchronized int addCRJ(NetmapRequest nreq) throws Exception {
	LOG.debug("请求数:" + curReqCnt + " " + maxReqCnt);
	// With curReqCnt at 100, 101 exceeds maxReqCnt and the request is rejected with -101.
	if ( (curReqCnt + 1) > maxReqCnt) {
	  LOG.error("err=-101,请求数过多,请稍后再试!" + curReqCnt + " " + maxReqCnt);
	  throw new Exception("err=-101,请求数过多,请稍后再试!");
      }
      synchronized (requests) {
        NetmapRequest reqLast = getRequestByDomain(nreq.domain);
        LOG.debug("begin add cr...newcr=" + reqLast);
        if (reqLast != null) {
          if ( (nreq.ltm_submit - reqLast.ltm_submit) < 30 * 1000) {
            nreq.id_nm = reqLast.id_nm;
            LOG.error("err=-100,先前提交的请求尚未处理完毕，请稍后再试！domain" +
                      nreq.domain);
            throw new Exception("err=-100,先前提交的请求尚未处理完毕，请稍后再试！domain");
          }
        }
         //在未释放时间后，不准建新任务
        reqLast = getRequestByIp(nreq.ip);
        if (reqLast != null) {
          if ( (nreq.ltm_submit - reqLast.ltm_submit) < 30 * 1000) {
            nreq.id_nm = reqLast.id_nm;
            LOG.error("err=-100,先前提交的请求尚未处理完毕，请稍后再试！ip" +
                      nreq.ip);
            throw new Exception("err=-100,先前提交的请求尚未处理完毕，请稍后再试！ip");

          }
        }
        LOG.debug("begin add cr...");
        // tid and pid are left as they are, so the request stays eligible for pickPendingRequest
        // even though it is marked processing.
        nreq.status = NetmapC.ST_PROCESSING; //要在这里添加状态
        requests.put(nreq.id_nm, nreq);
        LOG.debug("begin add cr... ok!");
        curReqCnt++;
      }
      return 0;
    }
    /**
     * Returns null when no request has this id.
     */
    public NetmapRequest getRequest(String rid) throws Exception {
	synchronized (requests) {
	    NetmapRequest req = (NetmapRequest) requests.get(rid);
	    return req;
	}
    }

    public NetmapRequest getRequestByDomain(String domain) throws Exception {
	synchronized (requests) {
	    Set keys = requests.keySet();
	    Iterator it = keys.iterator();
	    String key = null;
	    NetmapRequest req = null;
	    NetmapRequest last = null;
	    while (it.hasNext()) {
		key = ( (String) it.next());
		req = (NetmapRequest) requests.get(key);
		// Throws NullPointerException if a stored request has a null domain; getRequestByIp does
		// the same for a null ip. The latest submitted match is returned.
		if (req.domain.equals(domain) && (last == null || req.ltm_submit > last.ltm_submit)) {
		    last = req;
		}
	    }
	    return last;
	}
    }

    public NetmapRequest getRequestByIp(String ip) throws Exception {
	synchronized (requests) {
	    Set keys = requests.keySet();
	    Iterator it = keys.iterator();
	    String key = null;
	    NetmapRequest req = null;
	    NetmapRequest last = null;
	    while (it.hasNext()) {
		key = ( (String) it.next());
		req = (NetmapRequest) requests.get(key);
		if (req.ip.equals(ip) && (last == null || req.ltm_submit > last.ltm_submit)) {
		    last = req;
		}
	    }
	    return last;
	}
    }

    /**
     * Only processing requests can expire, and their age is counted from submission, not from
     * ltm_process.
     */
    private void removeExpired() throws Exception {
	synchronized (requests) {
	    long now = System.currentTimeMillis();
	    Set keys = requests.keySet();
	    Iterator it = keys.iterator();
	    String key = null;
	    NetmapRequest req = null;
	    while (it.hasNext()) {
		key = ( (String) it.next());
		req = (NetmapRequest) requests.get(key);
		if (req.status == NetmapC.ST_PROCESSING &&
		    ( (now - req.ltm_submit) >
		     (1000 * maxProcessingTime))) {
		  // Removing through the iterator avoids the ConcurrentModificationException that
		  // requests.remove would cause during this loop.
		  it.remove();
		  curReqCnt--;
		}
	    }
	}
    }
    public void removeRequest(NetmapRequest nreq) throws Exception {
	LOG.debug("b4 remove....id=" + nreq.id_nm + " size=" +
		  requests.size());
	synchronized (requests) {
	    // Lowers curReqCnt only for a request still in the map, such as one not yet expired.
	    if (requests.remove(nreq.id_nm) != null) curReqCnt--;
	}
	LOG.debug("remove....id=" + nreq.id_nm + " size=" +
		  requests.size());
    }
    /**
     * Returns the unassigned request with the smallest ltm_submit, or null when none exists. On
     * equal times, the first one met in HashMap iteration order wins.
     */
    private NetmapRequest pickPendingRequest() throws Exception {
	synchronized (requests) {
	    NetmapRequest earlyReq = null;
	    Set keys = requests.keySet();
	    Iterator it = keys.iterator();
	    String key = null;
	    NetmapRequest req = null;
	    while (it.hasNext()) {
		key = ( (String) it.next());
		req = (NetmapRequest) requests.get(key);
		if (req.tid == -1 && req.pid == null) { //待分配线程&待分配pid
		    if (earlyReq == null) {
			earlyReq = req;
		    } else {
			if (req.ltm_submit < earlyReq.ltm_submit) {
			    earlyReq = req;
			}
		    }
		}
	    }
	    return earlyReq;
	}
    }
    /**
     * Returns early unless hasNewRequest is set, a worker is idle or can still be created, a
     * pending request exists, and getThread yields a worker. Only then does it bind the request to
     * that worker.
     */
    private void dispatchRequest() throws Exception {
	if (!hasNewRequest) {
	    return;
	}
	boolean hasIdle = hasIdleThread();
	if (!hasIdle) {
	    return;
	}
	NetmapRequest req = pickPendingRequest();
 
	if (req == null) {
	    return;
	}
	NetmapThread t = getThread();
	LOG.debug("get thread " + t);
	if (t == null) {
	    return;
	}
	// Setting tid removes the request from the pool pickPendingRequest selects from.
	req.tid = t.getId();
	req.status = NetmapC.ST_PROCESSING;
	req.ltm_process = System.currentTimeMillis();
	t.assign(req);
	this.requestCount--;
    }
    /**
     * Being synchronized on this instance stops two fetchRequest calls on it from taking the same
     * request before either one sets pid.
     */
    public synchronized NetmapRequest fetchRequest(String _pid) throws Exception {
	NetmapRequest nr = pickPendingRequest();
	if (nr == null) {
	    return null;
	}
	synchronized (nr) {
	    LOG.debug("fetchRequest pid= " + _pid + " id_num= " + nr.id_nm);
	    nr.pid = _pid;
	    nr.status = NetmapC.ST_PROCESSING;
	    nr.ltm_process = System.currentTimeMillis();
	    requestCount--;
	}
	return nr;
    }
    /**
     * Stores the caller's status and message, the completion time and the flag "1". If that
     * throws, it stores ST_EXCEPTION and the exception text instead.
     */
    public void updateRequest(String id_nm, int status, String msg) throws
	Exception {
        NetmapRequest nreq = getRequest(id_nm);
	try {
	  synchronized (nreq) {
	    nreq.status = status;
	    nreq.setCompleted("1");
	    nreq.ltm_complete = System.currentTimeMillis();
	    nreq.msg = msg;
	  }
	} catch (Exception e) {
	  synchronized (nreq) {
	    nreq.status = NetmapC.ST_EXCEPTION;
	    nreq.setCompleted("1");
	    nreq.ltm_complete = System.currentTimeMillis();
	    nreq.msg = e.toString();
	  }
	}
    }

    /**
     * Does nothing when fewer than commonLocalThread workers exist. Otherwise it runs once per
     * worker above that count, each time on the list head: it removes that worker only when it is
     * not busy and its id is positive, and calls cleanup on it either way.
     */
    private static void trimThreads() throws Exception {

	if (threads.size() < commonLocalThread) {
	    return;
	}
	NetmapThread t = null;
	for (short i = 0, l = (short) (threads.size() - commonLocalThread);
	     i < l; i++) {
	    t = (NetmapThread) threads.getFirst();
	    if (!t.busy && t.getId() > 0) {
		threads.remove(t);
	    }
	    t.cleanup();
	}
    }
    /**
     * False only when no worker is idle and the list already holds maxLocalThread workers. For
     * example, 2 busy workers still give true, because a third can be created.
     */
    private boolean hasIdleThread() throws Exception {
	NetmapThread t = findIdleThread();
	if (t == null && threads.size() >= maxLocalThread) {
	    return false;
	}
	return true;
    }
    /**
     * Returns the first non-busy worker in list order, or null.
     */
    private static NetmapThread findIdleThread() throws Exception {
	if (threads.size() == 0) {
	    return null;
	}

	NetmapThread t = null;
	for (int i = 0; i < threads.size(); i++) {
	    t = (NetmapThread) threads.get(i);
	    if (!t.busy) {
		return t;
	    }
	}
	return null;
    }
    /**
     * Reuses an idle worker, or creates one indexed by threadCounter, which only ever grows, and
     * calls init before adding it to the list. Returns null once maxLocalThread workers exist and
     * all are busy.
     */
    public static NetmapThread getThread() throws Exception {
	LOG.debug("before get NetmapThread ...");
	NetmapThread t = findIdleThread();
	if (t == null) {
	    if (threads.size() >= maxLocalThread) {
		LOG.error("max NetmapThread limitation err!size=" +
			  threads.size());
		return null;
	    }
	    t = new NetmapThread(threadCounter++);
	    LOG.debug("add a new NetmapThread index=" + t.index +
		      " size=" + threads.size());
	    t.init();
	    threads.add(t);
	}
	LOG.debug("after get NetmapThread thread ...idx=" +
		  t.index);
	return t;
    }

    /**
     * Removes each worker whose getId equals tid and sets its status to ST_TIMEOUT. The return
     * value is null in every case.
     */
    private static NetmapThread stopThreadById(int tid) throws Exception {
	if (threads.size() == 0) {
	    return null;
	}
	NetmapThread t = null;
	for (int i = 0; i < threads.size(); i++) {
	    t = (NetmapThread) threads.get(i);
	    if (t.getId() == tid) {
		threads.remove(t);
		t.setStatus(NetmapC.ST_TIMEOUT);
	    }
	}
	return null;
    }

}
