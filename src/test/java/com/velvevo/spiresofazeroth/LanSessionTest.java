/*
 * Drives a hosting LanSession over real loopback sockets and reads its events from a queue. Each
 * test starts the host on a port probed free, sometimes adds a second session or a raw socket as
 * the joiner, and checks the exact event maps, including errors for refused arguments. The host is
 * closed after every test.
 */
package com.velvevo.spiresofazeroth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LanSessionTest {
  private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
  /**
   * The sink is the queue's add, so events from every thread land in arrival order for next to
   * take.
   */
  private final LanSession host = new LanSession(events::add, LanSession::bindLocalSocket);
  private final int port = freePort();

  /**
   * Opens and closes a listener on port 0 to borrow a port the system considers free; it could be
   * taken again before use.
   */
  static int freePort() {
    try (ServerSocket probe = new ServerSocket(0)) { return probe.getLocalPort(); } catch (final Exception e) { throw new AssertionError(e); }
  }

  /**
   * Waits up to five seconds per event, so a missing event fails as "no event" instead of hanging.
   */
  static Map<String, Object> next(final BlockingQueue<Map<String, Object>> queue) throws InterruptedException {
    final Map<String, Object> event = queue.poll(5, TimeUnit.SECONDS);
    if (event == null) throw new AssertionError("no event");
    return event;
  }

  @After
  public void close() { host.close(); }

  private void hosting() throws InterruptedException {
    host.host("h1", "code-1", port);
    assertEquals("hosting", next(events).get("event"));
  }

  @Test
  public void wrongCodeIsRefused() throws Exception {
    hosting();
    final BlockingQueue<Map<String, Object>> joiner = new LinkedBlockingQueue<>();
    final LanSession peer = new LanSession(joiner::add, LanSession::bindLocalSocket);
    // Same port, different code: the host closes without replying.
    peer.join("j1", "127.0.0.1", port, "code-2");
    assertEquals(Map.of("id", "j1", "event", "error", "message", "Código rechazado"), next(joiner));
    host.status("s1");
    final Map<String, Object> status = next(events);
    // The refused joiner leaves the host hosting with no connections.
    assertEquals(List.of("host", List.of()), List.of(status.get("mode"), status.get("connections")));
    peer.close();
  }

  @Test
  public void oversizedFrameDropsTheConnection() throws Exception {
    hosting();
    try (Socket raw = new Socket("127.0.0.1", port)) {
      final DataOutputStream out = new DataOutputStream(raw.getOutputStream());
      // Writes the handshake by hand: a 6-byte length then "code-1".
      out.writeInt(6);
      out.writeBytes("code-1");
      final DataInputStream in = new DataInputStream(raw.getInputStream());
      // The "ok" reply's length header, 2.
      assertEquals(2, in.readInt());
      assertEquals(Map.of("event", "connected", "connectionId", "c1"), next(events));
      // One byte over MAX_FRAME, so the host's reader drops c1.
      out.writeInt(1024 * 1024 + 1);
      assertEquals(Map.of("event", "disconnected", "connectionId", "c1"), next(events));
    }
  }

  @Test
  public void stopGivesClosedAndFreesThePort() throws Exception {
    hosting();
    host.stop(true);
    assertEquals(Map.of("event", "closed"), next(events));
    // Binding succeeds only if stop really closed the listener.
    new ServerSocket(port).close();
  }

  @Test
  public void refusedArgumentsGiveErrors() throws Exception {
    // Failures in order: code too short, port below 1024, a host name, a public address, a local
    // port with nothing listening, an unknown connection id.
    host.host("a", "abc", port);
    host.host("b", "code-1", 80);
    host.join("c", "game-server.example", port, "code-1");
    host.join("d", "203.0.113.5", port, "code-1");
    host.join("e", "127.0.0.1", freePort(), "code-1");
    host.send("f", "c9", "hola");
    for (final String id : List.of("a", "b", "c", "d", "e", "f")) {
      final Map<String, Object> event = next(events);
      assertEquals(List.of(id, "error"), List.of(event.get("id"), event.get("event")));
    }
    // Holding the port makes the host's own bind fail.
    try (ServerSocket taken = new ServerSocket(port)) {
      host.host("g", "code-1", port);
      assertEquals("error", next(events).get("event"));
    }
    host.close();
    host.status("h");
    // After close, status queues nothing, so no event arrives within 200 ms.
    assertNull(events.poll(200, TimeUnit.MILLISECONDS));
  }
}
