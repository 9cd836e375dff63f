/*
 * Drives the example JSP pages over HTTP and checks their effects in the database. FileBean saves,
 * finds, checks, deletes and reads an s_file row. DCW runs several inserts that are either all
 * committed or all rolled back.
 */
package com.valbetro.qo.web;

import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** FileBean and DCW through their example pages. */
public class JspBeansTest {

  /**
   * Returns the text of the page's <p id="result"> element; when there is none, the whole page
   * comes back, so a failing assertion shows what was served.
   */
  static String result(String page) {
    Matcher m = Pattern.compile("<p id=\"result\">(.*?)</p>").matcher(page);
    return m.find() ? m.group(1) : page;
  }

  @Test
  public void fileBeanSavesFindsAndDeletesFileNames() throws Exception {
    // The id_file returned by save is reused by every later request, so these steps depend on
    // running in this order.
    String id = result(request("/example/fileBean.jsp", "op", "save", "module", "item", "id_module", "42", "filename", "spec.pdf"));
    assertEquals("spec.pdf", value("select filename from s_file where id_file=" + id));
    // Looking up the same module, id_module and filename gives back the id that save returned.
    assertEquals(id, result(request("/example/fileBean.jsp", "op", "id", "module", "item", "id_module", "42", "filename", "spec.pdf")));
    assertEquals("true", result(request("/example/fileBean.jsp", "op", "check", "module", "item", "id_module", "42", "filename", "spec.pdf")));
    assertEquals("deleted", result(request("/example/fileBean.jsp", "op", "delete", "id_file", id)));
    assertEquals("0", value("select count(*) from s_file where id_file=" + id));
    // After the delete no row is found, and the page prints null.
    assertEquals("null", result(request("/example/fileBean.jsp", "op", "get", "id_file", id)));
  }

  @Test
  public void dcwCommitsOrRollsBackSeveralDoRequests() throws Exception {
    // The repeated name parameter gives two inserts; the count of 2 below shows both were
    // committed.
    assertEquals("committed", result(request("/example/dcw.jsp", "name", "dcw1", "name", "dcw2")));
    assertEquals("2", value("select count(*) from t_item where name in ('dcw1','dcw2')"));
    assertEquals("rolled back", result(request("/example/dcw.jsp", "name", "dcw3", "name", "dcw4", "rollback", "true")));
    // A count of 0 shows that neither insert of the rolled-back request remains.
    assertEquals("0", value("select count(*) from t_item where name in ('dcw3','dcw4')"));
  }
}
