/*
 * Supplies automatic field values: today's date, the current year or month, or the next number
 * from a counter row stored under s_para. nextValue reads the stored counter with _lockread_ set
 * and writes back one more for each value. nextKey instead claims keyIncrement numbers in one
 * write and serves them from the static cache, calling reserveKeyRange to claim the next block
 * once one runs out. Both counter paths read and update through the caller's Connection, leaving
 * commit and rollback to the caller.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import java.io.Serializable;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DoAutoValue implements Serializable {
    QueryController qc = null;
    DoController dc = null;
    HashMap mainhm;
    GregorianCalendar gc = new GregorianCalendar();
    /**
     * The fixed yyyy-MM-dd layout lets callers cut the year with substring(0, 4) and the month
     * with substring(5, 7).
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    QueryService queryService = new QueryService();
    /**
     * Shared by all instances and locked in nextKey: maps a counter type to a HashMap with Long
     * entries curKey, the last key handed out, and maxKey, the last key of the claimed block.
     */
    static HashMap cache = new HashMap();

    /**
     * Block size for each database write; with 100, one s_para update serves 100 nextKey calls.
     */
    static int keyIncrement = 100;
    static int startingKey = 0;

    static Logger log = Logger.getLogger(com.valbetro.qo.dbo.DoAutoValue.class.getName());

    /**
     * Looks up both controllers through BeanManager; an exception is only logged, leaving qc and
     * dc null, and the counter paths need dc for their updates.
     */
    public DoAutoValue() {
        try {
            BeanManager bm = new BeanManager();
            mainhm = new HashMap();
            qc = bm.getQueryController();
            dc = bm.getDoController();
        } catch (Exception e) {
            log.error(new StringBuffer().append("DoAutoValue construnction Err! \t").append(e).toString());
        }
    }

    /**
     * Markers are tested in order and the first match wins, so date markers take precedence over
     * counter markers; a name matching none returns the empty string. Names starting with _AG_
     * also draw a counter key, and type is used only for that case.
     */
    public String getAutoValue(String paraName, String type, DoRequestI req, Connection con) throws Exception {
        String value = "";

        if (paraName.indexOf("当前日期") != -1) {
            value = df.format(new Date());
        } else if (paraName.equals("_当前_")) {
            value = df.format(new Date());
        } else if (paraName.indexOf("本年") != -1) {
            value = df.format(new Date()).substring(0, 4);
        } else if (paraName.indexOf("本月") != -1) {
            value = df.format(new Date()).substring(5, 7);
        } else if (paraName.indexOf("自动") != -1) {
            value = nextKey(type, req, con);
        } else if (paraName.equals("_自动_") || paraName.startsWith("_AG_")) {
            value = nextKey(type, req, con);
        }

        return value;
    }

    public String getNamedAutoValue(String paraName, DoRequestI req, Connection con) throws Exception {
        String value = "";

        // paraName must contain _auto_, otherwise lastIndexOf returns -1 and substring(-1) throws.
        // The tail keeps the marker, so a name ending in _auto_newseq_x passes _auto_newseq_x as
        // the s_para type to nextKey.
        String type = paraName.substring(paraName.lastIndexOf("_auto_"));

        if (type.indexOf("curdate") != -1) {
            value = df.format(new Date());
        } else if (type.indexOf("curyear") != -1) {
            value = df.format(new Date()).substring(0, 4);
        } else if (type.indexOf("curmonth") != -1) {
            value = df.format(new Date()).substring(5, 7);
        } else if (type.indexOf("newseq_") != -1) {
            value = nextKey(type, req, con);
        }

        return value;
    }


    /**
     * One read and one update per value: a stored 41 is returned as 42 and 42 is written back. A
     * missing row throws before the update, and an update count other than 1 throws after the
     * caller's request is restored.
     */
    public synchronized String nextValue(String type, DoRequestI req, Connection con) throws Exception {
        String value = "";
        String oneValue = "";
        String oldLockRead;
        String oldQueryType;

        String o_do_id = req.getParameter("do_id");
        String o_query_id = req.getParameter("query_id");
        QueryRequestI myQueryReq = null;
        DoRequestI myDoReq = null;
        String reqs = req.getClass().getName();
        // HTTP requests get fresh wrappers over the same servlet request, whose do_id attribute is
        // first set to s_para so the DoRequestHttp constructor, which checks attributes first,
        // loads the s_para config; other requests get local s_para requests.
        if (reqs.indexOf("DoRequestHttp") != -1) {
            req.setParameter("query_id", "s_para");
            myQueryReq = new QueryRequestHttp(req.getHttpRequest(), req.getHttpResponse());
            req.getHttpRequest().setAttribute("do_id", "s_para");
            myDoReq = new DoRequestHttp(req.getHttpRequest(), req.getHttpResponse());
        } else {
            myQueryReq = new QueryRequestLocal("s_para");
            myDoReq = new DoRequestLocal("s_para");
        }
        oldLockRead = myQueryReq.getParameter("_lockread_");
        oldQueryType = myQueryReq.getParameter("type");
        myQueryReq.setParameter("_lockread_", "true");
        myQueryReq.setParameter("type", type);
        oneValue = queryService.getOneFieldValueTran(myQueryReq, con, "value");
        if (oneValue == null) {
            throw new Exception("autoValue:s_para type=" + type + " is not set!");
        }
        if (oldLockRead == null) {
            myQueryReq.removeParameter("_lockread_");
        } else {
            myQueryReq.setParameter("_lockread_", oldLockRead);

        }
        if (oldQueryType == null) {
            myQueryReq.removeParameter("type");
        } else {
            myQueryReq.setParameter("type", oldQueryType);
        }

        int num = Integer.valueOf(oneValue).intValue();
        String oldType = myDoReq.getParameter("type");
        String oldActType = myDoReq.getParameter("act_type");
        String oldValue = myDoReq.getParameter("value");
        myDoReq.setParameter("type", type);
        myDoReq.setParameter("act_type", "UPDATE");
        myDoReq.setParameter("value", String.valueOf(num + 1));
        int updNum = dc.executeDo(myDoReq, con);
        if (oldType == null) {
            myDoReq.removeParameter("type");
        } else {
            myDoReq.setParameter("type", oldType);
        }
        if (oldActType == null) {
            myDoReq.removeParameter("act_type");
        } else {
            myDoReq.setParameter("act_type", oldActType);
        }
        if (oldValue == null) {
            myDoReq.removeParameter("value");
        } else {
            myDoReq.setParameter("value", oldValue);
        }

        // Puts back the caller's do_id and query_id, which the HTTP branch overwrote on the shared
        // request.
        req.setParameter("do_id", o_do_id);
        req.setParameter("query_id", o_query_id);


        if (updNum != 1) {
            throw new Exception("Update para error for " + type + " in s_para");
        }
        value = String.valueOf(num + 1);

        return value;
    }

    /**
     * Serves keys from the cached block and touches the database only when no block is cached or
     * it is used up. With keyIncrement 100 and a stored 500, the first call stores 600, caches
     * curKey 501 and maxKey 600 and returns 501; later calls return 502 through 600 from memory.
     */
    public String nextKey(String type, DoRequestI req, Connection con) throws Exception {
        // the key ranges are cached for all instances, so every instance locks the same cache
        synchronized (cache) {
            String value = "";
            String oneValue = "";
            String oldLockRead;
            String oldQueryType;
            HashMap cacheItem = (HashMap) cache.get(type);
            if (cacheItem != null) {
                //read from cache
                long curKey = ((Long) cacheItem.get("curKey")).longValue();
                long newKey = curKey + 1;
                // For curKey 600 and maxKey 600, newKey 601 is past the block, so reserveKeyRange
                // claims a new one and the recursive call takes its first key while still holding
                // the lock, which Java monitors allow to be re-entered.
                if (newKey > ((Long) cacheItem.get("maxKey")).longValue()) {
                    //start new range... cache cur max, and get next range
                    reserveKeyRange(curKey, cacheItem, type, req, con);
                    return nextKey(type, req, con);
                } else {
                    cacheItem.put("curKey", Long.valueOf(newKey));
                    return String.valueOf(newKey);
                }
            }

            //get next key range and cache....
            String o_do_id = req.getParameter("do_id");
            String o_query_id = req.getParameter("query_id");
            QueryRequestI myQueryReq = null;
            DoRequestI myDoReq = null;
            // No cached block: claim one with the same read, request swapping and update as
            // nextValue, but raising the counter by keyIncrement.
            String reqs = req.getClass().getName();
            if (reqs.indexOf("DoRequestHttp") != -1) {
                req.setParameter("query_id", "s_para");
                myQueryReq = new QueryRequestHttp(req.getHttpRequest(), req.getHttpResponse());
                req.getHttpRequest().setAttribute("do_id", "s_para");
                myDoReq = new DoRequestHttp(req.getHttpRequest(), req.getHttpResponse());
            } else {
                myQueryReq = new QueryRequestLocal("s_para");
                myDoReq = new DoRequestLocal("s_para");
            }
            oldLockRead = myQueryReq.getParameter("_lockread_");
            oldQueryType = myQueryReq.getParameter("type");
            myQueryReq.setParameter("_lockread_", "true");
            myQueryReq.setParameter("type", type);
            oneValue = queryService.getOneFieldValueTran(myQueryReq, con, "value");
            if (oneValue == null) {
                throw new Exception("autoValue:s_para type=" + type + " is not set!");
            }
            if (oldLockRead == null) {
                myQueryReq.removeParameter("_lockread_");
            } else {
                myQueryReq.setParameter("_lockread_", oldLockRead);

            }
            if (oldQueryType == null) {
                myQueryReq.removeParameter("type");
            } else {
                myQueryReq.setParameter("type", oldQueryType);
            }

            int num = Integer.valueOf(oneValue).intValue();
            String oldType = myDoReq.getParameter("type");
            String oldActType = myDoReq.getParameter("act_type");
            String oldValue = myDoReq.getParameter("value");
            myDoReq.setParameter("type", type);
            myDoReq.setParameter("act_type", "UPDATE");
            myDoReq.setParameter("value", String.valueOf(num + keyIncrement));
            int updNum = dc.executeDo(myDoReq, con);
            if (oldType == null) {
                myDoReq.removeParameter("type");
            } else {
                myDoReq.setParameter("type", oldType);
            }
            if (oldActType == null) {
                myDoReq.removeParameter("act_type");
            } else {
                myDoReq.setParameter("act_type", oldActType);
            }
            if (oldValue == null) {
                myDoReq.removeParameter("value");
            } else {
                myDoReq.setParameter("value", oldValue);
            }

            req.setParameter("do_id", o_do_id);
            req.setParameter("query_id", o_query_id);


            if (updNum != 1) {
                throw new Exception("Update para error for " + type + " in s_para");
            }

            //cache this key range
            cacheItem = new HashMap();
            cacheItem.put("curKey", Long.valueOf(num + 1));
            cacheItem.put("maxKey", Long.valueOf(num + keyIncrement));
            cache.put(type, cacheItem);

            value = String.valueOf(num + 1);

            return value;
        }
    }

    /**
     * Reads the stored counter afresh rather than keeping firstKey as passed, then writes it back
     * raised by keyIncrement. curKey is set to the stored value itself so the caller's next
     * increment gives stored plus one; a stored 600 makes the block 601 to 700. Only local s_para
     * requests are used, and a missing row makes Long.parseLong throw NumberFormatException.
     */
    public synchronized void reserveKeyRange(long firstKey, HashMap cacheItem, String type, DoRequestI req, Connection con) throws Exception {
        // the next range starts at the stored counter, which another process may have advanced
        QueryRequestI myQueryReq = new QueryRequestLocal("s_para");
        myQueryReq.setParameter("_lockread_", "true");
        myQueryReq.setParameter("type", type);
        firstKey = Long.parseLong(queryService.getOneFieldValueTran(myQueryReq, con, "value"));
        DoRequestI myDoReq = null;
        myDoReq = new DoRequestLocal("s_para");
        myDoReq.setParameter("type", type);
        myDoReq.setParameter("act_type", "UPDATE");
        myDoReq.setParameter("value", String.valueOf(firstKey + keyIncrement));
        int updNum = dc.executeDo(myDoReq, con);
        if (updNum != 1) {
            throw new Exception("Update para error for " + type + " in s_para");
        }
        cacheItem.put("curKey", Long.valueOf(firstKey));
        cacheItem.put("maxKey", Long.valueOf(firstKey + keyIncrement));
    }
}
