/*
 * Map-backed response for do execution; values are stored as objects and read back as strings
 * through MyHashMap's get2.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.MyHashMap;

public class DoResponse implements DoResponseI {
    MyHashMap values = new MyHashMap();

    public String getParameter(String key) {
        return values.get2(key);
    }

    public void setParameter(String key, Object value) {
        values.put(key, value);
    }

    public void removeParameter(String key) {
        values.remove(key);
    }
}
