/*
 * Exposes a native mesh node and its VPN service to the web layer. The natives come from a library
 * loaded once in a static block, and available records whether that load worked: status, start,
 * readDirect and sendDirect reject while it is false, and isAvailable and stop skip their native
 * calls. start gathers the config and target details and asks for VPN consent if the system needs
 * it. It then sends a start intent to FipsVpnService and polls for the proxy port before
 * resolving; while consent is pending, the details wait in instance fields until
 * handleOnActivityResult picks them up. status, readDirect and sendDirect go through
 * FipsVpnService's static accessors, and stop sends a stop intent, stops the service and stops the
 * native node.
 */
package org.daldabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.BatteryManager;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FipsMesh", requestCodes = {18000})
public class FipsMeshPlugin extends Plugin {
  static {
    // Any Throwable, including UnsatisfiedLinkError when the library is not packaged, leaves
    // available false instead of failing class initialisation.
    try {
      System.loadLibrary("daldabex_fips_node");
      available = true;
    } catch (Throwable ignored) {
      available = false;
    }
  }

  /**
   * The request code handleOnActivityResult uses to recognise the VPN consent result.
   */
  private static final int VPN_REQUEST = 18000;
  private static boolean available;
  /**
   * Set together with pendingConfig only while VPN consent is outstanding; handleOnActivityResult
   * clears both.
   */
  private PluginCall pendingCall;
  private String pendingConfig;
  /**
   * The target fields are rewritten on every start call, not only on ones that need consent, and
   * default to an empty npub, port 80, no TLS and an empty host.
   */
  private String pendingTargetNpub;
  private int pendingTargetPort = 80;
  private boolean pendingTargetTls = false;
  private String pendingTargetHost = "";
  private String pendingSelfNpub = "";


  /** Whether the native library loaded. Lets JS avoid calling missing natives. */
  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject r = new JSObject();
    r.put("available", available);
    // nativeVersion is called only when the library loaded, so a missing library gives version
    // null instead of an UnsatisfiedLinkError.
    r.put("version", available ? nativeVersion() : null);
    call.resolve(r);
  }

  @PluginMethod
  public void status(PluginCall call) {
    if (!available) {
      call.reject("FIPS Android library is not packaged in this build");
      return;
    }
    try {
      // nativeStatus returns JSON that becomes the base object; the service values put afterwards
      // overwrite any keys with the same name, and unparsable JSON throws into the catch and
      // rejects.
      JSObject status = new JSObject(nativeStatus());
      status.put("proxyPort", FipsVpnService.getProxyPort());
      status.put("directListening", FipsVpnService.isDirectListening());
      status.put("directPort", FipsVpnService.getDirectPort());
      status.put("selfAddress", FipsVpnService.getSelfAddress());
      status.put("directReceived", FipsVpnService.getDirectReceived());
      status.put("directDropped", FipsVpnService.getDirectDropped());
      status.put("directSent", FipsVpnService.getDirectSent());
      status.put("directQueued", FipsVpnService.getDirectQueued());

      String targetNpub = FipsVpnService.getTargetNpub();
      // The target fields are reported only when a target npub is set.
      if (targetNpub != null && !targetNpub.isEmpty()) {
        status.put("targetNpub", targetNpub);
        status.put("targetPort", FipsVpnService.getTargetPort());
        status.put("targetTls", FipsVpnService.getTargetTls());
        status.put("targetHost", FipsVpnService.getTargetHost());
      }
      status.put("bytesIn", FipsVpnService.getBytesIn());
      status.put("bytesOut", FipsVpnService.getBytesOut());
      status.put("startedAt", FipsVpnService.getStartedAt());
      BatteryManager batteryManager =
        (BatteryManager) getContext().getSystemService(Context.BATTERY_SERVICE);
      if (batteryManager != null) {
        // Battery charge as a percentage; left out if the system returns no BatteryManager.
        status.put("battery", batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
      }
      call.resolve(status);
    } catch (Exception ex) {
      call.reject(ex.getMessage());
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    if (!available) {
      call.reject("FIPS Android library is not packaged in this build");
      return;
    }
    String configYaml = call.getString("configYaml");
    // A config of only whitespace counts as missing.
    if (configYaml == null || configYaml.trim().isEmpty()) {
      call.reject("configYaml is required");
      return;
    }

    // Capture target info to pass via Intent extras
    pendingTargetNpub = call.getString("targetNpub", "");
    pendingTargetPort = call.getInt("targetPort", 80);
    // Boolean.TRUE.equals turns a null from getBoolean into false.
    pendingTargetTls = Boolean.TRUE.equals(call.getBoolean("targetTls", false));
    pendingTargetHost = call.getString("targetHost", "");
    pendingSelfNpub = call.getString("selfNpub", "");

    // VpnService.prepare returns null when consent is already held, so the service starts at once;
    // otherwise the consent activity is shown and the start resumes in handleOnActivityResult.
    Intent prepare = VpnService.prepare(getContext());
    if (prepare != null) {
      pendingConfig = configYaml;
      pendingCall = call;
      getActivity().startActivityForResult(prepare, VPN_REQUEST);
      return;
    }
    startService(configYaml, pendingTargetNpub, pendingTargetPort, pendingTargetTls, pendingTargetHost, pendingSelfNpub);
    finishStart(call);
  }

  private void startService(String configYaml, String targetNpub, int targetPort, boolean targetTls, String targetHost, String selfNpub) {
    Intent intent = new Intent(getContext(), FipsVpnService.class);
    intent.setAction("org.daldabex.app.FIPS_START");
    intent.putExtra("configYaml", configYaml);
    intent.putExtra("targetNpub", targetNpub);
    intent.putExtra("targetPort", targetPort);
    intent.putExtra("targetTls", targetTls);
    intent.putExtra("targetHost", targetHost);
    intent.putExtra("selfNpub", selfNpub != null ? selfNpub : "");
    // From Android O, a service started from the background must use startForegroundService, and
    // the platform then requires it to call startForeground shortly afterwards.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(intent);
    } else {
      getContext().startService(intent);
    }
  }

  /** Wait briefly for the proxy port (bound asynchronously), then resolve. */
  private void finishStart(PluginCall call) {
    // Polls up to 30 times at 100 ms intervals, about 3 s in all; if no port appears or the thread
    // is interrupted, the call still resolves with started true and proxyPort 0.
    new Thread(() -> {
      int port = 0;
      for (int i = 0; i < 30; i++) {
        port = FipsVpnService.getProxyPort();
        if (port > 0) break;
        try { Thread.sleep(100); } catch (InterruptedException e) { break; }
      }
      JSObject r = new JSObject();
      r.put("started", true);
      r.put("proxyPort", port);
      call.resolve(r);
    }).start();
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    super.handleOnActivityResult(requestCode, resultCode, data);
    // Results for other request codes pass through to the super call only.
    if (requestCode != VPN_REQUEST) return;
    // pendingConfig and pendingCall are set together in start, so a result that finds both null
    // only clears them.
    if (resultCode == Activity.RESULT_OK && pendingConfig != null) {
      startService(pendingConfig, pendingTargetNpub, pendingTargetPort, pendingTargetTls, pendingTargetHost, pendingSelfNpub);
      if (pendingCall != null) finishStart(pendingCall);
    } else if (pendingCall != null) {
      pendingCall.reject("VPN permission was not granted");
    }
    pendingConfig = null;
    pendingCall = null;
  }

  /**
   * Drain UDP messages received on the local FIPS endpoint buffer.
   */
  @PluginMethod
  public void readDirect(PluginCall call) {
    if (!available) {
      call.reject("FIPS Android library is not packaged in this build");
      return;
    }
    try {
      JSArray messages = new JSArray();
      for (FipsVpnService.DirectMessage message : FipsVpnService.drainDirectMessages()) {
        JSObject item = new JSObject();
        item.put("id", message.id);
        item.put("from", message.from);
        item.put("payload", message.payload);
        item.put("at", message.at);
        messages.put(item);
      }
      JSObject r = new JSObject();
      r.put("messages", messages);
      call.resolve(r);
    } catch (Exception ex) {
      call.reject(ex.getMessage());
    }
  }

  /**
   * Send a UDP direct message through the native FIPS endpoint. Resolves with
   * ok=false and the error text when the send fails.
   */
  @PluginMethod
  public void sendDirect(PluginCall call) {
    if (!available) {
      call.reject("FIPS Android library is not packaged in this build");
      return;
    }
    String targetNpub = call.getString("targetNpub", "");
    String payload = call.getString("payload");
    // The send waits up to 8000 ms when timeoutMs is not given.
    int timeoutMs = call.getInt("timeoutMs", 8000);
    if (targetNpub == null || targetNpub.trim().isEmpty() || payload == null) {
      call.reject("targetNpub and payload are required");
      return;
    }

    // Runs off the main thread since the send may block up to timeoutMs.
    new Thread(() -> {
      try {
        String result = FipsVpnService.sendDirect(targetNpub, payload, timeoutMs);
        JSObject response = new JSObject();
        // A null or empty string from the send means success.
        boolean ok = result == null || result.isEmpty();
        response.put("ok", ok);
        if (!ok) response.put("error", result);
        call.resolve(response);
      } catch (Exception ex) {
        call.reject(ex.getMessage());
      }
    }, "daldabex-fips-direct-send").start();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent intent = new Intent(getContext(), FipsVpnService.class);
    intent.setAction("org.daldabex.app.FIPS_STOP");
    // The stop action goes through startService so that a running service receives it; stopService
    // is then called whether or not that start succeeded.
    try {
      getContext().startService(intent);
    } catch (Throwable ignored) {
      // The service may never have been started.
    }
    getContext().stopService(new Intent(getContext(), FipsVpnService.class));
    // nativeStop is skipped when the library is missing, so stop still resolves.
    if (available) nativeStop();
    call.resolve(new JSObject().put("stopped", true));
  }

  /**
   * These package-private natives can be called from other classes in this package; nativeStatus
   * and nativeVersion are private and are used only here.
   */
  static native String nativeStart(String configYaml, int proxyPort);

  static native String nativeAddress(String npub);

  static native void nativeStop();

  private static native String nativeStatus();

  static native int nativeUdpFd();

  private static native String nativeVersion();
}
