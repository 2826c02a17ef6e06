/*
 * Drives the FipsMesh plugin through Host against a second node, bob, played by a UDP socket bound
 * to bob's node address at port 4100, the same direct_port that the START config gives alice. The
 * private start helper posts the start call, answers the VPN consent activity with the given
 * result code, and returns the resolved data or the error object. Services run while Host.answer
 * waits, which brings up the VPN service's proxy and direct socket. The tests cover the proxy
 * carrying bytes to bob's address at targetPort, direct messages in both directions with their
 * acks, stopping, and failures of arguments, consent and timeout.
 */
package org.daldabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FipsMeshTest {
  /**
   * The config's direct_port line sets alice's direct port to 4100, matching bob's socket;
   * targetPort 4180 is the port the proxy test's server listens on.
   */
  private static final String START =
    "{\"configYaml\":\"listen: 127.0.0.1:0\\ndirect_port: 4100\",\"selfNpub\":\"npub1alice\",\"targetNpub\":\"npub1bob\",\"targetPort\":4180}";
  private MainActivity activity;
  /** The second node, bob, on the same machine: its direct endpoint speaks the nodes' datagrams. */
  private DatagramSocket bob;

  @Before
  public void start() throws Exception {
    activity = Host.start();
    // Bound before each test, with a 5 second timeout so a missing datagram fails receive instead
    // of hanging the test.
    bob = new DatagramSocket(new InetSocketAddress(FipsMeshPlugin.nativeAddress("npub1bob"), 4100));
    bob.setSoTimeout(5000);
  }

  @After
  public void close() throws Exception {
    bob.close();
    // Stopping in the After method shuts the node down after every test, including those whose
    // assertions failed.
    Host.call(activity, "FipsMesh", "stop", "{}");
  }

  private JSONObject call(String method, String options) throws Exception {
    return Host.call(activity, "FipsMesh", method, options);
  }

  private JSONObject data(String method, String options) throws Exception {
    return call(method, options).getJSONObject("data");
  }

  private String error(String method, String options) throws Exception {
    return call(method, options).getJSONObject("error").getString("message");
  }

  /** Posts start and answers the system's VPN consent screen with resultCode. */
  private JSONObject start(int resultCode) throws Exception {
    String id = Host.post(activity, "FipsMesh", "start", START);
    // Up to 500 rounds, each letting Host.answer run looper tasks for about 10 ms, until the
    // consent activity shows up; its result is delivered once, then the loop ends.
    for (int i = 0; i < 500; i++) {
      Host.answer(activity, id, 10);
      ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
      if (consent != null) {
        shadowOf(activity).receiveResult(consent.intent, resultCode, null);
        break;
      }
    }
    JSONObject answer = Host.answer(activity, id, 10_000);
    // A refused start comes back as the error object, so callers can read its message from what
    // this returns.
    return answer.has("data") ? answer.getJSONObject("data") : answer.getJSONObject("error");
  }

  @Test
  public void isAvailable() throws Exception {
    JSONObject data = data("isAvailable", "{}");
    assertTrue(data.getBoolean("available"));
    assertEquals("fips-node-standin/0.1", data.getString("version"));
  }

  @Test
  public void startAndStatusThroughTheProxy() throws Exception {
    JSONObject started = start(Activity.RESULT_OK);
    assertTrue(started.getBoolean("started"));
    int proxyPort = started.getInt("proxyPort");
    assertTrue(proxyPort > 0);
    // The server stands in for bob's service at bob's node address; the zero-port
    // InetSocketAddress only serves to get that address.
    try (ServerSocket target = new ServerSocket(4180, 1, new InetSocketAddress(FipsMeshPlugin.nativeAddress("npub1bob"), 0).getAddress());
         Socket client = new Socket("127.0.0.1", proxyPort)) {
      client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
      try (Socket accepted = target.accept()) {
        // Reading the first byte at bob's server proves the proxy connected to the target and
        // forwarded the client's data.
        assertEquals('p', accepted.getInputStream().read());
      }
    }
    JSONObject status = data("status", "{}");
    assertTrue(status.getBoolean("running"));
    assertEquals(proxyPort, status.getInt("proxyPort"));
    assertEquals("npub1bob", status.getString("targetNpub"));
    // Both the service and the test get alice's address from the same nativeAddress call on her
    // npub.
    assertEquals(FipsMeshPlugin.nativeAddress("npub1alice"), status.getString("selfAddress"));
    assertTrue(status.getLong("bytesOut") >= 1);
  }

  @Test
  public void readDirectGetsAMessageFromAnotherNode() throws Exception {
    start(Activity.RESULT_OK);
    byte[] message = new JSONObject().put("id", "m1").put("from", "npub1bob").put("payload", "hello alice").toString().getBytes(StandardCharsets.UTF_8);
    // Sent to alice's own node address at port 4100, where the VPN service's direct socket is
    // bound.
    bob.send(new DatagramPacket(message, message.length, new InetSocketAddress(FipsMeshPlugin.nativeAddress("npub1alice"), 4100)));
    DatagramPacket ack = new DatagramPacket(new byte[512], 512);
    // The service acks only after queuing the message, so once the ack is here readDirect is sure
    // to find it.
    bob.receive(ack);
    assertEquals("m1", new JSONObject(new String(ack.getData(), 0, ack.getLength(), StandardCharsets.UTF_8)).getString("ack"));
    JSONObject read = data("readDirect", "{}").getJSONArray("messages").getJSONObject(0);
    assertEquals("npub1bob", read.getString("from"));
    assertEquals("hello alice", read.getString("payload"));
  }

  @Test
  public void sendDirectReachesAnotherNode() throws Exception {
    start(Activity.RESULT_OK);
    // Posted without waiting, because sendDirect resolves only after bob's ack, which the test
    // sends below.
    String id = Host.post(activity, "FipsMesh", "sendDirect", "{\"targetNpub\":\"npub1bob\",\"payload\":\"hello bob\"}");
    DatagramPacket in = new DatagramPacket(new byte[512], 512);
    bob.receive(in);
    JSONObject message = new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
    assertEquals("hello bob", message.getString("payload"));
    assertEquals("npub1alice", message.getString("from"));
    byte[] ack = new JSONObject().put("ack", message.getString("id")).toString().getBytes(StandardCharsets.UTF_8);
    // The ack goes back to the datagram's source, alice's direct socket, where it releases the
    // waiting sendDirect.
    bob.send(new DatagramPacket(ack, ack.length, in.getSocketAddress()));
    assertTrue(Host.answer(activity, id, 10_000).getJSONObject("data").getBoolean("ok"));
  }

  @Test
  public void stopEndsTheNode() throws Exception {
    start(Activity.RESULT_OK);
    assertTrue(data("stop", "{}").getBoolean("stopped"));
    JSONObject status = data("status", "{}");
    assertFalse(status.getBoolean("running"));
    assertFalse(status.getBoolean("directListening"));
  }

  @Test
  public void failures() throws Exception {
    // Argument checks reject these calls before any consent screen or node start.
    assertEquals("configYaml is required", error("start", "{\"configYaml\":\"  \"}"));
    assertEquals("targetNpub and payload are required", error("sendDirect", "{\"targetNpub\":\"npub1bob\"}"));

    // Refusing the consent screen ends start with an error instead of starting the service.
    assertEquals("VPN permission was not granted", start(Activity.RESULT_CANCELED).getString("message"));

    start(Activity.RESULT_OK);
    // No socket exists at carol's address, so no ack comes and after 200 ms the call resolves with
    // ok false rather than an error.
    JSONObject unanswered = data("sendDirect", "{\"targetNpub\":\"npub1carol\",\"payload\":\"x\",\"timeoutMs\":200}");
    assertFalse(unanswered.getBoolean("ok"));
  }
}
