package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
  @Test
  public void picksUpDropsAndUsesAnItem() {
    Player p = new Player();
    p.newGame();
    short[] me = p.player();
    p.walkTo(Player.RIGHT, 3, 8 * 16 + 8);
    short potion = me[55];
    assertNotEquals("picked up on touch", -1, potion);
    assertEquals(-1, p.game.sprites[potion][2]);
    // # opens the item grid; 0 drops the item in front of the player and play resumes
    p.walkTo(Player.DOWN, 4, 10 * 16 + 8);
    p.press('#');
    p.waitState(2, 3000);
    assertEquals(55, p.game.cursorSlot);
    p.press('0');
    p.waitState(1, 3000);
    assertEquals(-1, me[55]);
    assertEquals(0, p.game.sprites[potion][2]);
    assertTrue(p.game.sprites[potion][4] > me[4]);
    // walking onto it picks it up again; fire on the grid uses it up
    p.walkTo(Player.DOWN, 4, p.game.sprites[potion][4] - 16);
    assertEquals(potion, me[55]);
    me[17] = 5;
    p.press('#');
    p.waitState(2, 3000);
    p.press(Player.FIRE);
    p.waitState(1, 3000);
    Player.sleep(300);
    assertEquals(-1, me[55]);
    assertNull("used up", p.game.sprites[potion]);
    assertEquals("healed by 10", 15, me[17]);
    // # cycles items, stats and play
    p.press('#');
    p.waitState(2, 3000);
    p.press('#');
    p.waitState(3, 3000);
    p.press('#');
    p.waitState(1, 3000);
    // after a use the game still ends: the bog leads to game over, then the menu
    p.walk(Player.LEFT, 5000);
    p.hold(Player.DOWN, 6000);
    p.waitState(9, 8000);
    assertEquals(2, p.game.transitionType);
    p.waitState(4, 8000);
  }
}
