/*
 * Hosts the game in one WebView that serves bundled pages from APK assets on the localhost origin
 * and, once a game server is configured, also under that server's origin, fetching remotely when
 * an asset is missing. A web-message bridge named EcosAndroid lets main-frame pages from those two
 * origins exit the app, open the local or remote game, change server, copy a recovery key, hand
 * off saved progress and drive LAN play through LanSession. The server and serverOrigin pair is
 * shared state that onCreate and changeServer set before rebuilding serverAssets and the bridge,
 * and the closing flag halts page-driven work once shutdown starts. Progress handoff runs in
 * order: a local page stages a file, the server page fetches it with pendingProgress and confirms
 * with ackProgress, and then the file is deleted and a per-origin flag is stored.
 */
package com.velvevo.spiresofazeroth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
  private static final String LOCAL = "https://localhost";
  private static final String HOME = LOCAL + "/index.html";
  /**
   * Used when the bundled android-server.json is missing, unreadable or has an empty url, and when
   * the saved preference is empty.
   */
  private static final String DEFAULT_SERVER = "https://game-server.example/spiresofazeroth/";
  private WebView web;
  private WebViewAssetLoader assets;
  private WebViewAssetLoader serverAssets;
  private LanSession lan;
  /**
   * Normalized server URL; remoteGameUrl appends "index.html" straight onto it.
   */
  private String server = "";
  /**
   * Empty means no usable server: only the local origin is then served, bridged or allowed to use
   * the file chooser.
   */
  private String serverOrigin = "";
  /**
   * Only "login", "register", "recover" or empty; a non-empty value becomes the account query
   * parameter of the remote game URL.
   */
  private String accountEntryMode = "";
  /**
   * Set once by closeGame and never cleared, so the file chooser, localGame checks and error
   * redirects all stop for the rest of the activity's life.
   */
  private boolean closing;
  /**
   * At most one chooser callback is kept; cancelFile answers the old one with null before a new
   * one is stored.
   */
  private ValueCallback<Uri[]> pendingFile;
  /**
   * Estimated bytes of LAN events queued to the page but not yet evaluated, raised in lanEvent and
   * lowered on every completion path.
   */
  private final AtomicInteger pendingLanBytes = new AtomicInteger();
  /**
   * Registered as a field initializer because activity result launchers must be registered before
   * the activity reaches the started state.
   */
  private final ActivityResultLauncher<String[]> documents = registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
    final ValueCallback<Uri[]> callback = pendingFile;
    pendingFile = null;
    // The callback is cleared before it is answered so it can never be called twice; a cancelled
    // pick or any non-content URI is reported as null.
    if (callback != null) callback.onReceiveValue(uri != null && "content".equals(uri.getScheme()) ? new Uri[]{uri} : null);
  });

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(final Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(0xFF050407);
    getWindow().setNavigationBarColor(0xFF050407);
    web = new WebView(this);
    web.setKeepScreenOn(true);
    setContentView(web);
    // The bridge depends on addWebMessageListener, so without this feature the activity stops here
    // with an empty WebView and a dialog whose only button closes the task.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      new AlertDialog.Builder(this).setTitle("Actualiza Android System WebView").setMessage("El juego necesita una versión actual de Android System WebView para conectarse y cerrar con seguridad.").setPositiveButton("Cerrar", (d, i) -> finishAndRemoveTask()).setCancelable(false).show();
      return;
    }
    WebView.setWebContentsDebuggingEnabled(false);
    final WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Pages reach APK content only through the asset loader below, never through file or content
    // URLs.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // Maps every path on the localhost domain to the APK assets folder of the same path.
    assets = new WebViewAssetLoader.Builder().setDomain("localhost").addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
    // LanSession reports events through lanEvent and asks bindLanSocket to pick the network for
    // each socket.
    lan = new LanSession(this::lanEvent, this::bindLanSocket);
    String configured = DEFAULT_SERVER;
    try {
      // optString returns an empty string when "url" is absent, which the next check turns back
      // into the default; any read or parse failure, including a file over 4096 bytes, keeps the
      // default.
      configured = new JSONObject(readBounded(getAssets().open("android-server.json"), 4096)).optString("url");
    } catch (final Exception ignored) {}
    if (configured.isEmpty()) {
      configured = DEFAULT_SERVER;
    }
    // A server chosen earlier through changeServer overrides the bundled configuration.
    server = getPreferences(MODE_PRIVATE).getString("game-server", configured);
    if (server == null || server.isEmpty()) server = configured;
    // A stored value that fails normalization leaves the app local-only instead of failing to
    // start.
    try { server = ServerPolicy.normalizeServer(server); serverOrigin = ServerPolicy.origin(server); }
    catch (final IllegalArgumentException ignored) { server = ""; serverOrigin = ""; }
    // Both steps read serverOrigin, so they must run after it is final.
    prepareServerAssets();
    bindBridge();
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { handleBack(); }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback, final WebChromeClient.FileChooserParams params) {
        final String origin = ServerPolicy.originOrEmpty(view.getUrl());
        // Only pages on the localhost origin or the current server origin may open the picker;
        // returning false lets the WebView cancel the request itself.
        if (closing || (!LOCAL.equals(origin) && !serverOrigin.equals(origin)) || origin.isEmpty()) return false;
        cancelFile();
        pendingFile = callback;
        // If launching fails, the stored callback is answered with null so the page is not left
        // waiting.
        try { documents.launch(new String[]{"application/json", "text/plain"}); }
        catch (final Exception ignored) { cancelFile(); Toast.makeText(MainActivity.this, "No se pudo abrir el selector de documentos.", Toast.LENGTH_SHORT).show(); }
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(final WebView view, final String url, final android.graphics.Bitmap icon) {
        // Every page start calls stop(false) on the LAN session; a close command from the page
        // calls stop(true) instead.
        if (lan != null) lan.stop(false);
      }
      @Override public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        final Uri uri = request.getUrl();
        final String origin = ServerPolicy.originOrEmpty(uri.toString());
        // Requests to the app's own origins are answered here; other origins skip to the last
        // line.
        if (LOCAL.equals(origin) || (!serverOrigin.isEmpty() && serverOrigin.equals(origin))) {
          final String uriPath = uri.getEncodedPath();
          if ("GET".equals(request.getMethod()) && ServerPolicy.bundledPath(uriPath)) {
            // A bare directory URL is served as its index page, for example a request for
            // /spiresofazeroth/ is looked up as /spiresofazeroth/index.html.
            final Uri assetUri = "/spiresofazeroth/".equals(uri.getPath()) ? uri.buildUpon().path("/spiresofazeroth/index.html").build() : uri;
            // Server-origin requests are served from the same APK assets through serverAssets,
            // whose domain is the server host.
            final WebViewAssetLoader loader = LOCAL.equals(origin) ? assets : serverAssets;
            final WebResourceResponse asset = loader == null ? null : loader.shouldInterceptRequest(assetUri);
            // A response without data counts as a miss so the remote fallback can still be tried.
            if (asset != null && asset.getData() != null) return asset;
            // Remote fetching is used only for paths RemoteAssets accepts and only on a validated
            // internet connection.
            if (RemoteAssets.allowedPath(uri.getPath()) && hasInternet()) return RemoteAssets.fetch(uri);
          }
          // Local misses get a 404; under /api/ the body is a JSON error telling the page it runs
          // as a local guest, otherwise it is empty. Server-origin misses go to the network when
          // online and get a 503 when offline.
          return LOCAL.equals(origin) ? new WebResourceResponse("application/json", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream((uri.getPath().startsWith("/api/") ? "{\"ok\":false,\"error\":\"local_guest_only\"}" : "").getBytes(java.nio.charset.StandardCharsets.UTF_8))) : hasInternet() ? null : unavailable();
        }
        // Main-frame loads always go to the network so onReceivedError can handle failures;
        // subresources get a 503 when offline.
        return request.isForMainFrame() || hasInternet() ? null : unavailable();
      }
      @Override public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        if (!request.isForMainFrame()) return false;
        // Returning false lets the WebView load the URL; everything ServerPolicy rejects is
        // blocked with a toast.
        if (ServerPolicy.canNavigate(request.getUrl().toString(), serverOrigin)) return false;
        Toast.makeText(MainActivity.this, "Abre el juego desde su servidor configurado.", Toast.LENGTH_SHORT).show();
        return true;
      }
      @Override public void onPageFinished(final WebView view, final String url) {
        // JSONObject.quote makes the server string a valid JavaScript literal; the call is guarded
        // so pages without setEcosServer do nothing.
        if (HOME.equals(url) || url.startsWith(HOME + "?")) view.evaluateJavascript("window.setEcosServer&&window.setEcosServer(" + JSONObject.quote(server) + ")", null);
      }
      @Override public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Only failed main-frame loads from a remote origin redirect; local failures and loads
        // after closing are ignored.
        if (!request.isForMainFrame() || closing || LOCAL.equals(ServerPolicy.originOrEmpty(request.getUrl().toString()))) return;
        Toast.makeText(MainActivity.this, "No se pudo conectar. Revisa el servidor y tu conexión.", Toast.LENGTH_LONG).show();
        // Returns to the home page with error=conexion in the query.
        view.loadUrl(HOME + "?error=conexion");
      }
    });
    web.loadUrl(HOME);
    hideBars();
  }

  /**
   * Requires both the internet and validated capabilities, so a connected network that has not
   * passed validation counts as offline.
   */
  private boolean hasInternet() {
    final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (manager == null) return false;
    final NetworkCapabilities c = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  // Prefers a Wi-Fi/Ethernet network with a direct route to the peer, then any such network.
  private void bindLanSocket(final Socket socket, final InetAddress address) throws Exception {
    final ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    Network fallback = null;
    if (manager != null) {
      for (final Network candidate : manager.getAllNetworks()) {
        final NetworkCapabilities cap = manager.getNetworkCapabilities(candidate);
        if (cap == null || (!cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
        final LinkProperties links = manager.getLinkProperties(candidate);
        if (links != null) for (final RouteInfo route : links.getRoutes()) {
          if (!route.isDefaultRoute() && route.matches(address)) { candidate.bindSocket(socket); return; }
        }
        // The first Wi-Fi or Ethernet network without a direct route is kept in case no network
        // has one.
        if (fallback == null) fallback = candidate;
      }
    }
    // With no Wi-Fi or Ethernet network at all, binding is left to LanSession.bindLocalSocket.
    if (fallback != null) fallback.bindSocket(socket);
    else LanSession.bindLocalSocket(socket, address);
  }

  /**
   * Empty 503 reply used for requests that cannot reach the network while offline.
   */
  private WebResourceResponse unavailable() { return new WebResourceResponse("application/octet-stream", null, 503, "Offline", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }

  /**
   * Counts bytes across reads and throws once the running total passes max, for example max 4096
   * with a 5000-byte stream fails on the read that brings the total to 5000; try-with-resources
   * closes the stream on both paths, and the bytes are decoded as UTF-8.
   */
  private static String readBounded(final InputStream in, final int max) throws java.io.IOException {
    try (in; var out = new java.io.ByteArrayOutputStream()) {
      final byte[] buffer = new byte[8192]; int total = 0, read;
      while ((read = in.read(buffer)) != -1) {
        total += read; if (total > max) throw new java.io.IOException("Too large");
        out.write(buffer, 0, read);
      }
      return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
  }

  private void prepareServerAssets() {
    // Rebuilt on every server change so the loader's domain is always the current server host;
    // null when no server is set.
    serverAssets = serverOrigin.isEmpty() ? null : new WebViewAssetLoader.Builder().setDomain(Uri.parse(serverOrigin).getHost()).addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this)).build();
  }

  /**
   * One handoff file exists at a time no matter how many servers are used.
   */
  private File handoffFile() { return new File(getFilesDir(), "ecos-progress-handoff.json"); }
  /**
   * The done flag is keyed by origin, so a new server starts with its handoff not yet done.
   */
  private String handoffKey() { return "progress-handoff:" + serverOrigin; }

  private JSONObject pendingProgress() {
    try {
      // Up to 4 MiB is read; a missing, oversized or unparsable file gives null through the catch.
      final JSONObject handoff = new JSONObject(readBounded(new FileInputStream(handoffFile()), 4 * 1024 * 1024));
      // A handoff staged for another server is ignored, so it is not offered to the current one.
      return serverOrigin.equals(handoff.optString("targetOrigin")) ? handoff : null;
    } catch (final Exception ignored) { return null; }
  }
  /**
   * For example mode "login" gives the server URL followed by index.html?account=login.
   */
  private String remoteGameUrl() { return server + "index.html" + (accountEntryMode.isEmpty() ? "" : "?account=" + accountEntryMode); }

  private void openGame() {
    // Without a server the bundled game opens directly.
    if (serverOrigin.isEmpty()) {
      web.loadUrl(LOCAL + "/spiresofazeroth/index.html");
      return;
    }
    // Until this origin's handoff is done and while no file is staged for it, the local game opens
    // in handoff mode with the target origin URL-encoded, so local progress can be staged first.
    if (!getPreferences(MODE_PRIVATE).getBoolean(handoffKey(), false) && pendingProgress() == null) {
      web.loadUrl(LOCAL + "/spiresofazeroth/index.html?native-handoff=1&target=" + Uri.encode(serverOrigin));
      return;
    }
    web.loadUrl(remoteGameUrl());
  }

  private void stageProgress(final JSONObject message) throws Exception {
    // Staging is only allowed with a server set and the current page on a game path.
    if (serverOrigin.isEmpty() || !localGame()) throw new IllegalArgumentException();
    final JSONObject handoff = message.optJSONObject("handoff");
    // No payload means there is nothing to carry over, so the handoff is marked done for this
    // origin and the remote game opens.
    if (handoff == null) {
      getPreferences(MODE_PRIVATE).edit().putBoolean(handoffKey(), true).apply();
      web.loadUrl(remoteGameUrl());
      return;
    }
    final String opaque = handoff.optString("id");
    // The id must be 8 to 120 URL-safe characters, the type and version fixed, and the source and
    // target origins must equal localhost and the current server; any mismatch throws and the
    // bridge shows its error.
    if (!"ecos-progress-handoff".equals(handoff.optString("type")) || !opaque.matches("[A-Za-z0-9_-]{8,120}") || handoff.optInt("version") != 1 || !LOCAL.equals(handoff.optString("sourceOrigin")) || !serverOrigin.equals(handoff.optString("targetOrigin"))) throw new IllegalArgumentException();
    final byte[] data = handoff.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    // Same 4 MiB cap that pendingProgress reads with, so an accepted file can always be read back.
    if (data.length > 4 * 1024 * 1024) throw new IllegalArgumentException();
    // Write to a temporary file first so a partial write never replaces the handoff file.
    final File temporary = new File(getFilesDir(), "ecos-progress-handoff.tmp");
    // sync flushes the bytes to storage before the rename publishes them.
    try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(data); out.getFD().sync(); }
    // On a failed rename the temporary file is removed and the previous handoff file stays.
    if (!temporary.renameTo(handoffFile())) { temporary.delete(); throw new java.io.IOException("Unable to retain progress"); }
    // commit is synchronous so a failed write is reported; the source namespace is kept so a later
    // legacyGame request can reopen the same local profile.
    if (!getPreferences(MODE_PRIVATE).edit().putBoolean("legacy-progress-present", true).putString("legacy-progress-scope", handoff.optString("sourceNamespace")).commit()) throw new java.io.IOException("Unable to retain source profile");
    web.loadUrl(remoteGameUrl());
  }

  private void sendProgress(final String id) {
    // Ids that do not match are dropped silently, since the id is echoed into page script.
    if (!id.matches("[A-Za-z0-9_-]{1,80}")) return;
    final JSONObject message = new JSONObject();
    try {
      final JSONObject handoff = pendingProgress();
      message.put("id", id);
      // JSONObject.NULL serializes as JSON null, so the page always sees a handoff field.
      message.put("handoff", handoff == null ? JSONObject.NULL : handoff);
      // Reports legacy progress when a file is pending or an earlier staging recorded it.
      message.put("legacyAvailable", handoff != null || getPreferences(MODE_PRIVATE).getBoolean("legacy-progress-present", false));
    } catch (final Exception ignored) { return; }
    // The JSON text is inserted as an object literal into the script.
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('ecos:progress',{detail:" + message + "}))", null);
  }

  private void changeServer(final String candidate) {
    // Normalization runs first, so rejected input throws before any state, preference or bridge
    // changes.
    server = ServerPolicy.normalizeServer(candidate);
    serverOrigin = ServerPolicy.origin(server);
    prepareServerAssets();
    getPreferences(MODE_PRIVATE).edit().putString("game-server", server).apply();
    // The listener is removed and added again so its allowed-origin set matches the new server
    // origin.
    WebViewCompat.removeWebMessageListener(web, "EcosAndroid");
    bindBridge();
    openGame();
  }

  private void configureServer() {
    final EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setHint("https://tu-servidor");
    input.setText(server);
    final AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Servidor del juego").setMessage("Escribe la dirección HTTPS de tu servidor. Tus personajes actuales se conservarán. Usa solo un servidor de confianza.").setView(input).setNegativeButton("Volver", null).setPositiveButton("Conectar", null).create();
    // The positive button's listener is replaced after show so invalid input shows an error and
    // keeps the dialog open instead of dismissing it.
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      try { changeServer(input.getText().toString()); dialog.dismiss(); }
      catch (final IllegalArgumentException ignored) { input.setError("Usa una dirección pública HTTPS, sin contraseñas ni puertos especiales."); }
    }));
    dialog.show();
  }

  private void copyRecoveryKey(final JSONObject message) {
    final String id = message.optString("id"), value = message.optString("value");
    // Only a 64-hex-digit key with the fixed prefix and an id of 8 to 80 URL-safe characters is
    // copied; anything else gets no reply.
    if (!id.matches("[A-Za-z0-9_-]{8,80}") || !value.matches("ECOS-ACCOUNT-[a-fA-F0-9]{64}")) return;
    boolean copied = false;
    try {
      final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboard != null) {
        final ClipData secret = ClipData.newPlainText("Recuperación de Ecos de Azeroth", value);
        final PersistableBundle marker = new PersistableBundle();
        // Marks the clip as sensitive so the system hides it from clipboard previews.
        marker.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        secret.getDescription().setExtras(marker);
        clipboard.setPrimaryClip(secret);
        copied = true;
      }
    } catch (final RuntimeException ignored) {
      // Any clipboard failure is reported to the page as ok false.
      copied = false;
    }
    final JSONObject result = new JSONObject();
    try { result.put("id", id); result.put("ok", copied); } catch (final Exception ignored) { return; }
    // The page learns the outcome through an event carrying its own id.
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('ecos:recovery-key-copied',{detail:" + result + "}))", null);
  }

  private void bindBridge() {
    // Pages outside this set cannot post to the bridge at all.
    final Set<String> origins = new HashSet<>();
    origins.add(LOCAL);
    if (!serverOrigin.isEmpty()) origins.add(serverOrigin);
    WebViewCompat.addWebMessageListener(web, "EcosAndroid", origins, (view, message, source, main, proxy) -> {
      // Messages from subframes are ignored.
      if (!main) return;
      final String origin = ServerPolicy.originOrEmpty(source.toString());
      // The origin is checked again against the current server, since this listener may have been
      // created for an earlier one.
      if (origin.isEmpty() || (!LOCAL.equals(origin) && !serverOrigin.equals(origin))) return;
      final String text = message.getData();
      // Plain-text commands are matched before any JSON parsing.
      if ("exitGame".equals(text)) { closeGame(); return; }
      if ("openGame".equals(text) && LOCAL.equals(origin)) { openGame(); return; }
      if ("openLocalGame".equals(text) && LOCAL.equals(origin)) { accountEntryMode = ""; web.loadUrl(LOCAL + "/spiresofazeroth/index.html"); return; }
      if ("localGuest".equals(text) && LOCAL.equals(origin)) { web.loadUrl(LOCAL + "/spiresofazeroth/index.html"); return; }
      // The cap allows a 4 MiB handoff plus 8192 characters for its envelope.
      if (text == null || text.length() > 4 * 1024 * 1024 + 8192) return;
      try {
        final JSONObject json = new JSONObject(text);
        // LAN commands are accepted from either origin; lanCommand checks that a game page is
        // showing.
        if ("lan".equals(json.optString("type"))) { lanCommand(json); return; }
        final String type = json.optString("type");
        if ("openAccount".equals(type) && LOCAL.equals(origin)) {
          final String mode = json.optString("mode");
          if (!"login".equals(mode) && !"register".equals(mode) && !"recover".equals(mode)) return;
          accountEntryMode = mode;
          openGame();
          return;
        }
        // The sender's origin must equal the origin of the page currently loaded.
        if ("copyRecoveryKey".equals(type) && localGame() && origin.equals(ServerPolicy.originOrEmpty(view.getUrl()))) { copyRecoveryKey(json); return; }
        if ("legacyGame".equals(type) && localGame() && (pendingProgress() != null || getPreferences(MODE_PRIVATE).getBoolean("legacy-progress-present", false))) {
          final JSONObject pending = pendingProgress();
          // A pending file's namespace wins over the one stored by an earlier staging; the scope
          // is URL-encoded into the query.
          final String scope = pending != null ? pending.optString("sourceNamespace") : getPreferences(MODE_PRIVATE).getString("legacy-progress-scope", "");
          web.loadUrl(LOCAL + "/spiresofazeroth/index.html?legacy-scope=" + Uri.encode(scope));
          return;
        }
        if ("configureServer".equals(type) && localGame()) { configureServer(); return; }
        if ("stageProgress".equals(type) && LOCAL.equals(origin)) { stageProgress(json); return; }
        if ("pendingProgress".equals(type) && serverOrigin.equals(origin) && localGame()) { sendProgress(json.optString("id")); return; }
        if ("ackProgress".equals(type) && serverOrigin.equals(origin) && localGame()) {
          final JSONObject handoff = pendingProgress();
          // The file is deleted only when the acknowledged id matches and the done flag was
          // committed, so a failed commit keeps the progress for a retry.
          if (handoff != null && handoff.optString("id").equals(json.optString("id")) && getPreferences(MODE_PRIVATE).edit().putBoolean(handoffKey(), true).commit()) handoffFile().delete();
          return;
        }
        // Changing server from a page needs the localhost origin and a message of at most 2200
        // characters.
        if (!LOCAL.equals(origin) || text.length() > 2200 || !"openServer".equals(type)) return;
        changeServer(json.optString("url"));
      } catch (final Exception ignored) {
        // Parse errors, rejected server addresses and failed staging all end in this same message
        // to the page.
        web.evaluateJavascript("window.showEcosError&&window.showEcosError('Escribe la dirección HTTPS del servidor, sin contraseñas ni puertos especiales.')", null);
      }
    });
  }


  private boolean localGame() {
    // False while closing or before any URL is loaded, so page commands are refused then.
    if (closing || web == null || web.getUrl() == null) return false;
    final Uri uri = Uri.parse(web.getUrl());
    final String origin = ServerPolicy.originOrEmpty(uri.toString());
    // True only for a game path on localhost or on the current server; the home page does not
    // count.
    return (LOCAL.equals(origin) || (!serverOrigin.isEmpty() && serverOrigin.equals(origin)))
      && uri.getPath() != null && uri.getPath().startsWith("/spiresofazeroth/");
  }

  private void lanCommand(final JSONObject command) {
    if (lan == null || !localGame()) return;
    final String id = command.optString("id");
    // Ids that do not match are ignored because they are echoed back in events.
    if (!id.matches("[A-Za-z0-9_-]{1,80}")) return;
    switch (command.optString("action")) {
      case "status" -> lan.status(id);
      // Port defaults to 38777 when the command has none.
      case "host" -> lan.host(id, command.optString("code"), command.optInt("port", 38777));
      case "join" -> lan.join(id, command.optString("address"), command.optInt("port", 38777), command.optString("code"));
      // Data is forwarded only when it is a JSON string; other values are dropped.
      case "send" -> { if (command.opt("data") instanceof String data) lan.send(id, command.optString("connectionId"), data); }
      case "disconnect" -> lan.disconnect(command.optString("connectionId"));
      case "close" -> lan.stop(true);
      default -> {}
    }
  }

  // Tracks bytes queued for the WebView; a connection flooding messages past the limit is dropped.
  private void lanEvent(final Map<String, Object> event) {
    final String encoded = new JSONObject(event).toString();
    // Counts two bytes per UTF-16 character, for example a 1000-character event adds 2000.
    final int size = encoded.length() * 2;
    // Only message events are dropped over the 10 MiB limit; other event types are always queued.
    if (pendingLanBytes.addAndGet(size) > 10 * 1024 * 1024 && "message".equals(event.get("event"))) {
      pendingLanBytes.addAndGet(-size);
      if (event.get("connectionId") instanceof String connection && lan != null) lan.disconnect(connection);
      return;
    }
    runOnUiThread(() -> {
      try {
        // Each path that does not dispatch subtracts the size again, keeping the counter balanced.
        if (!localGame()) { pendingLanBytes.addAndGet(-size); return; }
        // The counter is lowered in the evaluation callback, once the page has run the script.
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('ecos:lan',{detail:" + encoded + "}))", ignored -> pendingLanBytes.addAndGet(-size));
      } catch (final RuntimeException ignored) { pendingLanBytes.addAndGet(-size); }
    });
  }

  private void closeGame() {
    // Repeated exit requests do nothing after the first.
    if (closing) return;
    closing = true;
    // LAN resources are released and the chooser answered before the page is paused and the task
    // removed.
    if (lan != null) { lan.close(); lan = null; }
    cancelFile();
    // Cookies are written to storage before the task ends.
    CookieManager.getInstance().flush();
    if (web != null) { web.stopLoading(); web.onPause(); web.pauseTimers(); }
    finishAndRemoveTask();
  }

  private void cancelFile() {
    final ValueCallback<Uri[]> callback = pendingFile;
    pendingFile = null;
    if (callback != null) callback.onReceiveValue(null);
  }

  private void handleBack() {
    // With nothing loaded, back simply exits.
    if (web == null || web.getUrl() == null) { closeGame(); return; }
    if (web.getUrl().startsWith(HOME)) {
      final String url = web.getUrl();
      // On the home page the script dispatches portal-back and returns true if a portal element is
      // shown; otherwise the app closes.
      web.evaluateJavascript("(function(){if(document.querySelector('.shell-portal')){window.dispatchEvent(new Event('ecos:portal-back'));return true;}return false;})()", result -> {
        // The URL is compared again so a navigation during the evaluation cancels the close.
        if (!closing && web != null && url.equals(web.getUrl()) && !"true".equals(result)) closeGame();
      });
      return;
    }
    // Elsewhere the page decides how to exit.
    web.evaluateJavascript("window.dispatchEvent(new Event('ecos:request-exit'))", null);
  }

  @Override protected void onPause() {
    // Cookies are flushed on every pause since the process may be killed while in the background.
    if (web != null) { web.onPause(); web.pauseTimers(); CookieManager.getInstance().flush(); }
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) {
      web.resumeTimers();
      web.onResume();
      // Only game pages are told they resumed.
      if (localGame()) web.evaluateJavascript("window.dispatchEvent(new Event('ecos:resume'))", null);
    }
    hideBars();
  }

  @Override public void onWindowFocusChanged(final boolean focus) {
    super.onWindowFocusChanged(focus);
    // Regaining focus, such as after a dialog, can bring the bars back, so they are hidden again.
    if (focus) hideBars();
  }

  private void hideBars() {
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    // Hidden bars reappear briefly on a swipe and then hide again.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  @Override protected void onDestroy() {
    // Shuts down LAN and answers any open chooser before the WebView is torn down.
    if (lan != null) { lan.close(); lan = null; }
    cancelFile();
    if (web != null) {
      web.stopLoading();
      web.loadUrl("about:blank");
      web.onPause();
      web.pauseTimers();
      // The view is detached from its parent before destroy.
      if (web.getParent() instanceof ViewGroup group) group.removeView(web);
      web.removeAllViews();
      web.destroy();
      // Clearing the field makes lifecycle callbacks and localGame skip the WebView from here on.
      web = null;
    }
    super.onDestroy();
  }
}
