package xyz.fennevio.host;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "xyz.fennevio.host.debug";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.0-untested";
    public static final int VERSION_CODE = 1;
    public static final String DEFAULT_BROKER_URL = "https://broker.example";
    public static final String DEFAULT_RELAY_URL = "wss://broker.example";
}
