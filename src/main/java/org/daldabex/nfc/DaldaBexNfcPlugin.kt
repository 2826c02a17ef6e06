/*
 * Writes one URL to the next NFC tag the device detects, as an NDEF URI record, and exposes this
 * as plugin methods. writeUrl checks its input, stores the call and URL as the single pending
 * write, and turns on reader mode. The tag callback writes the tag off the UI thread, then settles
 * the call on the UI thread. Before clearing the shared pending state, each settlement checks that
 * its call is still the pending one. cancel and an activity pause clear that state and reject the
 * waiting call.
 */
package org.daldabex.nfc

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.net.Uri
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * NFC tag writing via NfcAdapter reader mode. The Activity enters reader
 * mode on the UI thread (see [writeUrl]).
 */
@CapacitorPlugin(name = "DaldaBexNfc")
class DaldaBexNfcPlugin : Plugin() {

    /**
     * Non-null only while a write waits for a tag; writeUrl keeps this to one at a time, and
     * pendingUrl is set and cleared with it.
     */
    private var pendingCall: PluginCall? = null
    private var pendingUrl: String? = null

    @PluginMethod
    fun isSupported(call: PluginCall) {
        // A null adapter means no NFC hardware, so supported is false; whether NFC is switched on
        // is not checked.
        val adapter = NfcAdapter.getDefaultAdapter(context)
        call.resolve(JSObject().put("supported", adapter != null))
    }

    @PluginMethod
    fun writeUrl(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) return call.reject("url is required")
        val adapter = NfcAdapter.getDefaultAdapter(context)
            ?: return call.reject("This device has no NFC")
        val act = activity ?: return call.reject("No foreground activity")
        // A second request is rejected, and the first write keeps waiting.
        if (pendingCall != null) return call.reject("Another write is already in progress")
        pendingCall = call
        pendingUrl = url
        act.runOnUiThread {
            // Each tag detected in reader mode is passed to onTag; the flags choose which tag
            // technologies are polled.
            adapter.enableReaderMode(
                act,
                { tag -> onTag(tag) },
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NFC_BARCODE,
                null
            )
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        // The call is read before the state is cleared, so it can be rejected after reader mode
        // stops; cancel resolves even when nothing was pending.
        val pending = pendingCall
        pendingCall = null
        pendingUrl = null
        finishReader()
        pending?.reject("Cancelled")
        call.resolve()
    }

    // Runs on a binder thread — NDEF I/O must stay off the UI thread.
    private fun onTag(tag: Tag) {
        // If the write was cancelled or paused before a tag arrived, the tag is ignored.
        val url = pendingUrl ?: return
        val call = pendingCall ?: return
        val ndef = Ndef.get(tag) ?: return rejectAndReset(call, "This tag doesn't support NDEF")
        try {
            ndef.connect()
            if (!ndef.isWritable) return rejectAndReset(call, "This tag is read-only")
            // Overwrite whatever's there with a single URI record.
            val record = NdefRecord.createUri(Uri.parse(url))
            ndef.writeNdefMessage(NdefMessage(arrayOf(record)))
            val act = activity
            if (act != null) {
                act.runOnUiThread {
                    // A call already cancelled or paused is settled; a newer write's state stays.
                    if (pendingCall !== call) return@runOnUiThread
                    finishReader()
                    pendingCall = null
                    pendingUrl = null
                    call.resolve()
                }
            }
        } catch (e: Exception) {
            // Any exception from connecting or writing, such as the tag leaving the field, rejects
            // with its message.
            rejectAndReset(call, e.message ?: "Write failed")
        } finally {
            // Close runs after both success and failure, and its errors are ignored.
            try { ndef.close() } catch (e: Exception) {}
        }
    }

    private fun rejectAndReset(call: PluginCall, message: String) {
        val act = activity ?: return
        act.runOnUiThread {
            // A late callback for a settled call cannot clear a newer write's state.
            if (pendingCall !== call) return@runOnUiThread
            finishReader()
            pendingCall = null
            pendingUrl = null
            call.reject(message)
        }
    }

    private fun finishReader() {
        val act = activity ?: return
        try {
            // Errors are swallowed so callers still clear their state and settle the call.
            val adapter = NfcAdapter.getDefaultAdapter(context) ?: return
            adapter.disableReaderMode(act)
        } catch (e: Exception) {
        }
    }

    // If the Activity pauses mid-write, reject the waiting PluginCall rather
    // than leaving it dangling.
    override fun handleOnPause() {
        super.handleOnPause()
        val call = pendingCall
        if (call != null) {
            pendingCall = null
            pendingUrl = null
            // This message differs from cancel's "Cancelled", so callers can tell a pause from a
            // cancel.
            call.reject("Write cancelled")
        }
    }
}
