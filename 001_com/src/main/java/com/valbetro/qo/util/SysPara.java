/*
 * Keeps system-wide settings in static fields and builds XML-backed QueryConfig objects whose file
 * locations come from ConstantUtil. A constructor records the web root and its parent directory,
 * and the context constructor also creates the shared system config qc the first time only. reload
 * and reloadLocal rebuild qc and copy its keys into the typed static fields through initConfig.
 * The typed getters throw until qc is set, and the load methods throw until baseRealPath is set.
 * Because constructors assign static fields, the most recent instance defines the paths for every
 * caller.
 */
package com.valbetro.qo.util;

import java.io.File;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/*
 * systemparameter
 */

public class SysPara {

	/**
	 * 系统参数配置
	 */
	public static QueryConfig qc = null;

	/**
	 * Set only by the context constructor; reload refuses to run while it is null.
	 */
	static ServletContext servletContext=null;
	
	
	static String tableName=null;
	
    static String tagName=null;
    
    static String idColumn=null;
    
    static String configUrl=null;
    
	/**
	 * 系统后台路径
	 */
	public static String baseRealPath = null;

	public static String baseRealParentPath = null;

	/**
	 * Captured once when the class loads and returned by getId.
	 */
	static long startTime = System.currentTimeMillis();//using as system id 

	/**
	 * Field initializers act as defaults only until initConfig overwrites them.
	 */
	public static short pageRows = 20;

	public static short  maxRows = 500;

	public static String dbType = null;

	public static short maxDBConnection = 1;

	public static boolean disableTransaction = true;

	public static String dbpath = null;

	public static String dbuser = "sa";
	
	public static String dbpwd = "";
	

	public static short dbBackupInterval=1;

	public static String dbBackupTime=null;
	
	public static String dbBackupPath=null;
   
	public static boolean isDebug = false;

	public static boolean isInfo = false;
	
	public static boolean queryConfigCache = true;
	
	public static String preShell=null;
	
	public static short preShellWaitSec=20;
	
	public static String attachPath=null;

	public static short operLog=0;
	
	static Logger logger;
	
	   static {
			logger = Logger.getLogger( SysPara.class.getName() );
		}
	//构造方法
	public SysPara(ServletContext ctx) throws Exception {
		// Assigns static state through this. qc is built only if no earlier call built it, and
		// initConfig is not run, so the typed fields keep their initial values until reload or
		// reloadLocal.
		this.servletContext = ctx;
		// Example: "/web/app" becomes "/web/app/", while "D:\web\app\" is kept as is.
		this.baseRealPath = withSeparator(servletContext.getRealPath("/"));
		logger.debug("baseRealPath=" + baseRealPath);
		// Cuts the path at its last separator (\\ or /) and then at the one before it, e.g.
		// "D:\\web\\app\\" gives "D:\\web\\" and "/web/app/" gives "/web/".
		String temp=baseRealPath.substring(0, lastSeparator(baseRealPath));
		// The +1 keeps the trailing separator on the parent path.
		this.baseRealParentPath=temp.substring(0,lastSeparator(temp)+1);       
		logger.debug("baseRealParentPath=" + baseRealParentPath);
		
         String realPath=ConstantUtil.getSysConfigURL();
		if (qc == null)
			qc = new QueryConfig("v_syspara","sys","sys_id",realPath);
		
		tableName = "v_syspara";
		tagName="sys";
		idColumn="sys_id";
		configUrl=realPath;
	}

	/**
	 * Sets only the two path fields; qc is untouched, so the config getters still throw until
	 * something else sets it.
	 */
	public SysPara(String realRootPath) {
		this.baseRealPath=withSeparator(realRootPath);
		logger.debug("baseRealPath=" + baseRealPath);
		// Same separator rule as the context constructor.
		String temp=baseRealPath.substring(0, lastSeparator(baseRealPath));
		this.baseRealParentPath=temp.substring(0,lastSeparator(temp)+1); 
		logger.debug("baseRealParentPath=" + baseRealParentPath +" temp="+temp);

	}

	/**
	 * Sets qc only when it is unset and leaves baseRealPath alone, so the load methods still throw
	 * after this constructor alone.
	 */
	public SysPara(String table,String tag,String idColumn,String url) throws Exception {
		
		if (qc == null)
			qc = new QueryConfig(table,tag,idColumn,url);
		
		configUrl=url;
	}

	// The web root may come with or without its trailing separator (Jetty gives none).
	static String withSeparator(String path) {
		if (path.endsWith("\\") || path.endsWith("/")) return path;
		return path + "/";
	}

	static int lastSeparator(String path) {
		// Takes whichever separator kind occurs last, so mixed paths such as "D:\web/app/" are cut
		// correctly.
		return Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
	}

	public static long getId() {
		return startTime;
	}

	

	/**
	 * Only tag "query" is supported, and then only id is used; the other arguments do not affect
	 * the result.
	 */
	public static QueryConfig  loadQueryConfig(String id,String tag,String idTag,String url) throws Exception {
        // The tag is checked before it is compared, so a null tag gives this message rather than a
        // NullPointerException.
        if (baseRealPath == null || tag==null) throw new Exception("Syspara: realpath/tag1 is null!");

    	if (tag.equals("query"))   			
    		return loadQoConfig(id);
    	else
    		throw new Exception("Syspara: unspported tag="+tag);    	
       
    }

	

	public static QueryConfig loadCommonConfig(String id,String tag,String idTag,String url) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
            
    	String realPath=ConstantUtil.getCommonConfigURL(url);

        return  new QueryConfig(id,tag,idTag,realPath);    		    		
	}

	/**
	 * Unlike the four-argument overload, this one does not require baseRealPath.
	 */
	public static QueryConfig loadCommonConfig(String url) throws Exception {

    	String realPath=ConstantUtil.getCommonConfigURL(url);

        return  new QueryConfig(realPath);    		    		
	}
	
	
	/**
	 * Each id maps to its own file path, here and in loadDoConfig.
	 */
	public static QueryConfig loadQoConfig(String id) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
        if (id == null) throw new Exception("Syspara: qo_id is null!");
        
    	String realPath=ConstantUtil.getQueryConfigURLByID(id);

        return  new QueryConfig(id,"query","query_id",realPath);    		    		
	}

	public static QueryConfig loadDoConfig(String id) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
        if (id == null) throw new Exception("Syspara: do_id is null!");

    	String realPath=ConstantUtil.getDoConfigURLByID(id);

        return  new QueryConfig(id,"do","do_id",realPath);    		    		
	}

	/**
	 * The file path does not depend on id here or in the vo, meta and db loaders; id is only
	 * passed on to QueryConfig.
	 */
	public static QueryConfig loadFoConfig(String id) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
        if (id == null) throw new Exception("Syspara: fo_id is null!");
        
    	String realPath=ConstantUtil.getFoConfigURL();

        return  new QueryConfig(id,"fo","fo_id",realPath);    		    		
	}

	public static QueryConfig loadVoConfig(String id) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
        if (id == null) throw new Exception("Syspara: vo_id is null!");
        
    	String realPath=ConstantUtil.getVoConfigURL();

        return  new QueryConfig(id,"vo","vo_id",realPath);    		    		
	}

	public static QueryConfig loadMetaConfig(String id) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
        if (id == null) throw new Exception("Syspara: meta_id is null!");
        
    	String realPath=ConstantUtil.getMetaConfigURL();

        return  new QueryConfig(id,"meta","meta_id",realPath);    		    		
	}

	public static QueryConfig loadDbConfig(String id) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
        if (id == null) throw new Exception("Syspara: db_id is null!");
        
    	String realPath=ConstantUtil.getDBConfigURL();

        return  new QueryConfig(id,"db","db_id",realPath);    		    		
	}

	public static QueryConfig loadQueryConfig(String fileName) throws Exception {
        if (baseRealPath == null ) throw new Exception("Syspara: realpath is null!");
    	
    	// "v_flow.xml" is the only accepted name; any other, or null, throws.
    	if (fileName != null && fileName.equals("v_flow.xml"))
    		return loadCommonConfig(fileName);
    	else
    		throw new Exception("Syspara: unspported filename="+fileName);    	
    	
        
    }
	
	
	/**
	 * Replaces qc even when it is already set, then refreshes every typed field from it.
	 */
	public static void reload() throws Exception {
		
		if (servletContext != null){
		    String realPath=ConstantUtil.getSysConfigURL();
		    logger.debug("SP reload "+realPath);
			qc=new QueryConfig("v_syspara","sys","sys_id",realPath,true);
			logger.debug("SP reload "+realPath+" qc="+qc);
			initConfig();
			logger.debug("SP reloaded!");
		}else{
			throw new Exception("reload shoudnt invoked here!");
		}
		
	}
	
	
	/**
	 * Same as reload without the servlet-context check.
	 */
	public static void reloadLocal() throws Exception {
		
	    String realPath=ConstantUtil.getSysConfigURL();
	    logger.debug("SysPara reloadLocal "+realPath);
		qc=new QueryConfig("v_syspara","sys","sys_id",realPath,true);
		initConfig();
		
		
	}

	/**
	 * getBoolConfig returns false for a missing key, so disableTransaction and queryConfigCache
	 * turn false unless the file sets them, despite their true initializers. isInfo and isDebug
	 * are only ever set to true here, so a later reload does not clear a flag set earlier.
	 */
	private static void initConfig() throws Exception {
		logger.debug("SP init ...");
		pageRows = getShortConfig("pageRows",20);

		maxRows = getShortConfig("maxRows",500);

		dbType = getStringConfig("dbType","access");

		maxDBConnection = getShortConfig("maxDBConnection",1);
		
		disableTransaction = getBoolConfig("disableTransaction");

		dbpath = getStringConfig("dbpath");
		
		dbuser = getStringConfig("dbuser","sa");
		
		dbpwd = getStringConfig("dbpwd","");
		
		dbBackupTime = getStringConfig("dbBackupTime","12:30:00");
		
		dbBackupPath = getStringConfig("dbBackupPath","c:\\");
		
		dbBackupInterval = getShortConfig("dbBackupInterval",0);
		
		String temp = getStringConfig("logLevel","info");
		
		if (temp.equalsIgnoreCase("info")) isInfo=true;
		if (temp.equalsIgnoreCase("debug")) isDebug=true;
		
		queryConfigCache = getBoolConfig("queryConfigCache");		
		
		preShell = getStringConfig("preShell");
		
	    preShellWaitSec =getShortConfig("preShellWaitSec",20);
	    
	    attachPath = getStringConfig("attachPath","c:\\");
	    
	    operLog = getShortConfig("operLog",0);
	    
		logger.debug("SP init ...ok");
	}

	
	private static boolean fileExists(String path,String filename){
		try{
			// Always joins with a backslash, which suits Windows-style paths.
			if (!path.endsWith("\\")) path = new StringBuffer(path).append("\\").toString();
			String existingFile=new StringBuffer(path).append(filename).toString();

			File f=new File(existingFile);

			if(f.exists())
				return true;
			else
				return false;
			
	    }
		catch(Exception e){
			logger.error("checkFileExisted error "+e);
			return false;
		}
	}
	
	public static String getAttachFileURL(String name, String id,String url){
		
		String path=attachPath;
		if (path==null || path.length()==0) return null;
		// 只支持带盘符的路径
		if (path.indexOf(":")==-1) return null;
		
		if (!path.endsWith("\\")) path = new StringBuffer(path).append("\\").toString();
		
		String folder=new StringBuffer(path).append(id).append("\\").toString();
		
		if (!fileExists(folder, name)) return null;
		
		String temp = path.replaceAll("\\\\","/").trim();
		String leftDisk=temp.substring(0,temp.indexOf(":"));
		
		if (leftDisk==null || leftDisk.length()!=1) return null;
		
		String middleDisk=temp.substring(temp.indexOf(":"));
		if (!middleDisk.endsWith("/")) middleDisk = new StringBuffer(middleDisk).append("/").toString();
		
		middleDisk=middleDisk.replaceAll(":","");
		
		int x = url.indexOf('/', 8);  
		String head = url.substring(0, x);
		
		return new StringBuffer(head).append("/").append(leftDisk.toLowerCase()).append("vdau").append(middleDisk).append(id).append("/").append(name.trim()).toString();
	}
	
	

	
	
	

	/**
	 * Changes only the in-memory qc; saveToFile writes it to the system config path.
	 */
	public static void setValue(String key, String value) throws Exception {
		
		if (qc == null)
			throw new Exception("sysPara not initialized!");
		qc.setValue(key, value);
	}
	
	
   public static void saveToFile() throws Exception {
		
		if (qc == null)
			throw new Exception("sysPara not initialized!");
		String realPath=ConstantUtil.getSysConfigURL();
		qc.saveToFile(realPath);
	}

	public static String getValue(String key) throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		// A missing key reads as an empty string; getStringConfig(key) behaves the same way.
		value = qc.getValue(key);
		
		if (value==null) value="";

		return value.trim();
	}

	public static String getStringConfig(String key) throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value="";

		return value.trim();
	}

	public static String getStringConfig(String key, String defaultValue)
			throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value=String.valueOf(defaultValue);

		// A blank or missing value yields the default; any other value is returned untrimmed,
		// unlike in the one-argument form.
		if (value.trim().length() == 0)
			return String.valueOf(defaultValue);
		else
			return value;
	}

	public static int getIntConfig(String key) throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		// A missing or blank value reads as 0. The value is not trimmed, so " 5" or any
		// non-integer makes Integer.valueOf throw NumberFormatException; the other numeric getters
		// follow the same rule.
		if (value==null) value="0";

		if (value.trim().length() == 0)
			value = "0";
		return Integer.valueOf(value).intValue();
	}

	public static int getIntConfig(String key, int defaultValue)
			throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value=String.valueOf(defaultValue);

		if (value.trim().length() == 0)
			value = String.valueOf(defaultValue);
		return Integer.valueOf(value).intValue();
	}

	
	public static byte getByteConfig(String key)
	throws Exception {
             String value = null;
             if (qc == null)
	           throw new Exception("sysPara not initialized!");

	           value = qc.getValue(key);
	           
	   		if (value==null) value="0";

	           if (value.trim().length() == 0)
		         value = "0";
	           // Values outside -128 to 127 throw NumberFormatException.
	           return Byte.valueOf(value).byteValue();
}
	
	public static short getShortConfig(String key) throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value="0";

		if (value.trim().length() == 0)
			value = "0";
		// Parsed as an int and then narrowed, so "40000" becomes -25536, whereas the two-argument
		// form uses Short.valueOf and throws for the same value.
		return Integer.valueOf(value).shortValue();
	}

	public static short getShortConfig(String key, int defaultValue)
			throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value=String.valueOf(defaultValue);

		if (value.trim().length() == 0)
			value = String.valueOf(defaultValue);
		return Short.valueOf(value).shortValue();
	}

	public static double getDoubleConfig(String key) throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value="0";

		if (value.trim().length() == 0)
			value = "0";
		return Double.valueOf(value).doubleValue();
	}

	public static double getDoubleConfig(String key, double defaultValue)
			throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value=String.valueOf(defaultValue);

		if (value.trim().length() == 0)
			value = String.valueOf(defaultValue);
		return Double.valueOf(value).doubleValue();
	}

	public static long getLongConfig(String key) throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value="0";

		if (value.trim().length() == 0)
			value = "0";
		return Long.valueOf(value).longValue();
	}

	public static long getLongConfig(String key, long defaultValue)
			throws Exception {
		String value = null;
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		value = qc.getValue(key);
		
		if (value==null) value=String.valueOf(defaultValue);

		if (value.trim().length() == 0)
			value = String.valueOf(defaultValue);
		return Long.valueOf(value).longValue();
	}

	public static boolean getBoolConfig(String key) throws Exception {	
		if (qc == null)
			throw new Exception("sysPara not initialized!");

		// True only for "true", "yes" or "1", ignoring case but not surrounding spaces; any other
		// value, including a missing key, gives false.
		if (qc.getValue(key) ==null) return false;
		
 		if (qc.getValue(key).equalsIgnoreCase("true")||
 				qc.getValue(key).equalsIgnoreCase("yes")||
 				qc.getValue(key).equalsIgnoreCase("1"))
 		   return true;
 		else
 		   return false;
 	}

}
