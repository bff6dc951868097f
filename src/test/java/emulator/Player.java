package emulator;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the README's headless command does, and
 * plays it through the emulator's key and command events.
 */
public class Player {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  public GameCanvas game;

  public Player() {
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
        "--propertiesjad", "src/main/jad/BoidsMIDlet.jad", "emulator.BoidsMIDlet" });
    game = ((BoidsMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
  }

  /**
   * Starts the MIDlet again, the way the emulator's launcher does; the record stores stay, and the
   * statics start fresh as in a new VM.
   */
  public void restart() throws Exception {
    GameCanvas.inGame = false;
    GameCanvas.gameCompleted = false;
    GameCanvas.savedGameExists = false;
    GameCanvas.transitionMode = 0;
    GameCanvas.progressPercent = 0;
    Field instance = Common.class.getDeclaredField("instance");
    instance.setAccessible(true);
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(instance.get(null), BoidsMIDlet.class, MIDletBridge.getMIDletAccess());
    game = ((BoidsMIDlet) MIDletBridge.getCurrentMIDlet()).canvas;
  }

  DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  public Displayable current() {
    return display().getCurrent();
  }

  /** Waits until the game loop reaches state, failing after ms. */
  public void waitState(int state, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (game.gameState != state) {
      if (System.currentTimeMillis() > end) {
        fail("state " + state + " not reached, still " + game.gameState);
      }
      sleep(20);
    }
  }

  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public void press(int key) {
    display().keyPressed(key);
    sleep(60);
    display().keyReleased(key);
    sleep(200);
  }

  public void hold(int key, long ms) {
    display().keyPressed(key);
    sleep(ms);
    display().keyReleased(key);
    sleep(100);
  }

  /** Waits for the menu list and returns its labels. */
  public java.util.List<String> menuLabels() {
    waitState(4, 20000);
    long end = System.currentTimeMillis() + 5000;
    while (!(current() instanceof List) || !current().isShown()) {
      assertTrue("menu not shown", System.currentTimeMillis() < end);
      sleep(20);
    }
    sleep(100);
    java.util.List<String> labels = new java.util.ArrayList<String>();
    for (int i = 0; i < ((List) current()).size(); i++) {
      labels.add(((List) current()).getString(i));
    }
    return labels;
  }

  /** Chooses the menu entry with this label. */
  public void menu(String label) {
    int i = menuLabels().indexOf(label);
    assertTrue("no menu entry " + label, i >= 0);
    List list = (List) current();
    list.setSelectedIndex(i, true);
    display().commandAction(List.SELECT_COMMAND, list);
    sleep(400);
  }

  /** Gives the command with this label on the current screen, as its soft key does. */
  public void command(String label) {
    Displayable d = current();
    for (Command c : game.commands) {
      if (c.getLabel().equals(label) && (d == game || d instanceof Form)) {
        display().commandAction(c, d);
        sleep(400);
        return;
      }
    }
    fail("no command " + label);
  }

  /** Waits for the form with this title, shown while the game waits for a command. */
  public Form form(String title) {
    long end = System.currentTimeMillis() + 10000;
    while (!(current() instanceof Form) || game.gameState != 18
        || !((Form) current()).getTitle().equals(title)) {
      assertTrue("no form", System.currentTimeMillis() < end);
      sleep(20);
    }
    return (Form) current();
  }

  public void type(String text) {
    ((TextField) form("Register").get(0)).setString(text);
  }

  public short[] player() {
    return game.sprites[game.playerSprite];
  }

  /** Starts a new game and waits until play begins, closing the welcome notice. */
  public void newGame() {
    menu("New game");
    waitState(1, 20000);
    assertEquals(0, game.levelNumber);
    waitState(5, 5000);
    press(FIRE);
    waitState(1, 5000);
  }

  /** Walks with key until the player's field passes target, failing after 20 s. */
  public void walkTo(int key, int field, int target) {
    display().keyPressed(key);
    long end = System.currentTimeMillis() + 20000;
    int sign = key == RIGHT || key == DOWN ? 1 : -1;
    while ((player()[field] - target) * sign < 0) {
      assertTrue("did not reach " + target, System.currentTimeMillis() < end);
      sleep(20);
    }
    display().keyReleased(key);
    sleep(100);
  }

  /** Walks with key until the player stops moving or ms pass; returns the distance moved. */
  public int walk(int key, long ms) {
    int x = player()[3], y = player()[4];
    display().keyPressed(key);
    long end = System.currentTimeMillis() + ms;
    int lx = -1, ly = -1;
    while (System.currentTimeMillis() < end) {
      sleep(400);
      if (player()[3] == lx && player()[4] == ly) {
        break;
      }
      lx = player()[3];
      ly = player()[4];
    }
    display().keyReleased(key);
    sleep(100);
    return Math.abs(player()[3] - x) + Math.abs(player()[4] - y);
  }
}
