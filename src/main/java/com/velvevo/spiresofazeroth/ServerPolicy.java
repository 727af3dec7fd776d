package com.velvevo.spiresofazeroth;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/** The rules for the game server's address, the pages' origins, the bundled paths and navigation. */
final class ServerPolicy {
  private static final String OCTET = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";

  private ServerPolicy() {}

  /** Returns https://HOST/spiresofazeroth/ for a public HTTPS address; anything else throws IllegalArgumentException. */
  static String normalizeServer(final String candidate) {
    try {
      final URI uri = new URI(candidate.trim());
      final String host = uri.getHost().toLowerCase(Locale.ROOT), path = uri.getRawPath();
      final InetAddress address = literal(host);
      if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
        && uri.getRawQuery() == null && uri.getRawFragment() == null && !"localhost".equals(host)
        && (address == null || !(local(address) || address.isAnyLocalAddress()))
        && path.matches("/?|/spiresofazeroth(/|/index\\.html)?")) return "https://" + host + "/spiresofazeroth/";
    } catch (final Exception ignored) {}
    throw new IllegalArgumentException("Invalid server: " + candidate);
  }

  /** scheme://host, with :port only when it is not the scheme's default. */
  static String origin(final String url) {
    try {
      final URI uri = new URI(url);
      final String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
      final int port = uri.getPort();
      final boolean defaultPort = port == -1 || port == ("https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1);
      return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    } catch (final Exception e) { throw new IllegalArgumentException("No origin: " + url, e); }
  }

  static String originOrEmpty(final String url) {
    try { return origin(url); } catch (final IllegalArgumentException e) { return ""; }
  }

  /** GET paths that may come from the app's assets: /index.html and the game under /spiresofazeroth/, except its api/. */
  static boolean bundledPath(final String encodedPath) {
    if (encodedPath == null || encodedPath.contains("\\") || encodedPath.toLowerCase(Locale.ROOT).matches(".*%(2e|2f|5c).*")) return false;
    final String[] segments = encodedPath.split("/", -1);
    // Only the last segment may be empty: the trailing slash of a directory.
    for (int i = 1; i < segments.length; i++) if (segments[i].isEmpty() ? i < segments.length - 1 : segments[i].matches("\\.\\.?")) return false;
    return "/index.html".equals(encodedPath) || (encodedPath.startsWith("/spiresofazeroth/") && !encodedPath.startsWith("/spiresofazeroth/api/"));
  }

  /** A main-frame navigation stays on the bundled origin or on the server's. */
  static boolean canNavigate(final String url, final String serverOrigin) {
    final String origin = originOrEmpty(url);
    return "https://localhost".equals(origin) || (!origin.isEmpty() && origin.equals(serverOrigin));
  }

  /** An IP literal, parsed without any name lookup; null for anything else. */
  static InetAddress literal(final String host) {
    final String text = host != null && host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
    if (text == null || !text.matches("\\[[0-9A-Fa-f:.]+]|(" + OCTET + "\\.){3}" + OCTET)) return null;
    try { return InetAddress.getByName(text); } catch (final Exception e) { return null; }
  }

  /** Loopback, private or link-local: an address on this device or its local network. */
  static boolean local(final InetAddress address) {
    final byte[] bytes = address.getAddress();
    return address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc);
  }
}
