package lib.sublimis.steadyscreen.engine;

public final class R {
    private R() {
    }
}
