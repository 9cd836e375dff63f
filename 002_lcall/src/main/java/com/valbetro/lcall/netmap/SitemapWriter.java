/*
 * Turns a finished crawl request into sitemap files on disk. Every target path is built as base
 * path plus domain plus file name, then passed through checkInside, which throws unless its
 * canonical form lies under the canonical base. The HTML writer lists every URL and title from the
 * page store. Before overwriting an existing HTML sitemap it copies that file to a timestamped
 * backup. The XML writer emits one url entry per stored URL in sitemaps.org format, with the
 * domain root always first. The Default variants point at the web root's download folder with an
 * empty date suffix.
 */
package com.valbetro.lcall.netmap;

import com.valbetro.b.b.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.ComUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class SitemapWriter {

	static Logger log = Logger.getLogger(SitemapWriter.class.getName());
	
	/**
	 * Resolves both paths to canonical form, which removes ".." and symlinks, then requires the
	 * target to start with the base plus a separator. For base "/data/maps/", the target
	 * "/data/maps/a.com" passes, while "/data/maps/../x" becomes "/data/x" and throws. The
	 * filename is returned unchanged, not canonicalized.
	 */
	private static String checkInside(String fpath, String filename) throws IOException {
		// An empty base path is treated as the current working directory.
		File base = new File(fpath.length() == 0 ? "." : fpath).getCanonicalFile();
		String basePath = base.getPath();
		// Appending the separator keeps a sibling such as "/data/maps2" from matching the base
		// "/data/maps".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String targetPath = new File(filename).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("path outside of " + base.getPath() + ": " + filename);
		}
		return filename;
	}

	// Titles and links of crawled pages are HTML text already (entities kept), so only the
	// characters that would open markup or close an attribute are escaped; also used for the
	// crawl's page rows and status line.
	static String escapeHtml(String s) {
		if (s == null) return null;
		return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void createDomainDir(NetmapRequest request,String fpath,String dateStr) throws Exception{
		// Only creates the single last directory with mkdir, so the base path must already exist.
		// The dateStr argument does not affect the path.
		String filename=checkInside(fpath, fpath+request.domain);
		File f = new File(filename);		
		if(!f.exists()){
			f.mkdir();
		}
	}
	public static void createDownloadDir(NetmapRequest request) throws Exception{		
		createDomainDir(request,AP.baseRealParentPath+"WebRoot/download/","");
		
	}
	public static String writeHtmlSitemapDefault(NetmapRequest request) throws Exception{
		return(writeHtmlSitemap(request,AP.baseRealParentPath+"WebRoot/download/",""));
	}
	public static String writeHtmlSitemap(NetmapRequest request,String fpath,String dateStr) throws Exception{
		StringBuffer sb = new StringBuffer(1024 * 10);
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
		sb.append("<head>\r\n");
		// A null seed title is passed through escapeHtml unchanged and becomes the text "null" in
		// the title.
		sb.append("<title>网站地图-"+escapeHtml(request.pageStore.seedTitle)+"</title>\r\n");
		sb.append("<meta http-equiv=\"Content-type\" content=\"text/html;\" charset=\"gb2312\" />\r\n");
		sb.append("<style type=\"text/css\">\r\n");
		sb.append("<!-- \r\n");
		sb.append(" .STYLE1 {\r\n");
		sb.append(" font-size: 12px;\r\n");
		sb.append(" color: #333333;\r\n");
		sb.append(" }\r\n");
		sb.append(" -->\r\n");
		sb.append(" </style>\r\n");
		sb.append("</head>\r\n");
		sb.append(" <body>\r\n");
		sb.append(" <table align=\"center\">\r\n");
		sb.append(" <tr  align=\"center\">\r\n");
		sb.append(" <td align=\"center\">\r\n");
		sb.append(" <table width=\"766\" border=\"0\" >\r\n");
		sb.append(" <tr align=\"left\">\r\n");
		sb.append(" <td class=\"STYLE1\" ><span >网站地图(Build090324)：("+DateHelper.getCurDate()+" "+DateHelper.getCurTime()+")</span></td>\r\n");
		sb.append(" </tr>\r\n");
		sb.append(" ");
		int urlNo = 1;
		// The rows follow the HashMap's key-set iteration order, not crawl order, and urlNo
		// numbers them from 1 in that order.
		HashMap storeMap =request.pageStore.getUrlTitle();
		
		Set storeKeys=storeMap.keySet();
				
			// one numbered row per crawled url with its page title
			for (Iterator it=storeKeys.iterator() ; it.hasNext() ;urlNo++)
			{
				String urlStr=(String)it.next();
				String titleStr=(String)storeMap.get(urlStr);
				
				sb.append("  <tr align=\"left\"> \r\n");
				
				sb.append(" <td width=\"760\" class=\"STYLE1\">"+(urlNo)+".&nbsp;<a href=\""+escapeHtml(urlStr)+"\">"+escapeHtml(titleStr)+"</a></td>\r\n");
				sb.append(" </tr>	\r\n");
				
			}
		sb.append(" </table>");
		sb.append(" </td>");
		sb.append(" </tr>");
		sb.append(" </table>");
		sb.append("<br />\r\n");
		sb.append("<br />\r\n");
		sb.append("<br />\r\n");
		sb.append("<br />\r\n");
		sb.append("<br/><br/><br/><br/><br/><br/><br/><br/><br/><br/>\r\n");
		sb.append("<br/><br/><br/><br/>\r\n");
		sb.append("<!--\r\n");
		sb.append("PLEASE NOTE!\r\n");
		sb.append("You are NOT allowed to remove and/or modify the copyright notice below.\r\n");
		sb.append("Thank you! Build090324\r\n");
		sb.append("-->\r\n");
		sb.append("<table width=940><tr align=\"right\"><td align=\"right\" class=\"STYLE1\">"); 
		sb.append("by <a target=\"_blank\" href=\"http://www.crawler-tool.example\">www.crawler-tool.example</a> ");
		sb.append("</td></tr></table>\r\n");
		sb.append(" </body>");
		sb.append(" </html>");

		// An empty dateStr, as used by the Default variant, gives the file name "sitemap.html".
		String filename=checkInside(fpath, fpath+request.domain+"/sitemap"+dateStr+".html");
		File f = new File(filename);		
		if(f.exists()){
			log.debug("genFile filename "+filename);
			// Any previous sitemap is kept as a copy under a timestamped name before it is deleted
			// and rewritten.
			String backupFilename=checkInside(fpath, fpath+request.domain+"/sitemap_"+DateHelper.getCurDateLongestString()+".html");
			log.debug("genFile backup "+backupFilename);
			ComUtil.copyFile(filename, backupFilename);
			f.delete();
		}
       
        // The content is encoded as gb2312 to match the charset declared in the page's meta tag.
        OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(filename), "gb2312");
        fw.write(sb.toString()+"\r\n");
        fw.close();
        return(filename);
        
	}
	public static String writeXmlSitemapDefault(NetmapRequest request) throws Exception{
		return(writeXmlSitemap(request,AP.baseRealParentPath+"WebRoot/download/",""));
	}
	public static String writeXmlSitemap(NetmapRequest request,String fpath,String dateStr) throws Exception{
		 StringBuffer sb = new StringBuffer(1024 * 10);
		 sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		 sb.append("<urlset\r\n");
		 sb.append("    xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\"\r\n");
		 sb.append("    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\r\n");
		 sb.append("    xsi:schemaLocation=\"http://www.sitemaps.org/schemas/sitemap/0.9\r\n");
		 sb.append("       http://www.sitemaps.org/schemas/sitemap/0.9/sitemap.xsd\">\t\r\n");
		 // In "auto" mode the root gets priority 1.00 and the request's priority is overwritten
		 // with "0.5". Every later entry, and any later call on the same request, uses 0.5. For
		 // example, a second call would write the root at 0.5.
		 if(request.priority.equals("auto")){
			 sb.append("<url>\r\n"); 
			 sb.append("<loc>http://"+request.domain+"</loc>\r\n");
			 sb.append("<priority>1.00</priority>\r\n"); 
			 sb.append("<lastmod>"+request.lastmod+"</lastmod>\r\n");
			 sb.append("<changefreq>"+request.changefreq+"</changefreq>\r\n");
			 sb.append("</url>\r\n");
			 request.priority="0.5";
		 }else{
			 sb.append("<url>\r\n"); 
			 sb.append("<loc>http://"+request.domain+"</loc>\r\n");
			 sb.append("<priority>"+request.priority+"</priority>\r\n"); 
			 sb.append("<lastmod>"+request.lastmod+"</lastmod>\r\n");
			 sb.append("<changefreq>"+request.changefreq+"</changefreq>\r\n");
			 sb.append("</url>\r\n");
		 }

		 int urlNo = 1;
		 HashMap storeMap =request.pageStore.getUrlTitle();
		 Set storeKeys=storeMap.keySet();
		 
		 String domainurl="http://"+request.domain;
		for (Iterator it=storeKeys.iterator() ; it.hasNext() ;urlNo++){
			String urlStr=(String)it.next();
			if(urlStr.equals(domainurl))continue;
			sb.append("<url>\r\n");
			// Only ampersands are escaped, so "a.php?x=1&y=2" becomes "a.php?x=1&amp;y=2".
			String escapedUrl=urlStr.replaceAll("&","&amp;");
			sb.append("<loc>"+escapedUrl+"</loc>\r\n");
			sb.append("<priority>"+request.priority+"</priority>\r\n");
			sb.append("<lastmod>"+request.lastmod+"</lastmod>\r\n");
			sb.append("<changefreq>"+request.changefreq+"</changefreq>\r\n");
			sb.append("</url>\r\n");						
		}
		 sb.append("</urlset>\r\n");
		 
		String filename=checkInside(fpath, fpath+request.domain+"/sitemap"+dateStr+".xml");
		File f = new File(filename);     
		
		// Unlike the HTML writer, an existing XML sitemap is deleted without a backup.
		if(f.exists()){
			log.debug("genFile filename "+filename);
			f.delete();
		}        
		// UTF-8 here matches the encoding declared in the XML prolog.
		OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
		fw.write(sb.toString()+"\r\n");
		fw.close();
		return(filename);
	}
}
