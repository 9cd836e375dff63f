/*
 * Sends query pages to /queryAck and reads back the HTML table rows. It covers paging with
 * filters, a price column masked by role, errors going to the error page, and auto-style queries
 * over a table and a procedure. It also covers sales aggregated by region, month, year and day,
 * and estimates by average and by increase over a future range. Further checks cover PNG charts
 * built from the last query and deleting rows through /doAck. Several tests rely on the 25 items
 * inserted once for the class and on the sales rows already in the database.
 */
package com.valbetro.qo.web;

import static com.valbetro.WebAppRunner.newSession;
import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.rows;
import static com.valbetro.WebAppRunner.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.qo.util.MyHashMap;

/** Query pages through /queryAck: manu and auto styles, qtype V, P and A, estimates and charts. */
public class QueryAckTest {

  @BeforeClass
  public static void items() throws Exception {
    // One multi-row insert adds items 2001 to 2025, named pg1 to pg25, each priced at its own
    // number.
    StringBuilder sql = new StringBuilder("insert into t_item(item_id,name,price) values ");
    for (int i = 1; i <= 25; i++) sql.append(i > 1 ? "," : "").append("(" + (2000 + i) + ",'pg" + i + "'," + i + ")");
    update(sql.toString());
  }

  static String query(String... params) throws Exception {
    return request("/queryAck", params);
  }

  @Test
  public void manuQueryPagesWithConditions() throws Exception {
    // Page 1 of the pg% items holds 20 rows, and page 2 holds the remaining 5, so the 25 items
    // span 2 pages.
    String page = query("query_id", "q_item", "name", "pg%", "pn", "1");
    assertTrue(page, page.contains("<th>编号</th><th>名称</th><th>价格</th>"));
    List<List<String>> rows = rows(page);
    assertEquals(20, rows.size());
    assertEquals("[2001, pg1, 1.00]", rows.get(0).toString());
    assertTrue(page, page.contains("第1页/共2页 (25条)"));
    page = query("query_id", "q_item", "name", "pg%", "pn", "2");
    assertEquals("[2021, pg21, 21.00]", rows(page).get(0).toString());
    assertEquals(5, rows(page).size());
    // price_min 24 keeps only pg24 and pg25.
    page = query("query_id", "q_item", "name", "pg%", "price_min", "24", "pn", "1");
    assertEquals(2, rows(page).size());
    page = query("query_id", "q_item", "name", "nosuch", "pn", "1");
    assertEquals(0, rows(page).size());
    assertTrue(page, page.contains("(0条)"));
  }

  @Test
  public void fieldWithRoleIsMaskedForOtherRoles() throws Exception {
    // Starting the web app loads SysPara before QueryController is called directly, without HTTP.
    WebAppRunner.start();
    QueryRequestLocal req = new QueryRequestLocal("q_item");
    req.setParameter("name", "pg7");
    // _code_role_ is a comma-ended list of roles; price is readable only by role 01 and shows as
    // _NA_ for any other role.
    req.setAttribute("_code_role_", "02,");
    // runQuery returns a list of result lists; this takes the first row of the first list.
    MyHashMap row = (MyHashMap) ((ArrayList) new QueryController().runQuery(req).get(0)).get(0);
    assertEquals("_NA_", row.get("price"));
    assertEquals("pg7", row.get("name"));
    req.setAttribute("_code_role_", "01,");
    row = (MyHashMap) ((ArrayList) new QueryController().runQuery(req).get(0)).get(0);
    assertEquals("7.00", row.get("price"));
    req.setAttribute("_code_role_", "1,"); // the tail of 01 is another role
    row = (MyHashMap) ((ArrayList) new QueryController().runQuery(req).get(0)).get(0);
    assertEquals("_NA_", row.get("price"));
  }

  @Test
  public void failingQueryForwardsToErrorPage() throws Exception {
    // q_bad names nosuch_column, so the database error text reaches the errmsg element of the
    // error page.
    String page = query("query_id", "q_bad");
    assertTrue(page, page.contains("<p id=\"errmsg\">") && page.contains("nosuch_column"));
    // an auto style query fails to the error page too; a statement sent by the client is not run
    page = query("query_id", "qo_fastsql", "_statement_", "select code_oper, passwd from s_oper");
    assertTrue(page, page.contains("<p id=\"errmsg\">") && !page.contains("UNENCRYPT"));
  }

  @Test
  public void autoStyleQueriesOfTypeVAndP() throws Exception {
    List<List<String>> rows = rows(query("query_id", "q_item_auto", "name", "pg3"));
    assertEquals("[2003, pg3, 3.00]", rows.get(0).toString());
    rows = rows(query("query_id", "q_proc"));
    assertEquals("[01, 5400.00, 2682.00]", rows.get(0).toString());
    assertEquals("[02, 3960.00, 1962.00]", rows.get(1).toString());
    rows = rows(query("query_id", "q_proc", "region", "02"));
    assertEquals(1, rows.size());
  }

  @Test
  public void aggregatesByDimensionMonthYearAndDay() throws Exception {
    newSession(); // agg_type stays in the session once given
    // Amounts add up across each row: 5400+2682=8082, and 9360+4644=14004 on the 合计 total row.
    // 57.69% is region 01's share of the first measure, 5400/9360.
    List<List<String>> rows = rows(query("query_id", "q_sales", "group_by", "region"));
    assertEquals("[华东, 5400.00, 2682.00, 8082.00, 57.69%, 0.50, 4041.00, 36, 0.00%]", rows.get(0).toString());
    assertEquals("[合计, 9360.00, 4644.00, 14004.00, 100.00%, 0.99, 3501.00, 72, 0.00%]", rows.get(2).toString());
    // months have no names, so they get the drill links of tpa_drill
    String page = query("query_id", "q_sales", "group_by", "mth", "agg_type", "A");
    assertTrue(page, page.contains("fun_groupby_changed2('yr','mth','%')") && page.contains("fun_groupby_changed2('dt_day','mth'"));
    // A- spreads region 01 over months; row 1 is 202502, and its 7.50% is 405/5400.
    rows = rows(query("query_id", "q_sales", "group_by", "region", "region", "01", "agg_type", "A-"));
    assertEquals(13, rows.size());
    assertEquals("[202502, 405.00, 201.00, 606.00, 7.50%, 0.50, 303.00, 3, 8.00%]", rows.get(1).toString());
    // A| with month 3 keeps March of each year: 435+216=651 for 2025.
    rows = rows(query("query_id", "q_sales", "group_by", "region", "region", "01", "agg_type", "A|", "month", "3"));
    assertEquals("[2025, 435.00, 216.00, 651.00, 50.00%, 0.50, 325.50, 3, 0.00%]", rows.get(0).toString());
    rows = rows(query("query_id", "q_sales", "group_by", "region", "region", "01", "agg_type", "A-d"));
    assertEquals(37, rows.size());
    assertEquals("2025-01-05", rows.get(0).get(0));
    // A|d with day 15 keeps the 15th of each month, so each of the 12 data rows ends in -15.
    rows = rows(query("query_id", "q_sales", "group_by", "region", "region", "01", "agg_type", "A|d", "day", "15"));
    assertEquals(13, rows.size());
    for (int i = 0; i < 12; i++) assertTrue(rows.get(i).get(0).endsWith("-15"));
  }

  /**
   * Fixes q_sales grouped by region with region 01 and the given agg_type, then appends the extra
   * name and value pairs after them.
   */
  static List<List<String>> estimate(String aggType, String... extra) throws Exception {
    String[] params = {"query_id", "q_sales", "group_by", "region", "region", "01", "agg_type", aggType};
    String[] all = new String[params.length + extra.length];
    System.arraycopy(params, 0, all, 0, params.length);
    System.arraycopy(extra, 0, all, params.length, extra.length);
    return rows(query(all));
  }

  /**
   * Finds the row whose first column is the given period, or -1 when there is none.
   */
  static int indexOf(List<List<String>> rows, String fxjd) {
    for (int i = 0; i < rows.size(); i++) if (rows.get(i).get(0).equals(fxjd)) return i;
    return -1;
  }

  @Test
  public void estimatesByAverage() throws Exception {
    // The real days end on 2026-06-25, so the estimated rows are 06-26, 06-27 and 06-28 up to
    // est_end.
    List<List<String>> rows = estimate("A-dM", "est_start", "2026-06-01", "est_end", "2026-06-28");
    int last = indexOf(rows, "2026-06-25");
    // the first estimated day is the average of all 36 real days
    assertEquals("[2026-06-26, 150.00, 74.50]", rows.get(last + 1).subList(0, 3).toString());
    assertEquals("2026-06-28", rows.get(last + 3).get(0));
    // Monthly estimates fill the rest of 2026: six rows after 202606 is 202612.
    rows = estimate("A-mM", "est_start", "2026", "est_end", "2026", "month", "01");
    assertEquals("202612", rows.get(indexOf(rows, "202606") + 6).get(0));
    // With day 25, one estimated row is made per month, so the row after 2026-06-25 is 2026-07-25.
    rows = estimate("A|dM", "day", "25", "est_start", "2026-06-01", "est_end", "2026-09-30");
    assertEquals("2026-07-25", rows.get(indexOf(rows, "2026-06-25") + 1).get(0));
    // June rows by year: the first estimated year after 2026 is 2027.
    rows = estimate("A|mM", "month", "06", "est_start", "2026", "est_end", "2028");
    assertEquals("[2027, 525.00]", rows.get(indexOf(rows, "2026") + 1).subList(0, 2).toString());
  }

  @Test
  public void estimatesByIncrease() throws Exception {
    List<List<String>> rows = estimate("A-dI", "est_start", "2026-06-01", "est_end", "2026-06-28");
    int last = indexOf(rows, "2026-06-25");
    double a = Double.parseDouble(rows.get(last + 1).get(1));
    double b = Double.parseDouble(rows.get(last + 2).get(1));
    double c = Double.parseDouble(rows.get(last + 3).get(1));
    // Estimates by increase grow step by step, and with a constant ratio, so b/a equals c/b.
    assertTrue(a > 185 && b > a);
    assertEquals(b / a, c / b, 0.001);
    rows = estimate("A-mI", "est_start", "2026", "est_end", "2026", "month", "01");
    assertEquals("202607", rows.get(indexOf(rows, "202606") + 1).get(0));
    rows = estimate("A|dI", "day", "25", "est_start", "2026-06-01", "est_end", "2026-09-30");
    // Three monthly steps after 2026-06-25 lead to 2026-09-25.
    assertEquals("2026-09-25", rows.get(indexOf(rows, "2026-06-25") + 3).get(0));
    rows = estimate("A|mI", "month", "06", "est_start", "2026", "est_end", "2028");
    assertEquals("2028", rows.get(indexOf(rows, "2026") + 2).get(0));
  }

  @Test
  public void estimateOnTheLastDaysOfMonthsAfterZeroValues() throws Exception {
    // Region 09 gets sales only on the last days of January, March and May, with amounts 0, 0 and
    // 100.
    update("insert into f_sales values (9001,'2026-01-31',202601,'09',0,1),(9002,'2026-03-31',202603,'09',0,1),"
        + "(9003,'2026-05-31',202605,'09',100,1)");
    // The finally block removes the rows again even when an assertion fails, so other tests'
    // totals are unchanged.
    try {
      List<List<String>> rows = rows(query("query_id", "q_sales", "group_by", "region", "region", "09", "agg_type", "A|dI",
          "day", "31", "est_start", "2026-05-01", "est_end", "2026-09-30"));
      // June has 30 days; zero then zero is no change, zero then 100 the largest
      assertEquals("[2026-06-30, 150.00]", rows.get(indexOf(rows, "2026-05-31") + 1).subList(0, 2).toString());
      // July has 31 days, so the next estimate is on the 31st again.
      assertEquals("2026-07-31", rows.get(indexOf(rows, "2026-05-31") + 2).get(0));
    } finally {
      update("delete from f_sales where sale_id between 9001 and 9003");
    }
  }

  @Test
  public void chartsOfTheLastQueryAreServedAsPng() throws Exception {
    // This query becomes the last one, and the chart requests below draw from it.
    query("query_id", "q_sales", "group_by", "region", "agg_type", "A");
    for (String type : new String[] {"Pie", "Line", "Bar", "Bar3D", "Pie3D"}) {
      String page = query("query_id", "q_sales", "chart_type", type, "measures", "amt1,amt2");
      // The page links the chart as /v/DisplayChart?filename=...; the part after /v is requested
      // from the server root.
      Matcher m = Pattern.compile("src=\"/v(/DisplayChart\\?filename=[^\"]+)\"").matcher(page);
      assertTrue(page, m.find());
      HttpURLConnection con = (HttpURLConnection) new URL(WebAppRunner.start() + m.group(1)).openConnection();
      byte[] png = WebAppRunner.read(con);
      // Bytes 1 to 3 of every PNG file are the letters PNG, following the first signature byte.
      assertEquals(type, "PNG", new String(png, 1, 3, "ISO-8859-1"));
    }
  }

  @Test
  public void deleteByIndexFieldsReturnsToTheRefreshedQuery() throws Exception {
    update("insert into t_item(item_id,name,price) values (2101,'dx1',1),(2102,'dx2',2),(2103,'dx3',3)");
    assertEquals(3, rows(query("query_id", "q_item", "name", "dx%", "pn", "1")).size());
    // Deletes items 2101 and 2103 by their index field; the reply is the dx% query run again, now
    // holding only dx2.
    String page = request("/doAck", "do_id", "do_item", "action", "delByIndexFields", "indexId", "2101,2103");
    assertEquals("[[2102, dx2, 2.00]]", rows(page).toString());
  }
}
