/*
 * Stand-in for the external signer app that the nostrsigner: scheme reaches, another program on
 * the device. It answers a request intent as the signer's intent protocol does: the request's id
 * and the signer's package come back with a result worked out from the request's type and data
 * under the stand-in's own key. Its key is a SHA-256 of a phrase, its signature an HMAC of the
 * event id, and its encryption AES-GCM under a key made from its secret and the peer's key: not
 * secp256k1, but real work that round-trips.
 */
package org.daldabex.stubs;

import android.content.Intent;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SignerApp {
  public static final String PACKAGE = "com.greenart7c3.nostrsigner";
  private final byte[] secret;
  public final String publicKey;

  public SignerApp(String phrase) throws Exception {
    secret = sha256(phrase.getBytes(StandardCharsets.UTF_8));
    publicKey = hex(sha256(secret));
  }

  /** The signer's answer to request, as the data of a RESULT_OK result. */
  public Intent answer(Intent request) throws Exception {
    String data = request.getDataString().substring("nostrsigner:".length());
    Intent out = new Intent().putExtra("id", request.getStringExtra("id")).putExtra("package", PACKAGE);
    String type = request.getStringExtra("type");
    switch (type) {
      case "get_public_key":
        return out.putExtra("result", publicKey);
      case "sign_event":
        JSONObject event = new JSONObject(data).put("pubkey", publicKey);
        JSONArray fields = new JSONArray().put(0).put(publicKey).put(event.optLong("created_at"))
          .put(event.optInt("kind")).put(event.optJSONArray("tags") == null ? new JSONArray() : event.getJSONArray("tags"))
          .put(event.optString("content"));
        String id = hex(sha256(fields.toString().getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String sig = hex(mac.doFinal(id.getBytes(StandardCharsets.UTF_8)));
        return out.putExtra("result", sig).putExtra("event", event.put("id", id).put("sig", sig).toString());
      default:
        boolean encrypt = type.endsWith("_encrypt");
        byte[] iv = new byte[12];
        if (encrypt) new SecureRandom().nextBytes(iv);
        else iv = Base64.decode(data.substring(data.indexOf("?iv=") + 4), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] key = sha256((hex(secret) + request.getStringExtra("pubKey")).getBytes(StandardCharsets.UTF_8));
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        if (encrypt) {
          byte[] sealed = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
          return out.putExtra("result", Base64.encodeToString(sealed, Base64.NO_WRAP) + "?iv=" + Base64.encodeToString(iv, Base64.NO_WRAP));
        }
        byte[] sealed = Base64.decode(data.substring(0, data.indexOf("?iv=")), Base64.NO_WRAP);
        return out.putExtra("result", new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
    }
  }

  /** The answer when the user declines the request in the signer. */
  public Intent reject(Intent request) {
    return new Intent().putExtra("id", request.getStringExtra("id")).putExtra("rejected", "true");
  }

  private static byte[] sha256(byte[] in) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(in);
  }

  private static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    for (byte b : bytes) s.append(String.format("%02x", b));
    return s.toString();
  }
}
