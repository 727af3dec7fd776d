/*
 * Runs MainActivity under Robolectric and drives it the way the page does: Device.post delivers
 * page messages, and the WebView shadow's log records each load and script for log() to read and
 * clear. Tests check what the page is sent for local play, online play with progress handoff,
 * server changes, clipboard, LAN play, request interception, navigation, file picking, back and
 * resume. Messages are written with single quotes that post swaps for double quotes before
 * sending.
 */
package com.velvevo.spiresofazeroth;

import static device.Device.request;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import device.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.chromium.support_lib_glue.ShadowSystemWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs through MainActivity, with the page's messages written with ' for ". */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://localhost/index.html", GAME = "https://localhost/spiresofazeroth/index.html";
  private static final String SERVER_GAME = "https://game-server.example/spiresofazeroth/index.html";
  private ActivityController<MainActivity> app;
  private MainActivity activity;
  private WebView web;

  @Before
  public void start() {
    // Also called again inside tests to restart the activity after changing the saved preference.
    app = Device.start();
    activity = app.get();
    web = Device.web(activity);
    Device.idle(0);
  }

  /** What the page saw since the last call: loads and scripts, one a line. */
  private String log() {
    // Clearing after reading lets each check see only what happened since the previous one.
    final String all = String.join("\n", ShadowSystemWebView.LOG);
    ShadowSystemWebView.LOG.clear();
    return all;
  }

  private String post(final String text) throws Throwable {
    // Fails with the current URL when the activity does not accept the message, as for a page not
    // on an allowed origin.
    assertTrue("posted from " + web.getUrl(), Device.post(activity, text.replace('\'', '"')));
    return log();
  }

  private void open(final String url) {
    web.loadUrl(url);
    Device.idle(0);
    log();
  }

  /**
   * Writes the same preference key the activity reads the saved server from.
   */
  private void saveServer(final String server) { activity.getPreferences(0).edit().putString("game-server", server).commit(); }

  private WebViewClient client() { return shadowOf(web).getWebViewClient(); }

  @Test
  public void startOpensHomeAndHandsItTheServer() {
    // The script's URL has its slashes escaped, as JSON encoding gives it.
    assertEquals("load " + HOME + "\nscript window.setEcosServer&&window.setEcosServer(\"https:\\/\\/game-server.example\\/spiresofazeroth\\/\")", log());
    saveServer("http://game-server.example/");
    start();
    // A saved http address is refused, so the page gets an empty server.
    assertThat(log(), containsString("window.setEcosServer(\"\")"));
  }

  @Test
  public void localPlayLoadsTheBundledGame() throws Throwable {
    // The three ways to get the bundled game: the local button, a local guest, and openGame when
    // the saved server is a private address.
    assertThat(post("openLocalGame"), containsString("load " + GAME));
    open(HOME);
    assertThat(post("localGuest"), containsString("load " + GAME));
    saveServer("https://127.0.0.1/");
    start();
    assertThat(post("openGame"), containsString("load " + GAME));
  }

  @Test
  public void onlinePlayOpensHandoffFirstThenTheServerAndItsAccountPages() throws Throwable {
    // Online play first loads the bundled game with a handoff query naming the server's origin, so
    // progress can be offered before leaving.
    assertThat(post("openGame"), containsString("load " + GAME + "?native-handoff=1&target=https%3A%2F%2Fgame-server.example"));
    // A null handoff goes straight to the server's game.
    assertThat(post("{'type':'stageProgress','handoff':null}"), containsString("load " + SERVER_GAME));
    open(HOME);
    assertThat(post("{'type':'openAccount','mode':'recover'}"), containsString("load " + SERVER_GAME + "?account=recover"));
    open(HOME);
    // Only listed account modes are honoured; "admin" makes the page receive nothing.
    assertEquals("", post("{'type':'openAccount','mode':'admin'}"));
  }

  @Test
  public void progressIsCarriedToTheServerAndAcknowledged() throws Throwable {
    final String handoff = "{'type':'stageProgress','handoff':{'type':'ecos-progress-handoff','version':1,'id':'handoff-1','sourceOrigin':'https://localhost','targetOrigin':'TARGET','sourceNamespace':'local'}}";
    final File kept = new File(activity.getFilesDir(), "ecos-progress-handoff.json");
    post("openGame");
    // A handoff naming another target origin is refused with an error shown and nothing saved.
    assertThat(post(handoff.replace("TARGET", "https://evil.example")), containsString("showEcosError"));
    assertFalse(kept.exists());
    assertThat(post(handoff.replace("TARGET", "https://game-server.example")), containsString("load " + SERVER_GAME));
    // The kept handoff is given back to the page under the request's id.
    assertThat(post("{'type':'pendingProgress','id':'q1'}"), containsString("'ecos:progress',{detail:{\"id\":\"q1\",\"handoff\":{\"type\":\"ecos-progress-handoff\""));
    post("{'type':'ackProgress','id':'handoff-1'}");
    // Acknowledging the handoff's id deletes the kept file.
    assertFalse(kept.exists());
    // legacyGame loads the bundled game with the local scope.
    assertThat(post("{'type':'legacyGame'}"), containsString("load " + GAME + "?legacy-scope=local"));
    open(HOME);
    // With the handoff done, openGame goes to the server directly.
    assertThat(post("openGame"), containsString("load " + SERVER_GAME));
  }

  @Test
  public void serverChangesFromHomeAndFromTheDialog() throws Throwable {
    assertThat(post("{'type':'openServer','url':'ftp://other.example'}"), containsString("showEcosError"));
    // Spaces, upper case and a trailing slash are accepted; only the HTTPS scheme is.
    assertThat(post("{'type':'openServer','url':' HTTPS://Other.Example/ '}"), containsString("target=https%3A%2F%2Fother.example"));
    assertEquals("https://other.example/spiresofazeroth/", activity.getPreferences(0).getString("game-server", ""));
    open("https://other.example/spiresofazeroth/index.html");
    post("{'type':'configureServer'}");
    final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // A user part is refused, so the dialog stays open with an error naming HTTPS.
    Device.answerDialog("https://user@third.example");
    assertTrue(dialog.isShowing());
    assertThat(String.valueOf(((EditText) shadowOf(dialog).getView()).getError()), containsString("HTTPS"));
    Device.answerDialog("https://third.example");
    assertFalse(dialog.isShowing());
    assertThat(log(), containsString("target=https%3A%2F%2Fthird.example"));
    // After the switch the old server's origin can no longer post to the app.
    assertFalse("the old server is unbound", SupportLibReflectionUtil.post(web, "exitGame", "https://other.example", true));
  }

  @Test
  public void recoveryKeyIsCopiedAsSensitive() throws Throwable {
    final ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    final String key = "ECOS-ACCOUNT-" + "ab12".repeat(16);
    open(GAME);
    // A short value is not copied.
    post("{'type':'copyRecoveryKey','id':'copy-0001','value':'ECOS-ACCOUNT-1234'}");
    assertNull(clipboard.getPrimaryClip());
    // A full-length key is copied and the page gets an ok event under the same id.
    assertThat(post("{'type':'copyRecoveryKey','id':'copy-0001','value':'" + key + "'}"), containsString("'ecos:recovery-key-copied',{detail:{\"id\":\"copy-0001\",\"ok\":true}}"));
    assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    // The clip is flagged sensitive.
    assertTrue(clipboard.getPrimaryClip().getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
  }

  @Test
  public void lanHostPlaysWithAJoiningDevice() throws Throwable {
    open(GAME);
    final int port = LanSessionTest.freePort();
    // Device.post keeps the log, which may already hold the hosting event.
    assertTrue(Device.post(activity, "{\"type\":\"lan\",\"id\":\"h1\",\"action\":\"host\",\"code\":\"table-7\",\"port\":" + port + "}"));
    // until collects log output across polls, since the hosting event can come after the page's
    // own script lines.
    assertThat(until("\"event\":\"hosting\""), containsString("\"id\":\"h1\""));
    final BlockingQueue<Map<String, Object>> joiner = new LinkedBlockingQueue<>();
    final LanSession peer = new LanSession(joiner::add, LanSession::bindLocalSocket);
    // The second device joins from a plain LanSession over loopback.
    peer.join("j1", "127.0.0.1", port, "table-7");
    assertEquals("joined", LanSessionTest.next(joiner).get("event"));
    // The host page learns of the joiner as c1, the first id of its session.
    assertThat(until("\"event\":\"connected\""), containsString("\"connectionId\":\"c1\""));
    // The joiner's own session also numbers its link c1.
    peer.send("s1", "c1", "hola");
    assertThat(until("\"data\":\"hola\""), containsString("\"event\":\"message\""));
    post("{'type':'lan','id':'s2','action':'send','connectionId':'c1','data':'adios'}");
    Map<String, Object> event;
    // Skips events like "sent" until the host's message reaches the joiner.
    do event = LanSessionTest.next(joiner); while (!"message".equals(event.get("event")));
    assertEquals("adios", event.get("data"));
    peer.close();
  }

  /** Lets the LAN threads and the main looper run until the page gets part; returns what it got. */
  private String until(final String part) {
    String all = "";
    // Up to 250 rounds of 20 ms: about five seconds.
    for (int i = 0; i < 250 && !all.contains(part); i++) { Device.idle(20); all += log(); }
    return all;
  }

  private String body(final String url) throws Exception {
    // Calls the client's interception directly, as a GET that is not a main-frame navigation.
    return new String(client().shouldInterceptRequest(web, request(url, false)).getData().readAllBytes());
  }

  @Test
  public void filesComeFromTheAssetsAndMissesGet404Or503() throws Exception {
    assertThat(body(HOME), containsString("setEcosServer"));
    // The server's game page is served from the bundled assets too.
    assertThat(body("https://game-server.example/spiresofazeroth/"), containsString("stageProgress"));
    // Local API calls are answered by a local guest-only reply.
    assertThat(body("https://localhost/api/x"), containsString("local_guest_only"));
    // A bundled path missing from the assets gives 404.
    assertEquals(404, client().shouldInterceptRequest(web, request("https://localhost/spiresofazeroth/missing.png", false)).getStatusCode());
    // Offline, another path on the server gives 503.
    assertEquals(503, client().shouldInterceptRequest(web, request("https://game-server.example/news", false)).getStatusCode());
    Device.online(activity);
    // Online, the same request is not intercepted and goes to the network.
    assertNull(client().shouldInterceptRequest(web, request("https://game-server.example/news", false)));
  }

  @Test
  public void navigationStaysOnTheGameOrigins() {
    // Navigating off the two game origins is blocked with a toast.
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://evil.example/", true)));
    assertEquals("Abre el juego desde su servidor configurado.", ShadowToast.getTextOfLatestToast());
    assertFalse(client().shouldOverrideUrlLoading(web, request(SERVER_GAME, true)));
    log();
    client().onReceivedError(web, request(GAME, true), null);
    // A load error on the bundled game changes nothing.
    assertEquals("", log());
    client().onReceivedError(web, request(SERVER_GAME, true), null);
    // A load error on the server sends home with an error query and a toast.
    assertThat(log(), containsString("load " + HOME + "?error=conexion"));
    assertThat(ShadowToast.getTextOfLatestToast(), containsString("No se pudo conectar"));
  }

  @Test
  public void fileChooserTakesOnlyContentUris() {
    final List<Object> answers = new ArrayList<>();
    // The first pick is a content URI, the second a file URI, which comes back as null.
    for (final String picked : new String[]{"content://docs/1", "file:///sdcard/x.json"}) {
      assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answers.add(uris == null ? null : uris[0]), null));
      final Intent picker = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
      // The picker asks for JSON and plain text documents.
      assertEquals(List.of("application/json", "text/plain"), List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
      shadowOf(activity).receiveResult(picker, -1, new Intent().setData(Uri.parse(picked)));
    }
    assertEquals(Arrays.asList(Uri.parse("content://docs/1"), null), answers);
    open("https://evil.example/");
    // A page off the game origins can't open the picker.
    assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {}, null));
  }

  @Test
  public void backAndExit() throws Throwable {
    open(GAME);
    activity.getOnBackPressedDispatcher().onBackPressed();
    // On the game page, back asks the page to exit; the activity finishes only after exitGame.
    assertThat(log(), containsString("ecos:request-exit"));
    post("exitGame");
    assertTrue(activity.isFinishing());
    start();
    // On the home page, back finishes the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    Device.idle(0);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void resumeTellsTheGamePage() {
    open(GAME);
    // Pausing and resuming sends the game page a resume event.
    app.pause().resume();
    assertThat(log(), containsString("new Event('ecos:resume')"));
  }
}
