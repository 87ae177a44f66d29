package dpm.ge.iosnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NtfServiceTest {
    ntfservice service;

    @Before
    public void setUp() {
        ntfservice.displayState = 0;
        NotifySettings.loaded = false;
        MainActivity.instance = null;
        MainActivity.handler = null;
        MainActivity.bannerLayout = null;
        service = Robolectric.buildService(ntfservice.class).create().get();
    }

    static Bundle extras(String title, String text) {
        Bundle extras = new Bundle();
        extras.putCharSequence("android.title", title);
        extras.putCharSequence("android.text", text);
        extras.putInt("android.progress", 0);
        extras.putInt("android.progressMax", 0);
        return extras;
    }

    StatusBarNotification post(String packageName, Bundle extras, Bitmap largeIcon) {
        Notification notification = new Notification();
        notification.extras = extras;
        notification.largeIcon = largeIcon;
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    /** Starts ShowNotification as the host would, then lets the 800 ms delay pass. */
    void showBanner() {
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(ShowNotification.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ShowNotification.class, started).create().startCommand(0, 1);
        idle(800);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bannerShowsTheNotificationThenSlidesOut() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.chat";
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(service.getPackageManager()).installPackage(info);
        Drawable icon = new ColorDrawable(0xFF3366CC);
        shadowOf(service.getPackageManager()).setApplicationIcon("com.chat", icon);
        Bitmap largeIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        post("com.chat", extras("Dana", "שלום"), largeIcon);
        showBanner();

        assertEquals("Chat", MainActivity.appNameView.getText().toString());
        assertSame(icon, MainActivity.appIconView.getDrawable());
        assertEquals("Dana", MainActivity.titleView.getText().toString());
        assertEquals("שלום", MainActivity.textView.getText().toString());
        assertEquals(Gravity.RIGHT, MainActivity.textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(View.VISIBLE, MainActivity.largeIconView.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.bannerLayout.getVisibility());
        assertEquals(1, ntfservice.displayState);

        idle(300 + 3000 + 400);
        assertEquals(View.GONE, MainActivity.bannerLayout.getVisibility());
        assertEquals(0, ntfservice.displayState);
    }

    @Test
    public void infoTextPlaysTheBell() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle extras = new Bundle();
        extras.putCharSequence("android.title", "Dana");
        extras.putCharSequence("android.text", "Hi");
        extras.putCharSequence("android.infoText", "1");

        post("com.chat", extras, null);

        assertEquals("bamboo.mp3", NotifySettings.bell);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void filtersDropNotificationsThatAreNotShown() {
        post("android", extras("System", "a"), null);
        post("com.chat", extras(" ", "b"), null);
        post("com.chat", extras("Mail", "Checking for new messages"), null);
        Bundle progress = extras("Upload", "c");
        progress.putInt("android.progressMax", 100);
        post("com.chat", progress, null);
        assertNull(shadowOf(service).getNextStartedService());

        post("com.chat", extras("Dana", "first"), null);
        assertEquals(ShowNotification.class.getName(),
                shadowOf(service).getNextStartedService().getComponent().getClassName());
        // The gate is shut: the next one is dropped, and the gate reopens.
        post("com.chat", extras("Dana", "second"), null);
        assertNull(shadowOf(service).getNextStartedService());
        assertEquals(0, ntfservice.displayState);
        // A repeat of the last text is dropped though the gate is open.
        post("com.chat", extras("Dana", "second"), null);
        assertNull(shadowOf(service).getNextStartedService());
    }
}
