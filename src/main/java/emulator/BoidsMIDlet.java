package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one GameCanvas and runs its loop while active.
 */
public class BoidsMIDlet extends MIDlet {
  GameCanvas canvas;

  public void startApp() {
    if (canvas == null) {
      canvas = new GameCanvas(this, Display.getDisplay(this));
    }
    canvas.startGame();
  }

  public void pauseApp() {
    canvas.stopGame();
  }

  public void destroyApp(boolean unconditional) {
    canvas.stopGame();
  }

  /**
   * Ends the MIDlet, after state 11 has saved the prefs.
   */
  public void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
