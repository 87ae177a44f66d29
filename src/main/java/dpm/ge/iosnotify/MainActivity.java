/*
 * Settings screen plus process-wide handles to the banner views. onCreate keeps the activity and
 * one Handler in statics, binds the banner in its own layout only as a fallback, and gives five
 * switches their keys and defaults. A switch change goes to both "MyPref" and the matching
 * NotifySettings field, so the stored and live settings stay equal without a reload.
 */
package dpm.ge.iosnotify;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The launcher. Its statics hold the banner's views, which ntfservice fills and animates; they point
 * at the banner that ShowNotification shows last, or at the hidden one in this screen before that.
 * Its screen holds the switches for the settings that ntfservice reads from "MyPref".
 */
public class MainActivity extends Activity {
    public static MainActivity instance;
    /**
     * One Handler per process, made on the main thread in the first onCreate, so it posts to the
     * main looper; later activities reuse it.
     */
    public static Handler handler;
    public static View bannerLayout;
    public static View bannerCard;
    public static ImageView appIconView;
    public static TextView appNameView;
    public static TextView titleView;
    public static TextView textView;
    public static ImageView largeIconView;

    SharedPreferences prefs;

    /**
     * Points the banner statics at the views of a banner layout whose root is bannerLayout.
     */
    static void bindBanner(View root) {
        bannerLayout = root;
        bannerCard = root.findViewById(R.id.bannerCard);
        appIconView = root.findViewById(R.id.appIcon);
        appNameView = root.findViewById(R.id.appName);
        titleView = root.findViewById(R.id.title);
        textView = root.findViewById(R.id.text);
        largeIconView = root.findViewById(R.id.largeIcon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        if (handler == null) {
            handler = new Handler();
        }
        // Bound only when nothing is bound yet, so a recreated activity does not take the statics
        // away from an overlay banner that ShowNotification already bound.
        if (bannerLayout == null) {
            bindBanner(findViewById(R.id.bannerLayout));
        }
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // These defaults decide what a switch shows for a key never written: true for the first
        // four, false for lockscreen.
        bindSwitch(R.id.switchInApp, "nsapp", true);
        bindSwitch(R.id.switchImage, "img", true);
        bindSwitch(R.id.switchTitle, "title", true);
        bindSwitch(R.id.switchContent, "content", true);
        bindSwitch(R.id.switchLockScreen, "lockscreen", false);
    }

    /**
     * The switch shows the stored value of key, with ntfservice's default. A change is written to
     * "MyPref" and to NotifySettings, so that the running service follows it at once.
     */
    void bindSwitch(int id, final String key, boolean defaultValue) {
        Switch settingSwitch = (Switch) findViewById(id);
        settingSwitch.setChecked(prefs.getBoolean(key, defaultValue));
        settingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply updates the in-memory preferences at once and writes to disk later, so a
                // getBoolean right after this already sees the new value.
                prefs.edit().putBoolean(key, isChecked).apply();
                switch (key) {
                    case "nsapp":
                        NotifySettings.notifyInApp = isChecked;
                        break;
                    case "img":
                        NotifySettings.showImage = isChecked;
                        break;
                    case "title":
                        NotifySettings.showTitle = isChecked;
                        break;
                    case "content":
                        NotifySettings.showContent = isChecked;
                        break;
                    // Every key without its own case lands here, so only "lockscreen" may reach
                    // it; a new switch key needs its own case or it would set lockScreen.
                    default:
                        NotifySettings.lockScreen = isChecked;
                }
            }
        });
    }
}
