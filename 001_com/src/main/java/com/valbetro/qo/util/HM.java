/*
 * Adds nothing to MyHashMap; it is the same map wrapper under a shorter name.
 */
package com.valbetro.qo.util;

public class HM extends MyHashMap
{

}
