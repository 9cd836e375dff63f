/*
 * Immutable, serializable holder for one resource's URL pattern, made by SignOnConfig for
 * protected and unprotected resources.
 */
package com.valbetro.qo.sec.web;

import java.io.Serializable;

/**
 * signon-config.xml中的一个资源的URL模式("*.jsp"这样的后缀模式,或确切的路径)
 */
public class ProtectedResource implements Serializable {
  private String urlPattern;

  public ProtectedResource(String urlPattern) {
    this.urlPattern = urlPattern;
  }

  public String getURLPattern() {
    return urlPattern;
  }
}
