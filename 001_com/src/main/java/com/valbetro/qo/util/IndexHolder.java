/*
 * Mutable holder for four public int indexes, first through fourth, with no behavior of its own.
 */
package com.valbetro.qo.util;

// 保存四个整数下标
public class IndexHolder {

	  public int first;

	  public int second;

      public int third;
      
      public int fourth;

	  }
