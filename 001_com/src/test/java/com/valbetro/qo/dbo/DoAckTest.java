/*
 * Sends do_id and action requests to /doAck on the table t_item. Each test checks the count of
 * changed records on the result page, then reads the stored values back with WebAppRunner.value.
 * Each test works on its own item_id values or names. The last test calls DoAutoValue directly on
 * a pooled connection to follow how auto keys are drawn from the s_para counter.
 */
package com.valbetro.qo.dbo;

import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.update;
import static com.valbetro.WebAppRunner.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.qo.util.ConnectionPool;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.web.QueryController;
import com.valbetro.qo.web.QueryRequestLocal;

/** The database operations of /doAck on the example table t_item. */
public class DoAckTest {

  /**
   * Posts to /doAck and returns the page text; the arguments alternate names and values.
   */
  static String doAck(String... params) throws Exception {
    return request("/doAck", params);
  }

  /**
   * item_id 自动 gets a generated key above 1000, and dt_in 当前日期 gets today's date. spec_df.0 and
   * spec_df.1 are stored in one column as index|value entries, each ending in ";", e.g.
   * "0|红|绿;1|大;". Query q_item splits them again, so the row map has spec_df.0 = 红|绿.
   */
  @Test
  public void insertGivesAutoKeyCurrentDateAndDfField() throws Exception {
    String page = doAck("do_id", "do_item", "action", "Insert", "item_id", "自动", "name", "ins1",
        "price", "3.5", "dt_in", "当前日期", "spec_df.0", "红|绿", "spec_df.1", "大");
    assertTrue(page, page.contains("1条记录操作成功"));
    String id = value("select item_id from t_item where name='ins1'");
    assertTrue(Integer.parseInt(id) > 1000);
    assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
        value("select date_format(dt_in,'%Y-%m-%d') from t_item where name='ins1'"));
    assertEquals("0|红|绿;1|大;", value("select spec_df from t_item where name='ins1'"));
    QueryRequestLocal req = new QueryRequestLocal("q_item");
    req.setParameter("name", "ins1");
    MyHashMap row = (MyHashMap) ((ArrayList) new QueryController().runQuery(req).get(0)).get(0);
    assertEquals("红|绿", row.get("spec_df.0"));
  }

  /**
   * An apostrophe must be stored exactly as given, first on insert and then through batchUpdate's
   * condition and new value.
   */
  @Test
  public void quotesAndEmptyNumbersAreStoredAsGiven() throws Exception {
    assertTrue(doAck("do_id", "do_item", "action", "Insert", "item_id", "801", "name", "O'Brien", "price", "2").contains("1条记录操作成功"));
    assertEquals("O'Brien", value("select name from t_item where item_id=801"));
    // the name in the condition and in the new value, and an empty number as NULL
    assertTrue(doAck("do_id", "do_item", "action", "batchUpdate", "c_name", "O'Brien", "name", "it's", "price", "").contains("1条记录操作成功"));
    assertEquals("it's", value("select name from t_item where item_id=801"));
    assertNull(value("select price from t_item where item_id=801"));
  }

  /**
   * Rows are numbered by the _0 and _1 suffixes up to reqcnt 2. The first batch stores prices 1
   * and 2, so the sum is 3.00.
   */
  @Test
  public void batchInsertIsOneTransaction() throws Exception {
    String page = doAck("do_id", "do_item", "action", "batchInsert", "reqcnt", "2",
        "item_id_0", "自动", "name_0", "bi0", "price_0", "1", "item_id_1", "自动", "name_1", "bi1", "price_1", "2");
    assertTrue(page, page.contains("2条记录操作成功"));
    assertEquals("3.00", value("select sum(price) from t_item where name like 'bi_'"));
    // the second row fails, so the first is rolled back with it
    page = doAck("do_id", "do_item", "action", "batchInsert", "reqcnt", "2",
        "item_id_0", "自动", "name_0", "bj0", "item_id_1", "自动", "name_1", "bj1", "price_1", "bad");
    assertTrue(page, page.contains("errmsg"));
    assertEquals("0", value("select count(*) from t_item where name like 'bj_'"));
  }

  /**
   * All three rows start at price 1. c_name up% acts as a pattern, so all three become 9, a sum of
   * 27.00. updateByIndexField takes one key or a comma list; after 502 and 503 drop to 4, the sum
   * is 9+4+4 = 17.00. delByIndexField then removes 503.
   */
  @Test
  public void updatesAndDeleteByIndexField() throws Exception {
    update("insert into t_item(item_id,name,price) values (501,'up1',1),(502,'up2',1),(503,'up3',1)");
    assertTrue(doAck("do_id", "do_item", "action", "batchUpdate", "c_name", "up%", "price", "9").contains("3条记录操作成功"));
    assertEquals("27.00", value("select sum(price) from t_item where item_id between 501 and 503"));
    assertTrue(doAck("do_id", "do_item", "action", "updateByIndexField", "indexId", "501", "name", "one").contains("1条记录操作成功"));
    assertEquals("one", value("select name from t_item where item_id=501"));
    assertTrue(doAck("do_id", "do_item", "action", "updateByIndexField", "indexId", "502,503", "price", "4").contains("2条记录操作成功"));
    assertEquals("17.00", value("select sum(price) from t_item where item_id between 501 and 503"));
    assertTrue(doAck("do_id", "do_item", "action", "delByIndexField", "indexId", "503").contains("1条记录操作成功"));
    assertNull(value("select name from t_item where item_id=503"));
  }

  /**
   * do_fastsql runs the text of _statement_ as given and reports how many rows it changed.
   */
  @Test
  public void fastSqlRunsTheGivenStatement() throws Exception {
    update("insert into t_item(item_id,name,price) values (601,'fast',1)");
    String page = doAck("do_id", "do_fastsql", "action", "fastSQL", "_statement_", "update t_item set price=8 where item_id=601");
    assertTrue(page, page.contains("1条记录操作成功"));
    assertEquals("8.00", value("select price from t_item where item_id=601"));
  }

  /**
   * A bad number aborts the insert with an error page holding the errmsg paragraph and the bad
   * value, and leaves no row. An unknown do_id gives a page starting with 500.
   */
  @Test
  public void failingStatementForwardsToErrorPageWithReason() throws Exception {
    String page = doAck("do_id", "do_item", "action", "Insert", "item_id", "701", "price", "abc");
    assertTrue(page, page.contains("<p id=\"errmsg\">") && page.contains("abc"));
    assertNull(value("select name from t_item where item_id=701"));
    assertTrue(doAck("do_id", "nosuch", "action", "Insert").startsWith("500"));
  }

  /**
   * The counter row blk starts at 0, and one connection draws keys 1 to 150 in order. After the
   * counter is set to 500, fifty more keys are drawn unchecked and the next one must be 501. The
   * counter then reads 600.
   */
  @Test
  public void autoKeysStayConsecutiveAcrossTheKeyBlock() throws Exception {
    // The pool and database are used directly below, before any request, so the app is started
    // here.
    WebAppRunner.start();
    update("insert into s_para(type,value) values ('blk',0)");
    PooledConnection pc = ConnectionPool.acquire("");
    try {
      DoAutoValue auto = new DoAutoValue();
      Connection con = pc.connection;
      for (int i = 1; i <= 150; i++) {
        assertEquals(String.valueOf(i), auto.getAutoValue("自动", "blk", new DoRequestLocal("do_item"), con));
      }
      if (!con.getAutoCommit()) con.commit(); // the pool may hand out a connection left in a transaction
      // another process advances the counter: the next block starts after it
      update("update s_para set value=500 where type='blk'");
      for (int i = 151; i <= 200; i++) auto.getAutoValue("自动", "blk", new DoRequestLocal("do_item"), con);
      assertEquals("501", auto.getAutoValue("自动", "blk", new DoRequestLocal("do_item"), con));
      if (!con.getAutoCommit()) con.commit();
    } finally {
      // markIdle in finally gives the connection back to the pool even when an assertion fails.
      ConnectionPool.markIdle(pc);
    }
    assertEquals("600", value("select value from s_para where type='blk'"));
  }
}
