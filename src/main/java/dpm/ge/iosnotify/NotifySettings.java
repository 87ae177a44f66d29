/*
 * Static fields shared within one process; clearing loaded makes ntfservice read "MyPref" again,
 * as the tests do before creating the service.
 */
package dpm.ge.iosnotify;

/**
 * The settings that ntfservice reads from the "MyPref" preferences once per process, and that
 * MainActivity's switches change.
 */
public class NotifySettings {
    public static boolean loaded;
    public static boolean notifyEnabled;
    public static boolean notifyInApp;
    public static String bell;
    public static boolean showImage;
    public static boolean showTitle;
    public static boolean showContent;
    public static boolean lockScreen;
}
