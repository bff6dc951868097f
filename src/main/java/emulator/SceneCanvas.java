/*
 * Runs a small stack-based bytecode interpreter and a sprite engine on one MIDP canvas. Scripts
 * are byte arrays placed in segments, and runFrom executes opcodes until pc leaves the segment.
 * Sprites run their handlers through triggerSpriteEvent, which points the interpreter at a handler
 * offset with currentSprite and variables[255] set to that sprite. Each frame, updateSprites
 * drives timers, movement (stepSpriteAI, moveSpriteTo), contact checks (findSpritesAt) and damage
 * (damageSprite), then sorts visibleSprites by y for paintSprites. Many methods work on the shared
 * currentSprite and currentSpriteData rather than a parameter, so helpers that switch them, such
 * as triggerSpriteEvent and spawnSprite, put both back before returning. Resources come from
 * indexed .bin files, and text can be fetched over HTTP either directly or through a queued fetch
 * thread.
 */
package emulator;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneCanvas extends Canvas implements Runnable {
  public String[] imagePaths = { null, "/vel.jpg", null, null, "/inv.png", "/inv2.png" };

  public String[] assetNames = {};
  public String[] stringTable = {};
  public volatile Thread mainThread = null;

  public final BoidsMIDlet midlet;
  public final Display display;

  public SceneCanvas(BoidsMIDlet midlet, Display display) {
    this.midlet = midlet;
    this.display = display;
  }
  /**
   * Static, so all canvases draw from one sequence through randomBelow.
   */
  public static Random random = new Random();
  /**
   * Cell size in the same units as sprite coordinates: moveSpriteTo probes this far for a gap,
   * grid-aligned spawns sit cellSize - 2 apart, and forward sight boxes subtract it from their
   * length.
   */
  public int cellSize;
  /**
   * Counts consecutive player strikes that hit; the player branch of stepSpriteAI raises damage on
   * the first and second, and resets the count on the third and on any hit made outside the strike
   * state.
   */
  public int stepCounter;
  /**
   * Read by the player branch of stepSpriteAI: 0 to 3 step left, right, up and down by one unit, 4
   * to 7 step diagonally, and -1 or any other value leaves the sprite in place. Volatile, so a
   * write from another thread is seen by the update loop.
   */
  public volatile int moveDirection = -1 ;
  /**
   * Set to request a player strike; stepSpriteAI performs the strike or, with nothing to hit, a
   * use action, then clears it.
   */
  public boolean pathRequested;
  /**
   * Set to request that the player spawn globalState[52]; honoured once while globalState[51] is
   * positive, and cleared afterwards in every case.
   */
  public boolean actionPending;
  public static final boolean enabledFlag = true;
  public static final boolean disabledFlag = false;

  /**
   * Absolute script address of each segment's first byte. Jump and call targets are formed as
   * segmentBase[segment] + pc + offset, and pushFrame saves return addresses in the same absolute
   * form.
   */
  public int[] segmentBase = { 0, 0 };
  /**
   * True once loadSegment or loadChunk has filled that segment; loadChunk fetches again when this
   * is false, even if the base matches.
   */
  public boolean[] segmentLoaded = { false, false };

  /**
   * Read position in segments[segment]; readByte advances it, and runFrom stops once it leaves the
   * range 0 to the segment length.
   */
  public int pc;
  public byte[][] segments;
  /**
   * Index into segments and segmentBase of the segment being executed and read.
   */
  public byte segment;
  /**
   * Absolute address just past the last script byte. It is set when a chunk shorter than 1024
   * bytes arrives, and loadChunk fetches nothing at or beyond it; resetVm sets it to
   * Integer.MAX_VALUE.
   */
  public int segmentEnd;
  /**
   * When set, runScriptAt returns without running anything.
   */
  public boolean offlineMode;
	public String sessionToken;
  /**
   * Operand and call stack of 512 shorts, built by resetVm; stackTop is -1 when the stack is empty
   * and at most 511.
   */
  public short[] stack;
  public int stackTop;
  /**
   * Stack index of the first local of the running call. The three slots just below it hold the
   * return address high word, the low word and the caller's frameBase, which the return opcodes 15
   * and 39 pop in reverse.
   */
  public int frameBase;
  /**
   * 256 script variables; slot 255 holds the id of the sprite whose handler is running, written by
   * updateSprites and triggerSpriteEvent.
   */
  public short[] variables;
  /**
   * 2048 flags packed eight per byte; flag n lives in byte n >> 3 at bit n & 7.
   */
  public byte[] boolVars;

  /**
   * Non-null while a queued fetch thread exists; isFetching and waitFetches poll it, and
   * queueFetch starts a thread only when it is null.
   */
  public volatile Thread fetchThread = null;
  /**
   * queueFetch in blocking mode and waitFetches enter and leave this monitor, so each waits while
   * another thread holds it.
   */
  public Object fetchLock = new Object();
  /**
   * Parallel to pendingIds: queueFetch grows both by one per non-blocking request, so index i of
   * each describes the same request.
   */
  public String[] pendingUrls = new String[0];
  /**
   * Text of the latest blocking fetch, or of a loadSegment call whose id is not a segment load.
   */
  public String lastResponse;
  public long[] pendingIds = new long[0];
  /**
   * Number of body characters fetchText has collected so far, updated after each appended
   * character.
   */
  int responseLength;

  /**
   * Number of non-null entries in sprites: allocSprite adds one per new record and freeSprite
   * removes one.
   */
  public byte spriteCount = 0;

  /**
   * Sprite records indexed by id, each a short array copied from spriteTypeData. Fields used here
   * include [1] category, [2] layer (-1 hides), [3] and [4] centre x and y in half pixels, [9] and
   * [10] width and height in half pixels, [11] movement direction, [12] facing, [13] animation
   * set, [14] frame, [15] frame timer, [16] image, [17] the points that damage and terrain reduce,
   * [18] their full value, [19] animation state, [20] AI mode, and [42] removal marker (-1 while
   * alive).
   */
  public short[][] sprites = new short[10][];
  /**
   * Length of visibleSprites after the last updateSprites; spawnSprite also increments it when it
   * appends a sprite.
   */
  public byte visibleCount = 0;
  /**
   * Ids of sprites whose layer is not -1, sorted by ascending y after each update, so sprites
   * lower on screen are painted last.
   */
  public short[] visibleSprites = new short[0];
  /**
   * Category values of the lists in typeSpriteLists at the same index; 0 marks a free slot.
   * registerSpriteType grows both arrays by five together.
   */
  public short[] typeIds = new short[5];
  /**
   * For each category, the ids of its sprites stored as bytes and read back with & 0xff, so ids 0
   * to 255 fit.
   */
  public byte[][] typeSpriteLists = new byte[5][];
  /**
   * Animation data indexed [set][state][facing]; each frame is a byte pair of image index and
   * duration, and the duration is multiplied by 8 into field [15].
   */
  public byte[][][][] spriteFrames;
  public int frameCounter;
  public int ticksLeft;
  public short pendingSprite;
  /**
   * Id of the sprite being processed. Most sprite helpers read currentSpriteData instead of taking
   * the record as a parameter, so both fields must name the same sprite.
   */
  public short currentSprite;
  public short[] currentSpriteData;
  /**
   * Id of the sprite driven by input (AI mode 1000); code here reads its position from
   * globalState[3] and [4].
   */
  public short playerSprite;
  /**
   * Shared game state, read with the sprite field layout for the player ([2] layer, [3] and [4]
   * position, [9] and [10] size, [19] state). It also holds [25], the step period given to sinking
   * sprites; [44] and [53], attack values; [46] score; [49] level; [51] and [52], spawn count and
   * type; [54], a defeat counter; and [55] to [60], a six-entry sprite queue.
   */
  public short[] globalState;

  /**
   * Ids found by the last contact or sight check in updateSprites.
   */
  public byte[] hitIds;
  /**
   * Player position copied at the start of each updateSprites, before any sprite moves.
   */
  short[] playerSnapshot = new short[]{ 0, 0 };
  /**
   * Position that spawnSprite writes into globalState[3] and [4] when asked to spawn the player.
   */
  int[] playerPos = new int[]{ 0, 0 };
  short screenWidth;
  short startCol;
  short viewWidth;
  short viewHeight;
  short viewEnd;
  short spawnDelay;
  short moveCounter;
  short spriteLimit;
  short lastTouch;
  short mapRows;
  public byte[][] frameData;
  /**
   * Unit (dx, dy) pairs for directions 0 to 7: 0 up, 1 up-right, 2 right, 3 down-right, 4 down, 5
   * down-left, 6 left, 7 up-left. This is the same numbering pickDirection returns.
   */
  public short[] directionOffsets = new short[]{ 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };

  public int viewX;
  public int viewY;
  short screenHeight;
  short screenCols;
  short screenRows;
  short mapHeight;
  short halfViewWidth;
  short halfViewHeight;
  short viewTileCols;
  short viewTileRows;
  public int drawOffsetX;
  public int drawOffsetY;
  /**
   * The health shown by the status bar, one step a frame toward globalState[17].
   */
  public int shownHealth;
  public int pauseTicks = 0;
  public int scrollOffset = 0;


  Image[] images;

  /**
   * Top-left anchor, so paintSprites passes each sprite's top-left corner.
   */
  public static int drawAnchor = Graphics.LEFT | Graphics.TOP;

  short mapCols;
  short tileRows;
  short mapWidth;
  short scrollLimit;
  /**
   * Sprite templates: allocSprite builds type t (256 or more) by copying spriteTypeData[t - 256].
   */
  public short[][] spriteTypeData;

  /**
   * Score thresholds, divided by 10 to fit in a short. addScore levels up when globalState[46]
   * exceeds the entry after the current level, and the final Short.MAX_VALUE can never be
   * exceeded.
   */
  public static final short[] levelScores = new short[]{ 0, 5000/10, 10000/10, 20000/10,
      35000/10, 50000/10, 75000/10, 100000 /10, 130000 /10, 160000 /10, Short.MAX_VALUE };
  /**
   * Value that onLevelUp writes into globalState[17] and [18], indexed by the new level.
   */
  public static final short[] levelTimes = new short[]{ 20, 25, 30, 35, 45, 55, 65, 75, 80,
      99  };
  public short gameStatus = 0;
  /**
   * Set by freeSprite when asked to free sprite 0, which it never removes.
   */
  public boolean quitRequested;
  /**
   * Up to five status icons, with -1 marking a free entry. Each holds a sprite's image index, or a
   * negative code such as -3 after a defeat or -4 when the queue is full.
   */
  int[] slotIcons = new int[5];
  /**
   * Time left for each icon; addToSlots sets it to 2048.
   */
  int[] slotTimers = new int[5];
  int usedSlots = 0;

  public boolean errorShown = false;

  /**
   * Whether the last wrapIndex call wrapped around.
   */
  public boolean wrapped;
  public int[] powersOfTen = new int[]{ 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000 };
  /**
   * Clip rectangle stored by saveClip for restoreClip.
   */
  int clipX;
  int clipY;
  int clipW;
  int clipH;
  /**
   * Rectangle last set by setClipRect; intersectClipRect clips against it.
   */
  int clipOriginX;
  int clipOriginY;
  int clipOriginW;
  int clipOriginH;
  /**
   * Start offset of each entry in the open resource file, followed by a final end offset. Entry i
   * spans indexOffsets[i] up to indexOffsets[i + 1], so there are length - 1 entries.
   */
  public int[] indexOffsets;
  public InputStream indexStream;
  /**
   * Bytes consumed from indexStream so far, or -1 when no file is open; readIndexedEntry skips
   * forward from here.
   */
  public int indexPos = -1;
  /**
   * Resource number of the open file, or -1 after closeIndex.
   */
  public int indexId;
  /**
   * Resource number n opens /resourceNames[n].bin.
   */
  public String[] resourceNames = { "ANIMATIONS", "ICON", "LEVEL", "OBJECT",
      "PROBABILITY", "SPRITE", "TEXT", "TILES", "TRIGGERS" };

  /**
   * Opens the file only when it is not already open for this index, and in that case closes it
   * again afterwards, so an open sequential read is left undisturbed.
   */
  public int getEntryCount(int index) {
    boolean tempState = false;
    if (indexStream == null || indexPos == -1 || index != indexId) {
      closeIndex();
      openIndex(index);
      tempState = true;
    }
    // The last offset marks the end of the final entry, hence the minus one; a failed open leaves
    // indexOffsets null and this line throws.
    int ret = indexOffsets.length - 1;
    if (tempState) {
      closeIndex();
    }

    return ret;
  }

  /**
   * Pops the top word; on an empty stack (stackTop -1) it raises Stack underflow instead of
   * reading index -1.
   */
  public short popShort() throws Exception {
    if (stackTop < 0) {
      throw new Exception("Stack underflow");
    }
    return stack[stackTop--];
  }

  /**
   * Stores value truncated to 16 bits, so 70000 is stored as 4464. Index 511 is the last slot of
   * the 512-entry stack, so a push when it is full raises Stack overflow.
   */
  public void pushShort(int value) throws Exception {
    if (stackTop >= 511) {
      throw new Exception("Stack overflow");
    }
    stack[++stackTop] = (short) value;
  }

  /**
   * Any nonzero word counts as true; the & 0xFFFF only widens the value.
   */
  public boolean popBool() throws Exception {
    if (stackTop < 0) {
      throw new Exception("Stack underflow");
    }
    return (stack[stackTop--] & 0xFFFF) != 0;
  }

  /**
   * True is stored as 65535, with all bits set, so the bitwise invert of opcode 5 turns it into 0
   * and back.
   */
  public void pushBool(boolean value) throws Exception {
    pushShort(value ? 65535 : 0);
  }

  /**
   * Pushes the absolute return address as its high then low 16 bits, then the caller's frameBase,
   * and starts the new frame just above them; for address 0x12345 the words are 1 and 0x2345. It
   * is called after the call operand is read, so the saved address is that of the next
   * instruction.
   */
  public void pushFrame() throws Exception {
    pushShort(((segmentBase[segment] + pc) >> 16));
    pushShort(((segmentBase[segment] + pc) & 65535));
    pushShort(frameBase);
    frameBase = stackTop + 1;
  }

  /**
   * Builds a bottom frame whose return address words are both 65535. Return rebuilds them as
   * 0xFFFF + (0xFFFF << 16), which overflows to -1, so pc turns negative and the loop in runFrom
   * ends.
   */
  public void pushCallMarker() throws Exception {
    pushShort(65535);
    pushShort(65535);
    pushShort(frameBase);
    frameBase = stackTop + 1;
  }


  /**
   * Decodes one opcode at pc and executes it. Binary operations pop the right operand and combine
   * it into the left one in place; comparisons leave 65535 for true and 0 for false. Opcodes
   * without a case consume only their own byte and do nothing.
   */
  public void executeOp() throws Exception {
    byte cmd = readByte();
    switch (cmd) {
      case 0: { // add
        short operand = popShort();
        stack[stackTop] += operand;
        break;
      }
      case 1: { // subtract
        short operand = popShort();
        stack[stackTop] -= operand;
        break;
      }
      case 2: { // and
        short operand = popShort();
        stack[stackTop] &= operand;
        break;
      }
      case 3: { // or
        short operand = popShort();
        stack[stackTop] |= operand;
        break;
      }
      case 4: { // xor
        short operand = popShort();
        stack[stackTop] ^= operand;
        break;
      }
      case 5: // invert
        stack[stackTop] = (short) ~stack[stackTop];
        break;
      case 6: { // equals
        short operand = popShort();
        stack[stackTop] = (short) (stack[stackTop] == operand ? 65535 : 0);
        break;
      }
      case 7: { // greater or equal
        short operand = popShort();
        stack[stackTop] = (short) (stack[stackTop] >= operand ? 65535 : 0);
        break;
      }
      case 8: { // greater
        short operand = popShort();
        stack[stackTop] = (short) (stack[stackTop] > operand ? 65535 : 0);
        break;
      }
      case 9: { // less or equal
        short operand = popShort();
        stack[stackTop] = (short) (stack[stackTop] <= operand ? 65535 : 0);
        break;
      }
      case 10: { // less
        short operand = popShort();
        stack[stackTop] = (short) (stack[stackTop] < operand ? 65535 : 0);
        break;
      }
      case 11: // relative jump, 8-bit offset
        // readByte sign-extends, so the offset reaches from -128 to 127, counted from the byte
        // after the operand.
        jumpTo(readByte() + segmentBase[segment] + pc);
        break;
      case 12: // relative jump, 32-bit offset
        jumpTo(readInt() + segmentBase[segment] + pc);
        break;
      case 13:
      case 14: { // call
        // The offset is read before pushFrame, so the saved return address points past it; opcode
        // 13 takes a signed byte and opcode 14 a 32-bit offset.
        int jump = cmd == 13 ? readByte() : readInt();
        pushFrame();
        jumpTo(jump + segmentBase[segment] + pc);
        break;
      }
      case 15:
      case 39: { // return, optionally dropping arguments
        // Any word above the saved frameBase slot at frameBase - 1 counts as a return value; only
        // the top word is kept.
        boolean returnValue = frameBase - 1 < stackTop;
        short r = 0;
        if (returnValue) {
          r = popShort();
        }
        byte toPop = 0;
        if (cmd == 39) {
          // Opcode 39 also discards this many words: the arguments the caller pushed below the
          // frame header.
          toPop = readByte();
        }
        frameBase = popShort();
        // Java evaluates operands left to right, so the first pop is the low word and the second
        // the high word, mirroring pushFrame.
        jumpTo((popShort() & 0xFFFF) + ((popShort() & 0xFFFF) << 16));
        stackTop -= toPop;
        if (returnValue) {
          // The return value is pushed after the frame and the arguments are gone, so it lands
          // where the caller expects its result.
          pushShort(r);
        }
        break;
      }
      case 16: { // jump if true, 8-bit offset
        byte branchOffset = readByte();
        // Any nonzero word, not only 65535, takes the branch.
        if (popShort() != 0) {
          jumpTo(segmentBase[segment] + pc + branchOffset);
        }
        break;
      }
      case 17: { // jump if false, 8-bit offset
        byte branchOffset = readByte();
        if (popShort() == 0) {
          jumpTo(segmentBase[segment] + pc + branchOffset);
        }
        break;
      }
      case 19: // push 16-bit constant
        pushShort(readShort());
        break;
      case 20: // load bool variable
        // Bool variables take a 16-bit index; plain variables take an unsigned byte, 0 to 255.
        pushBool(getBoolVar(readShort()));
        break;
      case 21: // load variable
        pushShort(getVar(readByte() & 0xFF));
        break;
      case 22: // store bool variable
        setBoolVar(readShort(), popBool());
        break;
      case 23: // store variable
        setVar(readByte() & 0xFF, popShort());
        break;
      case 24: // native call
        // Passes a one-byte command to onScriptCall, which does nothing in this class.
        onScriptCall(readByte());
        break;
      case 25: { // event with inline payload
        // After the opcode come four header bytes (two single bytes, then a 16-bit length) and
        // then the payload. jumpTarget is computed before the header is read, so execution resumes
        // past the payload: with pc 11 after the opcode and length 6, it continues at 11 + 4 + 6 =
        // 21.
        int jumpTarget = segmentBase[segment] + pc + 4;
        short length;
        onScriptEvent(readByte(), readByte(), length = readShort());
        jumpTo(jumpTarget + length);
        break;
      }
      case 27: { // logical and
        // The right operand is popped first because it is on top of the stack.
        boolean right = popBool();
        pushBool(popBool() && right);
        break;
      }
      case 28: { // logical or
        boolean right = popBool();
        pushBool(popBool() || right);
        break;
      }
      case 29: { // logical xor
        boolean right = popBool();
        boolean left = popBool();
        // True when exactly one operand is true.
        pushBool(left && !right || !left && right);
        break;
      }
      case 30: // logical not
        pushBool(!popBool());
        break;
      case 31: { // jump if true, 32-bit offset
        int branchOffset = readInt();
        if (popShort() != 0) {
          jumpTo(segmentBase[segment] + pc + branchOffset);
        }
        break;
      }
      case 32: { // jump if false, 32-bit offset
        int branchOffset = readInt();
        if (popShort() == 0) {
          jumpTo(segmentBase[segment] + pc + branchOffset);
        }
        break;
      }
      case 33: { // multiply
        short operand = popShort();
        stack[stackTop] *= operand;
        break;
      }
      case 34: { // divide
        short operand = popShort();
        // Integer division that truncates toward zero; a zero operand throws ArithmeticException
        // out of runFrom.
        stack[stackTop] /= operand;
        break;
      }
      case 35: // push 8-bit constant
        pushShort(readByte());
        break;
      case 36: // load local
        // Locals are addressed by a signed byte offset from frameBase.
        pushShort(stack[frameBase + readByte()]);
        break;
      case 37: // store local
        stack[frameBase + readByte()] = popShort();
        break;
      case 38: // allocate locals
        // Reserves locals by raising stackTop; the reserved slots keep whatever values they held.
        stackTop += readByte();
        break;
      default:
        break;
    }

  }

  public void onScriptEvent(int targetEvent, int eventCount, int byteCount) {
  }

  public void onScriptCall(int cmd) throws Exception {
  }

  /**
   * Reads with no bounds check: reading past the segment throws ArrayIndexOutOfBoundsException to
   * the caller of runFrom.
   */
  public byte readByte() {
    return segments[segment][pc++];
  }

  /**
   * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234.
   */
  public short readShort() {
    return (short) ((readByte() & 0xFF) + ((readByte() & 0xFF) << 8));
  }

  /**
   * Little-endian 32-bit read, least significant byte first.
   */
  public int readInt() {
    return (readByte() & 0xFF) + ((readByte() & 0xFF) << 8)
        + ((readByte() & 0xFF) << 16) + ((readByte() & 0xFF) << 24);
  }

  public void jumpTo(int instruction) {
    pc = instruction;
  }

  /**
   * Gives the interpreter a fresh stack, variables and flags, and two empty segments with base 0.
   * It also removes the end limit that loadChunk checks.
   */
  public void resetVm(boolean offline) {
    segments = new byte[2][0];
    segmentEnd = Integer.MAX_VALUE;
    pc = 0;
    stack = new short[512];
    stackTop = -1;
    variables = new short[256];
    boolVars = new byte[256];
    offlineMode = offline;
    segmentBase[1] = 0;
    segmentBase[0] = 0;
    segmentLoaded[1] = false;
    segmentLoaded[0] = false;
  }

  /**
   * The call marker makes the outermost return set pc to -1, and running off the end of the
   * segment also stops the loop. Exceptions from opcodes pass to the caller.
   */
  public void runFrom(int start) throws Exception {
    pushCallMarker();
    jumpTo(start);

    while (pc < segments[segment].length && pc >= 0) {
      executeOp();
    }

  }

  public void runScriptAt(byte[] script, int pos) {
    // setSegmentBytes resets the whole VM, so variables, flags and the stack do not carry into
    // or out of the script, even when it fails.
    byte[] currentData = segments[segment];
    try {
      // Offline mode returns here, before anything is replaced, so the current segment stays as it
      // was.
      if (offlineMode) {
        return;
      }
      setSegmentBytes(script);
      runFrom(pos);
    } catch (Exception ex) {
    }
    // Reinstalls the previous bytes after the script either finishes or fails.
    setSegmentBytes(currentData);
  }

  /**
   * Flag 13, for example, is byte 1 with mask 0x20. An index outside 0 to 2047 becomes an
   * Exception that names the index.
   */
  public boolean getBoolVar(int id) throws Exception {
    try {
      int index = id >> 3;
      int mask = 1 << (id & 7);
      return (boolVars[index] & mask) == mask;
    } catch (Exception ex) {
      throw new Exception("getBoolVariable: Invalid bool variable index: " + id);
    }
  }

  /**
   * Sets or clears only the one bit, leaving the other seven flags in that byte alone.
   */
  public void setBoolVar(int id, boolean data) throws Exception {
    try {
      int index = id >> 3;
      int mask = 1 << (id & 7);
      if (data) {
        boolVars[index] |= mask;
      } else {
        boolVars[index] &= ~mask;
      }
    } catch (Exception ex) {
      throw new Exception(
          "setBoolVariable: Invalid bool variable index: " + id + ", value " + data);
    }
  }

  /**
   * An out-of-range index is rethrown with a message that names the index.
   */
  public short getVar(int id) throws Exception {
    try {
      return variables[id];
    } catch (Exception ex) {
      throw new Exception("getVariable: Invalid variable index: " + id);
    }
  }

  /**
   * Stores the value truncated to a short.
   */
  public void setVar(int id, int data) throws Exception {
    try {
      variables[id] = (short) data;
    } catch (Exception ex) {
      throw new Exception("setVariable: Invalid variable index: " + id + ", value " + data);
    }
  }


  public boolean isFetching() {
    return fetchThread != null;
  }


  /**
   * Reads an HTTP body one byte at a time, casting each to a char, up to a limit of 1024. A number
   * before the first '^' replaces that limit and is dropped from the text, so "5^hello world"
   * yields "hello". An unparsable prefix is dropped and the limit stays 1024, a '^' with nothing
   * before it is skipped, and later '^' characters are kept. Any exception gives an empty string.
   */
  public String fetchText(String url) {
    HttpConnection hc;
    InputStream in;
    int len = 1024;
    boolean lengthRead = false;
    String text = "";
    try {
      int ch;
      hc = (HttpConnection) Connector.open(url);
      in = hc.openInputStream();
      StringBuffer body = new StringBuffer();
      while (body.length() < len && (ch = in.read()) != -1) {
        // a leading number terminated by '^' gives the expected body length
        if (ch == '^' && !lengthRead) {
          if (body.length() > 0) {
            try {
              len = Integer.parseInt(body.toString());
              lengthRead = true;
            } catch (Exception ex) {
              lengthRead = true;
            }
            body.setLength(0);
          }
        } else {
          body.append((char) ch);
          responseLength = body.length();
        }
      }

      text = body.toString();
      in.close();
      hc.close();
    } catch (Exception ex) {
      text = "";
    }

    return text;
  }

  /**
   * Requests that do not start with http get a fixed host and path prepended. With block set, the
   * fetch runs on the calling thread once fetchLock is free, and the text is returned and kept in
   * lastResponse. Otherwise the URL and id are appended to the pending lists, a minimum-priority
   * thread running this canvas's run is started if none exists, and null is returned.
   */
  public synchronized String queueFetch(String url, long id, boolean block) {
    if (!url.startsWith("http")) {
      url = "http://www.game-host.example/midp6/rotk.php" + url;
    }
    if (block) {
      synchronized (fetchLock) {
      }
      return lastResponse = fetchText(url);
    }

    int s;
    String[] oldS;
    long[] oldL;
    s = pendingUrls.length;
    oldS = pendingUrls;
    pendingUrls = new String[s + 1];
    System.arraycopy(oldS, 0, pendingUrls, 0, s);
    pendingUrls[s] = url;
    oldL = pendingIds;
    pendingIds = new long[s + 1];
    System.arraycopy(oldL, 0, pendingIds, 0, s);
    pendingIds[s] = id;

    if (fetchThread == null) {
      fetchThread = new Thread(this);
      fetchThread.setPriority(Thread.MIN_PRIORITY);
      fetchThread.start();
    }
    return null;
  }

  /**
   * Spins until fetchThread becomes null, passing through fetchLock on each turn, so it blocks the
   * caller for as long as queued fetches run.
   */
  public void waitFetches() {
    while (fetchThread != null) {
      synchronized (fetchLock) {
      }
    }
  }

  /**
   * The top byte of id picks the action. Kind 0 loads a script segment: bits 48 to 55 name the
   * segment and the low 32 bits give its base address, so 0x0001000000000400 fills segment 1 with
   * base 1024. A body under 1024 bytes is the last chunk and sets segmentEnd. Any other kind
   * stores the text in lastResponse.
   */
  public void loadSegment(long id, String urlResponse) {
    switch ((byte) (id >> 56)) {
      case 0: {
        byte index = (byte) (id >> 48 & 255);
        segmentBase[index] = (int) id;
        segments[index] = urlResponse.getBytes();
        if (segments[index].length < 1024) {
          segmentEnd = segmentBase[index] + segments[index].length;
        }
        segmentLoaded[index] = true;
        break;
      }

      default:
        lastResponse = urlResponse;
        break;
    }
  }

  /**
   * Fetches 1024 script bytes starting at absolute address target into targSegment, with a
   * blocking request. It does nothing when target is at or past segmentEnd, when the segment
   * already holds that base, or when flush is false. Afterwards pc restarts at 0, the first byte
   * of the new chunk.
   */
  private void loadChunk(int targSegment, int target, boolean flush) {
    if (target < segmentEnd && (segmentBase[targSegment] != target || !segmentLoaded[targSegment]) && flush) {
      segments[targSegment] = queueFetch(
          "get?f="
              + sessionToken + "&b=" + target + "&l=" + 1024,
          -1L, true).getBytes();
      if (segments[targSegment].length < 1024) {
        segmentEnd = target + segments[targSegment].length;
      }
      segmentBase[targSegment] = target;
      segmentLoaded[targSegment] = true;
      pc = 0;
    }
  }

  /**
   * Makes script the current segment and runs it from offset 0; the event handlers of
   * triggerSpriteEvent then run in it.
   */
  public void runScript(byte[] script) {
    // Failures inside the script are swallowed; the interpreter keeps whatever state the script
    // had reached.
    try {
      setSegmentBytes(script);
      runFrom(0);
    } catch (Exception ex) {
    }
  }

  /**
   * Resets the whole interpreter before installing the bytes, so pc, the stack and variables never
   * carry over between scripts.
   */
  public void setSegmentBytes(byte[] script) {
    resetVm(false);
    segments[segment] = script;
  }

  /**
   * Makes a weighted random pick from frameData[type]. table[1] is the total weight, and from
   * index 2 come pairs of result and cumulative threshold. A draw below table[1] selects the first
   * pair whose threshold reaches it, and the result plus 256 is a template type for allocSprite.
   * With table[1] 10 and pairs (4, 3) and (5, 10), draws 0 to 3 give 260 and draws 4 to 9 give
   * 261. A result of -1, or running past the table, gives -1.
   */
  public short findSpriteFrame(int type) {
    byte[] table = frameData[type];
    int rand = randomBelow(table[1]);
    int pos;
    for (pos = 3; pos < table.length && (table[pos] & 255) < rand; pos += 2) {
    }
    return (short) (pos < table.length && table[pos - 1] != -1
        ? ((table[pos - 1] & 255) + 256)
        : -1);
  }

  /**
   * Advances every sprite by delTime in id order: it removes marked sprites, runs timed step
   * handlers and AI, applies terrain drain, a one-shot timer, contact and sight checks, and
   * animation, then rebuilds visibleSprites and sorts it by y. Any exception silently stops the
   * rest of the update.
   */
  public void updateSprites(int delTime) {
    try {
      playerSnapshot[0] = globalState[3];
      playerSnapshot[1] = globalState[4];
      short[] newSprites = new short[spriteCount];
      byte visi = 0;
      for (currentSprite = 0; currentSprite < sprites.length; currentSprite++) {
        currentSpriteData = sprites[currentSprite];
        if (isSpriteEmpty(currentSprite)) {
          continue;
        }
        // Lets scripts read which sprite is being processed.
        variables[255] = currentSprite;

        // A [42] other than -1 marks the sprite for removal and holds the remover's id or -2. The
        // [41] handler runs first and may clear the mark, which is why it is tested again below.
        if (currentSpriteData[42] != -1) {
          if (currentSpriteData[41] != -1) {
            triggerSpriteEvent(currentSprite, 41, false);
          }
          // Category 4 sprites leave no drop. A category 3 sprite removed by the player with no
          // fixed drop in [43] draws one from probability table 1.
          if (currentSpriteData[1] != 4) {
            short drop = currentSpriteData[43];
            if (drop == -1 && currentSpriteData[1] == 3 && currentSpriteData[42] == playerSprite) {
              drop = findSpriteFrame(1);
            }
            if (drop != -1) {
              allocSprite(drop, currentSpriteData[2], currentSpriteData[3],
                  currentSpriteData[4]);
            }
          }
          // With dismiss true, a queued copy of this sprite counts as taken by the player rather
          // than being respawned.
          dequeueSprite(currentSprite, true);
          if (currentSpriteData[1] == 4) {
            addToSlots(currentSprite);
          }
          if (currentSpriteData[42] != -1) {
            freeSprite(currentSprite);
            continue;
          }
        }
        // Layer -1 means hidden, for example while the sprite is held in the queue, so such
        // sprites are not drawn.
        if (currentSpriteData[2] != -1) {
          newSprites[visi++] = currentSprite;
        }
        // [24] names a step handler and [20] an AI mode; either one makes the sprite take a step
        // each time the countdown [26] falls below zero.
        if (currentSpriteData[24] != -1 || currentSpriteData[20] != -1) {
          if (currentSpriteData[26] >= 0) {
            currentSpriteData[26] -= delTime;
          }
          // catch up on at most three missed steps per update
          byte k = 3;
          while ((currentSpriteData[26] < 0) && (k-- > 0)) {

            if (currentSpriteData[24] != -1) {
              triggerSpriteEvent(currentSprite, 24, false);
            }

            if (currentSpriteData[20] != -1) {
              stepSpriteAI(currentSprite, delTime);
              if (currentSpriteData[38] != -1 && currentSpriteData[3] == currentSpriteData[5]
                  && currentSpriteData[4] == currentSpriteData[6]) {
                triggerSpriteEvent(currentSprite, 38, false);
              }
            }

            // Adding the period [25] instead of resetting the countdown keeps the average rate:
            // with period 100 and the countdown at -250, three steps bring it to 50.
            currentSpriteData[26] += currentSpriteData[25];

            // Terrain drain applies only to categories 1 and 3 on tile kind 1 (ignoring the 0x80
            // bit), while [17] is positive and the sprite is not already sinking.
            if (currentSpriteData[1] != 1 && currentSpriteData[1] != 3
                || (getTileFlags(currentSpriteData[3], currentSpriteData[4]) & ~0x80) != 1
                || currentSpriteData[17] <= 0 || currentSpriteData[20] == 1001) {
              continue;
            }

            // The cost is looked up for the 8-pixel cell at the sprite's feet, shifted toward its
            // facing. With x 160, y 80 (half pixels), [10] 32 and facing 0, the column is 80 >> 3
            // = 10 and the row is (40 + 16) >> 3 = 7, giving index 10 + 7 * mapCols.
            int offsetX = 0;
            int offsetY = currentSpriteData[10] >> 1;
            switch (currentSpriteData[12]) {
              case 2:
                offsetX = -currentSpriteData[9] >> 2;
                break;
              case 4:
                offsetY = -2;
                break;
              case 6:
                offsetX = currentSpriteData[9] >> 2;
                break;
              default:
                break;
            }
            int travelCost = getMoveCost(((currentSpriteData[3] >> 1) + offsetX >> 3)
                + mapCols * ((currentSpriteData[4] >> 1) + offsetY >> 3));
            currentSpriteData[17] -= travelCost;

            if (currentSpriteData[17] <= 0) {
              // A single step that costs at least the full value [18] starts sinking at once; a
              // smaller final cost staggers the sprite and queues sinking in [47] for the end of
              // its animation.
              if (travelCost >= currentSpriteData[18]) {
                currentSpriteData[20] = 1001;
                currentSpriteData[25] = globalState[25];
                currentSpriteData[6] = (short) (currentSpriteData[4]
                    + currentSpriteData[10]);
                currentSpriteData[7] = currentSpriteData[10];
                currentSpriteData[5] = playerSprite;
              } else {
                setSpriteField(currentSprite, 19, 2);
                currentSpriteData[47] = 1001;
              }

              // Defeats of sprites other than the player add their [46] points, increment
              // globalState[54] and post icon -3.
              if (currentSprite != playerSprite) {
                addScore(currentSpriteData[46]);
                globalState[54]++;
                addToSlots((short) -3);
              }
            }
          }
        }
        // Sinking sprites skip the one-shot timer, the contact and sight checks, and animation.
        if (currentSpriteData[20] != 1001) {
          // [36] names a one-shot handler that runs once [37] counts below zero; dismiss true
          // clears [36], so it never repeats.
          if (currentSpriteData[36] != -1) {
            currentSpriteData[37] -= delTime;
            if (currentSpriteData[37] < 0) {
              triggerSpriteEvent(currentSprite, 36, true);
            }
          }

          // Contact check: a box 2 half pixels larger than the sprite looks for category [28] on
          // the sprite's own layer. It also runs for touch behaviour [48] when [33] is 1.
          if (currentSpriteData[27] != -1 || currentSpriteData[33] == 1 && currentSpriteData[48] != -1) {
            short sprType = currentSpriteData[2];
            int width = currentSpriteData[9] + 2;
            int height = currentSpriteData[10] + 2;
            int left = currentSpriteData[3] - (width >> 1);
            int top = currentSpriteData[4] - (height >> 1);

            hitIds = findSpritesAt(sprType, left, top, left + width,
                top + height, currentSpriteData[28], false);
            if (hitIds.length > 0) {
              // [30] is a cooldown: the handler fires when it drops below zero and is rearmed by
              // [29]. Losing contact resets it to 0, so the next contact fires on the first update
              // with elapsed time.
              currentSpriteData[30] -= delTime;
              if (currentSpriteData[30] < 0) {
                if (currentSpriteData[48] != -1) {
                  onSpriteTouch(currentSprite, delTime);
                }
                triggerSpriteEvent(currentSprite, 27, false);
                currentSpriteData[30] += currentSpriteData[29];
              }
            } else {
              currentSpriteData[30] = 0;
            }
          }

          // Sight check for category [32]. A negative [33] gives a square centred on the sprite:
          // [33] = -2 gives size 32 and left x - 16. A positive [33] gives a square of side [33] *
          // 16 + 2, shifted ahead along movement direction [11].
          if (currentSpriteData[31] != -1 || currentSpriteData[33] != 1 && currentSpriteData[48] != -1) {
            int left = currentSpriteData[3] - (currentSpriteData[9] >> 1);
            int top = currentSpriteData[4] - (currentSpriteData[10] >> 1);

            int radius = currentSpriteData[33] << 1;
            int size;
            if (radius < 0) {
              size = -radius << 3;
              int limit = size >> 1;
              left -= limit - (currentSpriteData[9] >> 1);
              top -= limit - (currentSpriteData[10] >> 1);
            } else {
              int radiusW = radius >> 1 << 3;
              size = (radius << 3) + 2;
              int radiusH = size - cellSize;
              switch (currentSpriteData[11]) {
                case 0:
                  left -= radiusW;
                  top -= radiusH;
                  break;
                case 1:
                  top -= radiusH;
                  break;
                case 2:
                  top -= radiusW;
                  break;
                case 4:
                  left -= radiusW;
                  break;
                case 5:
                  left -= radiusH;
                  break;
                case 6:
                  left -= radiusH;
                  top -= radiusW;
                  break;
                case 7:
                  left -= radiusH;
                  top -= radiusH;
                  break;
                default:
                  break;
              }
            }
            short sprType = currentSpriteData[32];
            hitIds = findSpritesAt(currentSpriteData[2], left - 1, top - 1,
                left + size, top + size, sprType, false);
            if (hitIds.length > 0) {
              currentSpriteData[35] -= delTime;
              if (currentSpriteData[35] < 0) {
                if (currentSpriteData[48] != -1) {
                  onSpriteTouch(currentSprite, delTime);
                }
                triggerSpriteEvent(currentSprite, 31, false);
                currentSpriteData[35] += currentSpriteData[34];
              }
            } else {
              currentSpriteData[35] = 0;
            }
          }

          // A [13] other than -1 means the sprite animates.
          if (currentSpriteData[13] != -1) {
            // A value above 10000 marks a timer just set by setSpriteField. Removing the 10000
            // here, instead of subtracting delTime, gives the first frame of a new state its full
            // duration.
            if (currentSpriteData[15] > 10000) {
              currentSpriteData[15] -= 10000;
            } else {
              currentSpriteData[15] -= delTime;
              if (currentSpriteData[15] < 0) {
                try {
                  short direction = currentSpriteData[12];
                  byte[] frameTemp = spriteFrames[currentSpriteData[13]][currentSpriteData[19]][direction];
                  boolean skip = true;
                  while (skip) {
                    // Frames are byte pairs, so twice the frame index is compared with the list
                    // length. Wrapping to frame 0 fires the [39] handler and applies the change
                    // queued in [47].
                    if (++currentSpriteData[14] << 1 >= frameTemp.length) {
                      currentSpriteData[14] = 0;
                      if (currentSpriteData[39] != -1) {
                        triggerSpriteEvent(currentSprite, 39, false);
                      }
                      if (currentSpriteData[47] != -1) {
                        // Queued values of 1000 or more become the AI mode, and 1001 starts
                        // sinking at once; smaller values become the animation state.
                        if (currentSpriteData[47] >= 1000) {
                          currentSpriteData[20] = currentSpriteData[47];
                          if (currentSpriteData[20] == 1001) {
                            currentSpriteData[25] = globalState[25];
                            currentSpriteData[6] = (short) (currentSpriteData[4]
                                + currentSpriteData[10]);
                            currentSpriteData[7] = currentSpriteData[10];
                            currentSpriteData[5] = playerSprite;
                            // Leaves the frame loop, so the sinking sprite keeps its current
                            // frame.
                            break;
                          }
                        } else {
                          setSpriteField(currentSprite, 19, currentSpriteData[47]);
                        }
                        currentSpriteData[47] = -1;
                      }
                    }
                    int frameOffset = currentSpriteData[14] << 1;
                    // Frames whose image is not loaded are passed over until one with an image is
                    // found.
                    skip = !loadSpriteImage(currentSprite);
                    if (!skip) {
                      // The duration byte times 8: a byte of 25 gives 200.
                      currentSpriteData[15] = (short) ((frameTemp[frameOffset + 1] & 255) << 3);
                    }
                  }
                } catch (Exception ex) {
                }
              }
            }
          }
        }
      }
      // A new array is made only when the visible count changed; otherwise the existing one is
      // overwritten in place.
      if (visibleCount != visi) {
        visibleCount = visi;

        visibleSprites = (short[]) resizeArray(newSprites, visi);
      } else {
        System.arraycopy(newSprites, 0, visibleSprites, 0, visibleCount);
      }

      // keep sprites ordered by y for drawing
      boolean swapped = true;
      // A bubble sort, repeated until a pass makes no swap; sprites with equal y keep their
      // relative order.
      while (swapped) {
        swapped = false;
        for (int i = 1; i < visibleSprites.length; i++) {
          if (sprites[visibleSprites[i - 1]][4] > sprites[visibleSprites[i]][4]) {
            short swap = visibleSprites[i - 1];
            visibleSprites[i - 1] = visibleSprites[i];
            visibleSprites[i] = swap;
            swapped = true;
          }
        }
      }

    } catch (Exception ex) {
    }
  }

  /**
   * Points [16] at the image of the current frame and sets [9] and [10] to twice its pixel size,
   * the half-pixel units that positions use. It returns false and changes nothing when the sprite
   * has no animation or the image is not loaded.
   */
  public boolean loadSpriteImage(int id) {
    short[] data = sprites[id];
    if (data[13] == -1) {
      return false;
    }
    short direction = data[12];
    short image = (short) (spriteFrames[data[13]][data[19]][direction][data[14] << 1] & 255);
    if (images[image] != null) {
      data[16] = image;
      data[9] = (short) (images[data[16]].getWidth() << 1);
      data[10] = (short) (images[data[16]].getHeight() << 1);
      return true;
    }
    return false;
  }

  /**
   * Changes one field only if the value differs, and then restarts the animation at frame 0. A
   * facing of -1 becomes 0 so the frame lookup has a valid index. The timer gets the first frame's
   * duration plus 10000, the marker that updateSprites strips on its next pass; a failed lookup
   * sets the timer to 0.
   */
  public void setSpriteField(int id,
      int field, int value) {
    if (sprites[id][field] != value) {
      short[] data = sprites[id];
      data[14] = 0;
      data[field] = (short) value;

      if (data[12] == -1) {
        data[12] = 0;
      }
      if (data[13] != -1) {
        try {
          data[15] = (short) (((spriteFrames[data[13]][data[19]][data[12]][1] & 255) << 3) + 10000);
          loadSpriteImage(id);
        } catch (Exception ex) {
          data[15] = 0;
        }
      }
    }
  }

  /**
   * Tests whether currentSprite may stand at (drawX, drawY). A tile with the 0x80 bit returns its
   * flags, and a spot outside the view returns 130. Overlap with a visible solid sprite ([23] 0),
   * or between two category 4 sprites, returns 132; 0 means the spot is free.
   */
  public int checkCollision(int drawX, int drawY) {
    int ret = getTileFlags(drawX, drawY);
    if ((ret & 0x80) != 0) {
      return ret;
    }

    int width = currentSpriteData[9] + 2;
    int height = currentSpriteData[10] + 2;
    // Subtraction binds tighter than >>, so left is (drawX - width) >> 1: drawX 100 with width 18
    // gives 41.
    int left = drawX - width >> 1;
    int top = drawY - height >> 1;

    if (left - viewX >= 0 && left + (width >> 1) - viewX <= viewWidth
        && top - viewY >= 0 && top + (height >> 1) - viewY <= viewHeight) {
      for (int i = 0; i < visibleSprites.length; i++) {
        short other = visibleSprites[i];
        short[] props = sprites[other];
        if (other != currentSprite && props != null
            && (props[23] == 0 || props[1] == 4 && currentSpriteData[1] == 4)
            && boxesOverlap(left, top, width, height,
                props[3] - (props[9] >> 1), props[4] - (props[10] >> 1),
                props[9], props[10])) {
          return 132;
        }
      }
      return 0;
    }
    return 130;
  }

  /**
   * Creates a child of currentSprite next to it and returns its id, or -1. spId is either a
   * template id (256 or more) or an existing id below 256; asking for playerSprite instead moves
   * the player to playerPos.
   */
  public short spawnSprite(int spId) {

    if (spId == playerSprite) {
      globalState[3] = (short) playerPos[0];
      globalState[4] = (short) playerPos[1];
      return playerSprite;
    }

    short[] parent = currentSpriteData;
    short ret = allocSprite(spId, parent[2],
        parent[3], parent[4]);
    // [21] records the parent; projectiles check it so they do not hit their shooter.
    sprites[ret][21] = currentSprite;
    boolean directional = sprites[ret][1] == 3 || sprites[ret][1] == 8;
    try {
      // Categories 3 and 8 take the parent's facing when their animation set has that many
      // facings.
      if (directional && spriteFrames[sprites[ret][13]][sprites[ret][19]].length > parent[12]) {
        sprites[ret][11] = -1;
        setSpriteDirection(ret, parent[12]);
      }
    } catch (Exception ex) {
    }
    loadSpriteImage(ret);

    short initX = parent[3];
    short initY = parent[4];
    short spawnX = initX;
    short spawnY = initY;
    short initDir = parent[12];
    // Half the combined sizes, which is the centre distance at which parent and child just touch.
    int xInc = parent[9] + sprites[ret][9] >> 1;
    int yInc = parent[10] + sprites[ret][10] >> 1;
    if (parent[20] == 3 || parent[0] == 261) {
      // grid-aligned spawners place children on whole cells
      xInc = yInc = cellSize - 2;
      spawnX = initX &= ~7;
      spawnY = initY &= ~7;
    }
    // Only a solid parent ([23] 0) places the child beside itself in its facing direction;
    // otherwise the child starts on the parent's centre.
    if (currentSpriteData[23] == 0) {
      switch (initDir) {
        case 0:
          spawnY -= yInc + 3;
          break;
        case 2:
          spawnX += xInc + 2;
          break;
        case 4:
          spawnY += yInc + 2;
          break;
        case 6:
          spawnX -= xInc + 2;
          break;
        default:
          break;
      }
    }
    short savedSprite = currentSprite;
    boolean valid = false;
    // checkCollision works on currentSprite, so the child is made current for the test and the
    // parent is restored afterwards.
    currentSprite = ret;
    currentSpriteData = sprites[ret];
    if (checkCollision(spawnX, spawnY) == 0) {
      valid = true;
    } else if (currentSpriteData[1] != 8) {
      // Tries the eight directions starting from the parent's facing, first one step away and then
      // two; facing 2 tries 2, 3, 4, 5, 6, 7, 0, 1. Category 8 sprites skip this search.
      search:
      for (int bounds = 1; bounds <= 2; bounds++) {
        for (int t = 0; t < 8; t++) {
          short dir = (short) ((initDir + t) % 8);
          spawnX = (short) (initX + directionOffsets[dir << 1] * ((xInc + 1) * bounds));
          spawnY = (short) (initY + directionOffsets[(dir << 1) + 1] * ((yInc + 1) * bounds));
          if (checkCollision(spawnX, spawnY) == 0) {
            valid = true;
            break search;
          }
        }
      }
    }
    currentSprite = savedSprite;
    currentSpriteData = parent;
    // A failed placement frees a newly made sprite; an existing sprite (id below 256) is kept at
    // the last position computed.
    if (!valid && spId >= 256) {
      freeSprite(ret);
      return -1;
    }
    sprites[ret][3] = spawnX;
    sprites[ret][4] = spawnY;
    // The sprite is appended now, so collision checks later in the same update see it;
    // updateSprites rebuilds the list on its next run.
    visibleCount++;
    visibleSprites = (short[]) resizeArray(visibleSprites,
        visibleSprites.length + 1);
    visibleSprites[visibleSprites.length - 1] = ret;

    return ret;
  }

  /**
   * Sets movement direction [11] and keeps facing [12] on an axis. A diagonal keeps the current
   * facing when that facing is one of its two neighbours; otherwise 5 and 7 face 6, and 1 and 3
   * face 2. Moving in direction 3 while facing 4 keeps 4, while facing 0 turns to 2.
   */
  public void setSpriteDirection(short id, int dir) {
    short[] data = sprites[id];
    if (data[11] == dir) {
      return;
    }
    data[11] = (short) dir;
    if (isDiagonal(data[11])) {
      if (data[12] != (dir + 1) % 8 && data[12] != (dir + 7) % 8) {
        setSpriteField(id, 12, dir != 7 && dir != 5 ? 2 : 6);
      }
    } else {
      setSpriteField(id, 12, dir);
    }
  }

  /**
   * Lists the ids of live sprites on layer whose boxes meet the inclusive rectangle. It takes them
   * from category category, or from all categories when that is -1, in which case currentSprite is
   * skipped. It also skips sprites that are removed or sinking, sprites with a negative [17] other
   * than the player, and category 3 sprites with [45] of 100 or more. With findAll false, the
   * first match is returned alone.
   */
  public byte[] findSpritesAt(int layer,
      int left, int top, int right, int bottom, int category, boolean findAll) {
    byte[] ret = new byte[20];
    int count = 0;
    int length = typeIds.length;
    for (int s = 0; s < length; s++) {
      if ((category == -1 || typeIds[s] == category) && typeSpriteLists[s] != null) {
        byte[] list = typeSpriteLists[s];
        for (byte entry : list) {
          short id = (short) (entry & 0xff);
          short[] props = sprites[id];
          if (!isSpriteEmpty(id) && props[20] != 1001 && props[42] == -1
              && (props[17] >= 0 || id == playerSprite)
              && (props[45] < 100 || props[1] != 3)
              && (category != -1 || id != currentSprite)) {
            short spriteLayer = props[2];
            short width = props[9];
            short height = props[10];
            int spriteX = props[3] - (width >> 1);
            int spriteY = props[4] - (height >> 1);
            if (layer == spriteLayer && left <= spriteX + width && right >= spriteX
                && top <= spriteY + height && bottom >= spriteY) {
              if (count >= ret.length) {
                // Grows by 20 entries at a time; the result is trimmed to its count.
                ret = (byte[]) resizeArray(ret, count + 20);
              }
              ret[count++] = (byte) id;
              if (!findAll) {
                return (byte[]) resizeArray(ret, count);
              }
            }
          }
        }
      }
    }
    return (byte[]) resizeArray(ret, count);
  }

  /**
   * Converts each centre in half pixels to a top-left screen pixel: x 200 with [9] 32 draws at 100
   * - viewX - 8.
   */
  public void paintSprites(Graphics dest) {
    short[] spr;
    for (int i = 0; i < visibleSprites.length; i++) {
      short id = visibleSprites[i];
      spr = sprites[id];
      if (spr != null && spr[13] != -1) {
        try {
          if (spr[20] == 1001) {
            // sinking sprite: clip to its shrinking visible height
            setClipRect(dest, (spr[3] >> 1) - viewX - (spr[9] >> 2),
                (spr[4] >> 1) - viewY - (spr[10] >> 2),
                spr[9] >> 1,
                spr[7] >> 1);
            dest.drawImage(images[spr[16]],
                (spr[3] >> 1) - viewX - (spr[9] >> 2),
                (spr[4] >> 1) - viewY - (spr[10] >> 2),
                drawAnchor);
            // Afterwards the clip becomes a 1000 by 1000 square from the origin.
            dest.setClip(0, 0, 1000, 1000);
          } else {
            dest.drawImage(images[spr[16]],
                (spr[3] >> 1) - viewX - (spr[9] >> 2),
                (spr[4] >> 1) - viewY - (spr[10] >> 2),
                drawAnchor);
          }

        } catch (Exception ex) {
        }
      }
    }
  }

  /**
   * Runs handler evt of sprite id with that sprite as currentSprite and variables[255], then
   * restores the caller's sprite. The field holds a handler number, and times 5 gives its byte
   * offset in the current segment. It returns false when there is no handler, when the offset lies
   * outside the segment, or when the script throws. With dismiss, the field is cleared before
   * running, so the handler cannot fire again, even from within itself.
   */
  public boolean triggerSpriteEvent(int id , int evt,
      boolean dismiss) {
    short savedSprite = currentSprite;
    short[] savedData = currentSpriteData;
    if (sprites[id][evt] == -1) {
      return false;
    }
    currentSprite = variables[255] = (short) id;
    currentSpriteData = sprites[id];
    int offset = sprites[id][evt] * 5;
    if (dismiss) {
      sprites[id][evt] = -1;
    }
    boolean ok = inRange(offset, 0, segments[segment].length);
    if (ok) {
      try {
        runFrom(offset);
      } catch (Exception ex) {
        ok = false;
      }
    }
    variables[255] = savedSprite;
    currentSprite = savedSprite;
    currentSpriteData = savedData;
    return ok;
  }

  public void stepSpriteAI(int id, int delTime) {
    // A staggered sprite (state 2) does not move unless it is sinking.
    if (currentSpriteData[19] == 2 && currentSpriteData[20] != 1001) {
      return;
    }

    // modes 0 and 4 leave this block to chase their target below
    chase: {
      switch (currentSpriteData[20]) {
        case 0:
          // A [7] of 1 with touch behaviour 0 means onSpriteTouch has just set a target; the
          // target is kept for this step instead of being replaced by the player's position.
          if (currentSpriteData[48] == 0 && currentSpriteData[7] == 1) {
            currentSpriteData[7] = 0;
            break chase;
          }
          currentSpriteData[5] = globalState[3];
          currentSpriteData[6] = globalState[4];
          break chase;
        case 1:
          // Mode 1 aims at the player in the same way, but then wanders instead of chasing.
          if (currentSpriteData[48] == 0 && currentSpriteData[7] == 1) {
            currentSpriteData[7] = 0;
            break;
          }
          currentSpriteData[5] = globalState[3];
          currentSpriteData[6] = globalState[4];
          break;
        // Projectile: moves [8] along [11] on each step. On tile kinds 0, 1 and 4 it damages the
        // first sprite of the target category it meets, other than its parent [21] and staggered
        // sprites, and marks itself removed unless it is type 259. Any other tile kind removes it
        // with -2.
        case 2: {
          short[] next = {currentSpriteData[3], currentSpriteData[4]};
          switch (currentSpriteData[11]) {
            case 0:
              next[1] -= currentSpriteData[8];
              break;
            case 2:
              next[0] += currentSpriteData[8];
              break;
            case 4:
              next[1] += currentSpriteData[8];
              break;
            case 6:
              next[0] -= currentSpriteData[8];
              break;
            default:
              break;
          }
          int terrain = getTileFlags(next[0], next[1]) & ~0x80;
          switch (terrain) {
            case 0:
            case 1:
            case 4: {
              int left = next[0] - (currentSpriteData[9] >> 2);
              int top = next[1] - (currentSpriteData[10] >> 2);
              int right = left + (currentSpriteData[9] >> 1);
              int bottom = top + (currentSpriteData[10] >> 1);
              // A projectile whose parent is category 3 hits category 1; any other projectile hits
              // category 3.
              int type = 3;
              if (sprites[currentSpriteData[21]][1] == type) {
                type = 1;
              }

              byte[] ret = findSpritesAt(currentSpriteData[2], left, top,
                  right, bottom, -1, false);
              if (ret.length > 0) {
                if (sprites[ret[0]][19] != 2
                    && ret[0] != currentSpriteData[21]
                    && sprites[ret[0]][1] == type) {
                  damageSprite((short) ret[0], currentSpriteData[44], true);
                  if (currentSpriteData[0] != 259) {
                    currentSpriteData[42] = (short) ret[0];
                  }
                }
              } else if (terrain == 4) {
                currentSpriteData[42] = -1;
              }
              currentSpriteData[3] = next[0];
              currentSpriteData[4] = next[1];
              return;
            }
            default:
              currentSpriteData[42] = -2;
              return;
          }
        }
        // Spawner: in state 0 it counts [7] down. When [7] passes zero it picks the next delay,
        // plays state 1 with [47] 0 queued to return to state 0, and sets [5] so one child spawns
        // on a later step. Each successful spawn lowers [8], and reaching 0 removes the spawner.
        case 3:
          switch (currentSpriteData[19]) {
            case 0:
              if (currentSpriteData[5] == 1) {
                currentSpriteData[5] = 0;
                short spId = currentSpriteData[43];
                if (spId == -1) {
                  spId = findSpriteFrame(0);
                }
                if (spId != -1 && spawnSprite(spId) != -1 && --currentSpriteData[8] <= 0) {
                  currentSpriteData[42] = -2;
                }
              }
              if (currentSpriteData[7] < 0) {
                // The next delay is between [44] and 2*[44]-1; delTime is the elapsed time.
                currentSpriteData[7] = (short) (currentSpriteData[44]
                    + randomBelow(currentSpriteData[44]));
                setSpriteField(currentSprite, 19, 1);
                currentSpriteData[47] = 0;
                currentSpriteData[5] = 1;
                return;
              }
              currentSpriteData[7] -= delTime;
              return;
            default:
              return;
          }
        case 4:
          break chase;
        case 5:
          break;
        // Player: moves one unit per step as moveDirection says, then handles strike and spawn
        // requests.
        case 1000: {
          // player-controlled sprite
          boolean striking = currentSpriteData[19] == 3;
          switch (currentSpriteData[19]) {
            case 0:
            case 1:
            case 3: {
              short newX;
              short oldX = newX = currentSpriteData[3];
              short newY;
              short oldY = newY = currentSpriteData[4];

              switch (moveDirection) {
                case 0:
                  newX--;
                  break;
                case 1:
                  newX++;
                  break;
                case 2:
                  newY--;
                  break;
                case 3:
                  newY++;
                  break;
                case 4:
                  newX--;
                  newY--;
                  break;
                case 5:
                  newX++;
                  newY--;
                  break;
                case 6:
                  newX--;
                  newY++;
                  break;
                case 7:
                  newX++;
                  newY++;
                  break;
                default:
                  break;
              }
              moveSpriteTo(newX, newY);

              // If the position is unchanged, a walking player (state 1) returns to idle;
              // otherwise the player is set to walking.
              if (newX == oldX && newY == oldY) {
                if (currentSpriteData[19] == 1) {
                  setSpriteField(id, 19, 0);
                }
                break;
              }

              setSpriteField(id, 19, 1);
              break;
            }
            default:
              break;
          }

          if (pathRequested) {
            setSpriteField(currentSprite, 19, 3);
            currentSpriteData[47] = 0;
            // The strike box covers the player's facing side, pulled 2 past its edge. Facing 0
            // covers the full width, from halfH + 2 above the centre to 4 above it.
            int boxX = globalState[3];
            int boxY = globalState[4];
            short width = globalState[9];
            short height = globalState[10];
            int halfW = width >> 1;
            int halfH = height >> 1;
            int boxW = halfW;
            int boxH = halfH;
            switch (currentSpriteData[12]) {
              case 0:
                boxX -= halfW;
                boxY -= halfH + 2;
                boxW = width;
                boxH -= 2;
                break;
              case 2:
                boxX += 2;
                boxY -= halfH;
                boxH = height;
                boxW -= 2;
                break;
              case 4:
                boxX -= halfW;
                boxY += 2;
                boxW = width;
                boxH -= 2;
                break;
              case 6:
                boxX -= halfW + 2;
                boxY -= halfH;
                boxH = height;
                boxW -= 2;
                break;
              default:
                break;
            }
            int category = 3;
            short layer = globalState[2];
            byte[] ret = findSpritesAt(layer, boxX, boxY,
                boxX + boxW, boxY + boxH, category, false);
            // If nothing is in front, a box 2 larger on every side is searched, and the player
            // turns toward any target found there.
            if (ret.length == 0) {
              int wideX = globalState[3] - halfW - 2;
              int wideY = globalState[4] - halfH - 2;
              ret = findSpritesAt(layer, wideX, wideY, wideX + (width + 4),
                  wideY + (height + 4), category, false);
              if (ret.length > 0) {
                setSpriteDirection(currentSprite, pickDirection(currentSprite,
                    sprites[ret[0]][3], sprites[ret[0]][4], true));
              }
            }
            if (ret.length > 0) {
              boolean forceStagger = false;
              // With globalState[53] at 20, the first strike in a row uses 25, the second 30, and
              // the third resets the count and uses 20.
              short power = globalState[53];
              if (striking) {
                // consecutive strikes hit harder
                switch (++stepCounter) {
                  case 1:
                    power += power >> 2;
                    break;
                  case 2:
                    power += power >> 1;
                    break;
                  default:
                    stepCounter = 0;
                    break;
                }
              } else {
                stepCounter = 0;
                // A hit made outside the strike state on a staggered target also gets a quarter
                // more power.
                if (sprites[ret[0]][19] == 2) {
                  power += power >> 2;
                }
              }
              // + binds tighter than >>, so this is the average of [44] and power. The damage then
              // runs from 1.5 times to just under 2.5 times; base 20 gives 30 to 49.
              short base = (short) (globalState[44] + power >> 1);
              short damage = (short) (base + ((base >> 1) + randomBelow(base)));
              damageSprite((short) ret[0], damage, forceStagger);
            } else {
              // With no target, a use box half the player's size in front is searched for category
              // 2 sprites, and the first one found runs its [40] handler through tryAction.
              int useX = globalState[3];
              int useY = globalState[4];
              int quarterW = halfW >> 1;
              switch (currentSpriteData[12]) {
                case 0:
                  useX -= quarterW;
                  useY -= halfH;
                  break;
                case 2:
                  useY -= halfH;
                  break;
                case 4:
                  useX -= quarterW;
                  useY += quarterW;
                  break;
                case 6:
                  useX -= halfW;
                  useY -= halfH;
                  break;
                default:
                  break;
              }
              byte[] usable = findSpritesAt(globalState[2], useX, useY,
                  useX + halfW, useY + halfH, 2, false);
              if (usable.length > 0) {
                setSpriteField(id, 19, 0);
                tryAction((short) usable[0], true);
              }
            }
            pathRequested = false;
          }

          if (actionPending) {
            if (globalState[52] != -1 && globalState[51] > 0
                && spawnSprite(globalState[52]) != -1) {
              globalState[51]--;
            }
            actionPending = false;
          }
          return;
        }
        case 1001:
          // sinking into the ground before removal
          if (++currentSpriteData[4] < currentSpriteData[6]) {
            // [7] is the visible height that paintSprites clips to, shrinking by one per step, and
            // [23] set to 1 stops the sprite blocking others.
            currentSpriteData[7]--;
            currentSpriteData[23] = 1;
            return;
          }
          // At the bottom, the removal mark takes the id saved in [5], and y returns to where
          // sinking started.
          currentSpriteData[42] = currentSpriteData[5];
          currentSpriteData[4] -= currentSpriteData[10];
          return;
        default:
          return;
      }

      // modes 1 and 5 wander, switching axis at random
      if (currentSpriteData[19] == 3) {
        return;
      }
      // [7] picks the axis, 0 for x and 1 for y, and flips with a 1 in 10 chance on each step.
      if (currentSpriteData[7] == -1) {
        currentSpriteData[7] = 0;
      }
      if (randomBelow(10) == 5) {
        currentSpriteData[7] = (short) ((currentSpriteData[7] + 1) % 2);
      }
      short[] pos = {currentSpriteData[3], currentSpriteData[4]};
      short[] start = {pos[0], pos[1]};
      int dx = currentSpriteData[3] - currentSpriteData[5];
      int dy = currentSpriteData[4] - currentSpriteData[6];
      int primary;
      int t;
      int secondary;
      int u;
      // x is used only while distance remains on it; otherwise y is chosen and [7] is set to 1.
      if (currentSpriteData[7] == 0 && dx != 0) {
        primary = dx;
        currentSpriteData[7] = 0;
        t = 0;
        secondary = dy;
        u = 1;
        currentSpriteData[7] = 0;
      } else {
        primary = dy;
        currentSpriteData[7] = 1;
        t = 1;
        secondary = dx;
        u = 0;
      }
      if (primary > 0) {
        pos[t] -= currentSpriteData[8];
      } else if (primary < 0) {
        pos[t] += currentSpriteData[8];
      }
      // If the chosen axis is blocked, one step along the other axis is tried.
      if (!moveSpriteTo(pos[0], pos[1])) {
        pos[0] = currentSpriteData[3];
        pos[1] = currentSpriteData[4];
        if (secondary > 0) {
          pos[u] -= currentSpriteData[8];
        } else if (secondary < 0) {
          pos[u] += currentSpriteData[8];
        }
        moveSpriteTo(pos[0], pos[1]);
      }
      if (currentSpriteData[3] == start[0] && currentSpriteData[4] == start[1]) {
        setSpriteField(id, 19, 0);
        return;
      }
      setSpriteField(id, 19, 1);
      // The direction from the new position back to the start, plus 4, is the direction actually
      // moved: after a step right the start lies left (6), and (6 + 4) % 8 = 2.
      setSpriteDirection(currentSprite, (pickDirection(currentSprite,
          start[0], start[1], false) + 4) % 8);
      return;
    }

    // Chase: steps [8] along the axis with the larger distance to target [5], [6], with ties going
    // to x, and falls back to the other axis when blocked. Sprites in state 3 stay put.
    if (currentSpriteData[19] != 3) {
      short[] pos = {currentSpriteData[3], currentSpriteData[4]};
      short[] start = {pos[0], pos[1]};
      int dx = currentSpriteData[3] - currentSpriteData[5];
      int dy = currentSpriteData[4] - currentSpriteData[6];
      int primary;
      int t;
      int secondary;
      int u;
      if ((dx >= 0 ? dx : -dx) >= (dy >= 0 ? dy : -dy)) {
        primary = dx;
        t = 0;
        secondary = dy;
        u = 1;
      } else {
        primary = dy;
        t = 1;
        secondary = dx;
        u = 0;
      }
      if (primary > 0) {
        pos[t] -= currentSpriteData[8];
      } else if (primary < 0) {
        pos[t] += currentSpriteData[8];
      }
      if (!moveSpriteTo(pos[0], pos[1])) {
        pos[0] = currentSpriteData[3];
        pos[1] = currentSpriteData[4];
        if (secondary > 0) {
          pos[u] -= currentSpriteData[8];
        } else if (secondary < 0) {
          pos[u] += currentSpriteData[8];
        }
        moveSpriteTo(pos[0], pos[1]);
      }
      if (currentSpriteData[3] == start[0] && currentSpriteData[4] == start[1]) {
        setSpriteField(id, 19, 0);
      } else {
        setSpriteField(id, 19, 1);
        setSpriteDirection(currentSprite, (pickDirection(currentSprite,
            start[0], start[1], false) + 4) % 8);
      }
    }
  }

  /**
   * Reacts to contact for the sprite in currentSpriteData, only while it is not staggered, sinking
   * or marked for removal, and not while the player is in state 2.
   */
  public void onSpriteTouch(int id, int delTime) {
    if (currentSpriteData[19] != 2 && currentSpriteData[20] != 1001 && currentSpriteData[42] == -1) {
      switch (currentSpriteData[48]) {
        // Behaviour 0 faces the player, plays state 3 once, and half the time spawns type 256 with
        // this sprite's [44] as its damage. It then targets the player's x when the horizontal
        // distance is the smaller or equal one, and the player's y otherwise. [7] set to 1 keeps
        // that target for the next AI step.
        case 0: {
          if (globalState[19] == 2) {
            break;
          }
          setSpriteDirection(currentSprite, pickDirection(currentSprite,
              globalState[3], globalState[4], true));
          setSpriteField(currentSprite, 19, 3);
          currentSpriteData[47] = 0;

          if (randomBelow(2) == 0) {
            short spawned = spawnSprite(256);
            if (spawned != -1) {
              sprites[spawned][44] = currentSpriteData[44];
            }
          }
          int dx = Math.abs(currentSpriteData[3] - globalState[3]);
          int dy = Math.abs(currentSpriteData[4] - globalState[4]);
          currentSpriteData[5] = currentSpriteData[3];
          currentSpriteData[6] = currentSpriteData[4];
          if (dx <= dy) {
            currentSpriteData[5] = globalState[3];
          } else {
            currentSpriteData[6] = globalState[4];
          }
          currentSpriteData[7] = 1;
          break;
        }
        // Behaviour 1 faces the player and, one time in three, strikes a box in front. If the box
        // holds a category 1 sprite, the player takes half of [44] plus a random part below that,
        // so [44] of 20 gives 10 to 19.
        case 1:
          if (globalState[19] == 2) {
            break;
          }
          setSpriteDirection(currentSprite, pickDirection(currentSprite,
              globalState[3], globalState[4], true));

          if (randomBelow(3) == 0) {
            int x = currentSpriteData[3];
            int y = currentSpriteData[4];
            int width = currentSpriteData[9];
            int height = currentSpriteData[10];
            int halfW = width >> 1;
            int halfH = height >> 1;
            switch (currentSpriteData[12]) {
              case 0:
                x -= halfW;
                y -= halfH + 2;
                height -= 2;
                break;
              case 2:
                x += 2;
                y -= halfH;
                width -= 2;
                break;
              case 4:
                x -= halfW;
                y += 2;
                height -= 2;
                break;
              case 6:
                x -= halfW + 2;
                y -= halfH;
                width -= 2;
                break;
              default:
                break;
            }
            int targetType = 1;
            if (findSpritesAt(currentSpriteData[2], x, y, x + width, y + height,
                targetType, false).length > 0) {
              setSpriteField(currentSprite, 19, 3);
              currentSpriteData[47] = 0;
              short half = (short) (currentSpriteData[44] >> 1);
              short damage = (short) (half + randomBelow(half));
              damageSprite(playerSprite, damage, false);
            }
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Every position reads as 0 here, with no blocking 0x80 bit and tile kind 0. Callers treat bit
   * 0x80 as blocking and the remaining bits as the tile kind.
   */
  public int getTileFlags(int x, int y) {
    return 0;
  }

  /**
   * Returns the direction from sprite id toward (x, y). The sign of the x difference counts ±1 and
   * the y difference ±3, so each of the eight octants gives a distinct sum from -4 to 4, which
   * maps onto the directionOffsets numbering. A target at the sprite's own position keeps [11].
   */
  public short pickDirection(short id,
      int x, int y, boolean snap) {
    short[] data = sprites[id];
    short toDir = 0;
    if (x < data[3]) {
      toDir--;
    } else if (x > data[3]) {
      toDir++;
    }
    if (y < data[4]) {
      toDir -= 3;
    } else if (y > data[4]) {
      toDir += 3;
    }
    int toX = 0;
    int toY = 0;
    if (snap) {
      toX = x - data[3];
      if (toX < 0) {
        toX = -toX;
      }
      toY = y - data[4];
      if (toY < 0) {
        toY = -toY;
      }
    }
    short dir;
    switch (toDir) {
      case -4:
        dir = 7;
        if (snap) {
          // With snap, a diagonal snaps to an axis once one distance exceeds twice the other;
          // dx 10 and dy -2 give 2 rather than 1.
          if (toX > (toY << 1)) {
            dir = 6;
          } else if (toY > (toX << 1)) {
            dir = 0;
          }
        }
        break;
      case -3:
        dir = 0;
        break;
      case -2:
        dir = 1;
        if (snap) {
          if (toX > (toY << 1)) {
            dir = 2;
          } else if (toY > (toX << 1)) {
            dir = 0;
          }
        }
        break;
      case -1:
        dir = 6;
        break;
      case 1:
        dir = 2;
        break;
      case 2:
        dir = 5;
        if (snap) {
          if (toX > (toY << 1)) {
            dir = 6;
          } else if (toY > (toX << 1)) {
            dir = 4;
          }
        }
        break;
      case 3:
        dir = 4;
        break;
      case 4:
        dir = 3;
        if (snap) {
          if (toX > (toY << 1)) {
            dir = 2;
          } else if (toY > (toX << 1)) {
            dir = 4;
          }
        }
        break;
      default:
        dir = data[11];
        break;
    }
    return dir;
  }

  /**
   * The odd directions 1, 3, 5 and 7 are the diagonals.
   */
  public boolean isDiagonal(int dir) {
    return (dir & 1) == 1;
  }

  /**
   * Moves currentSprite to (tx, ty) and returns true if the tile is not blocked (0x80 clear).
   * Otherwise it tries moving along one axis only, after the player first slides toward a gap
   * within cellSize. On failure the [38] handler runs and false is returned; staying in place
   * counts as success, and the player turns toward the target first.
   */
  public boolean moveSpriteTo(int tx, int ty) {
    if (tx == currentSpriteData[3]
        && ty == currentSpriteData[4]) {
      return true;
    }
    if (currentSprite == playerSprite) {
      setSpriteDirection(currentSprite, pickDirection(
          currentSprite, tx,
          ty, false));
    }
    boolean trySingleAxis = isDiagonal(currentSpriteData[11]);

    int flags = getTileFlags(tx, ty);
    if ((flags & 0x80) == 0) {
      currentSpriteData[3] = (short) tx;
      currentSpriteData[4] = (short) ty;
      return true;
    }
    if (!trySingleAxis
        && currentSprite == playerSprite) {
      // Tile kind 3 stops the player without sliding.
      if ((flags & ~0x80) == 3) {
        return false;
      }
      // let the player slide around corners within one cell
      switch (currentSpriteData[11]) {
        case 0:
        case 4: {
          int range = cellSize;
          short from = (short) (tx - range);
          short to = (short) (tx + range);
          // The probe scans from the low side; the first open tile decides which way tx moves by
          // one unit.
          for (short probe = from; probe <= to; probe++) {
            if ((getTileFlags(probe, ty) & 0x80) == 0) {
              if (probe < tx) {
                tx--;
              } else {
                tx++;
              }
              trySingleAxis = true;
              break;
            }
          }
          break;
        }
        case 2:
        case 6: {
          int range = cellSize;
          short from = (short) (ty - range);
          short to = (short) (ty + range);
          for (short probe = from; probe <= to; probe++) {
            if ((getTileFlags(tx, probe) & 0x80) == 0) {
              if (probe < ty) {
                ty--;
              } else {
                ty++;
              }
              trySingleAxis = true;
              break;
            }
          }
          break;
        }
        default:
          break;
      }
    }

    // Moving along x alone is tried first, then y alone.
    if (trySingleAxis
        && (getTileFlags(tx, currentSpriteData[4]) & 0x80) == 0) {
      currentSpriteData[3] = (short) tx;
      return true;
    }
    if (trySingleAxis
        && (getTileFlags(currentSpriteData[3], ty) & 0x80) == 0) {
      currentSpriteData[4] = (short) ty;
      return true;
    }

    if (currentSpriteData[38] != -1) {
      triggerSpriteEvent(currentSprite, 38, false);
    }
    return false;
  }

  /**
   * Applies damage to sprite id from currentSprite, subtracting [45] first and never going below
   * 0. Categories 1 and 3 that have a state 2 animation can stagger: non-player sprites stagger
   * when the hit crosses half of [18], and any sprite staggers when forced or when the hit is
   * lethal. A stagger adds [18] >> 7 more damage, at least 1; a hit that does not stagger runs the
   * [40] handler instead.
   */
  public void damageSprite(short id,
      int damage, boolean forceStagger) {
    short[] data = sprites[id];
    if (data[20] == 1001) {
      return;
    }
    boolean enemyMode = data[1] == 1 || data[1] == 3;
    boolean canStagger;
    try {
      canStagger = enemyMode & spriteFrames[data[13]][2].length > 0;
    } catch (Exception ex) {
      canStagger = false;
    }
    if (data[17] > 0) {
      int hit = damage - data[45];
      if (hit < 0) {
        hit = 0;
      }
      boolean aboveHalf = false;
      if (id != playerSprite) {
        aboveHalf = data[17] > data[18] >> 1;
      }
      short remaining = (short) (data[17] - hit);
      // & and | do not short-circuit, and & binds tighter than |, so this reads (crossing half |
      // forced | lethal) & canStagger. With [18] 100, [17] 60 and a hit of 15, the remainder 45 is
      // at most 50, so a non-player sprite staggers.
      boolean stagger = (aboveHalf & remaining <= data[18] >> 1 | forceStagger | remaining <= 0) & canStagger;
      // When [25] is positive, the target is pushed half its width away from the attacker along x,
      // or along y when the x values match, but only onto tile kinds 0 or 1.
      if (data[25] > 0) {
        // knock the target back away from the attacker
        short x = sprites[id][3];
        short y = sprites[id][4];
        short fromX = currentSpriteData[3];
        short fromY = currentSpriteData[4];
        setSpriteDirection(id, pickDirection(id, fromX, fromY, false));
        int push = sprites[id][9] >> 1;
        if (x != fromX) {
          if (x > fromX) {
            x += push;
          } else {
            x -= push;
          }
        } else if (y != fromY) {
          if (y > fromY) {
            y += push;
          } else {
            y -= push;
          }
        }
        short savedSprite = currentSprite;
        // The target is made current for the tile check, and the attacker is restored afterwards.
        currentSprite = id;
        currentSpriteData = data;
        int flags = getTileFlags(x, y) & ~0x80;
        if (flags == 0 || flags == 1) {
          data[3] = x;
          data[4] = y;
        }
        currentSprite = savedSprite;
        currentSpriteData = sprites[savedSprite];
      }
      if (stagger) {
        int extra = data[18] >> 7;
        if (extra == 0) {
          extra++;
        }
        hit += extra;
        setSpriteField(id, 19, 2);
        // [47] queues the state that follows the stagger: back to 0, or sinking (1001) when the
        // extra damage is fatal.
        if (remaining - extra > 0) {
          data[47] = 0;
        } else {
          data[47] = 1001;
        }
      } else {
        triggerSpriteEvent(id, 40, false);
      }
      data[17] -= hit;
    }

    // At zero or below, sprites that can stagger start sinking unless they are in state 2; other
    // sprites are marked removed with the attacker's id.
    if (data[17] <= 0 && data[20] != 1001 && data[42] == -1) {
      if (canStagger) {
        if (data[19] != 2) {
          data[20] = 1001;
          data[25] = globalState[25];
          data[6] = (short) (data[4] + data[10]);
          data[7] = data[10];
          data[5] = currentSprite;
        }
      } else {
        data[42] = currentSprite;
      }
      if (id != playerSprite) {
        addScore(data[46]);
        globalState[54]++;
        addToSlots((short) -3);
      }
    }
  }

  /**
   * Raises the level in globalState[49], refills [17] and [18] from levelTimes, and adds 3 to
   * [44].
   */
  public void onLevelUp() {
    globalState[49]++;
    globalState[18] = globalState[17] = levelTimes[globalState[49]];
    globalState[44] += 3;
  }

  /**
   * Non-positive points are ignored, and each call raises at most one level: at level 0 with score
   * 400, adding 150 gives 550, which is above 500, so the level becomes 1.
   */
  public void addScore(short points) {
    if (points <= 0) {
      return;
    }
    globalState[46] += points;
    if (globalState[46] > levelScores[globalState[49] + 1]) {
      onLevelUp();
    }
  }

  /**
   * Stores spId in the first free entry of globalState[55] to [60], hides the sprite with layer -1
   * and posts its icon; when all six entries are full it posts icon -4 instead.
   */
  public void enqueueSprite(short spId) {
    boolean written = false;
    for (short i = 55; i <= 60; i++) {
      if (globalState[i] == -1) {
        globalState[i] = spId;
        written = true;
        break;
      }
    }
    if (!written) {
      addToSlots((short) -4);
    } else {
      sprites[spId][2] = -1;
      addToSlots(spId);
    }
  }

  /**
   * Removes sprId from the queue by moving the last occupied entry into its place, so order is not
   * kept: a, b, c losing a becomes c, b. Without dismiss, the sprite is respawned beside the
   * player with globalState as the parent record; with dismiss, it is marked as removed by the
   * player and its icon is posted.
   */
  public void dequeueSprite(short sprId,
      boolean dismiss) {
    short slot = -1;
    short latestSlot = -1;
    for (short i = 55; i <= 60; i++) {
      if (globalState[i] == sprId) {
        slot = i;
      }
      if (globalState[i] != -1) {
        latestSlot = i;
      }
    }
    if (slot != -1) {
      globalState[slot] = globalState[latestSlot];
      globalState[latestSlot] = -1;
      if (!dismiss) {
        short savedSprite = currentSprite;
        short[] savedData = currentSpriteData;
        currentSprite = playerSprite;
        currentSpriteData = globalState;
        spawnSprite(sprId);
        currentSprite = savedSprite;
        currentSpriteData = savedData;
      } else {
        sprites[sprId][42] = playerSprite;
        addToSlots(sprId);
      }
    }
  }

  /**
   * Runs the [40] handler; dismiss posts the sprite's icon only when the handler ran.
   */
  public boolean tryAction(short id,
      boolean dismiss) {
    if (triggerSpriteEvent(id, 40, false)) {
      if (dismiss) {
        addToSlots(id);
      }
      return true;
    }
    return false;
  }

  /**
   * Sprite 0 is never freed; the request sets quitRequested instead. Any other id leaves its
   * category list, with the last id moving into its place, and a list of one entry is dropped
   * along with its category slot.
   */
  public void freeSprite(short id) {
    if (id == 0) {
      quitRequested = true;
      return;
    }
    for (int i = 0; i < typeIds.length; i++) {
      if (typeIds[i] != sprites[id][1]) {
        continue;
      }
      byte[] list = typeSpriteLists[i];
      int length = list.length;
      if (length != 1) {
        for (int l = 0; l < length; l++) {
          if ((list[l] & 255) == id) {
            list[l] = list[length - 1];
            typeSpriteLists[i] = (byte[]) resizeArray(typeSpriteLists[i],
                length - 1);
            sprites[id] = null;
            spriteCount--;
            return;
          }
        }
        sprites[id] = null;
        spriteCount--;
        return;
      }
      typeSpriteLists[i] = null;
      typeIds[i] = 0;
      break;
    }
    sprites[id] = null;
    spriteCount--;
  }

  public short allocSprite(int type, int layer, int x, int y) {

    if (type < 0) {
      return -1;
    }

    // indices below 256 address existing sprites, higher ones sprite types
    if (type < 256 && type < sprites.length &&
        sprites[type] != null) {
      short[] data = sprites[type];
      data[2] = (short) layer;
      data[3] = (short) x;
      data[4] = (short) y;
      return (short) type;
    }
    // When every entry is taken, the array grows by 10, so the scan below finds a free entry.
    if (spriteCount + 1 > sprites.length) {
      sprites = (short[][]) resizeArray(sprites,
          spriteCount + 10);
    }
    short i = 0;
    while (i < sprites.length && sprites[i] != null) {
      i++;
    }
    if (sprites[i] == null) {
      int index = type - 256;
      short[] data = new short[spriteTypeData[index].length];
      System.arraycopy(spriteTypeData[index], 0, data, 0,
          data.length);
      sprites[i] = data;
      data[2] = (short) layer;
      data[3] = (short) x;
      data[4] = (short) y;
      short moveDir = data[11];
      // Set to -1 so that setSpriteDirection sees a change and sets the facing from the template's
      // direction.
      data[11] = -1;

      setSpriteDirection(i, moveDir);

      loadSpriteImage(i);
      registerSpriteType(i);
      spriteCount++;
      return i;
    }
    return -1;
  }

  /**
   * Appends id to its category's list. It reuses that category's slot if one exists, else takes
   * the first free slot, else grows both arrays by five.
   */
  public void registerSpriteType(short id) {

    int slot = -1;
    int freeSlot = -1;
    short type = sprites[id][1];
    for (int i = 0; i < typeIds.length; i++) {
      if (typeIds[i] == 0 && freeSlot == -1) {
        freeSlot = i;
      } else if (typeIds[i] == type) {
        slot = i;
        break;
      }
    }
    if (slot == -1) {
      if (freeSlot == -1) {
        freeSlot = typeIds.length;
        typeIds = (short[]) resizeArray(typeIds,
          typeIds.length + 5);
        typeSpriteLists = (byte[][]) resizeArray(
          typeSpriteLists, typeIds.length);
      }
      typeIds[freeSlot] = type;
      slot = freeSlot;
    }
    byte list[] = typeSpriteLists[slot];

    if (list == null) {
      list = typeSpriteLists[slot] = new byte[1];
    } else {
      list = typeSpriteLists[slot] = (byte[]) resizeArray(list,
        list.length + 1);
    }
    list[list.length - 1] = (byte) id;
  }

  /**
   * Posts an icon for 2048 time units: the sprite's image [16] for ids 0 and up, or the code
   * itself when it is negative. When all five entries are used, the oldest is dropped first, and
   * an icon already shown is not added again.
   */
  public void addToSlots(short entityID) {
    if (usedSlots == 5) {
      removeFromSlots(0);
    }
    short baseId = entityID >= 0 ? sprites[entityID][16] : entityID;
    for (int i = 0; i < 5; i++) {
      if (slotIcons[i] == baseId) {
        return;
      }
      if (slotIcons[i] == -1 && (entityID < 0 || sprites[entityID] != null)) {
        slotIcons[i] = baseId;
        slotTimers[i] = 2048;
        usedSlots++;
        return;
      }
    }
  }

  /**
   * Shifts later icons and timers down one place until an empty entry or the end, then frees the
   * last slot that was moved from.
   */
  void removeFromSlots(int startIndex) {
    int j = startIndex + 1;

    while (true) {
      if (j < 5 && slotIcons[j] != -1) {
        slotIcons[j - 1] = slotIcons[j];
        slotTimers[j - 1] = slotTimers[j];
      } else {
        break;
      }
      j++;
    }
    slotIcons[j - 1] = -1;
    usedSlots--;

  }

  /**
   * A record with category 0 counts as empty, the same as a null one.
   */
  public boolean isSpriteEmpty(int id) {
    return sprites[id] == null || sprites[id][1] == 0;
  }

  /**
   * Both bounds are included.
   */
  public boolean inRange(int v, int min, int max) {
    return v >= min && v <= max;
  }

  /**
   * Inclusive: ranges that only touch count as overlapping.
   */
  public boolean rangesOverlap(int start1, int end1, int start2, int end2) {
    return end1 >= start2 && start1 <= end2;
  }


  public boolean boxesOverlap(int x1, int y1,
      int w1, int h1, int x2, int y2, int w2, int h2) {
    return rangesOverlap(x1, x1 + w1, x2, x2 + w2) && rangesOverlap(y1, y1 + h1, y2, y2 + h2);
  }

  /**
   * Steps n by inc within min to max, jumping to the far end when it passes one: n 4 with inc 1 in
   * the range 0 to 4 gives 0 and sets wrapped.
   */
  public final int wrapIndex(int n, int min,
      int max, int inc) {
    int i = n + inc;

    if (inc > 0) {
      if (i > max) {
        i = min;
        wrapped = true;
      } else {
        wrapped = false;
      }
    } else if (i < min) {
      i = max;
      wrapped = true;
    } else {
      wrapped = false;
    }
    return i;
  }


  /**
   * Scales an unsigned 32-bit random value by max and keeps the top 32 bits, giving 0 to max - 1:
   * a draw of 0x80000000 with max 10 gives 5, and max 0 always gives 0.
   */
  public int randomBelow(int max) {
    return (int) ((random.nextInt() & 0xFFFFFFFFL) * max >> 32);
  }

  /**
   * Waits on this canvas's monitor, so a notify on it ends the sleep early; an interruption is
   * ignored.
   */
  public void sleepMs(long ms) {
    try {
      synchronized (this) {
        wait(ms);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Remembers the rectangle for intersectClipRect.
   */
  public void setClipRect(Graphics drawer, int x, int y,
      int w, int h) {
    clipOriginX = x;
    clipOriginY = y;
    clipOriginW = w;
    clipOriginH = h;
    drawer.setClip(x, y, w, h);
  }

  /**
   * Clips to the overlap of (x, y, w, h) with the rectangle from setClipRect; when they do not
   * overlap, the size is zero or negative.
   */
  public void intersectClipRect(Graphics drawer, int x,
      int y, int w, int h) {
    int ox = Math.max(clipOriginX, x);
    int oy = Math.max(clipOriginY, y);
    drawer.setClip(ox, oy,
        Math.min(clipOriginX + clipOriginW, x + w) - ox,
        Math.min(clipOriginY + clipOriginH, y + h) - oy);
  }
  /**
   * Stores the current clip so that restoreClip can put it back after temporary clipping.
   */
  public void saveClip(Graphics drawer) {
    clipX = drawer.getClipX();
    clipY = drawer.getClipY();
    clipW = drawer.getClipWidth();
    clipH = drawer.getClipHeight();
  }
  public void restoreClip(Graphics drawer) {
    drawer.setClip(clipX, clipY, clipW, clipH);
  }

/**
 * Copies an array into a new one of length newSize, keeping min(old, new) elements. The element
 * type comes from the class name, such as "[S" for short[] or "[[B" for byte[][], and 'L' arrays
 * are rebuilt as String arrays. An element type without a case leaves newArray null, and arraycopy
 * then throws.
 */
public Object resizeArray(Object oldArray, int newSize) {

      Object newArray = null;
      int oldSize = 0;
      String elemType = oldArray.getClass().getName();
      int dims = 1;
      while (elemType.charAt(dims) == '[')dims++;
    switch (elemType.charAt(dims)) {
    case 'S':
      if(dims == 1){
        newArray = new short[newSize];
        oldSize = ((short[])oldArray).length;
      } else{
        newArray = new short[newSize][];
        oldSize = ((short[][])oldArray).length;
      }
      break;
    case 'I':
      if(dims == 1){
        newArray = new int[newSize];
        oldSize = ((int[])oldArray).length;
      } else{
        newArray = new int[newSize][];
        oldSize = ((int[][])oldArray).length;
      }
      break;
    case 'J':
      if(dims == 1){
        newArray = new long[newSize];
        oldSize = ((long[])oldArray).length;
      } else{
        newArray = new long[newSize][];
        oldSize = ((long[][])oldArray).length;
      }
      break;
    case 'L':
      if(dims == 1){
        newArray = new String[newSize];
        oldSize = ((String[])oldArray).length;
      } else{
        newArray = new String[newSize][];
        oldSize = ((String[][])oldArray).length;
      }
      break;
    case 'B':
      if(dims == 1){
        newArray = new byte[newSize];
        oldSize = ((byte[])oldArray).length;
      } else{
        newArray = new byte[newSize][];
        oldSize = ((byte[][])oldArray).length;
      }
      break;
    default:
      break;
    }

    int l = oldSize < newSize ? oldSize : newSize;
    System.arraycopy(oldArray, 0, newArray, 0, l);
    return newArray;
  }public  Form showError(Exception ex, String where) {
    // Replaces the screen with a form naming where and the exception, prints the stack trace and
    // sets errorShown.
    Form errorMessage = new Form("Exception");errorMessage.append(where+"\n");
    errorMessage.append(ex.toString());
    display.setCurrent(errorMessage);
    ex.printStackTrace();
    errorShown = true;
    return errorMessage;
  }
  /**
   * Returns 0 for every cell index, so in this class terrain drain in updateSprites never lowers
   * [17].
   */
  public int getMoveCost(int index) {
    return 0;
  }
void collectGarbage(){
        System.gc();
          System.gc();
}
/**
 * Opens /NAME.bin and reads its offset table of little-endian ints. The first int is the offset of
 * entry 0, and so the table's size in bytes: a first value of 40 gives 10 offsets and 9 entries,
 * and leaves indexPos at 40, the bytes read so far. Errors are swallowed, leaving whatever had
 * already been set.
 */
public void openIndex(int resIx) {
  try {
      indexId = resIx;
      indexStream = getClass().getResourceAsStream("/"+resourceNames[resIx]+".bin");
      byte[] buf = new byte[4];
    new DataInputStream(indexStream).readFully(buf);
    // the first offset also gives the size of the offset table
    indexPos = readLeInt(buf, 0);
    indexOffsets = new int[indexPos >> 2];

    indexOffsets[0] = indexPos;
    for (int i = 1; i < indexOffsets.length; i++) {
      new DataInputStream(indexStream).readFully(buf);
      indexOffsets[i] = readLeInt(buf, 0);
    }
  } catch (Exception ex) {
  }
}
/**
 * Resets to the closed state that getEntryCount and readIndexedEntry test for.
 */
public void closeIndex() {
    try {
      if (indexStream != null) {
        indexStream.close();
      }
      indexStream = null;
      indexOffsets = null;
      indexPos = -1;
      indexId = -1;
      collectGarbage();
    } catch (Exception ex) {
    }
  }

/**
 * Returns the bytes of one entry. The stream only moves forward, so an entry before the current
 * position reopens the file, and later entries are reached by skipping. A file opened here is
 * closed again, but one already open stays open, so reading entries in order avoids reopening. Any
 * nonzero seek returns an empty array, and a failure returns null.
 */
public byte[] readIndexedEntry(int resIx, int entry, int seek) {
  byte[] data = null;
  System.gc();
  if (seek == 0) {
    try {
      boolean opened = false;
      if (indexStream == null || indexPos == -1 || resIx != indexId) {
        closeIndex();
        openIndex(resIx);
        opened = true;
      }
      int start = indexOffsets[entry];
      int end = indexOffsets[entry + 1];

      if (start < indexPos) {
        closeIndex();
        openIndex(resIx);
      }

      new DataInputStream(indexStream).skipBytes(start - indexPos);
      data = new byte[end - start];
      new DataInputStream(indexStream).readFully(data);

      indexPos = end;

      if (opened) {
        closeIndex();
      }
    } catch (Exception ex) {
    }
    System.gc();
    return data;
  }
  return new byte[0];
}

/**
 * Little-endian 32-bit read, least significant byte first, matching the offset table format.
 */
public int readLeInt(byte[] buffer, int offset) {
  return (buffer[offset]&255)+((buffer[offset + 1]&255) << 8)
          + ((buffer[offset + 2]&255) << 16) + ((buffer[offset + 3]&255) << 24);
}


  /**
   * Decodes a complete encoded image file held in data.
   */
  public Image createImage(byte[] data) {
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Body of the fetch thread that queueFetch starts; each subclass supplies it.
   */
  public abstract void run();

}
