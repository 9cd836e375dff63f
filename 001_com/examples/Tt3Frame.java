// Example: does the applet host's part for com.valbetro.qo.util.tt3 — a frame that calls init and
// start and shows the applet. Run from the project root (README, "Utilities").
import com.valbetro.qo.util.tt3;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Tt3Frame {
  public static void main(String[] args) {
    final tt3 applet = new tt3();
    Frame frame = new Frame("tt3");
    frame.add(applet);
    // These are called by hand, after the applet is added to the frame, as an applet host would
    // call them.
    applet.init();
    applet.start();
    frame.setSize(300, 120);
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // stop runs before exit so that the applet gets its shutdown call.
        applet.stop();
        System.exit(0);
      }
    });
    frame.setVisible(true);
  }
}
