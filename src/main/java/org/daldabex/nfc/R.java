package org.daldabex.nfc;

public final class R {
    private R() {}
}
