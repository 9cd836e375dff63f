package com.valbetro.qo.util;

/**
 * <p>PositionHolder</p>
 *
 *
 *to use as a c# "ref int"
 */

class PositionHolder {
  /**
   * Mutable int passed to methods that need to return positions; getValue and getPosition return
   * the same field.
   */
  private int value;

  public PositionHolder(int position) {
    this.value=position;
  }

  /**
   * getValue
   *
   * @return int
   */
  public int getValue(){
    return value;
  }

  /**
   * getPosition
   *
   * @return int
   */
  public int getPosition(){
    return value;
  }

  /**
   * setValue
   *
   * @param value int
   */
  public void setValue(int value){
    // Setting the value here is how a callee hands a new position back to the caller that holds
    // this object.
    this.value=value;
  }

  public String toString(){
    return String.valueOf(value);
  }

}
