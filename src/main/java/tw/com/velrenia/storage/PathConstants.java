package tw.com.velrenia.storage;

public class PathConstants {

    /**
     * DATA_DIR_PREFIX has no leading separator, so it is relative to whichever volume root it is
     * placed under.
     */
    public static final String SEPARATOR = "/";

    /** App data folder on a volume: DATA_DIR_PREFIX + packageName + "/files". */
    public static final String DATA_DIR_PREFIX = "Android/data/";

    /** Fixed external storage roots tried when no other volume is found. */
    public static final String[] ROOT_PATHS = { "/sdcard", "/mnt/sdcard", "/storage/sdcard0", "/storage/emulated/0" };

    public static final String APP_TAG = "QuaravelServices";
}
