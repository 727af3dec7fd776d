package com.velvevo.spiresofazeroth;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Locale;

/** Downloads the game's static files that the app's assets lack. */
final class RemoteAssets {
  /** The bundled origin has no server of its own: its files come from the public game server. */
  private static final String PUBLIC_SERVER_HOST = "game-server.example";

  private RemoteAssets() {}

  /** The game's art, audio, fonts and data under /spiresofazeroth/ (the decoded path). */
  static boolean allowedPath(final String path) {
    return ServerPolicy.bundledPath(path) && path.toLowerCase(Locale.ROOT).matches("/spiresofazeroth/.+\\.(png|jpe?g|webp|gif|svg|mp3|ogg|wav|m4a|woff2?|ttf|json)");
  }

  /** Never null: a download error gives its status, a network failure 503, each with an empty body. */
  static WebResourceResponse fetch(final Uri uri) {
    final Uri source = "localhost".equals(uri.getHost()) ? uri.buildUpon().encodedAuthority(PUBLIC_SERVER_HOST).build() : uri;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(source.toString()).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(20_000);
      final int status = connection.getResponseCode();
      if (status != 200) return response(null, null, status, new byte[0]);
      final String[] type = String.valueOf(connection.getContentType()).split(";");
      String mime = type[0].trim(), charset = null;
      for (final String parameter : type) if (parameter.trim().toLowerCase(Locale.ROOT).startsWith("charset=")) charset = parameter.trim().substring(8);
      if (!mime.contains("/")) mime = URLConnection.guessContentTypeFromName(uri.getPath());
      try (InputStream in = connection.getInputStream()) { return response(mime == null ? "application/octet-stream" : mime, charset, 200, in.readAllBytes()); }
    } catch (final Exception e) {
      return response(null, null, 503, new byte[0]);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static WebResourceResponse response(final String mime, final String charset, final int status, final byte[] body) {
    return new WebResourceResponse(mime, charset, status, status == 200 ? "OK" : "Unavailable", Collections.emptyMap(), new ByteArrayInputStream(body));
  }
}
