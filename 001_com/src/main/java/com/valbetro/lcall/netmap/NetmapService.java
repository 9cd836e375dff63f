/*
 * Dispatches each web request by its vo_id parameter to one of eight handlers. Some prepare a
 * site-crawl (netmap) request, some hand queued requests to a worker and record the worker's
 * uploaded result, and the rest read or write sitemap and monitoring settings kept in AP. The two
 * build handlers fill a NetmapRequest from the request parameters and return it in the response
 * under "CR". fetchNCR and updateNCR go through the NetmapServerThread registered with
 * VBeanManager: the first fetches a pending request by pid, the second updates one by id_nm. The
 * settings handlers either copy AP fields into a one-row result, or write parameters back through
 * AP.setValue, persist them with AP.saveToFile and optionally reload.
 */
package com.valbetro.lcall.netmap;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.SimpleNodeIterator;

public class NetmapService
{

    /**
     * Used only by buildNetmapJ, to look up the usage record of the submitted domain.
     */
    QueryService queryService = new QueryService();
    /**
     * Holds the operation name of the latest execute call; every call overwrites it.
     */
    String voId = null;

    /**
     * The logger is static, and execute changes its level on each call, so a level set by one
     * request applies to every instance logging through it.
     */
    static Logger log = Logger.getLogger(NetmapService.class.getName());


    /**
     * Returns 0 for the build, fetch and update handlers, the handler's own value for the four
     * settings handlers, and -1 when any exception escapes. In that case the response code is also
     * set to -1 and the message to the exception's toString.
     */
    public int execute(VRequest request, VResponse response) throws Exception {
        int r = 0;
        try {

            String _log_ = null;
            _log_ = request.getParameter("_log_");
            // Only the exact value "0" switches logging down to INFO; an absent or any other value
            // gives DEBUG.
            if (_log_ != null && _log_.equals("0")) {
                log.setLevel(Level.INFO);
            } else
                log.setLevel(Level.DEBUG);
            // Reads the raw servlet parameter first and falls back to VRequest.getParameter only
            // when that is null.
            this.voId = request.req.getParameter("vo_id");
            if (this.voId == null) this.voId = request.getParameter("vo_id");
            log.debug("here NetmapServ " + this.voId);
            if (this.voId == null) throw new Exception("vo_id is null!");
            if (this.voId.equals("fetchNCR")) {
                this.fetchNCR(request, response);
            } else if (this.voId.equals("updateNCR")) {
                this.updateNCR(request, response);
            } else if (this.voId.equals("buildNetmapJ")) {
                this.buildNetmapJ(request, response);
            } else if (this.voId.equals("buildNetmapLB")) {
                this.buildNetmapLB(request, response);
            } else if (this.voId.equals("getSitemapPara")) {
                r = this.getSitemapPara(request, response);
            } else if (this.voId.equals("saveSitemapPara")) {
                r = this.saveSitemapPara(request, response);
            } else if (this.voId.equals("getMonitorPara")) {
                r = this.getMonitorPara(request, response);
            } else if (this.voId.equals("saveMonitorPara")) {
                r = this.saveMonitorPara(request, response);
            } else {
                // An unknown operation name goes through the same -1 path as a handler failure.
                throw new Exception("vo_id is invalid!");
            }
        } catch (Exception e) {
            r = -1;
            response.setRCode(-1);
            response.setmsg(e.toString());
        }
        return r;
    }

    /**
     * Builds a crawl request for a bare domain, but first rejects domains whose stored usage
     * record marks them as overused and unpaid. The NetmapRequest is returned under "CR" together
     * with the filter, robots, sitemaphtml and maxPage settings.
     */
    public void buildNetmapJ(VRequest request, VResponse response)
            throws Exception {
        log.debug("here buildNetmapJ");
        response.setRCode(0);
        ArrayList infoV = new ArrayList();
        ArrayList list = new ArrayList();
        MyHashMap rmap = new MyHashMap();
        NetmapServerThread nm_server;
        NetmapRequest nm_req;
        String charset = request.getParameter("charset");
        if (charset == null) charset = "utf-8";
        String domain = request.getParameter("domain");
        if (domain == null
                || (domain.indexOf("http://") != -1 || domain
                        .indexOf("https://") != -1)) { throw new Exception(
                "无需http://,直接输入域名即可(如www.mapbuilder.example):"); }
        String url = null;
        domain = domain.trim();
        url = "http://" + domain;
        String domainLess = UrlTypes.getHostPart(domain);
        nm_server = (NetmapServerThread) VBeanManager
                .getServerByName("NetmapServerThread");
        nm_req = new NetmapRequest();
        nm_req.charset = charset;
        nm_req.domain = domainLess;
        nm_req.dt_submit = DateHelper.getCurDate();
        nm_req.tm_submit = DateHelper.getCurTime();
        nm_req.ltm_submit = System.currentTimeMillis();
        // The id joins the current date string and a fresh SerNo serial with an underscore;
        // fetchNCR and updateNCR later use it to identify the request.
        nm_req.id_nm = DateHelper.getCurDateLongestString() + "_"
                + SerNo.getnew();
        nm_req.url = url;

        nm_req.changefreq = request.getParameter("changefreq");
        nm_req.priority = request.getParameter("priority");
        nm_req.lastmod = request.getParameter("lastmod");
        // An absent lastmod, or the value "auto", becomes the submission date.
        if (nm_req.lastmod == null || nm_req.lastmod.equals("auto")) nm_req.lastmod = nm_req.dt_submit;
        String ip = request.req.getRemoteAddr();
        String refer = request.req.getHeader("referer");
        log.debug("here ip=" + ip + " refer=" + refer);

        nm_req.ip = ip;
        nm_req.refer = refer;
        nm_req.anchfilter = request.getParameter("anchfilter");
        nm_req.parafilter = request.getParameter("parafilter");

        try {

            QueryRequestI qr = null;
            qr = new QueryRequestLocal("qo_fastsql");
            // 转义引号和反斜杠，防止SQL注入
            String domainSql = (domainLess == null) ? null : domainLess
                    .replace("\\", "\\\\").replace("'", "''");
            qr.setParameter(
                    "_statement_",
                    "select * from netmap_domain where  domain='" + domainSql
                            + "'");
            MyHashMap m = null;

            // A failed lookup is swallowed, leaving m null, so the usage check below is skipped
            // and the build goes ahead.
            try {
                m = this.queryService.getOneRowValue(qr);
            } catch (Exception ea) {

            }

            if (m != null) {
                String date_end = m.get2("date_end");
                log.debug("1..." + date_end);
                String total_cnt = m.get2("total_cnt");
                log.debug("1..." + total_cnt);
                String avg_cnt = m.get2("avg_cnt");
                log.debug("1..." + avg_cnt);
                String dt_last = m.get2("dt_last");
                log.debug("1..." + dt_last);
                String today = DateHelper.getCurDate();
                log.debug("1...");
                log.debug("1.. totalcnt=" + Float.valueOf(total_cnt)
                        + " avg=" + Float.valueOf(avg_cnt) + " dateend="
                        + date_end);
                // Throttles a domain that has more than 20 total runs but fewer than 3 on average.
                // Example: total_cnt 25 and avg_cnt 2 with a blank date_end is rejected; the same
                // counts with a date_end not before today pass. date_end is compared as a string,
                // so this depends on both dates sharing a fixed-width, year-first format. A
                // non-numeric count makes Float.valueOf throw into the catch below.
                if (Float.valueOf(total_cnt) > 20
                        && Float.valueOf(avg_cnt) < 3) {
                    if (date_end.trim().length() == 0)
                        throw new Exception(
                                "该域名使用小爬虫服务过频，请下载本地版安装使用 或过几天再使用。www.mapbuilder.example");
                    else if (date_end.compareTo(today) < 0) throw new Exception(
                            "该域名使用小爬虫服务过频，" + date_end
                                    + "已过期,请下载本地版安装使用 或联系小爬虫赞助后方可在线使用。www.mapbuilder.example");
                }
            }

            log.debug("2...");
        } catch (Exception e) {
            // id_nm is put into the response before rethrowing, so a rejected request still
            // reports its generated id, although execute then marks the call as failed.
            response.setData("id_nm", nm_req.id_nm);
            throw e;
        }

        response.setData("id_nm", nm_req.id_nm);
        response.setData("anchfilter", request.getParameter("anchfilter"));
        response.setData("parafilter", request.getParameter("parafilter"));
        response.setData("robots", request.getParameter("robots"));
        response.setData("sitemaphtml", request.getParameter("sitemaphtml"));
        String maxPage = request.getParameter("maxPage");
        // A missing maxPage or -1 means no practical limit (10000000). Any other value must pass
        // ComUtil.isNumberStrict. This check runs after the response data above are set, so a bad
        // value still leaves them in the response.
        if (maxPage == null || maxPage.equals("-1")) {
            maxPage = "10000000";
        } else if (!ComUtil.isNumberStrict(maxPage))
            throw new Exception("最大抓取页数设置错误");
        response.setData("maxPage", maxPage);

        // Puts the NetmapRequest object itself into the response, not a copy of its fields.
        response.setData("CR", nm_req);

        response.setmsg("OK");
    }

    /**
     * Same request assembly as buildNetmapJ, but with no domain usage lookup or throttling, and
     * with no maxPage, robots or sitemaphtml in the response.
     */
    public void buildNetmapLB(VRequest request, VResponse response)
            throws Exception {
        log.debug("here buildNetmapLB");
        response.setRCode(0);
        ArrayList infoV = new ArrayList();
        ArrayList list = new ArrayList();
        MyHashMap rmap = new MyHashMap();
        NetmapServerThread nm_server;
        NetmapRequest nm_req;
        String charset = request.getParameter("charset");
        if (charset == null) charset = "utf-8";
        String domain = request.getParameter("domain");
        if (domain == null
                || (domain.indexOf("http://") != -1 || domain
                        .indexOf("https://") != -1)) { throw new Exception(
                "无需http://,直接输入域名即可(如www.mapbuilder.example):"); }
        String url = null;
        domain = domain.trim();
        url = "http://" + domain;
        String domainLess = UrlTypes.getHostPart(domain);
        nm_server = (NetmapServerThread) VBeanManager
                .getServerByName("NetmapServerThread");
        nm_req = new NetmapRequest();
        nm_req.charset = charset;
        nm_req.domain = domainLess;
        nm_req.dt_submit = DateHelper.getCurDate();
        nm_req.tm_submit = DateHelper.getCurTime();
        nm_req.ltm_submit = System.currentTimeMillis();
        nm_req.id_nm = DateHelper.getCurDateLongestString() + "_"
                + SerNo.getnew();
        nm_req.url = url;
        nm_req.changefreq = request.getParameter("changefreq");
        nm_req.priority = request.getParameter("priority");
        nm_req.lastmod = request.getParameter("lastmod");
        if (nm_req.lastmod == null || nm_req.lastmod.equals("auto")) nm_req.lastmod = nm_req.dt_submit;

        String ip = request.req.getRemoteAddr();
        String refer = request.req.getHeader("referer");
        log.debug("ip=" + ip + " refer=" + refer + " server=" + nm_server);
        nm_req.ip = ip;
        nm_req.refer = refer;
        nm_req.anchfilter = request.getParameter("anchfilter");
        nm_req.parafilter = request.getParameter("parafilter");
        response.setData("id_nm", nm_req.id_nm);
        response.setData("anchfilter", request.getParameter("anchfilter"));
        response.setData("parafilter", request.getParameter("parafilter"));
        response.setData("CR", nm_req);

        response.setmsg("OK");
    }

    //获取提交请求
    public void fetchNCR(VRequest request, VResponse response) throws Exception {
        log.debug("here fetchNCR");
        response.setRCode(0);
        ArrayList infoV = new ArrayList();
        ArrayList list = new ArrayList();
        MyHashMap rmap = new MyHashMap();
        // A missing pid fails the call through execute's catch, before the server thread is looked
        // up.
        String pid = request.getParameter("pid");
        if (pid == null) throw new Exception("pid is null");
        NetmapServerThread nm_server = (NetmapServerThread) VBeanManager
                .getServerByName("NetmapServerThread");
        NetmapRequest nm_req;
        // A null result means no request is available for this pid and is reported as r = "-1" in
        // the row, not as an error; the call itself still succeeds with code 0.
        nm_req = nm_server.fetchRequest(pid);
        if (nm_req == null) {
            rmap.put("r", "-1");
        } else {
            rmap.put("r", "0");
            rmap.put("url", nm_req.url);
            rmap.put("charset", nm_req.charset);
            rmap.put("domain", nm_req.domain);
            rmap.put("id_nm", nm_req.id_nm);
            rmap.put("dt_submit", nm_req.dt_submit);
            rmap.put("tm_submit", nm_req.tm_submit);
            // ltm_submit is the submission time in epoch milliseconds, sent as a string because
            // the row map holds strings.
            rmap.put("ltm_submit", String.valueOf(nm_req.ltm_submit));
        }
        // Results are returned as a list containing a list containing one map, the same shape the
        // settings getters use.
        infoV.add(rmap);
        list.add(infoV);
        response.setData("ArrayList", list);
        response.setmsg("OK");
    }

    //保存上传文件并更新请求状态
    public void updateNCR(VRequest request, VResponse response) throws Exception {
        // Parses the multipart upload. Only the first file is checked and named here, with a size
        // cap of 40000000 bytes.
        SmartUpload su = new SmartUpload();
        su.initialize(request.servletConfig, request.req, request.res);
        su.setMaxFileSize(40000000L);
        su.upload();
        File file = su.getFiles().getFile(0);
        String upFileName = file.getFileName();
        log.debug("file name=" + upFileName + "  " + file.getSize());
        // An empty upload fails before anything is written to disk or any request status changes.
        if (file.getSize() == 0)
            throw new Exception("file " + upFileName + " size=0");
        String basePath = AP.baseRealParentPath + "WebRoot/download/";
        String outSitemap = basePath + upFileName;
        java.io.File file1 = new java.io.File(outSitemap);
        String baseCanonical = new java.io.File(basePath).getCanonicalPath();
        // Both paths are canonicalised, and the target must start with the download directory plus
        // a separator. A name such as "../x.xml" resolves outside that directory and is refused.
        if (!file1.getCanonicalPath().startsWith(
                baseCanonical + java.io.File.separator))
            throw new Exception("file name " + upFileName + " is invalid");
        // Any existing file of the same name is deleted before saving, so the upload replaces it.
        if (file1.exists()) ComUtil.delFile(outSitemap);
        // su.save writes every uploaded file into basePath, and exactly one must be saved or the
        // call fails after writing.
        int count = su.save(basePath);
        if (count != 1)
            throw new Exception(" save file error count=" + count);
        log.debug("save path=" + basePath + " tmpfile=" + outSitemap);
        String id_nm = request.getParameter("id_nm");
        String status = request.getParameter("status");
        String msg = request.getParameter("msg");
        String seedtitle = request.getParameter("seedtitle");
        log.debug("here updateNCR");
        response.setRCode(0);
        ArrayList infoV = new ArrayList();
        ArrayList list = new ArrayList();
        MyHashMap rmap = new MyHashMap();
        NetmapServerThread nm_server = (NetmapServerThread) VBeanManager
                .getServerByName("NetmapServerThread");
        // status must be an integer string; a missing or non-numeric status makes Integer.valueOf
        // throw, by which time the file is already saved.
        nm_server.updateRequest(id_nm, Integer.valueOf(status), msg);
        infoV.add(rmap);
        list.add(infoV);
        response.setData("ArrayList", list);
        response.setmsg("OK");
    }

    /**
     * Performs a blocking HTTP GET and returns the body as a string when the status is 200. Any
     * other status, or any failure, is logged and thrown to the caller.
     */
    public String fetchUrl(String url) throws Exception {
        String resp = "";

        HttpClient client = new HttpClient();
        //客户端连接对象连接超时15秒
        client.getHttpConnectionManager().getParams().setConnectionTimeout(15000);
        GetMethod method = new GetMethod(url);

        /** 设置重试处理器 */
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                new DefaultHttpMethodRetryHandler());
        try
        {
            int statusCode = client.executeMethod(method);
            if (statusCode != HttpStatus.SC_OK)
            {
                // On a non-200 status the connection is released before throwing; the catch below
                // releases it again and rethrows the same exception.
                method.releaseConnection();
                log.error("GetMethod failed: " + method.getStatusLine());
                throw new Exception(
                        "GetMethod failed:" + method.getStatusLine());
            }

            resp = method.getResponseBodyAsString();

            log.debug("GetMethod: resp=" + resp);
            method.releaseConnection();
        } catch (Exception e)
        {
            log.error("GetMethod failed: " + e);
            method.releaseConnection();
            throw e;
        }
        return resp;
    }

    private void filterNodes(NodeList nodelist, String SearchTag)
    {
        SimpleNodeIterator ieratator = nodelist.elements();
        while (ieratator.hasMoreNodes()) {
            Node tnode = ieratator.nextNode();
            NodeList childNodelist = tnode.getChildren();
            if (childNodelist == null) {
                String sresult = tnode.getText();
                log.debug("result=" + sresult);
                if (sresult.indexOf(SearchTag) != -1) {
                }
                continue;
            }
            // 继续遍历子类节点

            filterNodes(childNodelist, SearchTag);
        }
    }

    /**
     * Copies the current sitemap settings from AP's static fields into one row; the numeric
     * interval is turned into a string, the rest are passed as they are.
     */
    public int getSitemapPara(VRequest request, VResponse response)
            throws Exception {
        response.setRCode(0);
        ArrayList infoV = new ArrayList();
        ArrayList list = new ArrayList();
        MyHashMap rmap = new MyHashMap();
        log.debug("getSitemapPara ");
        rmap.put("sitemapInterval", String.valueOf(AP.sitemapInterval));
        rmap.put("sitemapTime", AP.sitemapTime);
        rmap.put("sitemapPath", AP.sitemapPath);

        rmap.put("sitemapcharset", AP.sitemapcharset);
        rmap.put("sitemapchangefreq", AP.sitemapchangefreq);
        rmap.put("sitemappriority", AP.sitemappriority);
        rmap.put("sitemaplastmod", AP.sitemaplastmod);
        rmap.put("sitemapanchFilter", AP.sitemapanchFilter);
        rmap.put("sitemapparaFilter", AP.sitemapparaFilter);
        rmap.put("sitemapwebs", AP.sitemapwebs);

        infoV.add(rmap);
        list.add(infoV);
        response.setData("ArrayList", list);
        response.setmsg("执行成功");
        return 0;
    }

    /**
     * The response code starts at -1 and is set to 0 only after everything succeeds. On failure
     * the message carries the exception but the method still returns 0, so execute does not treat
     * it as an error.
     */
    public int saveSitemapPara(VRequest request, VResponse response)
            throws Exception {
        response.setRCode(-1);
        try {

            log.debug(" sitemapInterval "
                    + request.getParameter("sitemapInterval"));
            AP.setValue("sitemapInterval", request
                    .getParameter("sitemapInterval"));
            AP.setValue("sitemapTime", request.getParameter("sitemapTime"));

            log.debug(" sitemapPath " + request.getParameter("sitemapPath"));
            String sitemapPath = request.getParameter("sitemapPath");
            // The path is stored in AP before being validated, so a missing or non-directory path
            // is already set in memory when the exception is thrown. It is not saved, though,
            // because saveToFile is never reached. A null path is not stored but is still checked.
            if (sitemapPath != null)
                AP.setValue("sitemapPath", sitemapPath);
            if (!ComUtil.checkFileExisted(sitemapPath, ""))
                throw new Exception(sitemapPath + " 不存在!");
            else if (!ComUtil.isDirectory(sitemapPath))
                throw new Exception(sitemapPath + " 不是目录!");

            AP.setValue("sitemapcharset", request.getParameter("sitemapcharset"));
            AP.setValue("sitemapchangefreq", request
                    .getParameter("sitemapchangefreq"));
            AP.setValue("sitemappriority", request
                    .getParameter("sitemappriority"));
            AP.setValue("sitemaplastmod", request
                    .getParameter("sitemaplastmod"));
            AP.setValue("sitemapanchFilter", request
                    .getParameter("sitemapanchFilter"));
            AP.setValue("sitemapparaFilter", request
                    .getParameter("sitemapparaFilter"));

            log.debug(" sitemapwebs " + request.getParameter("sitemapwebs"));
            String sitemapwebs = request.getParameter("sitemapwebs");
            // A blank or absent sitemapwebs keeps the current value; every other sitemap parameter
            // is written even when null.
            if (sitemapwebs != null
                    && sitemapwebs.trim().length() > 0)
                AP.setValue("sitemapwebs", sitemapwebs);
            log.debug("saveToFile...");

            // Settings are written to file before any reload, so QueryConfig.reload and AP.reload
            // see the values just saved; the reload runs only when if_reload is exactly "true".
            AP.saveToFile();
            if (request.getParameter("if_reload") != null
                    && request.getParameter("if_reload").equals("true")) {
                log.debug("savesitemapPara reload...");
                QueryConfig.reload();
                AP.reload();
            }

        } catch (Exception e) {
            response.setmsg(e.toString());
            return 0;
        }
        response.setRCode(0);
        response.setmsg("执行成功");
        return 0;
    }

    /**
     * Returns the monitoring settings as one row; the four ping values are numbers turned into
     * strings, website is passed as it is.
     */
    public int getMonitorPara(VRequest request, VResponse response)
            throws Exception {
        response.setRCode(0);
        ArrayList infoV = new ArrayList();
        ArrayList list = new ArrayList();
        MyHashMap rmap = new MyHashMap();

        rmap.put("pingCnt", String.valueOf(AP.pingCnt));
        rmap.put("pingCntErr", String.valueOf(AP.pingCntErr));
        rmap.put("pingTimeOut", String.valueOf(AP.pingTimeOut));
        rmap.put("pingCheckInterval", String.valueOf(AP.pingCheckInterval));
        rmap.put("website", AP.website);
        infoV.add(rmap);
        list.add(infoV);
        response.setData("ArrayList", list);
        response.setmsg("执行成功");
        return 0;
    }

    /**
     * Writes all five monitoring parameters to AP unvalidated, nulls included, then saves and
     * optionally reloads. Like saveSitemapPara, it reports failure only through the response code
     * and message, always returning 0.
     */
    public int saveMonitorPara(VRequest request, VResponse response)
            throws Exception {
        response.setRCode(-1);
        try {

            AP.setValue("pingCnt", request.getParameter("pingCnt"));
            AP.setValue("pingCntErr", request.getParameter("pingCntErr"));
            AP.setValue("pingTimeOut", request.getParameter("pingTimeOut"));
            AP.setValue("pingCheckInterval", request
                    .getParameter("pingCheckInterval"));
            AP.setValue("website", request.getParameter("website"));

            AP.saveToFile();
            if (request.getParameter("if_reload") != null
                    && request.getParameter("if_reload").equals("true")) {
                log.debug("savemonitorPara reload...");
                QueryConfig.reload();
                AP.reload();
            }

        } catch (Exception e) {
            response.setmsg(e.toString());
            return 0;
        }
        response.setRCode(0);
        response.setmsg("执行成功");
        return 0;
    }
}
