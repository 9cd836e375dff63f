/*
 * Caches dimension code/name data per dimension id and answers drill-up and drill-down questions
 * from the "tpa_drill" config. The data comes either from a query run through QueryController or
 * from a dimension XML config. For each id the cache holds three entries: the DimCodeName list
 * under the id, a code-to-name map under id+"_hp" and a name-to-code map under id+"_codehp".
 * getDimName and getDimCode fill the cache on a miss, trying the XML source first and then the
 * query source.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.DimensionConfig;
import com.valbetro.qo.util.MyHashMap;

import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DimBean implements Serializable {
    /**
     * Taken from a fresh BeanManager in the constructor, so each DimBean gets its own controller;
     * it is null if creation failed.
     */
    QueryController queryController = null;
    HashMap mainhm ;
    Connection con = null;

   static Logger logger = Logger.getLogger(DimBean.class.getName());
    public DimBean() {
        super();
        try {
            BeanManager beanManager = new BeanManager();
            mainhm = new HashMap();
            queryController = beanManager.getQueryController();
        } catch (Exception e) {
            logger.error("DimBean construnction Err! \t");
        }
    }

    /**
     * Removing only the list entry is enough: getDim then misses and rebuilds all three entries,
     * replacing the old maps.
     */
    public ArrayList getDimFresh(String id, HttpServletRequest request) {
        mainhm.remove(id);
        return getDim(id, request );
    }

     public ArrayList getDim(String id, HttpServletRequest request ) {
        ArrayList ja = new ArrayList();
        try {
            ArrayList dim = null;
            dim = (ArrayList)mainhm.get(id);
            // A cached list is returned whichever loader filled it, so getDim and getXmlDim share
            // cache entries for the same id.
            if (dim != null) {
                return dim;
            }

            request.getParameter("query_id");
            // query_id is set as a request attribute only while QueryRequestHttp is built and is
            // removed right after, so it does not stay on the request; the id is also set directly
            // with setQid.
            request.setAttribute("query_id",id);
            QueryRequestI queryRequest =  new QueryRequestHttp(request, null);
            queryRequest.setQid(id);
            request.removeAttribute("query_id");

            ArrayList vl =  queryController.runQuery(queryRequest);

            // Only the first result set is used; each row is read as a MyHashMap with "code" and
            // "name" columns.
            ArrayList l1 = (ArrayList)vl.get(0);
            HashMap rmap;
            HashMap nmap;
            rmap = new HashMap();
            nmap = new HashMap();
            for (int j=0;j<l1.size();j++) {
                MyHashMap map = (MyHashMap)l1.get(j);
                DimCodeName dcn = new DimCodeName();
                dcn.setCode(map.get("code"));
                dcn.setName(map.get("name"));
                ja.add(dcn);
                rmap.put(map.get("code"),map.get("name"));
                // Names are trimmed as keys so getDimCode, which trims its argument, can match; if
                // two rows share a name, the later row's code wins.
                nmap.put(map.get("name").trim(),map.get("code"));
            }
            mainhm.put(id, ja);
            mainhm.put(id+"_hp",rmap);
            mainhm.put(id+"_codehp",nmap);
        } catch (Exception e) {
            logger.error("DimBean getdim Err! \t"+e.getMessage());
        }
        return ja;
    }
     public ArrayList getXmlDim(String id, HttpServletRequest request ) {
         ArrayList ja = new ArrayList();
         try {
             ArrayList dim = null;
             dim = (ArrayList)mainhm.get(id);
             if (dim != null) {
                 return dim;
             }


             String url = ConstantUtil.getDimConfigURL();

             DimensionConfig dc = new DimensionConfig(id,url);
             Object o = null;
             HashMap rmap;
             HashMap nmap;
             rmap = new HashMap();
             nmap = new HashMap();
             dc.openFields();
             // Unlike getDim, code and name are trimmed everywhere, in the list and in both maps.
             while ((o=dc.nextField())!=null) {
                 DimCodeName dcn = new DimCodeName();

                 dcn.setCode(dc.getFieldCode().trim());
                 dcn.setName(dc.getFieldName().trim());
                 ja.add(dcn);
                 rmap.put(dc.getFieldCode().trim(),dc.getFieldName().trim());
                 nmap.put(dc.getFieldName().trim(),dc.getFieldCode().trim());
             }
             mainhm.put(id, ja);
             mainhm.put(id+"_hp",rmap);
             mainhm.put(id+"_codehp",nmap);
         } catch (Exception e) {
             logger.error("DimBean getdim Err! \t"+e.getMessage());
         }
         return ja;
     }
    public String getFxjdName(String code, HttpServletRequest request ) {
        return getDimName("fxjd",code, request );
    }

    public String getDimName(String id, String code, HttpServletRequest request ) {
        // "__total__" maps to a fixed total label for every id, the month, year and member ids
        // return the code unchanged, and three "fxjd" codes map to fixed labels, all without
        // touching the cache.
        if (code.equals("__total__")) return "合计";
        if (id.equals("id_mth")) return code;
        if (id.equals("year")) return code;
        if (id.equals("code_member")) return code;
        if (id.equals("fxjd")&&code.equals("id_mth")) return "年月";
        if (id.equals("fxjd")&&code.equals("year")) return "年";
        if (id.equals("fxjd")&&code.equals("day")) return "日";
        HashMap hm = (HashMap) mainhm.get(id+"_hp");
        // On a miss both loaders run in turn; if getXmlDim fills the cache, getDim finds the list
        // and returns without querying, otherwise getDim queries, and if both fail the result is
        // null.
        if (hm == null) {
            logger.debug("DimBean getDimName find "+id+"_hp failed!");
            getXmlDim(id,request);
             getDim(id,request);
            hm = (HashMap)mainhm.get(id+"_hp");
            if (hm == null) return null;
        }
        return (String)hm.get(code);
    }
    public String getDimCode(String id, String code, HttpServletRequest request ) {
        
        HashMap hm = (HashMap) mainhm.get(id+"_codehp");
        if (hm == null) {
            
            logger.debug("DimBean getDimcode find "+id+"_codehp failed!");
            getXmlDim(id,request);
             getDim(id,request);
            hm = (HashMap)mainhm.get(id+"_codehp");
            if (hm == null) return null;
        }
        // The map is keyed by name, so the argument is trimmed and looked up as a name and the
        // matching code is returned.
        return (String)hm.get(code.trim());
    }
    // nearest level of the same drill type with a higher id
    public String getDrillDownDim(String dimCode,HttpServletRequest request) {
        String curr = null;
        try {
        String url = ConstantUtil.getDimConfigURL();
       
            DimensionConfig dc = new DimensionConfig("tpa_drill",url);
            String type = null;
            String id = null;
            Object o = null;
            dc.openFields();
            while ((o=dc.nextField())!=null) {
               // If several rows have this code, the last one's type and id are used.
               if (dc.getFieldText("code").trim().equals(dimCode.trim())) {
                   type=dc.getFieldText("type").trim();
                   id=dc.getFieldText("id").trim();
               }
            }
            // null when dimCode does not appear in the drill config.
            if (id == null) return null;
            // startId stays fixed as the bound, while id is reused to hold the best candidate's id
            // so far.
            String startId = id;
            dc.openFields();
            while ((o=dc.nextField())!=null) {
               if (dc.getFieldText("type").trim().equals(type.trim())) {
                   // Example: levels of one type with ids 1, 2 and 3, starting at id 1. Rows 2 and
                   // 3 qualify, and the first one seen becomes curr. Row 2 replaces row 3 if it
                   // comes later, so the result is the code at id 2.
                   if (Integer.valueOf(dc.getFieldText("id").trim()).intValue()>Integer.valueOf(startId).intValue()) {
                       if (curr!=null) {
                           if (Integer.valueOf(dc.getFieldText("id").trim()).intValue()<Integer.valueOf(id).intValue()) {
                               curr=dc.getFieldText("code").trim();
                               id=dc.getFieldText("id").trim();
                           }
                       } else {
                            curr=dc.getFieldText("code").trim();
                            id=dc.getFieldText("id").trim();
                       }
                   }
               }
            }
        } catch (Exception e) {
            // Errors, including a non-numeric id, are logged, and curr as it stood when the error
            // occurred, possibly null, is returned.
            logger.error("dimdrill getdim Err! \t"+e.getMessage());
        }
        return curr;
    }

    // nearest level of the same drill type with a lower id
    public String getDrillUpDim(String dimCode,HttpServletRequest request) {
        String curr = null;
        try {
        String url = ConstantUtil.getDimConfigURL();
     
            DimensionConfig dc = new DimensionConfig("tpa_drill",url);
            String type = null;
            String id = null;
            Object o = null;
            dc.openFields();
            while ((o=dc.nextField())!=null) {
               if (dc.getFieldText("code").trim().equals(dimCode.trim())) {
                   type=dc.getFieldText("type").trim();
                   id=dc.getFieldText("id").trim();
               }
            }
            if (id == null) return null;
            String startId = id;
            dc.openFields();
            while ((o=dc.nextField())!=null) {
               if (dc.getFieldText("type").trim().equals(type.trim())) {
                   // Mirror of getDrillDownDim: candidates need a lower id, and a later one
                   // replaces curr only if its id is higher. For example, ids 1, 2 and 3 starting
                   // from id 3 yield the code at id 2.
                   if (Integer.valueOf(dc.getFieldText("id").trim()).intValue()<Integer.valueOf(startId).intValue()) {
                       if (curr!=null) {
                           if (Integer.valueOf(dc.getFieldText("id").trim()).intValue()>Integer.valueOf(id).intValue()) {
                               curr=dc.getFieldText("code").trim();
                               id=dc.getFieldText("id").trim();
                           }
                       } else {
                            curr=dc.getFieldText("code").trim();
                            id=dc.getFieldText("id").trim();
                       }

                   }
               }
            }
        } catch (Exception e) {
            logger.error("dimdrill getdim Err! \t"+e.getMessage());
        }
        return curr;
    }
}
