package com.valbetro.lcall.netmap;

/*
 *  系统常量类
 */


public class NetmapC
{

    /**
     * Status codes stored in NetmapRequest.status; codes above zero count as finished and are
     * reported upstream.
     */
    public static int ST_TIMEOUT=4; //超时
    public static int ST_EXCEPTION=5;//异常
    public static int ST_B4PROCESS=-1;//待处理
    public static int ST_PROCESSING=0;//处理中
    public static int ST_OK=1;//成功
    public static int ST_FAILED=3;//失败


}
