/*
 * Listens for posted notifications, filters them, may play a bell sound from the app's assets, and
 * shows a sliding banner through views held statically by MainActivity. onCreate must run first:
 * it loads NotifySettings once from "MyPref" and sets up the main-thread handler and density that
 * each banner uses. onNotificationPosted drops system, untitled, repeated and progress
 * notifications, then uses the static displayState as a gate so that only one banner runs at a
 * time. The banner appears 800 ms after the post, stays 3 s after sliding in, then slides up, and
 * the gate reopens when that slide-up ends.
 */
package dpm.ge.iosnotify;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class ntfservice extends NotificationListenerService {
    /**
     * Set to the notification a banner is built for when the delayed banner runnable runs, not
     * when the notification is posted.
     */
    public static StatusBarNotification lastNotification;
    /**
     * Shared with every handler, animator and background task below. A value other than 0 makes
     * the next post be dropped and resets the gate.
     */
    public static int displayState;
    public static String lastPackage = "";

    /**
     * These fields are overwritten on every post. The delayed banner runnable reads the copies of
     * title, text and packageName taken when it was posted.
     */
    Bundle extras = null;
    String packageName = "";
    String title = "";
    String text = "";
    /**
     * Text of the last post that got past the title and placeholder checks. The next post is
     * dropped when its trimmed text equals this stored, untrimmed value. While it is empty, no
     * post is dropped as a repeat.
     */
    String lastText = "";


    /**
     * Set in onCreate and used to build the intent that starts ShowNotification.
     */
    Context appContext;

    /**
     * Bound to the main looper, so the delayed banner runnable can touch MainActivity's views.
     */
    Handler mainHandler;
    /**
     * Display density rounded up, for example 2.625 becomes 3. It is used as the banner's final
     * translationY in pixels.
     */
    int density;


    /**
     * Returns true as soon as any character of the text falls in one of the four listed ranges.
     * The pattern is compiled again on every call.
     */
    boolean containsRtl(String text) {
        try {
            String rtlCharactersRegexp =
                    "[\u0600-\u06FF\u0750-\u077F\u0590-\u05FF\uFE70-\uFEFF]";
            Pattern rtlCharactersPattern = Pattern.compile(rtlCharactersRegexp);
            Matcher matcher = rtlCharactersPattern.matcher(text);
            if (matcher.find()) {

                return true;
            } else {

                return false;
            }
        } catch (Exception e) {
            // Any exception here, such as a null text, counts as not RTL and also reopens the
            // gate.
            displayState = 0;
            Log.i("Animation Errorrrrrrrr", "OSOIDOIDSODIOSIDOISOIDOSID");
            return false;
        }
    }

    /**
     * Called when the slide-in ends. It waits 3000 ms on MainActivity.handler, then slides
     * bannerCard up 350 px over 300 ms. Only the end of that slide-up hides the layout and reopens
     * the gate, so a banner holds the gate for about 3.3 s after it lands.
     */
    public void hideBanner() {
        try {
            if (MainActivity.bannerLayout.getVisibility() == View.VISIBLE) {
                // Drops any animation still set on the card before the hide is scheduled.
                MainActivity.bannerCard.clearAnimation();
                MainActivity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        MainActivity.bannerCard.animate().translationY(-350).setDuration(300L).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                MainActivity.bannerLayout.setVisibility(View.GONE);
                                displayState = 0;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                MainActivity.bannerLayout.setVisibility(View.VISIBLE);
                                // The property animator starts by itself on the next frame even
                                // without start(), snapping the card back into place.
                                MainActivity.bannerCard.animate().translationY(0).setDuration(1);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });

                    }
                }, 3000);


            }
        } catch (Exception e) {
            // If the views are gone, for example bannerLayout is null, the gate is still reopened
            // so later posts are not blocked for good.
            displayState = 0;
            if (MainActivity.bannerLayout != null) {
                MainActivity.bannerLayout.setVisibility(View.GONE);
            }


        }


    }





    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event in the past 100 s (1000 * 100 ms).
     * Events come in time order, so the newest one wins. It returns "" below Lollipop, when no
     * such event exists, or on any error.
     */
    public String getForegroundPackage() {
        try {
            String currentApp = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                UsageEvents usageEvents = usm.queryEvents(time - 1000 * 100, time);
                // One Event object is reused, and getNextEvent refills it each time.
                UsageEvents.Event event = new UsageEvents.Event();
                while (usageEvents.hasNextEvent()) {
                    usageEvents.getNextEvent(event);

                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                        currentApp = event.getPackageName();
                }
            }
            return currentApp;
        } catch (Exception e) {
            Log.i("Animation Errorrrrrrrr","bbbbbbbbbbbbbb");
            displayState = 0;
            return "";
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Defers to the base listener so the system can bind the service and deliver
        // notifications.
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        EmojiManager.install(new IosEmojiProvider());
        SharedPreferences prefs;
        // Preferences are read only to seed NotifySettings. The keys and defaults here decide
        // behaviour until those static fields are changed.
        prefs = getApplicationContext().getSharedPreferences(
                "MyPref", Context.MODE_PRIVATE);
        // The loaded flag keeps this to one load per process, so a service recreated in the same
        // process keeps the values already in memory.
        if (!NotifySettings.loaded) {

            NotifySettings.loaded = true;
            NotifySettings.notifyEnabled = prefs.getBoolean("ns", true);
            NotifySettings.notifyInApp = prefs.getBoolean("nsapp", true);
            // The default is an asset file name, opened later with getAssets().openFd when the
            // bell plays.
            NotifySettings.bell = prefs.getString("bell", "bamboo.mp3");
            NotifySettings.showImage = prefs.getBoolean("img", true);
            NotifySettings.showTitle = prefs.getBoolean("title", true);
            NotifySettings.showContent = prefs.getBoolean("content", true);
            NotifySettings.lockScreen = prefs.getBoolean("lockscreen", false);
        }
        if (MainActivity.handler == null) {
            // A Handler made without a looper binds to the current thread, which is the main
            // thread in a service's onCreate.
            MainActivity.handler = new Handler();
        }

        mainHandler = new Handler(Looper.getMainLooper());
        density = (int) Math.ceil(getResources().getDisplayMetrics().density);


    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        try {
            // Cleared first so that an early return does not leave the previous post's values in
            // the fields.
            packageName = "";
            title = "";
            text = "";

            packageName = sbn.getPackageName();
            if (packageName.equals("android")) {
                return;
            }
            if (packageName.trim().equals("Android System")) {
                return;
            }
            extras = sbn.getNotification().extras;

            // Posts with a blank title are dropped before lastText or the gate are touched.
            title = sbn.getNotification().extras.getCharSequence("android.title", "").toString();
            if (title.trim().equals("")) {
                return;
            }
            // Used only for logging. The presence of android.infoText decides later whether the
            // bell plays.
            String data = sbn.getNotification().extras.toString();
            String hasInfoText = String.valueOf(sbn.getNotification().extras.containsKey("android.infoText"));
            // When android.textLines is absent the array is null and the for-each throws. The
            // catch turns that into empty text, so the android.text fallback below runs. For lines
            // "a","b","c", WhatsApp gets "c" and other apps get "a".
            try {
                // WhatsApp and Instagram keep the newest line last; other apps use the first line
                for (CharSequence chars : sbn.getNotification().extras.getCharSequenceArray("android.textLines")) {
                    text = chars.toString();
                    if (!packageName.equals("com.whatsapp") && !packageName.equals("com.instagram.android")) break;
                }
            } catch (Exception e) {
                text = "";
            }


            if (text.equals("") && sbn.getNotification().extras.getCharSequence("android.text") != null) {
                text = sbn.getNotification().extras.getCharSequence("android.text", "").toString();
            }

            // This placeholder text is dropped, and the gate is reopened.
            if (text.equals("Checking for new messages")) {
                displayState = 0;
                return;
            }
            Log.i("package", packageName);
            Log.i("Title", title);
            Log.i("Text", text);
            Log.i("data", data);
            if (!lastText.trim().equals("")) {
                // For example, if lastText is "hi", a post with text " hi " trims to "hi" and is
                // dropped.
                if (text.trim().equals(lastText)) {
                    return;
                }
            }
            // Stored before the progress check, so a post dropped below for its progress still
            // counts as the last text.
            lastText = text;
            // The banner is only shown for notifications carrying a progress of max 0
            boolean skipBanner;
            if ((extras.containsKey("android.progress")) && (extras.containsKey("android.progressMax"))) {
                // For example, a progressMax of 100 drops the post and reopens the gate. A
                // progressMax of 0 lets it through with a banner.
                if (extras.getInt("android.progressMax") != 0) {
                    displayState = 0;
                    return;

                }
                skipBanner = false;
            } else {
                skipBanner = true;
            }

            // displayState acts as a one-slot gate: 0 lets this notification through and, when it
            // shows a banner, sets it to 1, while any other value drops this notification and
            // reopens the gate. It returns to 0 when the banner's hide animation ends or on any
            // error path, so a notification arriving while a banner is up is dropped.
            if (displayState != 0) {
                displayState = 0;
                Log.i("eeeeeeerrrr", "pppppppppesss");
            } else {
                // A post with no banner leaves the gate at 0, so the next post is not blocked by
                // one that only rings the bell.
                displayState = skipBanner ? 0 : 1;
                boolean isForegroundApp = false;
                // Only when in-app notifications are turned off is the sender compared with the
                // foreground app. The match affects only the bell, not the banner.
                if (!NotifySettings.notifyInApp) {

                    try {
                        String foregroundPackageName = getForegroundPackage();
                        Log.i("sssssssss",foregroundPackageName);
                        isForegroundApp = packageName.equals(foregroundPackageName);
                    } catch (Exception e) {
                        Log.i("e",e.getMessage());
                        displayState = 0;
                        isForegroundApp = false;
                    }

                }

                // The bell depends on android.infoText being present and not on skipBanner, so it
                // can ring with or without a banner.
                if (hasInfoText.equals("true") && !isForegroundApp) {
                    try {
                        // Perform the operation asynchronously to not intervene with the UI
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // A new player is made for each sound and released in the
                                    // completion listener.
                                    MediaPlayer mp = new MediaPlayer();
                                    mp.reset();
                                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                    AssetFileDescriptor descriptor = getAssets().openFd(NotifySettings.bell);
                                    // The offset and length are needed because the asset's
                                    // descriptor may cover a larger file that holds the asset.
                                    mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                                    // The player keeps its own reference once setDataSource
                                    // returns, so the descriptor can be closed here.
                                    descriptor.close();
                                    mp.prepare();
                                    mp.start();
                                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mediaPlayer) {
                                            mediaPlayer.release();
                                        }
                                    });
                                    return null;
                                } catch (IllegalStateException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                // Reached only after a caught playback error, which reopens the
                                // gate.
                                displayState = 0;
                                return null;
                            }
                        }.execute();
                    } catch (Exception e) {
                        displayState = 0;
                        Log.i("Animation Errorrrrrrrr", "zzzzzzzzzzzzzz" + e.toString());
                    }

                }

                if (!skipBanner) {
                    startService(new Intent(appContext, ShowNotification.class));
                    // Later posts overwrite the fields, so the banner keeps this post's values.
                    final String packageName = this.packageName, title = this.title, text = this.text;
                    try {
                        // Runs 800 ms later on the main thread, using the copies above and the
                        // final sbn.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // Moves the root view of bannerCard up 350 px within 1 ms before
                                // the slide-in starts.
                                MainActivity.bannerCard.getRootView().animate().translationY(-350).setDuration(1L);


                                try {
                                    // Uses the notification's largeIcon bitmap. The view is hidden
                                    // when the setting is off, when there is no icon, or on any
                                    // error.
                                    if (NotifySettings.showImage) {
                                        Bitmap bitmap = sbn.getNotification().largeIcon;

                                        if (bitmap != null) {
                                            MainActivity.largeIconView.setVisibility(View.VISIBLE);
                                            MainActivity.largeIconView.setImageBitmap(bitmap);
                                        } else {
                                            MainActivity.largeIconView.setVisibility(View.GONE);

                                        }
                                    } else {
                                        MainActivity.largeIconView.setVisibility(View.GONE);
                                    }
                                } catch (Exception e) {
                                    MainActivity.largeIconView.setVisibility(View.GONE);
                                }


                                try {
                                    lastNotification = sbn;
                                    lastPackage = packageName;


                                    PackageManager pm = getApplicationContext().getPackageManager();
                                    // If the package cannot be found, a generic app name is shown
                                    // and the gate is reopened.
                                    final String applicationName = (String) pm.getApplicationLabel(pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA));
                                    Drawable icon = getPackageManager().getApplicationIcon(packageName);
                                    MainActivity.appIconView.setImageDrawable(icon);
                                    MainActivity.appNameView.setText(applicationName);

                                } catch (PackageManager.NameNotFoundException e) {

                                    MainActivity.appNameView.setText("Application Message");

                                    e.printStackTrace();
                                    displayState = 0;
                                }

                                if (NotifySettings.showTitle) {
                                    MainActivity.titleView.setText(title);
                                } else {
                                    // Stands in for the real title when titles are turned off.
                                    MainActivity.titleView.setText("You have a new message");
                                }
                                if (NotifySettings.showContent) {
                                    MainActivity.textView.setVisibility(View.VISIBLE);

                                    MainActivity.textView.setText(text);


                                        // A single RTL character anywhere in the text right-aligns
                                        // the whole text.
                                        if (containsRtl(text)) {
                                            MainActivity.textView.setGravity(Gravity.RIGHT);
                                        } else {
                                            MainActivity.textView.setGravity(Gravity.LEFT);
                                        }

                                } else {
                                    MainActivity.textView.setText("");
                                    MainActivity.textView.setVisibility(View.GONE);
                                }

                                MainActivity.bannerLayout.setVisibility(View.VISIBLE);

                                // Slides in over 300 ms to translationY = density, for example 3
                                // px. The end of that animation starts hideBanner's 3 s wait. In
                                // total about 0.8 + 0.3 + 3 + 0.3 s pass before the gate reopens.
                                MainActivity.bannerLayout.animate().translationY(density).setDuration(300).setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        MainActivity.bannerLayout.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            hideBanner();
                                        } catch (Exception e) {
                                            displayState = 0;
                                            Log.i("Animation Errorrrrrrrr", "zzzzzzzzzzzzzz");
                                            MainActivity.bannerLayout.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                        // On cancel, the banner stays visible and the card snaps
                                        // back to its resting position.
                                        MainActivity.bannerLayout.setVisibility(View.VISIBLE);
                                        MainActivity.bannerCard.animate().translationY(0).setDuration(1);

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                }).start();


                            }
                        }, 800);
                    } catch (Exception e) {
                        Log.i("eeeerrr", e.toString());
                    }
                }
            }


        } catch (RuntimeException e) {
            // Runtime errors anywhere in the filtering are logged, and the lock-screen step below
            // still runs.
            Log.i("eeeeeeerrrr", e.toString());
        }
        // Early returns above skip this step, so only posts that passed the filters are cancelled.
        // Cancelling by key needs Lollipop.
        if(NotifySettings.lockScreen) {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cancelNotification(sbn.getKey());
                    }

                }
            } catch (Exception e) {
                Log.i("Animation Errorrrrrrrr", "dddddddddddddddd");
            }

        }
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        if (MainActivity.instance != null) {

            if (MainActivity.bannerLayout.getVisibility() == View.VISIBLE) {

            }
        }
    }




}
