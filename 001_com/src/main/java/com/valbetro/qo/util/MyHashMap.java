/*
 * Wraps a raw HashMap and reads values back as trimmed strings. get suits HTML output by giving
 * &nbsp; for a missing or empty value, while get2 gives an empty string. The numeric getters parse
 * get2's result and fall back to a default when it is blank.
 */
package com.valbetro.qo.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class MyHashMap implements Serializable {
    private HashMap hm = null;

    public MyHashMap() {
        // This is always true here, since the field starts as null, so each instance gets its own
        // map.
        if (hm == null) {
            hm = new HashMap();
        }
    }

    public int size() {
        if (hm == null)
            return 0;
        return hm.size();
    }

    public Set keySet() {
        return hm.keySet();
    }

    public Object put(Object key, Object value) {
        return hm.put(key, value);
    }

    /**
     * 无值时, 返回"&amp;nbsp";
     * 
     * @return null时,返回"&nbsp;"; "" 时 返回"&nbsp;" 其它,返回字符串空格trim后
     */
    public String get(Object key) {
        Object value = hm.get(key);

        if (value == null) {
            return "&nbsp;";
        }
        // Only an exact empty string is caught here. A value made of spaces passes, and trim then
        // returns an empty string rather than &nbsp;.
        if (value.equals("")) {
            return "&nbsp;";
        }
        return value.toString().trim();
    }

    /**
     * 无值时, 返回 ""
     */
    public String get2(Object key) {
        Object value = hm.get(key);

        if (value == null) {
            return "";
        }
        return value.toString().trim();
    }

    public double getDouble(Object key, double defaultValue) throws Exception {
        String value = get2(key);
        if (value == null)
            value = String.valueOf(defaultValue);
        if (value.trim().length() == 0) {
            value = String.valueOf(defaultValue);
        }
        return Double.valueOf(value).doubleValue();
    }

    /**
     * A missing or blank value yields defaultValue. Non-numeric text such as 1.5 makes
     * Integer.valueOf throw NumberFormatException to the caller.
     */
    public int getInt(Object key, int defaultValue) throws Exception {
        String value = get2(key);
        if (value == null)
            value = String.valueOf(defaultValue);
        if (value.trim().length() == 0) {
            value = String.valueOf(defaultValue);
        }
        return Integer.valueOf(value).intValue();
    }

    public long getLong(Object key, long defaultValue) throws Exception {
        String value = get2(key);
        if (value == null)
            value = String.valueOf(defaultValue);
        if (value.trim().length() == 0) {
            value = String.valueOf(defaultValue);
        }
        return Long.valueOf(value).longValue();
    }

    public Object remove(Object key) {
        return hm.remove(key);

    }

    public String toString() {
        return hm.toString();
    }
}
