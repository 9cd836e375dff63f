/*
 * Runs ResService once for each request_type and checks the figures it returns as string
 * parameters: JVM memory, machine memory and CPU use, and each drive's sizes. It also checks that
 * an unknown type throws an exception naming that type. A last test checks Diskspace.freeSpace
 * against Java's usable space for a temporary folder and a missing one.
 */
package com.valbetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.valbetro.qo.util.SysPara;

/** ResService per request_type, the memory, CPU and drive figures coming from the CWinUtil library. */
public class ResServiceTest {

  @BeforeClass
  public static void paths() {
    // Builds SysPara on the web root once, before any test of the class runs.
    new SysPara(new File("001_com/WebRoot").getAbsolutePath());
  }

  static CResponse run(String type) throws Exception {
    return new ResService(new CRequest("request_type", type)).execute();
  }

  static long num(CResponse r, String name) {
    // Each figure comes back as a String; a missing parameter gives null, and Long.parseLong then
    // throws.
    return Long.parseLong((String) r.getParameter(name));
  }

  @Test
  public void jvmMemory() throws Exception {
    CResponse r = run("getJVM");
    assertEquals(0, r.getRCode());
    assertTrue(num(r, "maxJMemory") >= num(r, "totalJMemory"));
    // Used JVM memory must equal total minus free exactly, so all three come from the same
    // reading.
    assertEquals(num(r, "totalJMemory") - num(r, "freeJMemory"), num(r, "usedJMemory"));
  }

  @Test
  public void machineMemoryAndCpu() throws Exception {
    CResponse r = run("getMemCPU");
    assertEquals(0, r.getRCode());
    long total = num(r, "totalMemory");
    assertTrue(total > 100);
    assertTrue(num(r, "freeMemory") > 0 && num(r, "freeMemory") <= total);
    assertEquals(total - num(r, "freeMemory"), num(r, "usedMemory"));
    // CPU use is a percentage between 0 and 100.
    assertTrue(num(r, "cpUsage") >= 0 && num(r, "cpUsage") <= 100);
  }

  @Test
  public void drivesOfThisMachine() throws Exception {
    ArrayList drives = (ArrayList) run("getAllDriveInfo").getParameter("allDriveInfo");
    assertTrue(drives.size() > 0);
    for (Object o : drives) {
      OneDrive d = (OneDrive) o;
      // The drive name is the assertion message, so a failure shows which drive broke the size
      // rules.
      assertTrue(d.drive, d.totalSize > 0 && d.freeSize >= 0 && d.freeSize <= d.totalSize);
    }
  }

  @Test
  public void unknownRequestTypeThrows() throws Exception {
    try {
      run("getNothing");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("getNothing"));
    }
  }

  @Test
  public void diskspaceReadsFreeBytesFromDir() throws Exception {
    File dir = java.nio.file.Files.createTempDirectory("diskspace").toFile();
    long free = Diskspace.freeSpace(dir.getAbsolutePath());
    // Free space can change between the two reads, so a 5% tolerance is allowed.
    assertEquals((double) dir.getUsableSpace(), (double) free, dir.getUsableSpace() * 0.05);
    // A folder that does not exist gives -1 rather than an exception.
    assertEquals(-1, Diskspace.freeSpace("/no/such/folder"));
    dir.delete();
  }
}
