// Stands in for the system WebView's engine under Robolectric: androidx.webkit finds the glue above
// through getWebViewClassLoader, each loadUrl tells the WebViewClient onPageStarted and onPageFinished,
// and each script's callback is answered "null", as for a plain page. LOG lists the loads and scripts.
package org.chromium.support_lib_glue;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView {
  public static final List<String> LOG = new CopyOnWriteArrayList<>();

  @Implementation
  protected static ClassLoader getWebViewClassLoader() { return SupportLibReflectionUtil.class.getClassLoader(); }

  @Implementation
  @Override
  protected void loadUrl(final String url) {
    LOG.add("load " + url);
    performSuccessfulPageLoadClientCallbacks();
    super.loadUrl(url);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
    LOG.add("script " + script);
    super.evaluateJavascript(script, callback);
    if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue("null"));
  }
}
