package org.daldabex.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private ActivityResultLauncher<Intent> amberLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the Amber result launcher BEFORE super.onCreate() so it is set
        // before the Activity is RESUMED (Activity Result API requirement). The
        // launcher is shared with AmberIntentPlugin via a static registry.
        amberLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> AmberIntentPlugin.handleResult(result)
        );
        AmberIntentPlugin.setLauncher(amberLauncher);

        // Register the native Amber-signer plugin before the bridge is created.
        registerPlugin(AmberIntentPlugin.class);
        registerPlugin(FipsMeshPlugin.class);
        registerPlugin(org.daldabex.background.DaldaBexBackgroundPlugin.class);
        registerPlugin(org.daldabex.nfc.DaldaBexNfcPlugin.class);

        super.onCreate(savedInstanceState);

        // Keep plain-http content out of the https page.
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                wv.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        } catch (Exception ignored) {}
    }
}
