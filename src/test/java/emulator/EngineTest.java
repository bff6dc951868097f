package emulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;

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
    // a division by zero aborts the script, and the segment it ran over comes back
    byte[] segment = bytes(15);
    g.setSegmentBytes(segment);
    g.runScriptAt(bytes(35, 5, 23, 2, 35, 1, 35, 0, 34, 23, 1, 15), 0);
    assertSame(segment, g.segments[g.segment]);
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
    // a stream that hands out one byte a call still gives the whole entry
    byte[] level = g.readIndexedEntry(2, 1, 0);
    g.openIndex(2);
    final InputStream in = g.indexStream;
    g.indexStream = new InputStream() {
      public int read() throws IOException {
        return in.read();
      }

      public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, Math.min(len, 1));
      }

      public long skip(long n) throws IOException {
        return in.skip(Math.min(n, 1));
      }
    };
    assertArrayEquals(level, g.readIndexedEntry(2, 1, 0));
    g.closeIndex();
    // the spawn and drop tables pick by cumulative weight, and -1 is no sprite
    g.frameData = new byte[][] { bytes(0, 1, 1, 1), bytes(0, 1, -1, 1) };
    assertEquals(257, g.findSpriteFrame(0));
    assertEquals(-1, g.findSpriteFrame(1));
  }

  @Test
  public void spritesDieAtNoHealthAndSpawnersDrawingNoneGoOn() {
    // a hit that leaves exactly 0 without a stagger animation removes the target and counts
    short[] attacker = new short[61];
    short[] target = new short[61];
    target[1] = 3;
    target[13] = -1;
    target[17] = 5;
    target[18] = 20;
    target[40] = -1;
    target[42] = -1;
    g.sprites = new short[][] { attacker, target };
    g.globalState = attacker;
    g.playerSprite = 0;
    g.currentSprite = 0;
    g.currentSpriteData = attacker;
    g.damageSprite((short) 1, 5, false);
    assertEquals(0, target[42]);
    assertEquals(1, attacker[54]);
    // a spawner whose table draws no sprite spawns nothing and counts down to its next try
    short[] spawner = new short[61];
    spawner[20] = 3;
    spawner[5] = 1;
    spawner[43] = -1;
    spawner[8] = 3;
    spawner[7] = 100;
    g.sprites[1] = spawner;
    g.currentSprite = 1;
    g.currentSpriteData = spawner;
    g.frameData = new byte[][] { bytes(0, 1, -1, 1) };
    g.stepSpriteAI(1, 40);
    assertEquals(3, spawner[8]);
    assertEquals(60, spawner[7]);
  }

  @Test
  public void namesAreCheckedAndEncodedForTheServer() {
    assertFalse(g.isValidName("ab"));
    assertFalse(g.isValidName("a+b"));
    assertTrue(g.isValidName(" Al-x_ 9. "));
    assertEquals("ALcnXca9", g.encodeName("al-x 9"));
  }
}
