// The device's part, for the start command and the tests: starts the real MainActivity under
// Robolectric and plays the page's side from a file, one line a step (see README.md).
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvevo.spiresofazeroth.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.chromium.support_lib_glue.ShadowSystemWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Device {
  private int toasts;
  private AlertDialog dialog;

  @Test
  public void run() throws Throwable {
    final ActivityController<MainActivity> app = start();
    final MainActivity activity = app.get();
    report(activity);
    for (final String line : Files.readAllLines(Path.of(System.getProperty("page")))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      final String[] words = line.split(" ", 2);
      switch (words[0]) {
        case "back" -> activity.getOnBackPressedDispatcher().onBackPressed();
        case "pause" -> app.pause();
        case "resume" -> app.resume();
        case "online" -> online(activity);
        case "wait" -> idle(Long.parseLong(words[1]));
        case "dialog" -> answerDialog(words[1]);
        case "get" -> {
          final WebResourceResponse r = shadowOf(web(activity)).getWebViewClient().shouldInterceptRequest(web(activity), request(words[1], false));
          System.out.println(r == null ? "network" : r.getStatusCode() + " " + r.getMimeType() + " " + r.getData().readAllBytes().length + " bytes");
        }
        case "choose" -> {
          // The FileChooserParams argument is null here, whereas WebView passes a params object
          // describing the page's file input.
          shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), uris -> System.out.println("page gets " + (uris == null ? null : uris[0])), null);
          final Intent picker = shadowOf(activity).getNextStartedActivity();
          System.out.println("picker " + picker.getAction() + " " + String.join(",", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
          shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(words[1])));
        }
        default -> { if (!post(activity, line)) System.out.println("(no listener for this page's origin)"); }
      }
      report(activity);
    }
  }

  private void report(final Activity activity) {
    idle(0);
    for (final String entry : ShadowSystemWebView.LOG) System.out.println(entry);
    ShadowSystemWebView.LOG.clear();
    if (ShadowToast.shownToastCount() > toasts) { toasts = ShadowToast.shownToastCount(); System.out.println("toast " + ShadowToast.getTextOfLatestToast()); }
    if (ShadowAlertDialog.getLatestAlertDialog() != dialog && (dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) != null) System.out.println("dialog " + shadowOf(dialog).getTitle());
    if (activity.isFinishing()) System.out.println("finished");
  }

  public static ActivityController<MainActivity> start() {
    ShadowSystemWebView.LOG.clear();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static WebView web(final Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Posts text from the main frame of the page now shown, then lets the main looper run. */
  public static boolean post(final Activity activity, final String text) throws Throwable {
    final Uri page = Uri.parse(web(activity).getUrl());
    final boolean taken = SupportLibReflectionUtil.post(web(activity), text, page.getScheme() + "://" + page.getEncodedAuthority(), true);
    idle(0);
    return taken;
  }

  /** Lets the main looper and the LAN threads run for ms milliseconds. */
  public static void idle(final long ms) {
    final long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      if (ms > 0) try { Thread.sleep(10); } catch (final InterruptedException e) { return; }
    } while (System.currentTimeMillis() < end);
  }

  public static void online(final Activity activity) {
    final ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
    final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** Types text into the latest dialog's field and presses its positive button. */
  public static void answerDialog(final String text) {
    final AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(latest).getView()).setText(text);
    latest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(0);
  }

  /**
   * Each request built here reports the method GET, no headers, no gesture and no redirect,
   * whatever url is given. A request that WebView passes to shouldInterceptRequest carries the
   * page's real method and headers.
   */
  public static WebResourceRequest request(final String url, final boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
