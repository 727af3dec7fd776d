/*
 * Checks ServerPolicy against fixed tables of inputs: which server addresses normalize to the one
 * canonical https game address, and which request paths count as bundled.
 */
package com.velvevo.spiresofazeroth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerPolicyTest {
  @Test
  public void normalizeServerTakesOnlyPublicHttpsAddresses() {
    // Each of these must reduce to the game folder. Scheme and host case is folded, spaces are
    // trimmed, port 443 is dropped, and a bare host or index.html becomes the folder.
    for (final String good : new String[]{"https://Game.Example", " https://game.example:443/ ", "HTTPS://game.example/spiresofazeroth", "https://game.example/spiresofazeroth/index.html"}) {
      assertEquals(good, "https://game.example/spiresofazeroth/", ServerPolicy.normalizeServer(good));
    }
    for (final String bad : new String[]{null, "", "game.example", "http://game.example", "https://user@game.example", "https://game.example:8443",
        "https://game.example/?a=1", "https://game.example/#x", "https://game.example/other/", "https://localhost", "https://127.0.0.1",
        "https://192.168.1.2", "https://169.254.1.1", "https://0.0.0.0", "https://[::1]", "https://[fd00::1]"}) {
      // fail(bad) runs only when no IllegalArgumentException is thrown. Any other exception
      // escapes and fails the test.
      try { ServerPolicy.normalizeServer(bad); fail(bad); } catch (final IllegalArgumentException expected) {}
    }
  }

  @Test
  public void bundledPathsAreTheHomeAndTheGame() {
    for (final String good : new String[]{"/index.html", "/spiresofazeroth/", "/spiresofazeroth/art/a.png"}) assertTrue(good, ServerPolicy.bundledPath(good));
    // Rejected cases include the root, the folder without its slash, the api subpath, empty or dot
    // segments, encoded dots or slash, and a backslash.
    for (final String bad : new String[]{null, "/", "/other.html", "/spiresofazeroth", "/spiresofazeroth/api/x", "/spiresofazeroth//x", "/spiresofazeroth/./x",
        "/spiresofazeroth/../index.html", "/spiresofazeroth/%2e%2e/x", "/spiresofazeroth/a%2Fb", "/spiresofazeroth/a\\b"}) assertFalse(bad, ServerPolicy.bundledPath(bad));
  }
}
