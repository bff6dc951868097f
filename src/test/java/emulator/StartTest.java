/*
 * Checks the start sequence through one Player shared by tests that run in name order: splash to
 * main menu, the Help text, then the Credits. Each test ends back in the menu state, 4, so the
 * next one can choose an entry.
 */
package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
  static Player p;

  @BeforeClass
  public static void start() {
    p = new Player();
  }

  @Test
  public void a_splashThenMenu() {
    // the splash (image 1) leads through the init state to the menu
    p.waitState(9, 5000);
    assertEquals(6, p.game.transitionType);
    // The splash image is 176 pixels wide.
    assertEquals(176, p.game.currentImage.getWidth());
    assertEquals(Arrays.asList("New game", "Help", "Credits", "Exit"), p.menuLabels());
    assertEquals("levels packs counted", 2, p.game.packCount);
    assertEquals("Main menu", p.game.menuList.getTitle());
  }

  @Test
  public void b_helpScrollsAndFireCloses() {
    p.menu("Help");
    p.waitState(5, 5000);
    StringBuilder text = new StringBuilder();
    for (String line : p.game.textLines) {
      text.append(line).append(' ');
    }
    assertEquals(p.game.assetNames[16], text.toString().trim());
    assertEquals("Help", p.game.titleText);
    Player.sleep(500);
    // Holding down scrolls the long help text, which raises scrollOffset2.
    p.hold(Player.DOWN, 400);
    assertTrue("the long text scrolls", p.game.scrollOffset2 > 0);
    p.press(Player.FIRE);
    p.waitState(4, 5000);
  }

  @Test
  public void c_creditsShowTheVersionTwoLinesAPage() {
    p.menu("Credits");
    p.waitState(9, 3000);
    assertEquals(4, p.game.transitionType);
    assertEquals(Arrays.asList("Boids", "Version 1.0.0", "Made by", "the developers", "\u00a9 2026",
        "Thanks for playing"), Arrays.asList(p.game.textLines));
    long end = System.currentTimeMillis() + 15000;
    // Credits show two lines a page, so six lines give pages starting at 0, 2 and 4; index 4 is
    // the last page.
    while (GameCanvas.creditIndex != 4) {
      assertTrue(System.currentTimeMillis() < end);
      Player.sleep(50);
    }
    p.waitState(4, 6000);
  }
}
