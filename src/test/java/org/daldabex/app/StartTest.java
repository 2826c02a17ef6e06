/*
 * Starts MainActivity through Host as a device would and checks how the bridge is set up: the URL
 * the WebView loaded, its mixed content mode and which plugins it registered.
 */
package org.daldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startsTheBridgeWithAllFourPlugins() throws Exception {
    MainActivity activity = Host.start();
    assertEquals("https://localhost", Host.loadedUrl(activity));
    assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.getBridge().getWebView().getSettings().getMixedContentMode());
    // containsAll only checks that these four names are present, so more plugins would still pass.
    assertTrue(Host.plugins(activity).containsAll(java.util.List.of("AmberIntent", "FipsMesh", "DaldaBexBackground", "DaldaBexNfc")));
  }
}
