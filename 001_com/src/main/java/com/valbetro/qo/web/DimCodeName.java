/*
 * Serializable bean holding a dimension code and its name through plain getters and setters, both
 * null until set.
 */
package com.valbetro.qo.web;

import java.io.Serializable;

/**
 * 维度代码与名称
 */
public class DimCodeName implements Serializable {
  private String code;
  private String name;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
