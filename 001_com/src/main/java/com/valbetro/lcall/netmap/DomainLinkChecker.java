/*
 * Filters crawled links to plain-http URLs on one host, so a crawl stays inside the seed site.
 */
package com.valbetro.lcall.netmap;

/**
 * 只保留本域名(含端口)下的http链接
 */
public class DomainLinkChecker {
    String domain;

    public DomainLinkChecker(String domain) {
        this.domain = domain;
    }

    public boolean accept(String url) {
        if (url == null || !url.toLowerCase().startsWith("http://")) return false;
        return UrlTypes.getHostPart(url.substring(7)).equalsIgnoreCase(domain);
    }
}
