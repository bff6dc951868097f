package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script VM, the resource reader and the string table, on the game's canvas in its menu. */
public class EngineTest {
  static GameCanvas g;

  @BeforeClass
  public static void start() {
    Player p = new Player();
    p.menuLabels();
    g = p.game;
  }

  static byte[] bytes(int... values) {
    byte[] b = new byte[values.length];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) values[i];
    }
    return b;
  }

  short run(byte[] script) throws Exception {
    g.setSegmentBytes(script);
    g.runFrom(0);
    return g.variables[1];
  }

  @Test
  public void opcodesComputeBranchCallAndReturn() throws Exception {
    // 300 + -2 - 8 = 290, 290 * 2 / 4 = 145, kept in variable 1
    assertEquals(145, run(bytes(19, 44, 1, 35, -2, 0, 35, 8, 1, 35, 2, 33, 35, 4, 34, 23, 1, 15)));
    // 7 > 3 jumps over the store of 1 and stores 2; 7 < 3 falls through
    assertEquals(2, run(bytes(35, 7, 35, 3, 8, 16, 5, 35, 1, 23, 1, 15, 35, 2, 23, 1, 15)));
    assertEquals(1, run(bytes(35, 7, 35, 3, 10, 16, 5, 35, 1, 23, 1, 15, 35, 2, 23, 1, 15)));
    // a 32-bit jump table entry leads to its handler, as the trigger script uses it
    assertEquals(9, run(bytes(12, 3, 0, 0, 0, 0, 0, 0, 35, 9, 23, 1, 15)));
    // call with an argument: the callee doubles its local and returns it, dropping the argument
    assertEquals(42, run(bytes(35, 21, 13, 3, 23, 1, 15, 36, -4, 36, -4, 0, 39, 1)));
    // logical and, or, not on truth values, and bool variables
    assertEquals(-1, run(bytes(35, 1, 35, 0, 28, 35, 1, 27, 22, 5, 0, 20, 5, 0, 23, 1, 15)));
    assertEquals(0, run(bytes(35, 1, 30, 23, 1, 15)));
  }

  @Test
  public void faultsStopTheScript() throws Exception {
    // a division by zero aborts the script at once
    g.runScriptAt(bytes(35, 5, 23, 2, 35, 1, 35, 0, 34, 23, 1, 15), 0);
    assertEquals(5, g.variables[2]);
    assertEquals(0, g.variables[1]);
    g.setSegmentBytes(bytes(15));
    try {
      g.popShort();
      g.popShort();
      fail("underflow");
    } catch (Exception expected) {
    }
    // an event whose offset lies outside the segment runs nothing
    g.sprites = new short[][] { new short[61] };
    g.sprites[0][40] = 100;
    assertFalse(g.triggerSpriteEvent(0, 40, false));
  }

  @Test
  public void stringTablesDecodeEveryLineAndEscapes() {
    String[] s = g.loadStrings(-1);
    for (int i : new int[] { 0, 1, 2, 3, 4, 5, 7, 8, 10, 11, 12, 14, 15, 16, 17, 20, 21, 22, 23, 24, 25,
        26, 29, 30, 32, 33, 34, 35, 37, 38, 60, 61, 62, 63, 64, 66, 67, 68, 71, 72, 74, 75 }) {
      assertTrue("string " + i, s[i].length() > 0);
    }
    assertTrue(s[30].contains("\u00a9 2026|"));
    assertEquals("", s[6]);
    assertEquals("The door above leads to the cellar. Find the exit there.", g.loadStrings(0)[1]);
  }

  @Test
  public void indexedFilesReadEntriesInAnyOrder() {
    assertEquals(7, g.getEntryCount(2));
    assertEquals(2, g.countEntries(0));
    g.openIndex(2);
    byte[] pack1 = g.readIndexedEntry(2, 4, 0);
    byte[] pack0 = g.readIndexedEntry(2, 0, 0);
    g.closeIndex();
    assertArrayEquals(bytes(1), pack1);
    assertArrayEquals(bytes(2), pack0);
    assertEquals(0, g.readIndexedEntry(2, 0, 1).length);
    // the spawn and drop tables pick by cumulative weight, and -1 is no sprite
    g.frameData = new byte[][] { bytes(0, 1, 1, 1), bytes(0, 1, -1, 1) };
    assertEquals(257, g.findSpriteFrame(0));
    assertEquals(-1, g.findSpriteFrame(1));
  }

  @Test
  public void namesAreCheckedAndEncodedForTheServer() {
    assertFalse(g.isValidName("ab"));
    assertFalse(g.isValidName("a+b"));
    assertTrue(g.isValidName(" Al-x_ 9. "));
    assertEquals("ALcnXca9", g.encodeName("al-x 9"));
  }
}
