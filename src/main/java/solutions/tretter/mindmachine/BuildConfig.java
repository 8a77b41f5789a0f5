package solutions.tretter.mindmachine;

/**
 * This class is used to store build informations like the build type
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_AD_FREE = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "solutions.tretter.mindmachine";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.13";
    public static final int VERSION_CODE = 1788212967;
}
