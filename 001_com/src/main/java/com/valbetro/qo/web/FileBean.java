/*
 * Maps file ids to stored filenames through the "qo_file" query and records or removes file rows
 * through the "do_file" operation. It keeps the shared id-to-filename cache in step with those
 * changes. getFilename reads through the cache. saveFilename inserts a row and caches the
 * generated id, and delFilename deletes the row and then evicts its cache entry. checkFilename and
 * getFileid look a file up by module, module id and filename.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The filename cache is static, so all instances share it; it is synchronized and has no size
 * limit.
 */
public class FileBean implements Serializable {
    static Map filenameCache=Collections.synchronizedMap(new HashMap());

    static Logger logger = Logger.getLogger(FileBean.class.getName());

    public FileBean() {
        super();

    }

    public String getFilename(String id_file)
    {
        String filename="";
        try{
            filename=(String)filenameCache.get(id_file);
            // A cache hit returns without a query; entries are added only after a successful
            // lookup or save.
            if(filename!=null) return filename;
            QueryRequestLocal qrl=new QueryRequestLocal("qo_file");
            qrl.setParameter("id_file",id_file);
            QueryService qs=new QueryService();
            filename=qs.getOneRowValue(qrl).get2("filename");
            // A missing filename is turned into an exception so the catch logs it; null results
            // are never cached.
            if(filename==null){
                throw new Exception("cant find filename by file_id="+id_file);
            }else{
                filenameCache.put(id_file,filename);
            }
        }catch(Exception e){
            logger.error("FileBean getFilename Err! \t"+e.getMessage());
            // Any failure returns null, not the empty string the variable started with.
            return null;
        }
        return filename;
    }
    
   public boolean checkFilename(String module,String id_module,String filename) {
        
        try{
            QueryRequestLocal qrl=new QueryRequestLocal("qo_file");
            qrl.setParameter("module",module);
            qrl.setParameter("id_module",id_module);
            qrl.setParameter("filename",filename);
            QueryService qs=new QueryService();
            // The returned row is ignored; true means only that the query ran without throwing.
            qs.getOneRowValue(qrl);
        }catch(Exception e){
            return false;   
        }
        return true;
    }
    
       public String getFileid(String module,String id_module,String filename) {
            
            try{
                QueryRequestLocal qrl=new QueryRequestLocal("qo_file");
                qrl.setParameter("module",module);
                qrl.setParameter("id_module",id_module);
                qrl.setParameter("filename",filename);
                QueryService qs=new QueryService();
                // Returns the "id_file" value of the matching row, or null on any exception.
                return qs.getOneRowValue(qrl).get2("id_file");
            }catch(Exception e){
                return null;   
            }
        }

    public String saveFilename(String module,String id_module,String filename) throws Exception {
        DoRequestI req= new DoRequestLocal("do_file");
        DoResponseI resp = new DoResponse();
        req.setParameter("action","Insert");
        // "_自动_" is passed instead of a real id; the id actually stored is read back from the
        // response's "id_file" parameter.
        req.setParameter("id_file","_自动_");
        req.setParameter("id_module",id_module);
        req.setParameter("filename",filename);
        req.setParameter("module",module);
        DoService service = new DoService();
        service.execute(req, resp);
        String id=resp.getParameter("id_file");
        // The new id is cached at once so getFilename needs no query for it; if execute throws,
        // nothing is cached and the exception reaches the caller.
        filenameCache.put(id,filename);
        return id;
    }
    public void delFilename(String id_file) throws Exception {
        DoRequestI req= new DoRequestLocal("do_file");
        DoResponse resp = new DoResponse();
        req.setParameter("action","delByIndexFields");
        req.setParameter("id_file",id_file);
        // The id is sent both as id_file and as indexId for the delByIndexFields action.
        req.setParameter("indexId",id_file);
        DoService service = new DoService();
        service.execute(req, resp);
        // Eviction happens only after execute returns normally; if it throws, the cache entry
        // stays.
        filenameCache.remove(id_file);
    }
}
