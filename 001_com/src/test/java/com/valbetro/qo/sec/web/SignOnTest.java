/*
 * Drives one web session through WebAppRunner: tests call anonymous(), log on with logon(), and
 * then act as that user through request(). After each test newSession() opens a new session, so a
 * sign-out or another user's logon does not carry over. status() uses its own connection with
 * redirects off to see where the media filter sends a request.
 */
package com.valbetro.qo.sec.web;

import static com.valbetro.WebAppRunner.anonymous;
import static com.valbetro.WebAppRunner.logon;
import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.update;
import static com.valbetro.WebAppRunner.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.util.Crypt;

/** Sign-on through SignOnFilter, and the media filter. */
public class SignOnTest {

  @After
  public void backToAdmin() throws Exception {
    WebAppRunner.newSession();
  }

  /**
   * The sign-on form is recognised by its j_username field.
   */
  static boolean isSignOnPage(String page) {
    return page.contains("name=\"j_username\"");
  }

  /**
   * Both a page and a query request fall back to the sign-on form. A wrong password, an
   * unregistered operator and the guest operator each get a failure, and afterwards the session is
   * still not signed on.
   */
  @Test
  public void protectedPageAsksForSignOnAndWrongPasswordIsRefused() throws Exception {
    anonymous();
    assertTrue(isSignOnPage(request("/main.jsp")));
    assertTrue(isSignOnPage(request("/queryAck", "query_id", "q_item", "pn", "1")));
    String page = logon("admin", "wrong");
    assertTrue(page, page.contains("登录失败") && page.contains("Invalid password!"));
    page = logon("gone", "gone");
    assertTrue(page, page.contains("operator already unregistrated!"));
    // an operator whose stored password is empty is not let in with any password
    page = logon("guest", "anything");
    assertTrue(page, page.contains("登录失败") && page.contains("Invalid password!"));
    assertTrue(isSignOnPage(request("/main.jsp")));
  }

  /**
   * Clerk is welcomed with the operator role and may run q_item. The insert of item 3001 is logged
   * under clerk with request type do_id, while the q_item query leaves no log row.
   */
  @Test
  public void signedOnOperatorReachesStartPageAndOperationsAreLogged() throws Exception {
    anonymous();
    String page = logon("clerk", "clerk123");
    assertTrue(page, page.contains("欢迎 clerk (操作员)"));
    assertTrue(request("/queryAck", "query_id", "q_item", "pn", "1").contains("id=\"pages\""));
    // operLog 1 logs do, fo and vo requests, not queries
    assertTrue(request("/doAck", "do_id", "do_item", "action", "Insert", "item_id", "3001", "name", "logged").contains("1条记录操作成功"));
    assertEquals("clerk do_id", value("select concat(id_oper,' ',request_type) from s_oper_log where memo like '%item_id:3001;%'"));
    assertEquals("0", value("select count(*) from s_oper_log where memo like '%query_id:q_item;%'"));
  }

  /**
   * Clerk may use action 21 but not 31. A plain request gets the failure page naming action=31,
   * while ifAjax true gets an XML answer with rcode -1 and the query id.
   */
  @Test
  public void actionsOutsideTheRoleAreRefused() throws Exception {
    anonymous();
    logon("clerk", "clerk123");
    assertTrue(request("/queryAck", "query_id", "q_item", "pn", "1", "_idaction_", "21").contains("id=\"pages\""));
    String page = request("/queryAck", "query_id", "q_item", "pn", "1", "_idaction_", "31");
    assertTrue(page, page.contains("登录失败") && page.contains("action=31"));
    page = request("/queryAck", "query_id", "q_item", "pn", "1", "_idaction_", "31", "ifAjax", "true");
    assertTrue(page, page.contains("rcode=\"-1\"") && page.contains("query_id=\"q_item\""));
  }

  /**
   * The first sign-out ends the session the test starts with and shows the sign-on form.
   * closeWindow true answers with a page holding the closed element instead.
   */
  @Test
  public void signOutEndsTheSession() throws Exception {
    assertTrue(isSignOnPage(request("/j_signout")));
    assertTrue(isSignOnPage(request("/main.jsp")));
    logon("admin", "admin123");
    assertTrue(request("/j_signout", "closeWindow", "true").contains("id=\"closed\""));
    assertTrue(isSignOnPage(request("/main.jsp")));
  }

  /**
   * The stored value UNENCRYPTold1 is accepted as the password old1, as the password change with
   * old_password old1 shows. After the change the column holds Crypt.encrypt of new1 under
   * Crypt.getKey(), so old1 fails and new1 works. reset_user then sets reset1 for the named
   * operator.
   */
  @Test
  public void passwordIsChangedThenReset() throws Exception {
    update("insert into s_oper(code_oper,passwd,id_valid,id_arealevel,id_area,id_role) values ('pwd1','UNENCRYPTold1','0','2','31010100','02')");
    anonymous();
    logon("pwd1", "old1");
    assertTrue(request("/pwd.jsp", "old_password", "bad", "new_password", "x").contains("Invalid old password!"));
    assertTrue(request("/pwd.jsp", "old_password", "old1", "new_password", "new1").contains("密码已修改"));
    assertEquals(Crypt.encrypt(Crypt.getKey(), "new1"), value("select passwd from s_oper where code_oper='pwd1'"));
    anonymous();
    assertTrue(logon("pwd1", "old1").contains("登录失败"));
    assertTrue(logon("pwd1", "new1").contains("欢迎 pwd1"));
    assertTrue(request("/pwd.jsp", "reset_user", "pwd1", "new_password", "reset1").contains("密码已修改"));
    anonymous();
    assertTrue(logon("pwd1", "reset1").contains("欢迎 pwd1"));
  }

  /**
   * Returns -302 when the reply redirects to /v/error.jsp and the plain status otherwise, so a
   * refusal is told apart from any other redirect.
   */
  static int status(String path) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(WebAppRunner.start() + path).openConnection();
    con.setInstanceFollowRedirects(false);
    int code = con.getResponseCode();
    return code == 302 && con.getHeaderField("Location").contains("/v/error.jsp") ? -302 : code;
  }

  /**
   * A media file is served only when secid equals the String.hashCode of its file name. No secid,
   * or any other number, redirects to the error page.
   */
  @Test
  public void mediaFilesNeedTheirSecId() throws Exception {
    assertEquals(-302, status("/media/ding.wav"));
    assertEquals(-302, status("/media/ding.wav?secid=123"));
    assertEquals(200, status("/media/ding.wav?secid=" + "ding.wav".hashCode()));
  }
}
