/*
 * Writes small UTF-8 files under target/fo-test and posts their absolute path as _filename_, with
 * a fo_id and act_type, to /foAck. It then parses rows or counts tables in the reply page. The INI
 * test reads one file, then writes with a second fo_id to a new file whose text must match the
 * sections just read.
 */
package com.valbetro.qo.fo;

import static com.valbetro.WebAppRunner.request;
import static com.valbetro.WebAppRunner.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** File operations through /foAck: READ delimited, READ INI, WRITE INI. */
public class FoAckTest {

  /**
   * Creates the folder if needed and overwrites any file of the same name.
   */
  static File write(String name, String text) throws Exception {
    File dir = new File("target/fo-test");
    dir.mkdirs();
    File f = new File(dir, name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f;
  }

  static String fo(String foId, String actType, File file) throws Exception {
    return request("/foAck", "fo_id", foId, "act_type", actType, "_filename_", file.getAbsolutePath());
  }

  /**
   * Three lines give three rows, and the second row maps its columns to item_id=2, name=梨 and
   * price=4.
   */
  @Test
  public void readsDelimitedLinesIntoTheConfiguredFields() throws Exception {
    File f = write("items.csv", "1,苹果,3.5\n2,梨,4\n3,桃,5\n");
    List<List<String>> rows = rows(fo("fo_csv", "READ", f));
    assertEquals(3, rows.size());
    assertTrue(rows.get(1).toString(), rows.get(1).contains("item_id=2") && rows.get(1).contains("name=梨") && rows.get(1).contains("price=4"));
  }

  /**
   * Reading gives three tables, and a section header is reported as a key with the value _null_.
   * When written back, each section is preceded by a blank line. The space before an inline
   * comment is dropped, so "size=3 ; small" becomes "size=3; small", and [extra=7] is kept whole.
   */
  @Test
  public void readsIniSectionsAndWritesThemBackWithBackup() throws Exception {
    File in = write("in.ini", "; top\n[main]\nname=x\nsize=3 ; small\n[extra=7]\nk=v\n");
    String page = fo("fo_ini", "READ", in);
    // Splitting on "<table" gives one more piece than there are tables, so three tables give four
    // pieces.
    assertEquals(page, 3, page.split("<table").length - 1);
    assertTrue(page, page.contains("main=_null_") && page.contains("k=v"));

    File out = new File(in.getParentFile(), "out" + System.nanoTime() + ".ini");
    page = fo("fo_ini_write", "WRITE", out);
    assertEquals(page, 3, page.split("<table").length - 1);
    assertEquals("; top\n\n[main]\nname=x\nsize=3; small\n\n[extra=7]\nk=v\n",
        new String(Files.readAllBytes(out.toPath()), "UTF-8"));
    // a second write keeps the old file in <parent of web root>/tmp
    fo("fo_ini_write", "WRITE", out);
    String[] backups = new File("001_com/tmp").list();
    boolean found = false;
    for (String b : backups) found |= b.startsWith(out.getName() + ".") && b.endsWith(".bak");
    assertTrue(found);
  }

  /**
   * A missing file leads to the error page, which names the file.
   */
  @Test
  public void missingFileForwardsToErrorPage() throws Exception {
    String page = fo("fo_csv", "READ", new File("target/fo-test/nosuch.csv"));
    assertTrue(page, page.contains("<p id=\"errmsg\">") && page.contains("nosuch.csv"));
  }
}
