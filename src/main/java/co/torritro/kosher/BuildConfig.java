package co.torritro.kosher;

/** Build-time constants used by the app. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "co.torritro.kosher";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "0.3.16";
    /** Base URL of the backend server. */
    public static final String SERVER_BASE = "https://api.example";
}
