/*
 * The host's part, shared by the tests and the Start example: what a phone gives the app and
 * Robolectric lacks (an installed WebView, the mesh node's library loaded), then plugin calls posted
 * to the bridge's "androidBridge" interface as the web layer posts them, and the answer read back
 * from the window.Capacitor.fromNative script the bridge evaluates. While it waits it plays the
 * system's part for services, which Robolectric only records: it runs those the app started and
 * destroys those it stopped.
 */
package org.daldabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;
import androidx.startup.InitializationProvider;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
  private static int nextCallback;
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  public static ActivityController<MainActivity> controller;

  private Host() {}

  public static MainActivity start() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    for (ServiceController<? extends Service> service : services.values()) service.destroy();
    services.clear();
    // A device creates the manifest's startup provider with the process, which starts WorkManager;
    // Robolectric leaves that to the host, and keeps androidx's singletons from the test before.
    for (String[] singleton : new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.startup.AppInitializer", "sInstance"}}) {
      Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
      field.setAccessible(true);
      field.set(null, null);
    }
    Robolectric.setupContentProvider(InitializationProvider.class, "org.daldabex.app.androidx-startup");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  public static String loadedUrl(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }

  public static TreeSet<String> plugins(MainActivity activity) throws Exception {
    Field plugins = activity.getBridge().getClass().getDeclaredField("plugins");
    plugins.setAccessible(true);
    return new TreeSet<>(((Map<String, ?>) plugins.get(activity.getBridge())).keySet());
  }

  /** Posts the call and returns its callback id, for answers that come later. */
  public static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
    String id = "c" + (++nextCallback);
    JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
      .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options));
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return id;
  }

  /** The fromNative payload answering callback id, or null when none came within waitMs. */
  public static JSONObject answer(MainActivity activity, String id, long waitMs) throws Exception {
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    long end = System.currentTimeMillis() + waitMs;
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    do {
      // A task at a time, so that of two answers in a row the first is seen too.
      for (boolean more = true; more; ) {
        String js = webView.getLastEvaluatedJavascript();
        if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
          runServices();
          return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        }
        if (more = !looper.isIdle()) looper.runOneTask();
      }
      runServices();
      Thread.sleep(5);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  public static void runServices() throws Exception {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> service = services.get(name);
      if (service == null) {
        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        services.put(name, service);
      }
      service.withIntent(intent).startCommand(0, 1);
      if (shadowOf(service.get()).isStoppedBySelf()) services.remove(name).destroy();
    }
    for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
      if (service != null) service.destroy();
    }
  }

  public static boolean running(Class<? extends Service> service) {
    return services.containsKey(service.getName());
  }

  public static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
    return answer(activity, post(activity, plugin, method, options), 10_000);
  }
}
