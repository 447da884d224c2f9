package io.github.dorvero.subsample;

public final class R {
    private R() {
    }
}
