package com.lorsalor.encoder;

public final class R {
    private R() {
    }

}
