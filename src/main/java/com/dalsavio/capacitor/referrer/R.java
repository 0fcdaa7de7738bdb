package com.dalsavio.capacitor.referrer;

public final class R {
    private R() {
    }
}
