/*
 * Bridges web-layer calls to an external signer app: each plugin method builds an ACTION_VIEW
 * intent on the nostrsigner: scheme and hands it to launch. launch tags the intent with a fresh
 * id, records the call in the shared pending map, arms a timeout and fires the intent through the
 * static launcher. Results come back through handleResult, which matches them to a pending call,
 * cancels that call's timeout and resolves or rejects it. setLauncher must run before any request,
 * or launch rejects at once. The timeout, launch-failure and result paths each remove the entry
 * under the map's lock before acting, so a call is settled at most once.
 */
package org.daldabex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Launches Amber (com.greenart7c3.nostrsigner) through an ACTION_VIEW intent
 * on the 'nostrsigner:' scheme. Each request carries an "id" extra so the
 * result delivered by the registered ActivityResultLauncher can be matched to
 * its pending call; calls that get no answer are rejected after a timeout.
 */
@CapacitorPlugin(name = "AmberIntent")
public class AmberIntentPlugin extends Plugin {
  private static final String AMBER_PACKAGE = "com.greenart7c3.nostrsigner";
  /**
   * 60 000 ms, so a request waits up to one minute before the timeout runnable rejects it.
   */
  private static final long TIMEOUT_MS = 60_000;

  /**
   * Static so that handleResult, itself static, and every plugin instance share one launcher; it
   * stays null until setLauncher runs.
   */
  private static ActivityResultLauncher<Intent> launcher;

  public static void setLauncher(ActivityResultLauncher<Intent> l) {
    launcher = l;
  }

  private static class PendingCall {
    final PluginCall call;
    final Runnable timeout;

    PendingCall(PluginCall call, Runnable timeout) {
      this.call = call;
      this.timeout = timeout;
    }
  }

  /**
   * Keyed by the id extra put on each outgoing intent; every read and write is synchronized on the
   * map, because plugin calls, posted runnables and handleResult all touch it.
   */
  private static final Map<String, PendingCall> pending = new HashMap<>();
  /**
   * Timeouts and the launch are posted here, so both run on the main looper.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  public static void handleResult(ActivityResult result) {
    Intent data = result.getData();
    // A null data intent leaves id null, which falls through to the single-pending fallback below.
    String id = data != null ? data.getStringExtra("id") : null;

    PendingCall entry;
    synchronized (pending) {
      if (id != null && pending.containsKey(id)) {
        entry = pending.remove(id);
      } else if (id == null && pending.size() == 1) {
        // The result came back without an id. With one signing call in
        // flight there's no ambiguity about which call it belongs to.
        String onlyId = pending.keySet().iterator().next();
        entry = pending.remove(onlyId);
      } else {
        entry = null;
      }
    }
    // No match means nothing is pending, the id is unknown (a stale result), or several calls are
    // pending and the id was missing; the result is then dropped and those calls wait for their
    // timeouts.
    if (entry == null) return;
    mainHandler.removeCallbacks(entry.timeout);

    // This check runs after the entry is removed, so a cancelled or empty result settles the call
    // now instead of leaving it to the timeout.
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      entry.call.reject("Amber returned no result (the signer may have been closed).");
      return;
    }

    // The flag is accepted either as a boolean extra or as the string "true"; getBooleanExtra
    // returns false when the extra is stored as a string.
    boolean rejected =
      data.getBooleanExtra("rejected", false) ||
      "true".equals(data.getStringExtra("rejected"));

    if (rejected) {
      entry.call.reject("rejected");
      return;
    }

    JSObject ret = new JSObject();
    ret.put("result", data.getStringExtra("result"));
    ret.put("event", data.getStringExtra("event"));
    ret.put("package", data.getStringExtra("package"));
    // Echoes the id read from the result, which is null when the single-pending fallback made the
    // match.
    ret.put("id", id);
    entry.call.resolve(ret);
  }

  @PluginMethod
  public void getPublicKey(PluginCall call) {
    String permissions = call.getString("permissions", "");

    Uri uri = Uri.parse("nostrsigner:");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    intent.setPackage(AMBER_PACKAGE);
    intent.putExtra("type", "get_public_key");
    intent.putExtra("compressionType", "none");
    // The empty default means the permissions extra is left off entirely.
    if (permissions != null && !permissions.isEmpty()) {
      intent.putExtra("permissions", permissions);
    }
    launch(call, intent, "getPublicKey");
  }

  @PluginMethod
  public void signEvent(PluginCall call) {
    String eventJson = call.getString("eventJson", "");
    String npub = call.getString("npub", "");

    // The event JSON is appended to the scheme without encoding and travels as the URI's data.
    Uri uri = Uri.parse("nostrsigner:" + eventJson);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    intent.setPackage(AMBER_PACKAGE);
    intent.putExtra("type", "sign_event");
    intent.putExtra("current_user", npub);
    intent.putExtra("compressionType", "none");
    launch(call, intent, "signEvent");
  }

  @PluginMethod
  public void nip04Encrypt(PluginCall call) {
    encryptDecrypt(call, "nip04_encrypt");
  }

  @PluginMethod
  public void nip04Decrypt(PluginCall call) {
    encryptDecrypt(call, "nip04_decrypt");
  }

  @PluginMethod
  public void nip44Encrypt(PluginCall call) {
    encryptDecrypt(call, "nip44_encrypt");
  }

  @PluginMethod
  public void nip44Decrypt(PluginCall call) {
    encryptDecrypt(call, "nip44_decrypt");
  }

  /**
   * Shared by the four nip04/nip44 methods; type serves as both the intent's type extra and the
   * label in launch's error message.
   */
  private void encryptDecrypt(PluginCall call, String type) {
    String payload = call.getString("payload", "");
    String pubKey = call.getString("pubKey", "");
    String npub = call.getString("npub", "");

    Uri uri = Uri.parse("nostrsigner:" + payload);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(uri);
    intent.setPackage(AMBER_PACKAGE);
    intent.putExtra("type", type);
    intent.putExtra("pubKey", pubKey);
    intent.putExtra("current_user", npub);
    intent.putExtra("compressionType", "none");
    launch(call, intent, type);
  }

  private void launch(final PluginCall call, final Intent intent, final String label) {
    if (launcher == null) {
      call.reject("Amber launcher not ready. Reopen the app and try again.");
      return;
    }

    // A millisecond timestamp, an underscore, then a random number rounded into the range 0 to
    // 1000000000.
    final String id = System.currentTimeMillis() + "_" + Math.round(Math.random() * 1e9);
    intent.putExtra("id", id);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    Runnable timeout = new Runnable() {
      @Override
      public void run() {
        PendingCall entry;
        synchronized (pending) {
          entry = pending.remove(id);
        }
        if (entry != null) {
          entry.call.reject("Amber didn't respond in time. Try again.");
        }
      }
    };
    // The entry is registered before the intent is launched, so a result that arrives quickly
    // still finds it.
    synchronized (pending) {
      pending.put(id, new PendingCall(call, timeout));
    }
    mainHandler.postDelayed(timeout, TIMEOUT_MS);

    // If launcher.launch throws, for example because no activity handles the intent, the entry is
    // removed and its timeout cancelled before the call is rejected.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          launcher.launch(intent);
        } catch (Exception e) {
          PendingCall entry;
          synchronized (pending) {
            entry = pending.remove(id);
          }
          mainHandler.removeCallbacks(timeout);
          if (entry != null) {
            entry.call.reject("Couldn't open Amber (" + label + "). Is Amber installed?");
          }
        }
      }
    });
  }
}
