// Example: runs com.valbetro.util.ResService with each request_type and prints what it answers.
// Run from the project root (README, "Utilities").
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.OneDrive;
import com.valbetro.util.ResService;

import java.io.File;
import java.util.ArrayList;

public class ResServiceExample {
  public static void main(String[] args) throws Exception {
    // The relative path resolves only when run from the project root, and SysPara is built before
    // any ResService call.
    new SysPara(new File("001_com/WebRoot").getAbsolutePath()); // CWinUtil loads from its parent
    System.out.println("getJVM: " + new ResService(new CRequest("request_type", "getJVM")).execute());
    System.out.println("getMemCPU: " + new ResService(new CRequest("request_type", "getMemCPU")).execute());
    CResponse drives = new ResService(new CRequest("request_type", "getAllDriveInfo")).execute();
    // The drives come back as a raw ArrayList of OneDrive under "allDriveInfo". A null list would
    // throw in the loop below.
    ArrayList list = (ArrayList) drives.getParameter("allDriveInfo");
    System.out.println("getAllDriveInfo: rcode=" + drives.getRCode());
    for (int i = 0; i < list.size(); i++) {
      OneDrive d = (OneDrive) list.get(i);
      System.out.println("  " + d.drive + " " + d.driveType + " total=" + d.totalSize + " free=" + d.freeSize);
    }
  }
}
