/*
 * Carries a field name and an encoded value string. readParameters packs request parameters named
 * field.0 to field.79 into "index|value;" text. putFieldsInto spreads such text into a MyHashMap
 * under keys "field.index" and returns how many entries it added.
 */
package com.valbetro.qo.util;

import com.valbetro.qo.dbo.DoRequestI;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class DField implements Serializable
{
  private static Logger logger=Logger.getLogger(DField.class.getName());
  public DField(String field,String strfield_text)
  {
   this.field=field;
   this.value=strfield_text;
  }

  public void setField(String field)
  {
   this.field=field;
  }
  public void setValue(String value)
  {
   this.value=value;
  }

   private String field="";
   private String value="";

  public int putFieldsInto(MyHashMap myhashmap) throws Exception//返回放入的字段数
  {
    int i=0;
	// A null or blank value adds nothing and returns 0.
	if(value==null||value.trim().length()==0) return i;

    String parts[]=MySplit.splitSColon(value);

    for(int j=0;j<parts.length;j++)
    {
    	String part = parts[j];
      // Each part is split at its first '|', so "1|a|b" gives "a|b"; a part like "1" is skipped and
      // not counted.
      String pair[]=part.split("\\|", 2);
	  if(pair==null||pair.length!=2) continue;
      // Example: field "tel" and part "2|555" store key "tel.2" with value "555".
      myhashmap.put(new StringBuffer(String.valueOf(field)).append(".").append(pair[0]).toString(),pair[1]);
	  i++;
    }
    return i;
  }


  public String readParameters(DoRequestI doRequesti)//value，返回格式如：1|你好;2|我也好;
  {
    String ret="";
    // Only indices 0 to 79 are read, and absent parameters are skipped, so f.0="a " and f.2="b"
    // give "0|a;2|b;".
    for(int i=0;i<80;i++)
    {
      String index=String.valueOf(i);
      String param=doRequesti.getParameter(new StringBuffer(String.valueOf(field)).append(".").append(index).toString());
      if(param!=null) ret+=new StringBuffer(index).append("|").append(param.trim()).append(";").toString();
    }

    // Returns null, not an empty string, when no parameter was found.
    if(ret.length()==0) return null;
    return ret;
  }
}
