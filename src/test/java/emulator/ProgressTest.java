package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One game played from its first level to its end, a job a step. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
  static Player p;

  @BeforeClass
  public static void start() {
    p = new Player();
    p.newGame();
  }

  String popupText() {
    StringBuilder text = new StringBuilder();
    for (String line : p.game.textLines) {
      text.append(line).append(' ');
    }
    return text.toString().trim();
  }

  @Test
  public void a_levelScriptsShowNoticesAndSwitchLevels() {
    // the potion on the way is kept for the next pack
    p.walkTo(Player.RIGHT, 3, 8 * 16 + 8);
    assertNotEquals(-1, p.player()[55]);
    p.walkTo(Player.LEFT, 3, 4 * 16 + 12);
    // the sign below: fire reads it
    p.walk(Player.DOWN, 5000);
    p.press(Player.FIRE);
    p.waitState(5, 3000);
    assertEquals(p.game.stringTable[1], popupText());
    p.press(Player.FIRE);
    p.waitState(1, 3000);
    // the door above leads to level 1 of the pack, and the door there back
    p.walk(Player.UP, 5000);
    int y = p.player()[4];
    p.press(Player.FIRE);
    p.waitState(1, 3000);
    assertEquals(1, p.player()[2]);
    assertEquals(4 * 16 + 8, p.player()[4]);
    p.walk(Player.UP, 5000);
    p.press(Player.FIRE);
    p.waitState(1, 3000);
    assertEquals(0, p.player()[2]);
    assertEquals(y, p.player()[4]);
    p.press(Player.FIRE);
    p.waitState(1, 3000);
    assertEquals(1, p.player()[2]);
  }

  @Test
  public void b_menuCommandLeavesAndContinueResumes() {
    p.command("Menu");
    p.menu("Continue");
    p.waitState(1, 5000);
    assertEquals(1, p.player()[2]);
  }

  @Test
  public void c_finishingAPackLoadsTheNextAndSaves() {
    assertFalse(GameCanvas.savedGameExists);
    // the exit right of the start sees the player and finishes the pack
    p.hold(Player.RIGHT, 2500);
    p.waitState(1, 10000);
    assertEquals(1, p.game.levelNumber);
    assertTrue(GameCanvas.savedGameExists);
    assertEquals(262, p.game.sprites[p.player()[55]][0]);
  }

  @Test
  public void d_hiddenCanvasParksPlayInTheMenu() {
    // another screen covers the game for a while, then the game's canvas comes back
    Display display = Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet());
    display.setCurrent(new Form("call"));
    Player.sleep(1500);
    assertEquals(1, p.game.gameState);
    display.setCurrent(p.game);
    p.waitState(4, 5000);
  }

  @Test
  public void e_exitEndsAndContinueAfterRestartLoadsTheSave() throws Exception {
    p.menu("Exit");
    Player.sleep(500);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof BoidsMIDlet);
    p.restart();
    p.menu("Continue");
    p.waitState(1, 15000);
    assertEquals(1, p.game.levelNumber);
    assertEquals(262, p.game.sprites[p.player()[55]][0]);
  }

  @Test
  public void f_finishingTheLastPackCompletesTheGame() {
    p.walkTo(Player.RIGHT, 3, 14 * 16);
    p.hold(Player.RIGHT, 1500);
    p.waitState(9, 5000);
    assertEquals(0, p.game.transitionType);
    // its lines stand out from the fill
    int w = p.game.getWidth(), h = p.game.getHeight();
    Image screen = Image.createImage(w, h);
    p.game.drawScreen(screen.getGraphics(), 0, 0);
    int[] rgb = new int[w * h];
    screen.getRGB(rgb, 0, w, 0, 0, w, h);
    int fill = 0, text = 0;
    for (int pixel : rgb) {
      if ((pixel & 0xFFFFFF) == (p.game.queueColor[0] & 0xFFFFFF)) {
        fill++;
      } else if ((pixel & 0xFFFFFF) == 0xFFFFFF) {
        text++;
      }
    }
    assertTrue(fill > w * h / 2 && text > 50);
    p.waitState(4, 10000);
    assertTrue(GameCanvas.gameCompleted);
    assertFalse(p.menuLabels().contains("Continue"));
  }

  @Test
  public void g_newGameOverASavedGameAsksFirst() {
    p.menu("New game");
    assertEquals(p.game.assetNames[1], ((StringItem) p.form("Message").get(0)).getText());
    p.command("Cancel");
    p.waitState(4, 5000);
    p.menu("New game");
    p.form("Message");
    p.command("OK");
    p.waitState(1, 20000);
    assertEquals(0, p.game.levelNumber);
  }

  @Test
  public void h_theSignOfTheNewGameIsReadNotStruck() {
    p.waitState(5, 5000);
    p.press(Player.FIRE);
    p.waitState(1, 5000);
    // the sign stops the player only a step right of the start
    p.walkTo(Player.RIGHT, 3, 4 * 16 + 10);
    p.walk(Player.DOWN, 5000);
    p.press(Player.FIRE);
    p.waitState(5, 3000);
    assertEquals(p.game.stringTable[1], popupText());
  }
}
