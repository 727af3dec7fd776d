/*
 * Tests RemoteAssets: fetch against a local HTTP server, checking status, MIME type and body,
 * including the 503 for an unreachable port, and allowedPath's accepted and refused paths.
 */
package com.velvevo.spiresofazeroth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteAssetsTest {
  @Test
  public void fetchDownloadsFromTheServerAndPassesItsStatus() throws Exception {
    // A few bytes stand in as the image body.
    final byte[] art = {(byte) 0x89, 'P', 'N', 'G'};
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Only this one path is found; any other gets a 404 with no body.
      final boolean found = exchange.getRequestURI().getPath().equals("/spiresofazeroth/art.png");
      exchange.getResponseHeaders().add("Content-Type", "image/png");
      // A length of -1 sends no body at all.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? art.length : -1);
      if (found) exchange.getResponseBody().write(art);
      exchange.close();
    });
    server.start();
    try {
      final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/spiresofazeroth/";
      // The host is not "localhost", so fetch uses the URL as given.
      final WebResourceResponse found = RemoteAssets.fetch(Uri.parse(base + "art.png"));
      assertEquals(200, found.getStatusCode());
      assertEquals("image/png", found.getMimeType());
      assertArrayEquals(art, found.getData().readAllBytes());
      final WebResourceResponse missing = RemoteAssets.fetch(Uri.parse(base + "gone.png"));
      assertEquals(404, missing.getStatusCode());
      assertEquals(0, missing.getData().readAllBytes().length);
    } finally {
      server.stop(0);
    }
    // A port just probed free has no listener, so the connection fails and fetch gives 503.
    assertEquals(503, RemoteAssets.fetch(Uri.parse("http://127.0.0.1:" + LanSessionTest.freePort() + "/spiresofazeroth/art.png")).getStatusCode());
  }

  @Test
  public void allowedPathsAreTheGamesStaticFiles() {
    // Extension checks ignore case: ".PNG" passes.
    for (final String good : new String[]{"/spiresofazeroth/art/a.PNG", "/spiresofazeroth/music.ogg", "/spiresofazeroth/font.woff2", "/spiresofazeroth/data.json"}) assertTrue(good, RemoteAssets.allowedPath(good));
    // Refused: null, pages and scripts, paths outside the game folder, its api folder, "..", and
    // an empty segment.
    for (final String bad : new String[]{null, "/index.html", "/spiresofazeroth/index.html", "/spiresofazeroth/game.js", "/art.png", "/spiresofazeroth/api/a.json", "/spiresofazeroth/../a.png", "/spiresofazeroth//a.png"}) assertFalse(bad, RemoteAssets.allowedPath(bad));
  }
}
