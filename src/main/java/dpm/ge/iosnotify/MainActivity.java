package dpm.ge.iosnotify;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The launcher. Its statics hold the banner's views, which ntfservice fills and animates; they point
 * at the banner that ShowNotification shows last, or at the hidden one in this screen before that.
 */
public class MainActivity extends Activity {
    public static MainActivity instance;
    public static Handler handler;
    public static View bannerLayout;
    public static View bannerCard;
    public static ImageView appIconView;
    public static TextView appNameView;
    public static TextView titleView;
    public static TextView textView;
    public static ImageView largeIconView;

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
        if (bannerLayout == null) {
            bindBanner(findViewById(R.id.bannerLayout));
        }
    }
}
