package com.valbetro.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Title: Diskspace cheker
 * Description:<br> Simple class to determine available disk space. Runs the
 *  'dir' command through the Windows shell ('command.com /c dir' on 95/98/Me,
 *  'cmd.exe /c dir' otherwise) and reads the free bytes from the last
 *  line of its output.
 */
public class Diskspace {

  // make ctor private so cant create instances
  private Diskspace() {}

  /**
   * Returns -1 on any failure, including a process that exits with no output.
   */
  public static long freeSpace(String path) {
    try {
      // exec 'dir' to see how much free space is left on given path
      String cmd = "cmd.exe /c dir ";
      String os = System.getProperty("os.name");
      // Only 95, 98 and Me lack cmd.exe; every later Windows has it.
      if (!os.equals("Windows 95") && !os.equals("Windows 98") &&
          !os.equals("Windows Me")) {
        // for NT machines
        cmd = "cmd.exe /c dir ";
      }
      else {
        // for 95/98 machines
        cmd = "command.com /c dir ";
      }

      // The path is appended unquoted, so paths with spaces split the command.
      cmd += path;
      Runtime rt = Runtime.getRuntime();
      Process pr = null;
      pr = rt.exec(cmd);
      
      if (pr == null) {
        return -1;
      }
      BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
      String dirline = null;
      String line = null;
      // Only the last line is kept; dir prints the free byte count there.
      while ( (line = br.readLine()) != null) {
        dirline = line;
        
      }
      if (dirline == null) {
        return -1;
      }
      System.out.println (dirline);

      pr.destroy();

      System.out.println("b4 here " + dirline);
      dirline = dirline.trim();
      System.out.println("after here1 " + dirline);
      // Removes thousands separators and the label so the count is the last token, e.g. "2 Dir(s)
      // 1,024 bytes free" becomes 1024.
      dirline = dirline.replaceAll(",", "");
      dirline = dirline.replaceAll("bytes free", "");
      System.out.println("after here3 " + dirline);
      String[] range = dirline.split(" ");
       
        // Localized dir output without "bytes free" leaves text at the end, and parseLong then
        // throws, giving -1.
        return Long.parseLong(range[range.length - 1]);
      
    }
    catch (Exception e) {
      System.out.println("err" + e);
    }
    return -1;
  }

  public static void main(String[] args) {
    if (args.length == 0) {
      // if no args given check drives A: to D:
      for (char c = 'A'; c <= 'D'; c++) {
        String dsk = c + ":\\";
        System.out.println( dsk + " " + freeSpace(dsk));
      }
    }
    else {
      // else check the free space of the given paths
      for (int i = 0; i < args.length; i++) {
        System.out.println( args[i] + " " + freeSpace(args[i]));
      }
    }
  }
}
