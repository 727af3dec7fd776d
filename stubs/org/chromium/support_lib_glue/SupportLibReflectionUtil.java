// Stands in for the system WebView's support library glue, which Robolectric lacks (a renderer is not
// rebuilt): it reports WEB_MESSAGE_LISTENER, keeps each WebView's web message listeners and lets the
// start example and the tests post a page's message to them.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
  private record Listener(List<String> origins, InvocationHandler handler) {}
  private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

  private SupportLibReflectionUtil() {}

  /** Called by androidx.webkit: the WebViewProviderFactoryBoundaryInterface. */
  public static InvocationHandler createWebViewProviderFactory() {
    return (factory, method, args) -> switch (method.getName()) {
      case "getSupportedFeatures" -> new String[]{"WEB_MESSAGE_LISTENER"};
      case "createWebView" -> provider((WebView) args[0]);
      default -> null;
    };
  }

  private static InvocationHandler provider(final WebView view) {
    return (provider, method, args) -> {
      final Map<String, Listener> kept = LISTENERS.computeIfAbsent(view, v -> new HashMap<>());
      if ("addWebMessageListener".equals(method.getName())) kept.put((String) args[0], new Listener(List.of((String[]) args[1]), (InvocationHandler) args[2]));
      if ("removeWebMessageListener".equals(method.getName())) kept.remove((String) args[0]);
      return null;
    };
  }

  /** Posts text from a page of origin to the view's EcosAndroid object; false when no listener takes that origin. */
  public static boolean post(final WebView view, final String text, final String origin, final boolean mainFrame) throws Throwable {
    final Listener listener = LISTENERS.getOrDefault(view, Map.of()).get("EcosAndroid");
    if (listener == null || !listener.origins().contains(origin)) return false;
    final InvocationHandler message = (m, method, args) -> "getData".equals(method.getName()) ? text : "getPorts".equals(method.getName()) ? new InvocationHandler[0] : null;
    final InvocationHandler reply = (r, method, args) -> "getOrCreatePeer".equals(method.getName()) ? ((Callable<?>) args[0]).call() : null;
    listener.handler().invoke(null, WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class),
      new Object[]{view, message, Uri.parse(origin), mainFrame, reply});
    return true;
  }
}
