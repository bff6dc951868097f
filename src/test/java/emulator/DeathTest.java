package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
  @Test
  public void theBogDrainsThePlayerToGameOver() {
    Player p = new Player();
    p.newGame();
    short[] me = p.player();
    p.walk(Player.LEFT, 5000);
    p.hold(Player.DOWN, 6000);
    assertTrue(me[17] <= 0);
    // the game-over screen (image 3, type 2) stays 5 s, then the menu
    p.waitState(9, 5000);
    assertEquals(2, p.game.transitionType);
    assertFalse(GameCanvas.inGame);
    long shown = System.currentTimeMillis();
    p.waitState(4, 8000);
    assertTrue(System.currentTimeMillis() - shown > 4000);
    // Menu on the loading bar leaves no level to continue, and New game then starts again
    p.menu("New game");
    assertEquals(1, p.game.transitionType);
    p.command("Menu");
    assertFalse(p.menuLabels().contains("Continue"));
    p.menu("New game");
    p.waitState(1, 20000);
  }
}
