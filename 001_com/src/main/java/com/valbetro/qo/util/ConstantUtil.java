/*
 * Resolves file-system paths of XML configuration files under SysPara.baseRealPath. The ID-based
 * and filename-based lookups try a uc override first, then an sc override, then a root default.
 * They cache the first path that exists in static maps. The fixed-name getters either go through
 * that lookup or just join the root path with a name. The cached lookups and reload() are all
 * static synchronized, so they share the class lock, and reload() drops the caches so that later
 * calls look at the disk again.
 */
package com.valbetro.qo.util;

import java.io.File;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ConstantUtil
{
  static Logger logger = Logger.getLogger(ConstantUtil.class.getName());
  /**
   * Replaces the maps rather than clearing them. Paths resolved earlier stay cached until this
   * runs, so override files added or removed in the meantime are noticed only afterwards.
   */
  public static synchronized void reload()
  {
    queryConfigUrls=new HashMap();
	doConfigUrls=new HashMap();
	otherConfigUrls=new HashMap();
  
  }
  
  
  static HashMap queryConfigUrls = new HashMap(); //按ID缓存的查询配置文件路径
  /**
   * getDoConfigURLByID (keyed by ID) and getOtherConfigURL (keyed by filename) both use this map,
   * so a do ID equal to a filename shares one entry.
   */
  static HashMap doConfigUrls = new HashMap(); //按ID或文件名缓存的配置文件路径
  static HashMap otherConfigUrls = new HashMap();

  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getQueryConfigURL()
  {
    return new StringBuffer(String.valueOf(SysPara.baseRealPath)).append("query_config.xml").
        toString();
  }
  

  
  //按ID取不同的查询配置
  //在系统默认的配置之上，优先级顺序为uc，sc，最终是default
  public static synchronized String getQueryConfigURLByID(String ID)
  {
	if (ID==null)
		  return null;

	// Only paths of files that existed are cached; when none exists nothing is stored, so every
	// later call probes the disk again.
	String cfgURL = (String) queryConfigUrls.get(ID);
	
	// SysPara.dbType must be non-null here, since equalsIgnoreCase is called on it.
	String dbtype=SysPara.dbType;
	// The mssql type reads the same override folders as access, e.g. baseRealPath + "uc/qoaccess/"
	// + ID + ".xml".
	if (dbtype.equalsIgnoreCase("mssql"))
	{
		dbtype="access";
	}
	
    if (cfgURL == null)
    {
      // Example: baseRealPath "/app/cfg/", dbType "oracle" and ID "q1" give
      // "/app/cfg/uc/qooracle/q1.xml". baseRealPath is appended as is, so it must end with a
      // separator.
      String uc = new StringBuffer(String.valueOf(SysPara.baseRealPath)).
          append("uc/qo").append(dbtype).append("/").append(ID).append(".xml").
          toString();
      String sc = new StringBuffer(String.valueOf(SysPara.baseRealPath)).
          append("sc/qo").append(dbtype).append("/").append(ID).append(".xml").
          toString();
      // The fallback is the single query_config.xml, the same file for every ID.
      String df = new StringBuffer(String.valueOf(SysPara.baseRealPath)).
        append("query_config.xml").toString();
      
      if (new File(uc).exists())
      {
        queryConfigUrls.put(ID, uc);
        cfgURL = uc;
      }
      else if (new File(sc).exists())
      {
        queryConfigUrls.put(ID, sc);
        cfgURL = sc;
      }
      else if (new File(df).exists())
      {
        queryConfigUrls.put(ID, df);
        cfgURL = df;
      }
      else
        cfgURL = null;
    }
    return cfgURL;
  }

  //按ID取不同配置，优先级顺序为uc，sc，最终是default
  public static synchronized String getDoConfigURLByID(String ID)
  {
  	if (ID==null)
		  return null;

	// Same null handling, caching and uc, sc, default order as getQueryConfigURLByID, but under
	// "do" folders with do_config.xml as the fallback.
	String cfgURL = (String) doConfigUrls.get(ID);
    String dbtype=SysPara.dbType;
	if (dbtype.equalsIgnoreCase("mssql"))
	{
		dbtype="access";
	}
	
    if (cfgURL == null)
    {
      String uc = new StringBuffer(String.valueOf(SysPara.baseRealPath))
          .append("uc/do").append(dbtype).append("/").append(ID).append(".xml")
          .toString();
      String sc = new StringBuffer(String.valueOf(SysPara.baseRealPath))
          .append("sc/do").append(dbtype).append("/").append(ID).append(".xml")
          .toString();
      String df = new StringBuffer(String.valueOf(SysPara.baseRealPath))
          .append("do_config.xml").toString();
      if (new File(uc).exists())
      {
        doConfigUrls.put(ID, uc);
        cfgURL = uc;
      }
      else if (new File(sc).exists())
      {
        doConfigUrls.put(ID, sc);
        cfgURL = sc;
      }
      else if (new File(df).exists())
      {
        doConfigUrls.put(ID, df);
        cfgURL = df;
     }
      else
        cfgURL = null;
    }
    return cfgURL;
  }
  //由请求URL和上下文路径得到配置文件的URL
  public static String getDoConfigURL_noused(HttpServletRequest request)
  {
    String requrl = request.getRequestURL().toString();
    int idx = requrl.indexOf('/', 8); //跳过协议部分，取主机之后的第一个'/'
    return new StringBuffer(requrl.substring(0, idx)).
        append(request.getContextPath()).
        append("/do_config.xml").toString();
  }

  //由请求URL和上下文路径得到配置文件的URL
  public static String getFoConfigURL_noused(HttpServletRequest request)
  {
    String requrl = request.getRequestURL().toString();
    int idx = requrl.indexOf('/', 8); //跳过协议部分，取主机之后的第一个'/'
    return new StringBuffer(requrl.substring(0, idx)).
        append(request.getContextPath()).
        append("/fo_config.xml").toString();

  }

  //由请求URL和上下文路径得到配置文件的URL
  public static String getConfigURL_noused(HttpServletRequest request,
                                    String xml_filename)
  {
    String requrl = request.getRequestURL().toString();
    int idx = requrl.indexOf('/', 8); //跳过协议部分，取主机之后的第一个'/'
    // xml_filename is appended after a '/' exactly as given.
    return new StringBuffer(requrl.substring(0, idx)).
        append(request.getContextPath()).append("/").
        append(xml_filename).toString();
  }


  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getVoConfigURL()
  {
    // Goes through getOtherConfigURL, so uc and sc overrides apply and null comes back when no
    // copy exists; the same holds for the meta, dim and fo getters.
    return getOtherConfigURL("vo_config.xml");
  }

  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getMetaConfigURL()
  {
    return getOtherConfigURL("meta_config.xml");
  }

  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getDimConfigURL()
  {
    return getOtherConfigURL("dim_config.xml");
  }

  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getFoConfigURL()
  {
	return getOtherConfigURL("fo_config.xml");
  }
  

  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getSysConfigURL()
  {
	  // This getter, like getCommonConfigURL, getDBConfigURL and getQueryConfigURL, builds a root
	  // path without checking that the file exists and without caching.
	  return new StringBuffer(String.valueOf(SysPara.baseRealPath))
      .append("sys_config.xml")
      .toString();
  }
	
  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getCommonConfigURL(String filename)
  {
	return new StringBuffer(String.valueOf(SysPara.baseRealPath))
      .append(filename)
	  .toString();
  }
  
  //得到配置文件的URL,引入基础配置文件根路径。
  public static String getDBConfigURL()
  {
    return new StringBuffer(String.valueOf(SysPara.baseRealPath))
        .append("db_config.xml")
        .toString();
  }


  //按filename取不同配置，优先级顺序为uc，sc，最终是根路径下的文件
  public static synchronized String getOtherConfigURL(String filename)
  {
    // Example: "vo_config.xml" probes baseRealPath + "uc/vo_config.xml", then "sc/vo_config.xml",
    // then the root file. Unlike the ID lookups, no dbType folder is involved.
    String cfgURL = (String) doConfigUrls.get(filename);

    if (cfgURL == null)
    {
      String uc = new StringBuffer(String.valueOf(SysPara.baseRealPath))
          .append("uc/").append(filename)
          .toString();
      String sc = new StringBuffer(String.valueOf(SysPara.baseRealPath))
          .append("sc/").append(filename)
          .toString();
      String df = new StringBuffer(String.valueOf(SysPara.baseRealPath))
          .append(filename).toString();
      
          
      if (new File(uc).exists())
      {
        doConfigUrls.put(filename, uc);
        cfgURL = uc;
      }
      else if (new File(sc).exists())
      {
        doConfigUrls.put(filename, sc);
        cfgURL = sc;
      }
      else if (new File(df).exists())
      {
        doConfigUrls.put(filename, df);
        cfgURL = df;
      }
      else
        cfgURL = null;
    }
    return cfgURL;
  }
}
