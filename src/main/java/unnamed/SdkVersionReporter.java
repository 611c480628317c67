package unnamed;

/**
 * Keeps the integration's version, sent with each session start.
 */
public class SdkVersionReporter {
    private static final SdkVersionReporter instance = new SdkVersionReporter();
    /**
     * Volatile, so a version reported on one thread is seen by readers on any other; null until
     * first reported.
     */
    private volatile String version;

    public static SdkVersionReporter getInstance() {
        return instance;
    }

    public void reportVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
