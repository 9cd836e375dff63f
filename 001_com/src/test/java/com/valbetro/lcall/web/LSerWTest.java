/*
 * Posts name/value requests to /vack through MyHttpPost and checks the rcode and msg of each
 * reply. Where the service stores rows, they are read back through WebAppRunner.value. Serials
 * made by a getSN service are fed to the matching checkSN service, so each test covers issuing and
 * checking. Rows needed in meb, v_order and v_ord_detail are inserted first with
 * WebAppRunner.update.
 */
package com.valbetro.lcall.web;

import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.update;
import static com.valbetro.WebAppRunner.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

/** The licence and serial service (LSerW) through the V server's /vack, as its clients call it. */
public class LSerWTest {

  /**
   * Takes alternating names and values, so it needs an even count of arguments. It sends with
   * sendRequest, not the XML form some tests use.
   */
  static CResponse vack(String... params) throws Exception {
    CRequest req = new CRequest();
    for (int i = 0; i < params.length; i += 2) req.setParameter(params[i], params[i + 1]);
    return new MyHttpPost().sendRequest(req, WebAppRunner.start() + "/vack");
  }

  /**
   * Fails with the server's own message as the assertion text when rcode is not 0. Otherwise it
   * returns msg, which carries the serial or answer.
   */
  static String msg(String... params) throws Exception {
    CResponse r = vack(params);
    assertEquals(r.getmsg(), 0, r.getRCode());
    return r.getmsg();
  }

  /**
   * Member 100 with password 100 gives "0", and a wrong password gives "1".
   */
  @Test
  public void memberLoginCheck() throws Exception {
    assertEquals("0", msg("vo_id", "V_CHECK_http", "c_meb_no", "100", "c_password", "100"));
    assertEquals("1", msg("vo_id", "V_CHECK_http", "c_meb_no", "100", "c_password", "101"));
    // the client's one-row form reads a reply without rows as empty
    CRequest req = new CRequest();
    req.setParameter("vo_id", "V_CHECK_http");
    assertEquals(0, new MyHttpPost().sendRequest_XML_V2(req, WebAppRunner.start() + "/vack").getRCode());
  }

  /**
   * Fixed getSN1 fields; only limit_para and unit vary, so the two codes can be told apart in
   * checkSN1's answer.
   */
  static String[] sn1(String limitPara, String unit) {
    return new String[] {"vo_id", "getSN1", "year", "2026", "month", "12", "limit_type", "1", "limit_para", limitPara,
        "product", "P", "product_ver", "600", "productMarket_ver", "1", "ser_no", "AB-77", "ch_num", "5", "unit", unit};
  }

  /**
   * limit_para 3 gives a code of any length other than 55, while limit_para 30 gives one of
   * exactly 55 characters. Each decodes back to text holding its own unit, and both codes are
   * recorded in lc_sn.
   */
  @Test
  public void serialOneShortAndLongCheckBack() throws Exception {
    String shortCode = msg(sn1("3", "UnitShort"));
    assertTrue(shortCode.length() != 55);
    String back = msg("vo_id", "checkSN1", "data", shortCode);
    assertTrue(back, back.startsWith("20261213P6001775 ") && back.contains("UnitShort"));
    String longCode = msg(sn1("30", "UnitLong"));
    assertEquals(55, longCode.length());
    back = msg("vo_id", "checkSN1", "data", longCode);
    assertTrue(back, back.startsWith("202612130P600177") && back.contains("UnitLong"));
    assertEquals("2", value("select count(*) from lc_sn where vo_id='getSN1' and unit like 'Unit%'"));
  }

  /**
   * checkSN2 takes codes joined by commas and answers with their serials in the same order. getSN3
   * decodes to "ABC," without ser_no and to "ABC777," with ser_no 777. With genMeb true, getSN4
   * makes an 8-character member number starting with customer 880001 and stores it in lc_sn.
   * Without genMeb, the customer number itself is reported as the member number.
   */
  @Test
  public void serialsTwoThreeFourCheckBack() throws Exception {
    String a = msg("vo_id", "getSN2", "ser_no", "11111");
    String b = msg("vo_id", "getSN2", "ser_no", "22222");
    assertTrue(msg("vo_id", "checkSN2", "data", a + "," + b).startsWith("11111,22222,"));
    String three = msg("vo_id", "getSN3", "sn3", "ABC");
    assertEquals("ABC,", msg("vo_id", "checkSN3", "data", three));
    assertEquals("ABC777,", msg("vo_id", "checkSN3", "data", msg("vo_id", "getSN3", "sn3", "ABC", "ser_no", "777")));
    String four = msg("vo_id", "getSN4", "cust_id", "880001", "genMeb", "true", "unit", "U4");
    String member = value("select id_meb from lc_sn where vo_id='getSN4' and out_data='" + four + "'");
    assertTrue(member, member.startsWith("880001") && member.length() == 8);
    assertTrue(msg("vo_id", "checkSN4", "data", four).startsWith("会员号:" + member + ",客户号:880001,"));
    String plain = msg("vo_id", "getSN4", "cust_id", "880001");
    assertTrue(msg("vo_id", "checkSN4", "data", plain).startsWith("会员号:880001,"));
  }

  @Test
  public void autoSerialsSitemapSmsAndMemberNumber() throws Exception {
    String code = msg("vo_id", "getautoSN1", "year", "2026", "month", "12", "limit_type", "1", "limit_para", "3",
        "product", "A", "product_ver", "400", "productMarket_ver", "1", "ser_no_main", "XYZ12345", "ch_num", "2",
        "unit", "U5", "cardnos", "1234567,7654321", "card_type", "1", "cust_id", "880002", "c_soft3", "S1,S2");
    assertTrue(msg("vo_id", "checkSN4", "data", code).startsWith("会员号:880002"));
    assertEquals("U5", value("select unit from lc_sn where out_data like '%" + code + "'"));
    String sitemap = msg("vo_id", "getSN3_sitemap", "domain", "www.example.com");
    assertEquals("exa", msg("vo_id", "checkSN1", "data", sitemap).trim().split(" ")[0]);
    assertEquals(3, msg("vo_id", "getSN4_sms", "user", "13800138000").length());
    String page = request("/vack", "vo_id", "getLCallMebno", "cust_id", "880003");
    assertTrue(page, page.contains(">880003") && page.contains("</result>"));
    page = request("/vack", "vo_id", "getLCallMebno", "cust_id", "A&B");
    assertTrue(page, page.contains("msg=\"A&amp;B") && page.contains(">A&amp;B"));
  }

  /**
   * The seeded members are w1 (valid), w2 (expired) and w3 (an LC-XX-INFO entry in its memo). For
   * w1 the reply joins dt_aval and the client address, and mebip stores that address with v1Port.
   * The row spoiled by the update is written back on the next call. w2 gets EXPIRED and no mebip
   * row, unknown w9 gets a not-found text, and w3 gets host:80 from its memo instead of an
   * address.
   */
  @Test
  public void wanIpRecordsMembersAndRefusesExpiredOnes() throws Exception {
    update("insert into meb(id_meb,dt_aval,memo) values ('w1','2099-12-31',''),('w2','2020-01-01',''),('w3','2099-12-31','a=1;LC-XX-INFO=host:80;')");
    String[] ask = {"vo_id", "getWanIP", "id_meb", "w1", "card", "c1", "v1Port", "8080", "productName", "LC", "productVer", "2"};
    assertTrue(request("/vack", ask).contains("<ip>2099-12-31;127.0.0.1</ip>"));
    assertEquals("127.0.0.1 8080", value("select concat(ip,' ',port) from mebip where id_meb='w1' and card='c1'"));
    update("update mebip set ip='x', port='1' where id_meb='w1'");
    request("/vack", ask);
    assertEquals("127.0.0.1 8080", value("select concat(ip,' ',port) from mebip where id_meb='w1' and card='c1'"));
    assertTrue(request("/vack", "vo_id", "getWanIP", "id_meb", "w2", "card", "c1").contains("<ip>EXPIRED</ip>"));
    assertEquals("0", value("select count(*) from mebip where id_meb='w2'"));
    assertTrue(request("/vack", "vo_id", "getWanIP", "id_meb", "w9", "card", "c1").contains("<ip>meb id w9 no existed</ip>"));
    assertTrue(request("/vack", "vo_id", "getWanIP", "id_meb", "w3", "card", "c1").contains("<ip>host:80</ip>"));
    assertTrue(request("/vack", "vo_id", "freshCard", "id_meb", "w1", "card", "c1").contains("<ip>127.0.0.1</ip>"));
  }

  /**
   * A machine id on ord1 (shipped) is OK, one on ord2 (returned) is INVALID, and one with no order
   * detail row is NO_ORD_DETAIL.
   */
  @Test
  public void machineIdIsCheckedAgainstOrders() throws Exception {
    update("insert into v_order values ('ord1','已发货'),('ord2','已退货')");
    update("insert into v_ord_detail values (101,'ord1','MID-A1'),(102,'ord2','MID-B1'),(103,'ord1','MID-A1X')");
    assertTrue(request("/vack", "vo_id", "freshMID", "MID", "MID-A1").contains("<mid>OK</mid>"));
    assertTrue(request("/vack", "vo_id", "freshMID", "MID", "MID-B1").contains("<mid>INVALID</mid>"));
    assertTrue(request("/vack", "vo_id", "freshMID", "MID", "MID-Z9").contains("<mid>NO_ORD_DETAIL</mid>"));
  }

  /**
   * The mail folder must gain exactly one file. The loop keeps any file at least as recent as the
   * current pick whose name also sorts later. That file's text must hold the request type and
   * value, the contact and the unit. getWebIp then answers the caller's address.
   */
  @Test
  public void webRequestIsMailedAndClientAddressAnswered() throws Exception {
    File mail = new File("001_com/mail");
    int before = mail.exists() ? mail.list().length : 0;
    msg("vo_id", "reqFromWeb", "reqType", "demo", "reqValue", "r1", "contact", "张三", "unit", "ACME", "email", "z@acme.test");
    File[] files = mail.listFiles();
    assertEquals(before + 1, files.length);
    File newest = files[0];
    for (File f : files) if (f.lastModified() >= newest.lastModified() && f.getName().compareTo(newest.getName()) > 0) newest = f;
    String text = new String(Files.readAllBytes(newest.toPath()), "UTF-8");
    assertTrue(text, text.contains("reqType=demo reqValue=r1") && text.contains("张三") && text.contains("ACME"));
    assertEquals("127.0.0.1", msg("vo_id", "getWebIp"));
  }

  /**
   * An unknown vo_id gives rcode -1 and a message that names it.
   */
  @Test
  public void unknownVoIdAnswersMinusOneWithTheReason() throws Exception {
    CResponse r = vack("vo_id", "nosuch");
    assertEquals(-1, r.getRCode());
    assertTrue(r.getmsg(), r.getmsg().contains("nosuch"));
  }
}
