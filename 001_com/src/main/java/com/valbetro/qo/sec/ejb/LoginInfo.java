/*
 * Per-session holder of an operator's login state: the typed password, area level and code, the
 * area match patterns and logon areas derived from them, role names, and the granted action codes.
 * SignOnExecuter fills these during authenticate and reads the action codes in
 * validateAuthorization.
 */
package com.valbetro.qo.sec.ejb;

import com.valbetro.qo.util.MyHashMap;

import java.io.Serializable;
import java.util.HashMap;

public class LoginInfo implements Serializable
{
    public String passwd=null;


    public String style="";
    public String code_oper=null;
    public String code_area=null;
    public int level=1;

    public String area_pattern=null;
    public String area2_pattern=null;
    public String area3_pattern=null;
    public String area4_pattern=null;

    public String area_logon =null;
    public String area2_logon =null;//登录区域
    public String area3_logon =null;//登录区域
    public String area4_logon =null;//登录区域
    
    public String error=null;
    
    public String name_area=null;
    public String name_area2=null;
    public String name_area3=null;
    public String name_area4=null;
    
    public String name_role=null;
    public String code_role=null;
    
    


    /**
     * Action codes granted by the role; holds only "00" when the role grants every action.
     */
    HashMap actions=new HashMap() ;
	/**
	 * Replaced by the full operator row after authentication, so get then reads that row's columns
	 * by name.
	 */
	MyHashMap hp=new MyHashMap() ;

	public String get(String key) {
		return hp.get2(key);
	}

	public void put(String key, String value) {
		hp.put(key, value);
	}

    public java.util.HashMap getActions() {
        return this.actions;
    }
}
