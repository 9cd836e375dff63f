/*
 * Turns exception or message text into a user-facing string. When a known English fragment occurs,
 * a fixed Chinese prefix goes in front of the text; otherwise the text comes back unchanged. Null
 * input gives a fixed message instead of throwing.
 */
package com.valbetro.qo.util;

import org.apache.log4j.Logger;

public class ErrMsg {
    static Logger logger = Logger.getLogger(ErrMsg.class.getName());

    /**
     * 系统错误--输入值重复,或因错误的输入值导致数据库语法错
     * 
     */
    public static final String transException(Exception e) {
        // An exception built without a message also takes this branch.
        if ((e == null) || (e.getMessage() == null)) {
            return "系统错误！e=null or e.getMessage()=null";
        }
        String text = e.getMessage();
        // replaceAll takes a regex, but the only special character is the dot, which also matches
        // itself, so the literal class-name prefix is removed wherever it occurs.
        text = text.replaceAll("java.lang.Exception:", "");
        // The matched branches append the stripped text, while the fallback returns the unmodified
        // message with any prefix still in place.
        if (text.indexOf("Duplicate entry") >= 0) {
            return new StringBuffer("输入值重复!").append(text).toString();
        } else if (text.indexOf("error in your SQL syntax") >= 0) {
            return new StringBuffer("错误的输入值导致数据库语法错!").append(text).toString();
        } else
            return e.getMessage();
    }

    /**
     * 错误信息--密码错误,用户不存在,用户已经注销,旧密码错,用户权限不足,在所选条件范围内无历史数据,在所选条件范围内只有一条历史记录(无法预测),输入参数导致日期计算错
     * 
     */
    public static final String transError(String msg) {
        if (msg == null) {
            return "系统错误！msg=null";
        }
        String text = msg;
        text = text.replaceAll("java.lang.Exception:", "");
        // Branches are tried top to bottom and the first fragment found wins, so a message holding
        // two fragments gets only the earlier prefix. The fallback returns the stripped text.
        if (text.indexOf("Invalid password!") >= 0) {
            return new StringBuffer("密码错误!").append(text).toString();
        } else if (text.indexOf("No operator existed!") >= 0) {
            return new StringBuffer("用户不存在!").append(text).toString();
        } else if (text.indexOf("operator already unregistrated!") >= 0) {
            return new StringBuffer("用户已经注销!").append(text).toString();
        } else if (text.indexOf("Invalid old password!") >= 0) {
            return new StringBuffer("旧密码错!").append(text).toString();
        } else if (text.indexOf("Invalid authorization information!") >= 0) {
            return new StringBuffer("用户权限不足!").append(text).toString();
        } else if (text.indexOf("Get maxDBDate = null!") >= 0) {
            return new StringBuffer("在所选条件范围内无历史数据!").append(text).toString();
        } else if (text
                .indexOf("Input parameter cause no base data result! No estimate!") >= 0) {
            return new StringBuffer("在所选条件范围内无历史数据，产生基准数据失败！")
                    .append(text).toString();
        } else if (text.indexOf("Input parameter cause date error") >= 0) {
            return new StringBuffer("输入参数导致日期计算错!").append(text).toString();
        } else if (text.indexOf("Input parameter cause only one record") >= 0) {
            return new StringBuffer("在所选条件范围内只有一条历史记录，无法预测!").append(text)
                    .toString();
        } else if (text.indexOf("No operator existed!") >= 0) {
            return new StringBuffer("用户不存在!").append(text).toString();
        } else if (text.indexOf("No operator existed!") >= 0) {
            return new StringBuffer("用户不存在!").append(text).toString();
        } else if (text.indexOf("No operator existed!") >= 0) {
            return new StringBuffer("用户不存在!").append(text).toString();
        } else
            return text;

    }

}
