/*
 * Drives the high-score screens against a local ScoreServer. Setup finds a free port, starts the
 * server on it and points the JVM's HTTP proxy properties at it so the game's requests land there,
 * then finishes pack 0 so a saved record exists and opens the menu. The tests share one Player and
 * one server and run in name order: a registers the name that b's record is sent under, and c
 * stops the server.
 */
package emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

/** States 27 and 14 against the score server stand-in, reached through the HTTP proxy setting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreServerTest {
  static Player p;
  static HttpServer server;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port; closing the socket frees it for the server.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    server = ScoreServer.start(port);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
    p = new Player();
    // finish pack 0 so that a saved game exists
    p.newGame();
    p.walk(Player.UP, 5000);
    p.press(Player.FIRE);
    p.waitState(1, 3000);
    p.hold(Player.RIGHT, 2500);
    p.waitState(1, 10000);
    assertEquals(1, p.game.levelNumber);
    p.command("Menu");
  }

  String text(Form form, int item) {
    return form.get(item) instanceof StringItem ? ((StringItem) form.get(item)).getText()
        : ((TextField) form.get(item)).getString();
  }

  @Test
  public void a_registeringANameChecksItAndKeepsIt() {
    p.menu("High scores");
    p.form("Register");
    // A two-letter name fails the game's own check, so no request is sent and a message form
    // appears.
    p.type("ab");
    p.command("OK");
    assertEquals(p.game.assetNames[5], text(p.form("Message"), 0));
    p.command("OK");
    p.form("Register");
    p.command("Back");
    p.menu("High scores");
    // another player registered this name first
    p.type("Taken");
    // Queues a registration of TAKEN before OK, so TAKEN becomes user 1 and the player's name is
    // rejected as taken.
    p.game.queueFetch("?a=TAKEN,34,,1.0.0", -1L, true);
    p.command("OK");
    assertEquals("The name TAKEN is already registered.", text(p.form("Message"), 0));
    p.command("OK");
    p.type("Al-x 2");
    p.command("OK");
    p.waitState(18, 5000);
    assertEquals("Al-x 2", p.game.userName);
    // The server numbers users in registration order, so after TAKEN this name gets id 2.
    assertEquals(2, p.game.userId);
  }

  @Test
  public void b_sendingTheRecordShowsTheRankAndTopFive() {
    Form result = p.form("High scores");
    // the saved record holds the score of pack 0, equal to TAKEN's, which came first
    assertEquals("Rank 1, Score 0", ((StringItem) result.get(1)).getLabel());
    assertEquals("Al-x 2", text(result, 1));
    assertEquals("TAKEN", text(result, 3));
    assertEquals("Rank 2, Score 0", ((StringItem) result.get(4)).getLabel());
    // The top-five entry shows the name as sent, which encodeName had upper-cased.
    assertEquals("AL-X 2", text(result, 4));
    // Empty top-five slots come back as "-".
    assertEquals("-", text(result, 5));
    p.command("OK");
    p.menuLabels();
  }

  @Test
  public void c_aFailedSendOffersRetryOrCancel() {
    // With the server gone, each send fails and shows assetNames[35].
    server.stop(0);
    p.menu("High scores");
    Form failed = p.form("Message");
    assertEquals(p.game.assetNames[35], text(failed, 0));
    // OK sends again, which fails again
    p.command("OK");
    Player.sleep(1000);
    // The retry fails again and builds a new message form.
    assertNotSame(failed, p.form("Message"));
    assertEquals(p.game.assetNames[35], text(p.form("Message"), 0));
    p.command("Cancel");
    p.menuLabels();
  }
}
