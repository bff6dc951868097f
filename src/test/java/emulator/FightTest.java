package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
  short[] find(Player p, int type) {
    for (short[] s : p.game.sprites) {
      if (s != null && s[0] == type && s[2] == 0) {
        return s;
      }
    }
    return null;
  }

  @Test
  public void enemiesActAndKillsRaiseTheLevel() {
    Player p = new Player();
    p.newGame();
    short[] me = p.player();
    short[] wanderer = find(p, 260);
    short[] spawner = find(p, 261);
    int wx = wanderer[3], wy = wanderer[4];
    // down past the sign until the enemies below come into view and close in
    p.hold(Player.RIGHT, 800);
    p.walk(Player.DOWN, 12000);
    assertTrue(p.game.viewY > 0);
    long end = System.currentTimeMillis() + 45000;
    while (me[54] == 0 && System.currentTimeMillis() < end) {
      p.press(Player.FIRE);
    }
    assertEquals("one kill", 1, me[54]);
    assertTrue(me[46] >= 600);
    // passing the first threshold shows the level-up notice, and fire resumes play
    p.waitState(5, 5000);
    assertEquals(1, me[49]);
    assertTrue(p.game.textLines[0].startsWith("Level up!"));
    p.press(Player.FIRE);
    p.waitState(1, 5000);
    assertTrue("the wanderer moved", wanderer[3] != wx || wanderer[4] != wy);
    assertTrue("the spawner spawned", spawner[8] < 3);
    // the shooter closes in and fires its projectile
    end = System.currentTimeMillis() + 30000;
    while (find(p, 256) == null) {
      assertTrue("no shot", System.currentTimeMillis() < end);
      Player.sleep(20);
    }
    // key 0 spends one special shot, which flies off as type 259
    p.press('0');
    assertEquals(4, me[51]);
    assertTrue(find(p, 259) != null);
  }
}
