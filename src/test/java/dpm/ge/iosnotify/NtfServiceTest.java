/*
 * Robolectric tests that drive ntfservice by calling onNotificationPosted directly, then check
 * what reaches the banner, the bell and the active notifications. Each test starts from a reopened
 * gate (ntfservice.displayState), cleared MainActivity statics and a newly created service that
 * has reread "MyPref". Robolectric only records start requests, so showBanner plays the host's
 * part: it takes the recorded intent and runs ShowNotification with it, so the banner statics
 * point at a real banner. Time moves only when a test idles the paused main looper.
 */
package dpm.ge.iosnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Switch;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiUtils;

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
        // Statics outlive a test in the same process; a banner left bound from an earlier test
        // would make MainActivity skip binding and keep stale views.
        ntfservice.displayState = 0;
        MainActivity.instance = null;
        MainActivity.handler = null;
        MainActivity.bannerLayout = null;
        // The bell's AsyncTask runs at once, so that no player outlives its test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        startService();
    }

    /** Creates the service, which reads "MyPref" again. */
    void startService() {
        // Clearing loaded makes the new service read "MyPref" again during create, so preferences
        // written before this call take effect.
        NotifySettings.loaded = false;
        service = Robolectric.buildService(ntfservice.class).create().get();
    }

    SharedPreferences prefs() {
        return service.getSharedPreferences("MyPref", 0);
    }

    static Bundle extras(String title, String text) {
        Bundle extras = new Bundle();
        extras.putCharSequence("android.title", title);
        extras.putCharSequence("android.text", text);
        // A maximum of 0 means no progress bar; the filter test sets it to 100 to have the post
        // dropped.
        extras.putInt("android.progress", 0);
        extras.putInt("android.progressMax", 0);
        return extras;
    }

    /** A notification that rings the bell and shows no banner. */
    static Bundle ring(String text) {
        Bundle extras = new Bundle();
        extras.putCharSequence("android.title", "Dana");
        extras.putCharSequence("android.text", text);
        // The info text makes ntfservice ring the bell for this post, as infoTextPlaysTheBell
        // checks.
        extras.putCharSequence("android.infoText", "1");
        return extras;
    }

    /** Records the players that the bell makes from now on. */
    static List<ShadowMediaPlayer> players() {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source reports a 500 ms duration, so a started player completes once the looper
        // idles past that; infoTextPlaysTheBell relies on this with idle(600).
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
        return players;
    }

    static StatusBarNotification notification(String packageName, Bundle extras, Bitmap largeIcon) {
        Notification notification = new Notification();
        notification.extras = extras;
        notification.largeIcon = largeIcon;
        // Id 1, a null tag and the same user for every package, so two of these differ in key only
        // by package name.
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0);
    }

    void post(String packageName, Bundle extras, Bitmap largeIcon) {
        service.onNotificationPosted(notification(packageName, extras, largeIcon));
    }

    /** Starts ShowNotification as the host would, then lets the 800 ms delay pass. */
    void showBanner() {
        // If ntfservice made no start request, this is null and the next line throws.
        Intent started = shadowOf(service).getNextStartedService();
        assertEquals(ShowNotification.class.getName(), started.getComponent().getClassName());
        // startCommand runs onStartCommand, which rebinds MainActivity's banner statics to the
        // banner this service inflated.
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

        // The text is in Hebrew script, which the banner aligns right, as the gravity check below
        // expects.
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

        // A displayState of 1 marked the banner as showing; 3700 ms past the 800 already idled
        // lets the banner leave and the state return to 0.
        idle(300 + 3000 + 400);
        assertEquals(View.GONE, MainActivity.bannerLayout.getVisibility());
        assertEquals(0, ntfservice.displayState);
    }

    @Test
    public void onCreateInstallsTheEmojiProvider() {
        // Destroying the manager first means the emoji check passes only if the newly created
        // service installs a provider again.
        EmojiManager.destroy();
        startService();
        assertTrue(EmojiUtils.isOnlyEmojis("\uD83D\uDE00"));
    }

    @Test
    public void infoTextPlaysTheBell() {
        List<ShadowMediaPlayer> players = players();

        post("com.chat", ring("Hi"), null);

        // No preferences were written before this fresh load, so this is the bell's default.
        assertEquals("bamboo.mp3", NotifySettings.bell);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // With no banner the gate stays open, and a finished player is released.
        post("com.chat", ring("Again"), null);
        assertEquals(2, players.size());
        // 600 ms passes the 500 ms duration set in players(), so the first player completes and
        // ends released.
        idle(600);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void filtersDropNotificationsThatAreNotShown() {
        // Each of these four meets a different filter: the "android" package, a blank title, that
        // exact checking text, and a progress maximum of 100.
        post("android", extras("System", "a"), null);
        post("com.chat", extras(" ", "b"), null);
        post("com.chat", extras("Mail", "Checking for new messages"), null);
        Bundle progress = extras("Upload", "c");
        progress.putInt("android.progressMax", 100);
        post("com.chat", progress, null);
        assertNull(shadowOf(service).getNextStartedService());

        post("com.chat", extras("Dana", "first"), null);
        // The gate is shut: the next one is dropped, and the gate reopens.
        post("com.other", extras("Eli", "second"), null);
        assertEquals(0, ntfservice.displayState);
        // The banner shows the first one.
        showBanner();
        assertNull(shadowOf(service).getNextStartedService());
        assertEquals("Dana", MainActivity.titleView.getText().toString());
        assertEquals("first", MainActivity.textView.getText().toString());
        // A repeat of the last text is dropped though the gate is open.
        post("com.chat", extras("Dana", "second"), null);
        assertNull(shadowOf(service).getNextStartedService());
    }

    @Test
    public void switchesShowTheStoredSettingsAndWriteChanges() {
        prefs().edit().putBoolean("title", false).commit();
        startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] ids = {R.id.switchInApp, R.id.switchImage, R.id.switchTitle, R.id.switchContent,
                R.id.switchLockScreen};
        String[] keys = {"nsapp", "img", "title", "content", "lockscreen"};
        boolean[] shown = {true, true, false, true, false};
        for (int i = 0; i < ids.length; i++) {
            Switch setting = (Switch) activity.findViewById(ids[i]);
            // The fallback passed to getBoolean is the old value, so this check fails unless the
            // click wrote the key.
            assertEquals(keys[i], shown[i], setting.isChecked());
            setting.performClick();
            assertEquals(keys[i], !shown[i], prefs().getBoolean(keys[i], shown[i]));
        }
        // Each click also set the live field, so every setting ends as the inverse of what its
        // switch first showed.
        assertFalse(NotifySettings.notifyInApp);
        assertFalse(NotifySettings.showImage);
        assertTrue(NotifySettings.showTitle);
        assertFalse(NotifySettings.showContent);
        assertTrue(NotifySettings.lockScreen);
    }

    @Test
    public void bannerHidesTitleContentAndImageWhenTurnedOff() {
        prefs().edit().putBoolean("title", false).putBoolean("content", false).putBoolean("img", false).commit();
        startService();

        // com.unknown is not installed, so the app name falls back to a fixed label; the bitmap is
        // passed so that the hidden large icon comes from the img setting alone.
        post("com.unknown", extras("Dana", "secret"), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        showBanner();

        assertEquals("Application Message", MainActivity.appNameView.getText().toString());
        assertEquals("You have a new message", MainActivity.titleView.getText().toString());
        assertEquals("", MainActivity.textView.getText().toString());
        assertEquals(View.GONE, MainActivity.textView.getVisibility());
        assertEquals(View.GONE, MainActivity.largeIconView.getVisibility());
    }

    @Test
    public void inAppOffSilencesTheBellForTheForegroundAppOnly() {
        prefs().edit().putBoolean("nsapp", false).commit();
        startService();
        List<ShadowMediaPlayer> players = players();
        // This usage event makes com.chat the foreground app as the service sees it.
        shadowOf(service.getSystemService(UsageStatsManager.class))
                .addEvent("com.chat", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);

        post("com.chat", ring("one"), null);
        assertEquals(0, players.size());
        // The gate is reopened by hand so the second post is judged on its package alone.
        ntfservice.displayState = 0;
        post("com.other", ring("two"), null);
        assertEquals(1, players.size());
    }

    @Test
    public void lockScreenCancelsTheNotificationByItsKey() {
        // Reloaded with no stored value, lockScreen is off, so this notification stays active.
        StatusBarNotification kept = notification("com.chat", ring("one"), null);
        shadowOf(service).addActiveNotification(kept);
        service.onNotificationPosted(kept);
        assertEquals(1, service.getActiveNotifications().length);

        ntfservice.displayState = 0;
        // Set on the live field directly, so no preference write or reload is needed.
        NotifySettings.lockScreen = true;
        StatusBarNotification cancelled = notification("com.mail", ring("two"), null);
        shadowOf(service).addActiveNotification(cancelled);
        service.onNotificationPosted(cancelled);
        // Only the com.mail notification is gone, so the cancel used that post's key and not every
        // active one.
        assertEquals(1, service.getActiveNotifications().length);
        assertEquals("com.chat", service.getActiveNotifications()[0].getPackageName());
    }
}
