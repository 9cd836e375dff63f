/*
 * Serializable key-value holder backed by an untyped HashMap. get returns the stored object or
 * null. put stores the object and returns that same object, not the value it replaced.
 */
package com.valbetro.qo.web;

import java.io.Serializable;
import java.util.HashMap;

public class ConBean implements Serializable {

    HashMap mainhm ;
    public ConBean() {
        super();
        try {
            mainhm = new HashMap();
        } catch (Exception e) {

        }
    }
    public Object get(String key) {
        Object val = null;
        try {
            val = mainhm.get(key);
            if (val != null) {
                return val;
            }
        } catch (Exception e) {

        }
        return val;
    }

    public Object put(String key, Object o ) {
        try {
            mainhm.put(key,o);
        } catch (Exception e) {
        }
        return o;
    }




}
