package tv.norrevan.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "tv.norrevan.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.9.8.17";
    public static final int VERSION_CODE = 51;
}
