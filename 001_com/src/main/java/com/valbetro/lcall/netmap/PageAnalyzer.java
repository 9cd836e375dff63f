/*
 * Fetches and parses one page, records its URL and title in the shared PageStore, and returns the
 * set of outgoing links to follow next; each link must pass DomainLinkChecker and, when one is
 * given, PageFilter. The shorter overload passes no filter.
 */
package com.valbetro.lcall.netmap;

import java.util.HashSet;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TitleTag;
import org.htmlparser.util.NodeList;

/**
 * 分析一个页面:按给定字符集取回并解析页面,把url和标题记入PageStore(第一个页面的标题为seedTitle),
 * out不为空时输出一行,返回本域名下且PageFilter允许的链接。页面声明的字符集与给定的不同时,
 * htmlparser的EncodingChangeException原样抛出,其消息里有新的字符集,由调用方换字符集重试。
 */
public class PageAnalyzer {
    static Logger log = Logger.getLogger(PageAnalyzer.class.getName());

    public static HashSet analyzePage(int pageNo, String charset, String url, DomainLinkChecker checker,
            PageStore pageStore, JspWriter out, boolean verbose, boolean strictMode) throws Exception {
        return analyzePage(pageNo, charset, url, checker, pageStore, out, verbose, strictMode, null);
    }

    public static HashSet analyzePage(int pageNo, String charset, String url, DomainLinkChecker checker,
            PageStore pageStore, JspWriter out, boolean verbose, boolean strictMode, PageFilter filter)
            throws Exception {
        Parser parser = new Parser(url);
        parser.setEncoding(charset);
        // Parses the whole page once, so titles and anchors below come from the same node list,
        // searched recursively.
        NodeList nodes = parser.parse(null);

        NodeList titles = nodes.extractAllNodesThatMatch(new NodeClassFilter(TitleTag.class), true);
        // Only the first title tag counts; a page without one is stored with an empty title.
        String title = titles.size() > 0 ? ((TitleTag) titles.elementAt(0)).getTitle().trim() : "";
        // True only before any URL is stored, so the first analyzed page becomes the seed.
        if (pageStore.seedTitle.length() == 0 && pageStore.getUrlCnt() == 0) {
            pageStore.seed = url;
            pageStore.seedTitle = title;
        }
        pageStore.addUrlTitle(url, title);

        HashSet links = new HashSet();
        NodeList anchors = nodes.extractAllNodesThatMatch(new NodeClassFilter(LinkTag.class), true);
        for (int i = 0; i < anchors.size(); i++) {
            String link = ((LinkTag) anchors.elementAt(i)).getLink().trim();
            int hash = link.indexOf('#');
            // Drops the fragment: "a.html#top" becomes "a.html", so anchors within a page are not
            // new links.
            if (hash != -1) link = link.substring(0, hash);
            // URL标准化:主机名小写
            if (strictMode && link.toLowerCase().startsWith("http://")) {
                String host = UrlTypes.getHostPart(link.substring(7));
                link = "http://" + host.toLowerCase() + link.substring(7 + host.length());
            }
            // Links collect in a HashSet, so a link repeated on the page is returned once.
            if (checker.accept(link) && (filter == null || filter.allows(link))) {
                links.add(link);
            }
        }
        if (out != null) {
            // Row cells: page number, escaped link, escaped title, link count and the charset
            // used.
            out.println("<tr><td>" + pageNo + "</td><td><a href=\"" + SitemapWriter.escapeHtml(url) + "\">" + SitemapWriter.escapeHtml(url)
                    + "</a></td><td>" + SitemapWriter.escapeHtml(title) + "</td><td>" + links.size() + "</td><td>" + charset + "</td></tr>");
            if (verbose) {
                out.println("<tr><td colspan=\"5\">" + SitemapWriter.escapeHtml(links.toString()) + "</td></tr>");
            }
            // Sends each row to the client as soon as its page is done.
            out.flush();
        }
        log.debug("analyzePage " + pageNo + " " + url + " title=" + title + " links=" + links.size());
        return links;
    }
}
