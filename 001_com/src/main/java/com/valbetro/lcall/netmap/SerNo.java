/*
 * Hands out serial numbers from a shared counter starting at 0, one per synchronized call.
 */
package com.valbetro.lcall.netmap;

public class SerNo
{
    static long counter=0;
    public synchronized static long getnew()
    {
        return counter++;
    }
}
