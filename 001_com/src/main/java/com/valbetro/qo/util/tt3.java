/*
 * Applet showing a single "hello" button in the east region.
 */
package com.valbetro.qo.util;

public class tt3 extends java.applet.Applet
{
  java.lang.StringBuffer buffer;
  public void init()
  {
    setLayout(new java.awt.BorderLayout());
    add("East",new java.awt.Button("hello"));
  }
}
