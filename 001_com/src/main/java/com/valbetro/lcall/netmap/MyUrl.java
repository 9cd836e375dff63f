/*
 * Wraps a URL string so hash sets and UrlQueue.contains match it by its text.
 */
package com.valbetro.lcall.netmap;

/**
 * 一个url,按url文本比较
 */
public class MyUrl {
    public String url;

    public boolean equals(Object o) {
        // A null url equals nothing, not even itself.
        return o instanceof MyUrl && url != null && url.equals(((MyUrl) o).url);
    }

    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
