/*
 * Drives the DaldaBexNfc plugin through Host with the NFC feature switched on, and holds NfcTag
 * objects to the shadow adapter as tags. Writes are posted with Host.post so that their call id is
 * kept, and the plugin's answer is read later with Host.answer. Reader mode being on shows that a
 * write is waiting for a tag.
 */
package org.daldabex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import org.daldabex.app.Host;
import org.daldabex.app.MainActivity;
import org.daldabex.stubs.NfcTag;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    activity = Host.start();
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
  }

  private ShadowNfcAdapter adapter() {
    return shadowOf(NfcAdapter.getDefaultAdapter(activity));
  }

  private JSONObject call(String method, String options) throws Exception {
    return Host.call(activity, "DaldaBexNfc", method, options);
  }

  /** Posts writeUrl and waits until the app holds the reader open for a tag. */
  private String write(String url) throws Exception {
    String id = Host.post(activity, "DaldaBexNfc", "writeUrl", "{\"url\":\"" + url + "\"}");
    // Stops as soon as reader mode is on, or after 500 tries, and returns the id either way. So a
    // write that is refused while another write holds the reader still gives an id for error to
    // read.
    for (int i = 0; i < 500 && !adapter().isInReaderMode(); i++) Host.answer(activity, id, 10);
    return id;
  }

  private String error(String id) throws Exception {
    // Waits with a far larger bound than the polling in write, then reads the message of the
    // rejection.
    return Host.answer(activity, id, 10_000).getJSONObject("error").getString("message");
  }

  @Test
  public void isSupportedAnswersWhetherThereIsAnAdapter() throws Exception {
    assertTrue(call("isSupported", "{}").getJSONObject("data").getBoolean("supported"));
    ShadowNfcAdapter.setNfcHardwareExists(false);
    assertFalse(call("isSupported", "{}").getJSONObject("data").getBoolean("supported"));
  }

  @Test
  public void writeUrlWritesAUriRecord() throws Exception {
    NfcTag tag = new NfcTag(true, true);
    String id = write("https://daldabex.org/p/1");
    adapter().dispatchTagDiscovered(tag.tag());
    assertTrue(Host.answer(activity, id, 10_000).getBoolean("success"));
    assertEquals("https://daldabex.org/p/1", tag.written.getRecords()[0].toUri().toString());
    assertFalse(adapter().isInReaderMode());
  }

  @Test
  public void writeUrlRejects() throws Exception {
    assertEquals("url is required", call("writeUrl", "{}").getJSONObject("error").getString("message"));
    String first = write("https://daldabex.org/a");
    assertEquals("Another write is already in progress", error(write("https://daldabex.org/b")));
    adapter().dispatchTagDiscovered(new NfcTag(true, false).tag());
    assertEquals("This tag is read-only", error(first));
    String second = write("https://daldabex.org/c");
    adapter().dispatchTagDiscovered(new NfcTag(false, true).tag());
    assertEquals("This tag doesn't support NDEF", error(second));
    ShadowNfcAdapter.setNfcHardwareExists(false);
    // With no NFC hardware the write is posted directly rather than through write, and its answer
    // is the no-NFC error.
    assertEquals("This device has no NFC", error(Host.post(activity, "DaldaBexNfc", "writeUrl", "{\"url\":\"https://daldabex.org/d\"}")));
  }

  @Test
  public void cancelRejectsThePendingWrite() throws Exception {
    String id = write("https://daldabex.org/a");
    String cancel = Host.post(activity, "DaldaBexNfc", "cancel", "{}");
    assertEquals("Cancelled", error(id));
    assertTrue(Host.answer(activity, cancel, 10_000).getBoolean("success"));
  }

  @Test
  public void pauseRejectsThePendingWrite() throws Exception {
    String id = write("https://daldabex.org/a");
    Host.controller.pause();
    assertEquals("Write cancelled", error(id));
  }
}
