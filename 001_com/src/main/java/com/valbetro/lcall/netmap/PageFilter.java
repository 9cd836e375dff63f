/*
 * Decides, for each link a crawl finds, whether to follow it: images and external links only when
 * the constructor allows them, and same-site paths unless they begin with a Disallow value from
 * the site's robots.txt. The rules are read once, over the network, in the constructor.
 */
package com.valbetro.lcall.netmap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 网站robots.txt的规则(User-agent: *),以及是否跟随外链、是否收录图片。
 * robots.txt中"Disallow: /"时blockAll为true。
 */
public class PageFilter {
    static Logger log = Logger.getLogger(PageFilter.class.getName());
    static final String[] IMAGES = {".jpg", ".jpeg", ".gif", ".png", ".bmp", ".ico"};

    public boolean blockAll = false;
    boolean followExternal = false;
    boolean followImages = false;
    String domain;
    ArrayList disallowed = new ArrayList();

    public PageFilter(String domain, boolean followExternal, boolean followImages) {
        this.domain = domain;
        this.followExternal = followExternal;
        this.followImages = followImages;
        readRobots();
    }

    private void readRobots() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://" + domain + "/robots.txt").openConnection();
            // Ten-second connect and read limits; a non-200 answer leaves no rules, and a failure
            // while reading keeps only the rules read before it.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (con.getResponseCode() != 200) return;
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            boolean forAll = false;
            for (String line; (line = in.readLine()) != null;) {
                int hash = line.indexOf('#');
                if (hash != -1) line = line.substring(0, hash);
                line = line.trim();
                int colon = line.indexOf(':');
                if (colon == -1) continue;
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("user-agent")) {
                    // Only an exact "*" opens a group and each later User-agent line replaces it,
                    // so after "User-agent: *" then "User-agent: bot" the Disallow lines that
                    // follow are not collected.
                    forAll = value.equals("*");
                } else if (forAll && key.equals("disallow") && value.length() > 0) {
                    disallowed.add(value);
                    if (value.equals("/")) blockAll = true;
                }
            }
            in.close();
        } catch (Exception e) {
            log.debug("no robots.txt for " + domain + " " + e);
        }
    }

    public boolean allows(String url) {
        String lower = url.toLowerCase();
        for (int i = 0; i < IMAGES.length; i++) {
            // Image endings match ignoring case, so "LOGO.PNG" is refused unless followImages is
            // set.
            if (lower.endsWith(IMAGES[i]) && !followImages) return false;
        }
        if (!lower.startsWith("http://" + domain.toLowerCase())) return followExternal;
        String path = url.substring(7 + domain.length());
        if (path.length() == 0) path = "/";
        for (int i = 0; i < disallowed.size(); i++) {
            // Prefix match with the path's case kept: Disallow "/admin" refuses "/admin/x.html"
            // and also "/administrator".
            if (path.startsWith((String) disallowed.get(i))) return false;
        }
        return true;
    }
}
