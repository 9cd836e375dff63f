/*
 * Key-value contract for a do response: read, write and remove.
 */
package com.valbetro.qo.dbo;

public interface DoResponseI {

    public abstract String getParameter(String key);

    public abstract void setParameter(String key, Object value);

    public abstract void removeParameter(String key);

}
