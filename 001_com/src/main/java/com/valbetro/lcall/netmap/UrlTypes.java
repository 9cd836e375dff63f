/*
 * Classifies URL strings by their suffix and splits off the part before the first slash. Both
 * public methods first call initExtensions, which fills the two shared static suffix lists once,
 * under the class lock. isHtmlPage lower-cases the URL, tests it against the static page suffixes
 * and then against the dynamic-script markers.
 */
package com.valbetro.lcall.netmap;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UrlTypes
{
    static ArrayList htmlExtensions=new ArrayList();
    static ArrayList dynamicMarkers=new ArrayList();

    static boolean initialized=false;

    static Logger log = Logger.getLogger(UrlTypes.class.getName());
    /**
     * Synchronized, so the lists are filled once and completely before any caller reads them.
     */
    static synchronized void initExtensions()
    {
        if(initialized) return;

        htmlExtensions.add(".html");
        htmlExtensions.add(".htm");
        htmlExtensions.add(".shtml");
        htmlExtensions.add(".shtm");
        htmlExtensions.add(".hta");
        htmlExtensions.add(".htc");
        htmlExtensions.add(".xht");

			  dynamicMarkers.add(".jsp");
			  dynamicMarkers.add(".asp");
			  dynamicMarkers.add(".aspx");
			  dynamicMarkers.add(".cgi");
			  dynamicMarkers.add(".php");
			  dynamicMarkers.add(".php3");
			  dynamicMarkers.add(".php4");
			  dynamicMarkers.add(".php5");

        initialized=true;
    }

    public static boolean isHtmlPage(String url)
    {
        initExtensions();
        if(url==null) return false;

        // Lower-casing makes the match case-insensitive, so "INDEX.HTM" matches ".htm".
        String s = url.toLowerCase();
        for(int i=0;i<htmlExtensions.size();i++)
        {
            if(s.endsWith((String)htmlExtensions.get(i)))
            {
                return true;
            }
        }
		//find html like path...(contains ?)
		for(int i=0;i<dynamicMarkers.size();i++)
		{
			 String dm=(String)dynamicMarkers.get(i);
			 // A script marker matches if it ends the URL, or if it appears anywhere while the URL
			 // also contains "?". For example, "a/x.php?id=1" matches, but "a/x.php/y" does not.
			 if( (s.endsWith(dm))||
					(((s.indexOf(dm)!=-1))&&s.indexOf("?")!=-1) )
			 {
				 return true;
			 }
		}
        return false;
    }
    public static String getHostPart(String url)
    {
        initExtensions();
        if(url==null) return null;

        int i=url.indexOf("/");
        if(i!=-1)
        {
            return url.substring(0,i);
        }
        else
        {
            return url;
        }
    }
}
