/*
 * Minimal keyed store through which handlers pass results back.
 */
package com.valbetro.qo.fo;

public interface FoResponseI {
  public Object getParameter(String key);

  public void setParameter(String key, Object value);

  public void removeParameter(String key) ;
}
