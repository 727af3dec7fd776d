/*
 * Links devices on the local network for a game. Public calls queue commands onto one worker
 * thread, so hosting, joining, sending and ending run in call order, and a failing command that
 * has an id comes back to the sink as an "error" event. Hosting opens a listener whose accept loop
 * greets each peer on its own daemon thread, and joining dials a local address and waits for the
 * host's "ok". Either way the socket is registered under an id like "c1" in the shared connections
 * map. A reader thread then turns each incoming frame into a "message" event until the stream
 * fails, which drops that connection.
 */
package com.velvevo.spiresofazeroth;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A game over the local network: one device hosts on a TCP port with a code, others join with it.
 * Each frame is a 4-byte big-endian length and that many bytes of UTF-8. The joiner's first frame
 * is the code; the host answers "ok" and keeps the connection, or closes it on a wrong code.
 * Commands run in order on one worker thread; each connection is read on its own thread.
 */
final class LanSession {
  /**
   * Picks the local address a joining socket binds to before it connects; the tests pass
   * bindLocalSocket.
   */
  interface SocketBinder { void bind(Socket socket, InetAddress address) throws Exception; }
  private interface Command { void run() throws Exception; }

  /**
   * Largest frame body, 1048576 bytes, enforced by both write and read; a longer length header
   * makes read throw, and that ends the connection.
   */
  private static final int MAX_FRAME = 1024 * 1024;
  /**
   * Bounds the connect and the code/"ok" handshake on both sides; after the handshake the read
   * timeout goes back to 0 so an idle link stays open.
   */
  private static final int TIMEOUT_MS = 5000;
  /**
   * Receives every event as a key/value map, called from the worker, greeting and reader threads
   * alike.
   */
  private final Consumer<Map<String, Object>> sink;
  private final SocketBinder binder;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Concurrent because reader threads remove entries while the worker adds, lists and clears them.
   */
  private final Map<String, Socket> connections = new ConcurrentHashMap<>();
  /**
   * Not reset by end(), so ids keep counting across sessions: c1, c2 and so on.
   */
  private final AtomicInteger ids = new AtomicInteger();
  /**
   * The current listener or null; register compares against it to refuse connections greeted by a
   * listener that has since been closed or replaced.
   */
  private volatile ServerSocket server;
  private volatile String mode = "idle";
  private volatile boolean closed;

  LanSession(final Consumer<Map<String, Object>> sink, final SocketBinder binder) {
    this.sink = sink;
    this.binder = binder;
  }

  void status(final String id) {
    // Port 0 means no listener is open; the ids are copied into a new list so the event holds no
    // live view of the map.
    run(id, () -> emit("id", id, "event", "status", "mode", mode, "port", server == null ? 0 : server.getLocalPort(), "addresses", addresses(), "connections", new ArrayList<>(connections.keySet())));
  }

  void host(final String id, final String code, final int port) {
    run(id, () -> {
      check(code, port);
      // Closes any earlier listener and connections first, so reusing the same port can bind and
      // greetings still running on the old listener fail register's check.
      end();
      // Throws when the port is taken; the error event leaves mode "idle", since end already reset
      // it.
      final ServerSocket listener = new ServerSocket(port);
      server = listener;
      mode = "host";
      thread(() -> {
        // Each peer is greeted on its own thread so a silent peer can't hold up the next accept;
        // the loop ends only when accept throws, as when end closes the listener.
        try { while (true) { final Socket peer = listener.accept(); thread(() -> greet(peer, code, listener)); } }
        catch (final IOException ended) { close(listener); }
      });
      emit("id", id, "event", "hosting", "port", port, "addresses", addresses());
    });
  }

  void join(final String id, final String address, final int port, final String code) {
    run(id, () -> {
      check(code, port);
      // Only a literal IP on loopback, private or link-local ranges passes; a host name gives null
      // without any lookup and is refused.
      final InetAddress peer = ServerPolicy.literal(address);
      if (peer == null || !ServerPolicy.local(peer)) throw new IllegalArgumentException("Dirección no válida: usa la IP local del anfitrión");
      final Socket socket = new Socket();
      try {
        binder.bind(socket, peer);
        socket.connect(new InetSocketAddress(peer, port), TIMEOUT_MS);
        socket.setSoTimeout(TIMEOUT_MS);
        write(socket, code);
        // A reply other than "ok" is turned into EOFException, and so is a host that closes after
        // a wrong code, since readInt hits end of stream; the catch maps both to "Código
        // rechazado".
        if (!"ok".equals(read(socket))) throw new EOFException();
      } catch (final EOFException e) { close(socket); throw new IOException("Código rechazado"); }
      catch (final Exception e) { close(socket); throw e; }
      socket.setSoTimeout(0);
      // Passing the current server makes the listener check match, since server only changes on
      // this worker thread, so only a closed session refuses the socket here.
      final String connection = register(socket, server);
      // A device that is hosting and also joins keeps reporting "host".
      if ("idle".equals(mode)) mode = "join";
      emit("id", id, "event", "joined", "connectionId", connection);
      // The reader starts after "joined" is emitted, so that event comes before any message on
      // this connection.
      thread(() -> listen(connection, socket));
    });
  }

  void send(final String id, final String connectionId, final String data) {
    run(id, () -> {
      final Socket socket = connections.get(connectionId);
      if (socket == null) throw new IllegalArgumentException("Conexión desconocida");
      // Runs on the worker thread while a reader may be reading the same socket; write locks only
      // the output side.
      write(socket, data);
      emit("id", id, "event", "sent", "connectionId", connectionId);
    });
  }

  /**
   * Has no id, so an unknown connection is ignored without any event.
   */
  void disconnect(final String connectionId) { run(null, () -> drop(connectionId)); }

  /** Ends the session; notify gives the page a "closed" event. */
  void stop(final boolean notify) {
    run(null, () -> { end(); if (notify) emit("event", "closed"); });
  }

  /** Ends the session for good: later commands do nothing. */
  void close() {
    // Setting the flag first makes run refuse new commands and register refuse new sockets; end is
    // queued behind commands already waiting, which still run before shutdown.
    if (closed) return;
    closed = true;
    worker.execute(this::end);
    worker.shutdown();
  }

  /** Binds the socket to this device's address on the peer's subnet; leaves it unbound when none holds it. */
  static void bindLocalSocket(final Socket socket, final InetAddress address) throws IOException {
    final byte[] peer = address.getAddress();
    for (final NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (final InterfaceAddress local : face.getInterfaceAddresses()) {
        final byte[] own = local.getAddress().getAddress();
        int bit = 0;
        // Addresses of the other family have a different length, so IPv4 is only compared with
        // IPv4 and IPv6 with IPv6.
        if (own.length != peer.length) continue;
        while (bit < local.getNetworkPrefixLength() && ((own[bit / 8] ^ peer[bit / 8]) & (0x80 >> (bit % 8))) == 0) bit++;
        if (bit == local.getNetworkPrefixLength()) { socket.bind(new InetSocketAddress(local.getAddress(), 0)); return; }
      }
    }
  }

  /**
   * Commands after close vanish without an event; String.valueOf turns a null exception message
   * into the text "null".
   */
  private void run(final String id, final Command command) {
    if (closed) return;
    worker.execute(() -> {
      try { command.run(); }
      catch (final Exception e) { if (id != null) emit("id", id, "event", "error", "message", String.valueOf(e.getMessage())); }
    });
  }

  private static void check(final String code, final int port) {
    // "abc" fails on length; the pattern allows only ASCII letters, digits, _ and -.
    if (code == null || !code.matches("[A-Za-z0-9_-]{4,64}")) throw new IllegalArgumentException("Código no válido: de 4 a 64 letras, números, _ o -");
    if (port < 1024 || port > 65535) throw new IllegalArgumentException("Puerto no válido: de 1024 a 65535");
  }

  private void greet(final Socket peer, final String code, final ServerSocket listener) {
    try {
      peer.setSoTimeout(TIMEOUT_MS);
      // A wrong code closes the socket without any reply.
      if (!code.equals(read(peer))) throw new IOException("Wrong code");
      write(peer, "ok");
      peer.setSoTimeout(0);
      // Refused when end ran or a new host took over while this handshake was in progress.
      final String connection = register(peer, listener);
      emit("event", "connected", "connectionId", connection);
      // Reading goes on in this same greeting thread.
      listen(connection, peer);
    } catch (final IOException e) { close(peer); }
  }

  /**
   * Synchronized with end so no socket is added after end has cleared the map.
   */
  private synchronized String register(final Socket socket, final ServerSocket listener) throws IOException {
    if (closed || listener != server) { close(socket); throw new IOException("La sesión terminó"); }
    final String connection = "c" + ids.incrementAndGet();
    connections.put(connection, socket);
    return connection;
  }

  private void listen(final String connection, final Socket socket) {
    // Any read failure ends the loop: end of stream, a reset, a bad length header, or the socket
    // closed by end or drop.
    try { while (true) emit("event", "message", "connectionId", connection, "data", read(socket)); }
    catch (final IOException ended) { drop(connection); }
  }

  private void drop(final String connection) {
    // The remove makes this idempotent: only the first of a reader failure and a disconnect call
    // closes and emits, and after end cleared the map a reader's drop stays silent.
    final Socket socket = connections.remove(connection);
    if (socket == null) return;
    close(socket);
    emit("event", "disconnected", "connectionId", connection);
  }

  /** Closes the listener and every connection silently. */
  private synchronized void end() {
    if (server != null) close(server);
    server = null;
    mode = "idle";
    for (final Socket socket : connections.values()) close(socket);
    connections.clear();
  }

  private void emit(final Object... pairs) {
    final Map<String, Object> event = new HashMap<>();
    // Arguments alternate key then value.
    for (int i = 0; i < pairs.length; i += 2) event.put((String) pairs[i], pairs[i + 1]);
    sink.accept(event);
  }

  private static List<String> addresses() throws IOException {
    final List<String> found = new ArrayList<>();
    for (final NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (final InetAddress address : Collections.list(face.getInetAddresses())) {
        // IPv4, non-loopback, local-range addresses only: the ones another device could type into
        // join.
        if (address instanceof Inet4Address && !address.isLoopbackAddress() && ServerPolicy.local(address)) found.add(address.getHostAddress());
      }
    }
    return found;
  }

  private static void write(final Socket socket, final String text) throws IOException {
    final byte[] data = text.getBytes(StandardCharsets.UTF_8);
    if (data.length > MAX_FRAME) throw new IllegalArgumentException("Mensaje demasiado grande");
    // Header and body go out in one write under the socket's lock, so two threads sending at once
    // can't interleave frames; "ok" becomes length 2 then its two bytes.
    synchronized (socket) { socket.getOutputStream().write(ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array()); }
  }

  private static String read(final Socket socket) throws IOException {
    // DataInputStream keeps no buffer of its own, so wrapping the stream again for each frame
    // loses no bytes.
    final DataInputStream in = new DataInputStream(socket.getInputStream());
    final int length = in.readInt();
    // A negative header is refused too, before it could size the array.
    if (length < 0 || length > MAX_FRAME) throw new IOException("Frame too large");
    final byte[] data = new byte[length];
    in.readFully(data);
    return new String(data, StandardCharsets.UTF_8);
  }

  private static void thread(final Runnable body) {
    final Thread thread = new Thread(body, "lan");
    // Daemon threads don't keep the process alive when the app or test ends.
    thread.setDaemon(true);
    thread.start();
  }

  private static void close(final Closeable closeable) {
    try { closeable.close(); } catch (final IOException ignored) {}
  }
}
