/*
 * Keeps one overlay banner at a time: the banner field holds the window this instance last added,
 * and every start command swaps it for a newly inflated one before rebinding the banner statics to
 * it.
 */
package dpm.ge.iosnotify;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * ntfservice starts this before it fills the banner. Each start puts a new banner on the screen as
 * an overlay window at the top, removes the one put there before, and points MainActivity's banner
 * views at the new one.
 */
public class ShowNotification extends Service {
    View banner;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Null only before the first start, so the first call has nothing to remove.
        if (banner != null) {
            windowManager.removeView(banner);
        }
        banner = LayoutInflater.from(this).inflate(R.layout.banner, null);
        // Not focusable, so the overlay never takes key input; the translucent format lets
        // transparent parts of the layout show what is beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        windowManager.addView(banner, params);
        MainActivity.bindBanner(banner);
        // If the process is killed, the system does not restart this service without a new start
        // request.
        return START_NOT_STICKY;
    }
}
