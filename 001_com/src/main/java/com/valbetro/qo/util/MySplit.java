/*
 * Splits strings and delimited text files into string arrays. splitStr and splitBasic take the
 * divider as a regular expression. They protect a divider written after a backslash by swapping it
 * for a placeholder before String.split and restoring it afterwards. splitFile uses double-quote
 * counts to join physical lines into one record before handing it to splitStr.
 */
package com.valbetro.qo.util;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;

public class MySplit {

    /**
     * 按分隔符切割字符串 (String.replaceAll 使用正则表达式); "\"加分隔符 不切割, 两个连续的 " 还原为一个 "
     */
    public static String[] splitStr(String source, String divSYM)
            throws Exception {
        if (source == null)
            throw new Exception("splitStr null string!切割空指针");

        // Adding a marker before trim and removing it after means only trailing whitespace is cut:
        // "  a,b  " becomes "  a,b".
        String spl = "%$^";
        source = new StringBuffer(spl).append(source).toString();

        source = source.trim();
        String source1 = "";
        source1 = source.substring(spl.length());
        source = source1;
        source = source.replaceAll(new StringBuffer("\\\\").append(divSYM)
                .toString(), "&Xx@#%");
        source = source.replaceAll("\"\"", "@#LCall%#9");

        // split drops trailing empty strings, so "a,b,," gives two items. With ",", the input
        // a\,b,c gives "a,b" and "c", and a doubled quote becomes a single quote.
        String[] spString = source.split(divSYM);
        if (spString != null) {
            for (int i = 0; i < spString.length; i++) {
                spString[i] = spString[i].replaceAll("&Xx@#%", divSYM);
                spString[i] = spString[i].replaceAll("@#LCall%#9", "\"");
            }
        }
        return (spString);
    }

    public static ArrayList splitFile(String fName, String divSYM)
            throws Exception {
        ArrayList out = new ArrayList();
        FileReader fr = new FileReader(fName);
        LineNumberReader lnr = new LineNumberReader(fr);

        String tmpStr = "";
        String lineStr = "";

        int status = 0;
        // status= 0 初始状态
        // =1 存在多行

        while ((tmpStr = lnr.readLine()) != null) {
            int tjCount = 0;
            if (tmpStr.length() < 0) {
                continue;
            }
            for (int i = 0; i < tmpStr.length(); i++) {
                if (tmpStr.charAt(i) == '\"') {
                    tjCount++;
                }
            }
            // An even quote count keeps the current state: the line is either a whole record or a
            // middle line of an open one. An odd count opens or closes a record, with lines joined
            // by newlines. The lines a,"b then c then d",e thus become one record before
            // splitting, and a divider between quotes still splits.
            if ((tjCount % 2) == 0) {// 双〃
                if (status == 0) {// 分割
                    out.add(splitStr(tmpStr, divSYM));
                    lineStr = "";
                    status = 0;
                    continue;
                }
                if (status == 1) {// 继续读取多行
                    lineStr = new StringBuffer(lineStr).append(tmpStr).append(
                            "\n").toString();

                }
            } else {// 单〃
                if (status == 1) {// 合并返回
                    out.add(splitStr(new StringBuffer(lineStr).append(tmpStr)
                            .toString(), divSYM));
                    status = 0;
                    lineStr = "";
                    continue;
                }
                if (status == 0) {// 转到有多行
                    lineStr = new StringBuffer(lineStr).append(tmpStr).append(
                            "\n").toString();
                    status = 1;

                }
            }
        }
        // 释放资源
        lnr.close();
        fr.close();
        return out;
    }

    public static String[] splitSColon(String source)//剔除空格和为空字符串 分割
            throws Exception {
		String trStr="\\;";
		return splitBasic(source, trStr);
    }
    public static String[] splitComma(String source)//剔除空格和为空字符串 分割
            throws Exception {
		String trStr="\\,";
		return splitBasic(source, trStr);
    }
    public static String[] splitBasic(String source,String divSYMTr) 
            throws Exception {
		String[] spString=new String[0];
		if (source== null) return spString;
		source=source.trim();
		if (source.length() ==0) return spString;
	
		// This matches a backslash followed by the divider, such as \;. Restoring with divSYMTr as
		// a replacement string yields only the divider, since replaceAll reads its backslash as an
		// escape.
		source=source.replaceAll(new StringBuffer("\\\\\\").append(divSYMTr)
				.toString(), "&XxIT9000@#%");
        spString = source.split(divSYMTr);
        if (spString != null) {
            for (int i = 0; i < spString.length; i++) {
                spString[i] = spString[i].replaceAll("&XxIT9000@#%", divSYMTr);
            }
        }
		// Blank pieces are dropped in two passes, one to size the result and one to copy. Kept
		// pieces are not trimmed, so " a ; ;b" gives "a " and "b".
		int spNum=0;
        for (int i = 0; i < spString.length; i++) {
            if (spString[i] == null||spString[i].trim().length()<=0) continue;
			spNum++;
        }
		String[] result=new String[spNum];
		int itr=0;
        for (int i = 0; i < spString.length; i++) {
            if (spString[i] == null||spString[i].trim().length()<=0) continue;
			result[itr]=spString[i];
			itr++;
        }
        return (result);
    }
}
