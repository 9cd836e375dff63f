/*
 * Immutable, serializable pair of a condition code and its value, both set only by the
 * constructor.
 */
package com.valbetro.qo.web;

import java.io.Serializable;

/**
 * 条件代码与取值
 */
public class ConCodeValue implements Serializable {
  private String code;
  private String value;

  public ConCodeValue(String code, String value) {
    this.code = code;
    this.value = value;
  }

  public String getCode() {
    return code;
  }

  public String getValue() {
    return value;
  }
}
