/*
 * The app's start, with Robolectric as the host (see README): starts MainActivity as a device
 * would, prints the URL the WebView loaded and the plugins the bridge holds, then posts each
 * argument `Plugin.method {json}` to the bridge as the web layer does and prints the answer.
 */
package org.daldabex.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    // The run below happens in Robolectric's class loader, so the calls travel as a property.
    System.setProperty("daldabex.calls", String.join("\n", args));
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = Host.start();
    System.out.println("loaded " + Host.loadedUrl(activity));
    System.out.println("plugins " + Host.plugins(activity));
    for (String call : System.getProperty("daldabex.calls", "").split("\n")) {
      if (call.isBlank()) continue;
      int dot = call.indexOf('.'), space = call.indexOf(' ');
      String method = space < 0 ? call.substring(dot + 1) : call.substring(dot + 1, space);
      String options = space < 0 ? "{}" : call.substring(space + 1);
      JSONObject answer = Host.call(activity, call.substring(0, dot), method, options);
      System.out.println(call + " -> " + (answer == null ? "no answer" : answer.toString()));
    }
  }
}
