package io.github.dorvero.steadyscreen;

public final class R {
    private R() {
    }
}
