/*
 * Creates or truncates tt.txt, then prints the current date and time from DateHelper; any
 * exception prints only its message.
 */
package com.valbetro.qo.util;

public class test{
    public static void main(String args[]){
        try{
        java.io.FileOutputStream fs=new java.io.FileOutputStream("tt.txt");
        DateHelper.getCurDate();
        System.out.println(" 目前的时间是："+DateHelper.getCurDate()+DateHelper.getCurTime());
        }catch (Exception e)
        {
            System.out.println("e="+e.getMessage());
        }
    }
}
