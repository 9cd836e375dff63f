/*
 * Serializable store of objects keyed by string id. setData stores a value and returns it, and
 * getData reads it without removing it. fetchData reads and removes in one call, so an entry can
 * be consumed exactly once.
 */
package com.valbetro.qo.web;

import java.io.Serializable;
import java.util.HashMap;

public class DataBean implements Serializable {

    HashMap mainhm ;
    public DataBean() {
        super();
        try {
            mainhm = new HashMap();
        } catch (Exception e) {

        }
    }


    public void removeData(String id) {
        mainhm.remove(id);
    }

    /**
     * Returns null and removes nothing visible when the id is absent; a second fetch of the same
     * id also yields null.
     */
    public Object fetchData(String id) {
        Object val = getData(id);
        removeData(id);
        return val;
    }

    public Object getData(String id) {
        Object val = null;
        try {
            val = mainhm.get(id);
            if (val != null) {
                return val;
            }
        } catch (Exception e) {

        }
        return val;
    }

    public Object setData(String id, Object data ) {
        try {
            mainhm.put(id,data);
        } catch (Exception e) {
        }
        return data;
    }
}
