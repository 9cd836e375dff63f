package com.valbetro.qo.sec.web;

import java.io.Serializable;

/**
 * signon-config.xml中的一个资源:名称与URL模式("*.jsp"这样的后缀模式,或确切的路径)
 */
public class ProtectedResource implements Serializable {
  private String name;
  private String urlPattern;

  public ProtectedResource(String name, String urlPattern) {
    this.name = name;
    this.urlPattern = urlPattern;
  }

  public String getURLPattern() {
    return urlPattern;
  }
}
