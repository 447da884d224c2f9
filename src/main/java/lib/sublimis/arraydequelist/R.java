package lib.sublimis.arraydequelist;

public final class R {
    private R() {
    }
}
