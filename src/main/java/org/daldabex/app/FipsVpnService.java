/*
 * The VPN service around the mesh node. FIPS_START opens a local TCP proxy on a free port, starts
 * the native node with the config and that port, protects the node's UDP socket from the VPN, and
 * listens for direct messages on the node's own address (derived from selfNpub by the node) at the
 * config's direct_port. The proxy carries each connection to the target node's address and port;
 * a direct message is one UDP datagram of JSON {id, from, payload} to the target node's address,
 * answered by {ack: id}. FIPS_STOP stops the service, and onDestroy closes both endpoints. The
 * state lives in static fields because the plugin reads it through static accessors.
 */
package org.daldabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one set of endpoints exists at a time: each start closes the earlier proxy and direct
 * sockets before opening new ones and overwrites the static fields.
 */
public class FipsVpnService extends VpnService {
  /**
   * One received message as queued for drainDirectMessages; at is the time this device received
   * it, in epoch milliseconds, not a time sent by the other node.
   */
  public static final class DirectMessage {
    public final String id;
    public final String from;
    public final String payload;
    public final long at;

    DirectMessage(String id, String from, String payload, long at) {
      this.id = id;
      this.from = from;
      this.payload = payload;
      this.at = at;
    }
  }

  /**
   * Used when the config has no direct_port line the pattern can match.
   */
  private static final int DEFAULT_DIRECT_PORT = 4100;
  /**
   * Multiline, so the key may sit on any line after leading spaces; only digits are captured, so
   * "direct_port: 4100" gives 4100, while a quoted value matches nothing and the default applies.
   */
  private static final Pattern DIRECT_PORT = Pattern.compile("(?m)^\\s*direct_port:\\s*(\\d+)");

  /**
   * Zero until start has finished and again after closeEndpoints, so a non-zero value means both
   * listener threads were started.
   */
  private static volatile int proxyPort;
  private static volatile int directPort;
  private static volatile String selfNpub = "";
  private static volatile String selfAddress = "";
  private static volatile String targetNpub = "";
  private static volatile int targetPort;
  private static volatile boolean targetTls;
  private static volatile String targetHost = "";
  private static volatile long startedAt;
  /**
   * The counters are only ever added to, so they add up over every start within the process.
   */
  private static final AtomicLong bytesIn = new AtomicLong();
  private static final AtomicLong bytesOut = new AtomicLong();
  private static final AtomicLong directReceived = new AtomicLong();
  private static final AtomicLong directDropped = new AtomicLong();
  private static final AtomicLong directSent = new AtomicLong();
  /** Received messages wait here for readDirect; when it is full, new ones are dropped. */
  private static final ArrayBlockingQueue<DirectMessage> inbox = new ArrayBlockingQueue<>(256);
  /**
   * Maps the id of each sendDirect still waiting to its latch; an ack arriving after the entry was
   * removed finds nothing and is ignored.
   */
  private static final Map<String, CountDownLatch> acks = new ConcurrentHashMap<>();
  private static volatile DatagramSocket directSocket;
  private static volatile ServerSocket proxySocket;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted by the system gets a null intent, which carries no config, so the
    // service stops instead of starting a node.
    if (intent == null || "org.daldabex.app.FIPS_STOP".equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    startForeground(4300, notification());
    // Clears any endpoints of an earlier start so a repeated start binds fresh sockets.
    closeEndpoints();
    try {
      start(intent);
    } catch (Exception e) {
      closeEndpoints();
      stopSelf();
    }
    return START_STICKY;
  }

  private void start(Intent intent) throws Exception {
    String config = intent.getStringExtra("configYaml");
    targetNpub = intent.getStringExtra("targetNpub");
    targetPort = intent.getIntExtra("targetPort", 80);
    targetTls = intent.getBooleanExtra("targetTls", false);
    targetHost = intent.getStringExtra("targetHost");
    selfNpub = intent.getStringExtra("selfNpub");

    // Port 0 lets the system pick a free port; binding to loopback keeps the proxy reachable only
    // from this device.
    ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    proxySocket = proxy;
    String error = FipsMeshPlugin.nativeStart(config, proxy.getLocalPort());
    if (error != null && !error.isEmpty()) throw new IllegalStateException(error);
    // Excludes the node's UDP socket from the VPN so its own traffic is not routed back through
    // it.
    protect(FipsMeshPlugin.nativeUdpFd());

    Matcher m = DIRECT_PORT.matcher(config);
    // A direct_port too long for an int or above 65535 throws, which ends the start through the
    // catch in onStartCommand.
    directPort = m.find() ? Integer.parseInt(m.group(1)) : DEFAULT_DIRECT_PORT;
    selfAddress = FipsMeshPlugin.nativeAddress(selfNpub);
    // This one socket both receives and sends direct messages, so acks to messages sent from here
    // come back to it.
    DatagramSocket direct = new DatagramSocket(new InetSocketAddress(selfAddress, directPort));
    directSocket = direct;
    startedAt = System.currentTimeMillis();
    // The loops get the local sockets, so closing these very sockets ends exactly these threads.
    thread(() -> receiveDirect(direct), "fips-direct");
    thread(() -> acceptProxy(proxy), "fips-proxy");
    proxyPort = proxy.getLocalPort();
  }

  private Notification notification() {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      nm.createNotificationChannel(new NotificationChannel("daldabex_mesh", "Mesh", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, "daldabex_mesh");
    } else {
      b = new Notification.Builder(this);
    }
    return b.setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("DaldaBex mesh").setOngoing(true).build();
  }

  private static void thread(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    t.start();
  }

  /**
   * The buffer is reused for every packet and fits any UDP datagram. A message is counted as
   * received, queued and then acked; when the inbox is full it is counted as dropped and not
   * acked, so its sender times out. Malformed JSON or a missing key also counts as dropped.
   */
  private static void receiveDirect(DatagramSocket socket) {
    byte[] buf = new byte[65535];
    while (!socket.isClosed()) {
      DatagramPacket packet = new DatagramPacket(buf, buf.length);
      try {
        // receive throws once closeEndpoints closes the socket, which ends the thread.
        socket.receive(packet);
      } catch (Exception e) {
        return;
      }
      try {
        JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        if (json.has("ack")) {
          CountDownLatch latch = acks.get(json.getString("ack"));
          if (latch != null) latch.countDown();
          continue;
        }
        String id = json.getString("id");
        directReceived.incrementAndGet();
        if (!inbox.offer(new DirectMessage(id, json.getString("from"), json.getString("payload"), System.currentTimeMillis()))) {
          directDropped.incrementAndGet();
          continue;
        }
        byte[] ack = new JSONObject().put("ack", id).toString().getBytes(StandardCharsets.UTF_8);
        // The ack goes to the packet's source address, not to anything derived from its from
        // field.
        socket.send(new DatagramPacket(ack, ack.length, packet.getSocketAddress()));
      } catch (Exception e) {
        directDropped.incrementAndGet();
      }
    }
  }

  private static void acceptProxy(ServerSocket server) {
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        // One thread per connection, so a slow client does not hold up accept; accept throws when
        // the server socket is closed, ending the loop.
        thread(() -> relay(client), "fips-proxy-conn");
      } catch (Exception e) {
        return;
      }
    }
  }

  /** Carries one proxied connection to the target node and counts the bytes each way. */
  private static void relay(Socket client) {
    // The target is resolved per connection from the current targetNpub and targetPort. Uploads
    // run on a new thread and downloads on this one; join waits for both before both sockets
    // close.
    try (Socket c = client; Socket target = new Socket(FipsMeshPlugin.nativeAddress(targetNpub), targetPort)) {
      Thread up = new Thread(() -> pump(c, target, bytesOut));
      up.start();
      pump(target, c, bytesIn);
      up.join();
    } catch (Exception ignored) {
      // The client sees its connection closed.
    }
  }

  private static void pump(Socket from, Socket to, AtomicLong counter) {
    byte[] buf = new byte[8192];
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      // read returns -1 at end of stream, which ends the loop; bytes are counted after they were
      // written.
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
        counter.addAndGet(n);
      }
      // Half-closes so the other side sees end of stream while the opposite direction keeps
      // flowing.
      to.shutdownOutput();
    } catch (Exception ignored) {
      // Either side closing ends the relay.
    }
  }

  /** Sends one direct message and waits for its ack; returns null on success, else the error. */
  public static String sendDirect(String npub, String payload, int timeoutMs) throws Exception {
    // The latch is registered before sending so that even a fast ack finds it. The datagram goes
    // to the target's address at this node's own directPort, so both ends must use the same
    // direct_port. With no answer and timeoutMs 200 the result is "No answer from npub1carol
    // within 200 ms".
    DatagramSocket socket = directSocket;
    if (socket == null) return "FIPS is not running";
    String id = UUID.randomUUID().toString();
    byte[] data = new JSONObject().put("id", id).put("from", selfNpub).put("payload", payload)
      .toString().getBytes(StandardCharsets.UTF_8);
    CountDownLatch latch = new CountDownLatch(1);
    acks.put(id, latch);
    try {
      socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(FipsMeshPlugin.nativeAddress(npub), directPort)));
      directSent.incrementAndGet();
      return latch.await(timeoutMs, TimeUnit.MILLISECONDS) ? null : "No answer from " + npub + " within " + timeoutMs + " ms";
    } finally {
      acks.remove(id);
    }
  }

  public static List<DirectMessage> drainDirectMessages() {
    List<DirectMessage> out = new ArrayList<>();
    // Takes every queued message in arrival order; with none, the list is empty.
    inbox.drainTo(out);
    return out;
  }

  private static void closeEndpoints() {
    // Port and start time are zeroed before closing, so status reads as stopped at once;
    // directPort, selfAddress and the target fields keep their last values.
    proxyPort = 0;
    startedAt = 0;
    try {
      // Only ServerSocket.close declares an IOException, so only this close sits in a try.
      if (proxySocket != null) proxySocket.close();
    } catch (Exception ignored) {
    }
    if (directSocket != null) directSocket.close();
    proxySocket = null;
    directSocket = null;
  }

  @Override
  public void onDestroy() {
    closeEndpoints();
    super.onDestroy();
  }

  public static int getProxyPort() { return proxyPort; }
  public static boolean isDirectListening() { DatagramSocket s = directSocket; return s != null && !s.isClosed(); }
  public static int getDirectPort() { return directPort; }
  public static String getSelfAddress() { return selfAddress; }
  public static long getDirectReceived() { return directReceived.get(); }
  public static long getDirectDropped() { return directDropped.get(); }
  public static long getDirectSent() { return directSent.get(); }
  public static int getDirectQueued() { return inbox.size(); }
  public static String getTargetNpub() { return targetNpub; }
  public static int getTargetPort() { return targetPort; }
  public static boolean getTargetTls() { return targetTls; }
  public static String getTargetHost() { return targetHost; }
  public static long getBytesIn() { return bytesIn.get(); }
  public static long getBytesOut() { return bytesOut.get(); }
  public static long getStartedAt() { return startedAt; }
}
