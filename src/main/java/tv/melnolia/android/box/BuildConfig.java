package tv.melnolia.android.box;

public final class BuildConfig {
    public static final String APPLICATION_ID = "tv.melnolia.android.box.nuo";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "nuo";
    public static final int VERSION_CODE = 20109;
    public static final String VERSION_NAME = "2.1.9";
}
