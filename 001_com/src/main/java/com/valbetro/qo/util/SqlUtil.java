/*
 * Rewrites function calls in SQL text into another spelling: isnull(x) becomes x is null, mid(
 * becomes substring(, and int(x) becomes convert(int,x). Null input returns null.
 */
package com.valbetro.qo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SqlUtil {
    static Logger logger = Logger.getLogger(SqlUtil.class.getName());

    public static String a2sql4null(String sql) {
        if (sql == null)
            return null;

        String tmpStr = "isnull(";
        // Each pass takes the first isnull( and collects characters up to the next closing
        // parenthesis. One replaceAll then rewrites every copy of that same call, and the loop
        // ends once no isnull( remains.
        while (sql.indexOf(tmpStr) != -1) {
            String tmpStr1 = "";
            int ib = sql.indexOf(tmpStr);
            int ie = ib + tmpStr.length();
            // The scan also stops at the string's last character, which for a call ending the
            // string is exactly its closing parenthesis.
            while (true) {
                if ((ie >= sql.length() - 1)
                        || (sql.substring(ie, ie + 1).equals(")")))
                    break;
                tmpStr1 = new StringBuffer(tmpStr1).append(
                        sql.substring(ie, ie + 1)).toString();
                ie++;
            }
            // The argument is quoted, so regex characters in it are matched as they stand.
            sql = sql.replaceAll(new StringBuffer("isnull\\(").append(Pattern.quote(tmpStr1))
                    .append("\\)").toString(), Matcher.quoteReplacement(new StringBuffer(tmpStr1)
                    .append(" is null").toString()));
        }
        return sql;
    }

    /**
     * 必须结尾加括号
     */
    public static String a2sql4mid(String sql) {
        if (sql == null)
            return null;

        // Only the function name changes, and \\( in the replacement yields a plain parenthesis:
        // mid(s,1,2) becomes substring(s,1,2).
        return sql.replaceAll("mid\\(", "substring\\(");
    }

    /**
     * 必须结尾加括号
     */
    public static String a2sql4int(String sql) {
        if (sql == null)
            return null;

        // Rewrites int(x) as convert(int,x); the argument is quoted as for isnull, and the same
        // nesting limit applies.
        String tmpStr = "int(";
        // select int(price) from t becomes select convert(int,price) from t. The replacement
        // contains no int(, so the loop can finish.
        while (sql.indexOf(tmpStr) != -1) {
            String tmpStr1 = "";
            int ib = sql.indexOf(tmpStr);
            int ie = ib + tmpStr.length();
            while (true) {
                if ((ie >= sql.length() - 1)
                        || (sql.substring(ie, ie + 1).equals(")")))
                    break;
                tmpStr1 = new StringBuffer(tmpStr1).append(
                        sql.substring(ie, ie + 1)).toString();
                ie++;
            }
            sql = sql.replaceAll(new StringBuffer("int\\(").append(Pattern.quote(tmpStr1))
                    .append("\\)").toString(), Matcher.quoteReplacement(new StringBuffer(
                    "convert(int,").append(tmpStr1).append(")").toString()));
        }
        return sql;
    }
}
