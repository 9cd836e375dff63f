/*
 * Untyped ArrayList subclass whose only addition is an empty public constructor.
 */
package com.valbetro.qo.util;

import java.util.ArrayList;

public class AL extends ArrayList{
  public AL() {
  }
}
