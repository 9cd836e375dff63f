/*
 * Response that holds handler output in a HashMap keyed by name, on top of a CResponse built with
 * 0.
 */
package com.valbetro.qo.fo;

import com.valbetro.util.CResponse;

import java.util.HashMap;

public class FoResponse  extends CResponse implements FoResponseI {
  HashMap parameters = new HashMap();
  public FoResponse() {
    super(0);
  }
/**
 * Returns null for keys never set.
 */
public Object getParameter(String key){
  return parameters.get(key);
}

  public void setParameter(String key, Object value){
    parameters.put(key, value);
  }

  public void removeParameter(String key){
    parameters.remove(key);
  }


}
