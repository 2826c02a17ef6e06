package org.daldabex.background;

public final class R {
    private R() {}
}
