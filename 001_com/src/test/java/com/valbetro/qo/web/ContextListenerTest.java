/*
 * Starts the web app and checks what its listener put into SysPara: the database type and path,
 * and the canonical web root and its parent, each ending in a slash, with sys_config.xml present
 * in that root.
 */
package com.valbetro.qo.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.valbetro.WebAppRunner;
import com.valbetro.qo.util.SysPara;

public class ContextListenerTest {

  @Test
  public void listenerLoadsSystemParametersFromTheWebRoot() throws Exception {
    WebAppRunner.start();
    assertEquals("access", SysPara.dbType);
    assertEquals("db/security.mdb", SysPara.dbpath);
    File root = new File("001_com/WebRoot").getCanonicalFile();
    assertEquals(root.getPath() + "/", SysPara.baseRealPath);
    assertEquals(root.getParent() + "/", SysPara.baseRealParentPath);
    assertTrue(new File(SysPara.baseRealPath, "sys_config.xml").exists());
  }
}
