/*
 * Exercises the AmberIntent plugin end to end under Robolectric. Each test posts a call through
 * Host as the web layer would, picks up the intent the activity started for result, lets SignerApp
 * answer or reject it, and feeds that back as the activity result before reading the call's
 * resolved data or error. The passing cases are getting the key, signing an event, and an
 * encrypt-then-decrypt round trip for nip04 and nip44. failuresReject runs in order through a
 * rejection, a cancel, a timeout, a late answer to a timed-out request and no signer installed.
 */
package org.daldabex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.daldabex.stubs.SignerApp;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmberIntentTest {
  private MainActivity activity;
  private SignerApp signer;

  @Before
  public void start() throws Exception {
    activity = Host.start();
    signer = new SignerApp("alice");
  }

  /** Posts the call and returns the intent it sent to the signer. */
  private Intent send(String callbackId) throws Exception {
    // Polls up to 1000 times with 5 ms sleeps, running main-looper tasks each time, because the
    // intent appears only after the posted call has been handled; callbackId is used only in the
    // failure message.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
      if (sent != null) return sent.intent;
      Thread.sleep(5);
    }
    throw new AssertionError("no intent for " + callbackId);
  }

  /** The call's resolved data, after the signer stand-in answered the intent it sent. */
  private JSONObject signed(String method, String options) throws Exception {
    String id = Host.post(activity, "AmberIntent", method, options);
    Intent request = send(id);
    assertEquals(SignerApp.PACKAGE, request.getPackage());
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, signer.answer(request));
    JSONObject answer = Host.answer(activity, id, 5000);
    // The signer's answer carries the request's id extra back, and the resolved data must name the
    // same id, which ties the answer to its own request.
    assertEquals(request.getStringExtra("id"), answer.getJSONObject("data").getString("id"));
    return answer.getJSONObject("data");
  }

  private String error(String id) throws Exception {
    return Host.answer(activity, id, 5000).getJSONObject("error").getString("message");
  }

  @Test
  public void getPublicKey() throws Exception {
    assertEquals(signer.publicKey, signed("getPublicKey", "{}").getString("result"));
  }

  @Test
  public void signEvent() throws Exception {
    // eventJson is a JSON string nested inside the options JSON, so its quotes are escaped twice.
    JSONObject data = signed("signEvent", "{\"eventJson\":\"{\\\"kind\\\":1,\\\"content\\\":\\\"hi\\\",\\\"created_at\\\":5}\"}");
    JSONObject event = new JSONObject(data.getString("event"));
    assertEquals(signer.publicKey, event.getString("pubkey"));
    assertEquals(data.getString("result"), event.getString("sig"));
    assertEquals("hi", event.getString("content"));
  }

  private void roundTrip(String nip) throws Exception {
    // The encrypt result becomes the decrypt payload, so getting "secret note" back proves the
    // round trip through the signer.
    String sealed = signed(nip + "Encrypt", "{\"payload\":\"secret note\",\"pubKey\":\"bob\"}").getString("result");
    JSONObject options = new JSONObject().put("payload", sealed).put("pubKey", "bob");
    assertEquals("secret note", signed(nip + "Decrypt", options.toString()).getString("result"));
  }

  @Test
  public void nip04EncryptDecrypt() throws Exception {
    roundTrip("nip04");
  }

  @Test
  public void nip44EncryptDecrypt() throws Exception {
    roundTrip("nip44");
  }

  @Test
  public void failuresReject() throws Exception {
    String id = Host.post(activity, "AmberIntent", "nip44Encrypt", "{}");
    Intent request = send(id);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, signer.reject(request));
    assertEquals("rejected", error(id));

    id = Host.post(activity, "AmberIntent", "nip44Decrypt", "{}");
    shadowOf(activity).receiveResult(send(id), Activity.RESULT_CANCELED, null);
    assertEquals("Amber returned no result (the signer may have been closed).", error(id));

    id = Host.post(activity, "AmberIntent", "nip44Encrypt", "{}");
    Intent stale = send(id);
    // Advances the main looper's clock by 60 seconds so the plugin's wait for the signer runs out
    // and the call is rejected.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertEquals("Amber didn't respond in time. Try again.", error(id));

    // The timed-out request's late answer doesn't settle the one call now pending.
    id = Host.post(activity, "AmberIntent", "nip44Encrypt", "{}");
    request = send(id);
    // The stale request's answer is delivered first; the pending call must still resolve with its
    // own request's id.
    shadowOf(activity).receiveResult(stale, Activity.RESULT_OK, signer.answer(stale));
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, signer.answer(request));
    assertEquals(request.getStringExtra("id"), Host.answer(activity, id, 5000).getJSONObject("data").getString("id"));

    // No signer installed: nothing on the device handles the intent.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    id = Host.post(activity, "AmberIntent", "nip44Encrypt", "{}");
    assertEquals("Couldn't open Amber (nip44_encrypt). Is Amber installed?", error(id));
  }
}
