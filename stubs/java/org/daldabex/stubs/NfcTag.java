/*
 * Stand-in for an NFC tag held to the phone, which Robolectric lacks: the tag service
 * (android.nfc.INfcTag) that Ndef talks to on a device, answering from this tag's own state:
 * whether it holds NDEF, whether it is writable, and the message last written to it.
 */
package org.daldabex.stubs;

import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public final class NfcTag extends INfcTag.Default {
  private final boolean ndef;
  private final boolean writable;
  public volatile NdefMessage written;

  public NfcTag(boolean ndef, boolean writable) {
    this.ndef = ndef;
    this.writable = writable;
  }

  /** The Tag a reader callback gets when this tag is held to the phone. */
  public Tag tag() {
    Bundle extras = new Bundle();
    extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
    extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
    extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
    Tag tag = new Tag(new byte[] {4, 1, 2, 3}, new int[] {ndef ? TagTechnology.NDEF : TagTechnology.NFC_A},
      new Bundle[] {extras}, 1, 0, this);
    // Robolectric's BasicTagTechnology.connect() leaves the tag service out, so the tag is marked
    // connected for NDEF here, as the service's connect does on a device.
    if (ndef) tag.setConnectedTechnology(TagTechnology.NDEF);
    return tag;
  }

  @Override public boolean isTagUpToDate(long cookie) { return true; }
  @Override public boolean isNdef(int handle) { return ndef; }

  @Override public int ndefWrite(int handle, NdefMessage message) {
    if (!ndef || !writable) return ErrorCodes.ERROR_IO;
    written = message;
    return ErrorCodes.SUCCESS;
  }
}
