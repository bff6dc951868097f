package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
  @Test
  public void walksIntoWallsAndScrolls() {
    Player p = new Player();
    p.newGame();
    // a step down beside the corner of the wall in row 14 (cells 16 to 24) tests both cells under
    // the player, and the second one blocks
    assertEquals(0x82, p.game.probeDirection(127, 108, 2, 2, 4));
    int x = p.player()[3];
    // right along row 4: through the potion, then the wall in column 12 stops the player
    assertTrue(p.walk(Player.RIGHT, 15000) > 40);
    assertTrue("blocked by the wall", p.player()[3] < 12 * 16);
    assertTrue(p.player()[3] > x);
    assertEquals(0, p.game.viewX);
    // down below the wall, then right until the camera follows
    p.walk(Player.DOWN, 3500);
    int y = p.player()[4];
    assertTrue(y > 8 * 16);
    p.walk(Player.RIGHT, 9000);
    assertTrue("the view scrolled", p.game.viewX > 0);
    // diagonal key 7 moves down and left at once
    x = p.player()[3];
    y = p.player()[4];
    p.hold('7', 800);
    assertTrue(p.player()[3] < x && p.player()[4] > y);
  }
}
