/*
 * Builds and posts a status-bar notification from a JSON options object and, when the options ask
 * for a popup with a title image, also starts SelvasPushActivity with the same text and image
 * names. show reads the options and builds a launch intent carrying the message fields. It then
 * cancels any notification with the same id and bumps a per-id counter kept in the
 * "PUSH_MESSAGE_NOTI_ID" preferences. Next it picks a style (inbox, big text, big picture or a
 * custom RemoteViews layout) and posts the result. The resolved title, contents and counter sit in
 * fields so getRemoteViews can read them, which means getRemoteViews is only meaningful after show
 * has set them.
 */
package com.evraren.internal.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class SelvasNotification {
    private static final String TAG = "SelvasNotification";
    private final Context mContext;
    private final JSONObject mOptions;

    /**
     * Counter shown as the notification number and in the custom layout's count view; show sets it
     * before getRemoteViews reads it.
     */
    private int mCount;

    /**
     * Set by show from the options; getRemoteViews copies these into the custom layout.
     */
    private String mTitle;
    private String mContent1;
    private String mContent2;

    /**
     * Only stores its arguments; all work happens in show. It also hands the context to
     * InternalContext only when no application context is set yet, so an earlier value is kept.
     */
    public SelvasNotification(Context context, JSONObject options) {
        SelvasLog.d(TAG, "[SelvasNotification] options : " + options);

        mContext = context;
        mOptions = options;

        if (InternalContext.getInstance().getApplicationContext() == null) {
            InternalContext.getInstance().setApplicationContext(context);
        }
    }

    /**
     * isLocal decides how image names are resolved: drawable resource names when true, file names
     * inside the app's files directory when false.
     */
    public void show(boolean isLocal) {
        Notification notification = null;
        int bigImageId = 0;

        SelvasNotiInfoClass notiInfo = SelvasNotiInfoClass.getInstance();
        String gameClientId = SelvasAppInfoClass.getInstance().getGameClientId();
        SelvasAppInfoClass gameInfo = SelvasAppInfoClass.getInstance();

        mTitle = mOptions.optString("android_title", null);
        // optString with a null fallback gives null only when the key is absent, and in that case
        // the application label becomes the title.
        if (mTitle == null) {
            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            PackageManager packageManager = mContext.getPackageManager();

            mTitle = (String) applicationInfo.loadLabel(packageManager);
        }

        String tickerText = mOptions.optString("android_ticker", null);

        // optString without a fallback yields an empty string for an absent key, so isMultiLine
        // below depends on whether "msg2" is present.
        mContent1 = mOptions.optString("alert");
        if (tickerText == null) {
            tickerText = mContent1;
        }

        mContent2 = mOptions.optString("msg2", null);
        String popupImgUrl = mOptions.optString("push_image_url", null);
        String popupTitleImageUrl = mOptions.optString("push_popuptitle_image_url", null);
        boolean popupYN = mOptions.optBoolean("push_popup_yn", false);
        boolean isScreenOff = mOptions.optBoolean("isScreenOff");// 화면 OFF
        boolean isHomeScreen = mOptions.optBoolean("isHomeScreen");// 홈스크린
        boolean isRunningApp = mOptions.optBoolean("isRunningApp");// 실행중인 앱

        boolean isBig = mOptions.optBoolean("isBig");// 상태바 확장

        // Without "push_category", a random id that is not yet a counter key is used. In PT mode
        // the id is forced to 1, so each new notification replaces the previous one.
        int id = mOptions.optInt("push_category", getDefaultNotiId(mContext));
        if(gameInfo.isPT()) {
            id = 1;
        }

        int notiType = mOptions.optInt("notiType", 0);
        int pushId = mOptions.optInt("pushId", -1);

        NotificationCompat.Builder builder = null;
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = mContext.getPackageManager()
                .getLaunchIntentForPackage(mContext.getPackageName());

        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity forward
        // instead of stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if(pushId >= 0) {
            // pushId travels as a string here; the popup path passes it as an int, and
            // SelvasPushActivity.runApp converts it back to a string for the same launch intent.
            notificationIntent.putExtra("pushId", String.valueOf(pushId));
        }

        // Absent keys come back as empty strings rather than null, so these four extras are put on
        // the intent in every case.
        String sound = mOptions.optString("sound");
        String led = mOptions.optString("led");
        String screen = mOptions.optString("screen_on");
        String vibrate = mOptions.optString("vibrate");

        // Add option parameters
        if (mTitle != null) {
            notificationIntent.putExtra("android_title", mTitle);
        }

        if (mContent1 != null) {
            notificationIntent.putExtra("alert", mContent1);
        }

        if (mContent2 != null) {
            notificationIntent.putExtra("msg2", mContent2);
        }

        if (sound != null) {
            notificationIntent.putExtra("sound", sound);
        }

        if (led != null) {
            notificationIntent.putExtra("led", led);
        }

        if (screen != null) {
            notificationIntent.putExtra("screen_on", screen);
        }

        if (vibrate != null) {
            notificationIntent.putExtra("vibrate", vibrate);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced by the most recent show call.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // removing the previous notification
        if (notificationManager != null) {
            // Cancelling first makes the notify below re-post under this id instead of updating
            // the old entry in place.
            notificationManager.cancel(id);
        }

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("PUSH_MESSAGE_NOTI_ID", Context.MODE_PRIVATE);

        // add counter.
        mCount = sharedPreferences.getInt(String.valueOf(id), 0);
        mCount++;
        if(gameInfo.isPT()) {
            mCount = 1;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(String.valueOf(id), mCount);
        // apply writes in the background; the value is already in mCount for this call.
        editor.apply();

        boolean isMultiLine = false;
        if (mContent1 != null && mContent2 != null) {
            isMultiLine = true;
        }

        // On O and later a notification needs an existing channel, so channel "1" is created
        // (re-creating an existing one is harmless) before the builder below targets the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = "1";
            String channelName = "1";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, importance);
            channel.enableLights(true);
            channel.enableVibration(true);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        builder = new NotificationCompat.Builder(mContext, "1");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // PRIORITY_MAX applies on devices before O; on O and later the channel's high
            // importance plays that role.
            builder.setContentTitle(mTitle)
                    .setContentText(mContent1)
                    .setTicker(tickerText)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setNumber(mCount)
                    .setPriority(Notification.PRIORITY_MAX);

            // Use new API in jellybean
            if (isMultiLine) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                inboxStyle.addLine(mContent1);
                inboxStyle.addLine(mContent2);

                builder.setStyle(inboxStyle);
            }

            // Big text is applied only to single-line messages, because it would replace the inbox
            // style set just above.
            if (isBig && !isMultiLine)
                builder.setStyle(new
                        NotificationCompat
                        .BigTextStyle()
                        .bigText(mContent1));

            setSmallIcon(builder);

            // set customized view layout for push
            if (notiType > -1 && notiType < 6) {
                RemoteViews remoteViews = getRemoteViews(notiType, isMultiLine);
                if (remoteViews != null) {
                    builder.setContent(remoteViews);
                }
            }

            // If Big style Notification is selected
            if (!popupYN && popupImgUrl != null && !popupImgUrl.isEmpty()) {

                // For local pushes the URL is a drawable name. bigImageId stays 0 when it is not
                // found, and the notification then has no big picture.
                if (isLocal) {
                    bigImageId = Util.getResId(mContext, popupImgUrl, "drawable");
                    if (bigImageId > 0) {
                        Bitmap bigPicture = BitmapFactory.decodeResource(mContext.getResources(), bigImageId);
                        notification =
                                builder.setStyle(new
                                        NotificationCompat.BigPictureStyle()
                                        .bigPicture(bigPicture)
                                        .setBigContentTitle(mTitle)
                                        .setSummaryText(mContent1))
                                        .build();
                    } else {
                        notification = builder.build();
                    }
                } else {
                    // A remote image name is decoded only if it resolves inside the files
                    // directory; otherwise a null bitmap is passed to BigPictureStyle.
                    Bitmap bigPicture = isInFilesDir(popupImgUrl)
                            ? BitmapFactory.decodeFile(mContext.getFilesDir().getAbsolutePath() + File.separator + popupImgUrl)
                            : null;
                    notification =
                            builder.setStyle(new
                                    NotificationCompat.BigPictureStyle()
                                    .bigPicture(bigPicture)
                                    .setBigContentTitle(mTitle)
                                    .setSummaryText(mContent1))
                                    .build();
                }
            } else {
                notification = builder.build();
            }
        } else {

            // Before Jelly Bean no styles are applied, the app icon is set directly, and the
            // custom layout is assigned to contentView after build.
            builder.setContentTitle(mTitle)
                    .setContentText(mContent1)
                    .setSmallIcon(Util.getResId(mContext, "app_icon", "drawable"))
                    .setTicker(tickerText)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setNumber(mCount);

            // Use existing API
            notification = builder.build();

            if (notiType > -1 && notiType < 6) {
                RemoteViews remoteViews = getRemoteViews(notiType, isMultiLine);
                if (remoteViews != null) {
                    notification.contentView = remoteViews;
                }
            }
        }
        // Vibration, sound and LED each need both the global switch stored in SelvasNotiInfoClass
        // and the per-message flag in the options.
        if (notiInfo.getPushVibrate() && mOptions.optBoolean("vibrate", false)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (notiInfo.getPushRinging() && mOptions.optBoolean("sound", false)) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (notiInfo.getPushLedOn() && mOptions.optBoolean("led", false)) {
            // Colour and on/off timings come from the stored LED configuration, not from the
            // message.
            SelvasPushLEDConf ledConf = notiInfo.getPushLedConf();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = ledConf.ledARGB;
            notification.ledOnMS = ledConf.ledOn;
            notification.ledOffMS = ledConf.ledOff;
        }

        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }

        // The popup needs push_popup_yn and a non-empty title image. The notification has already
        // been posted at this point, so the popup is an addition to it.
        if (popupYN && popupTitleImageUrl != null && !popupTitleImageUrl.isEmpty()) {
            Intent popupIntent = new Intent(mContext, SelvasPushActivity.class);

            if (isLocal) {
                // For local pushes the title image must exist as a drawable; otherwise show
                // returns with no popup and no screen wake.
                if (Util.getResId(mContext, popupTitleImageUrl, "drawable") > 0) {
                    popupIntent.putExtra("push_popuptitle_image_url", popupTitleImageUrl);
                    // bigImageId was only looked up for a notification without the popup
                    bigImageId = popupImgUrl == null ? 0 : Util.getResId(mContext, popupImgUrl, "drawable");
                    if (bigImageId > 0) {
                        popupIntent.putExtra("push_image_url", popupImgUrl);
                    }
                } else {
                    return;
                }
            } else {
                popupIntent.putExtra("push_popuptitle_image_url", popupTitleImageUrl);
                popupIntent.putExtra("push_image_url", popupImgUrl);
            }

            // SelvasPushActivity.onCreate reads these extras under the same keys.
            popupIntent.putExtra("isLocal", isLocal);
            popupIntent.putExtra("android_title", mTitle);
            popupIntent.putExtra("alert", mContent1);
            popupIntent.putExtra("gameclientId", gameClientId);

            if(pushId >= 0) {
                popupIntent.putExtra("pushId", pushId);
            }

            popupIntent.putExtra("isScreenOff", isScreenOff);
            popupIntent.putExtra("isHomeScreen", isHomeScreen);
            popupIntent.putExtra("isRunningApp", isRunningApp);

            // NEW_TASK is needed because mContext need not be an Activity.
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            mContext.startActivity(popupIntent);

        } else {
            // The screen is woken here only when no popup was started; a popup opened while the
            // screen is off turns the screen on through its own window flags.
            boolean isScreenOn = notiInfo.getPushScreenOn() && mOptions.optBoolean("screen_on", false);
            if (isScreenOn) {
                // 화면을 켜고 5초 후에 wake lock 해제
                PowerManager powermanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                final PowerManager.WakeLock wlBright = powermanager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        mContext.getPackageName());

                // ACQUIRE_CAUSES_WAKEUP turns the screen on, and the timed acquire releases
                // itself, so no release call is kept.
                wlBright.acquire(5000);
            }
        }
    }

    /**
     * Both paths are made canonical and the base gets a trailing separator. For example, "img.png"
     * resolves under files and passes, "../shared_prefs/a.xml" and "../files_x/a" resolve outside
     * and fail, and an empty name resolves to the base itself and fails.
     */
    private boolean isInFilesDir(String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = mContext.getFilesDir();
            String basePath = base.getCanonicalPath() + File.separator;
            return new File(base, name).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks an id from 0 to 9999 and redraws while it matches an existing counter key in
     * "PUSH_MESSAGE_NOTI_ID", so it avoids every id show has stored a counter for.
     */
    private int getDefaultNotiId(Context context) {
        int notiId;
        Random random = new Random();
        // Notification ID 겹치면안됨
        Map<String, ?> counters = context.getSharedPreferences("PUSH_MESSAGE_NOTI_ID", Context.MODE_PRIVATE).getAll();

        notiId = random.nextInt(10000);
        if (!counters.isEmpty()) {
            Set<String> keys = counters.keySet();

            while (keys.contains(String.valueOf(notiId))) {
                notiId = random.nextInt(10000);
            }
        }

        return notiId;
    }

    // 하단 타이틀좌측 이미지 셋팅
    private void setSmallIcon(NotificationCompat.Builder builder) {
        // Before Lollipop the app icon is used. From Lollipop on, a drawable named noti_small_icon
        // is preferred when it exists, with app_icon as the fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(Util.getResId(mContext, "app_icon", "drawable"));
        } else {
            int smallIconId = Util.getResId(mContext, "noti_small_icon", "drawable");
            if (smallIconId > 0) {
                builder.setSmallIcon(smallIconId);
            } else {
                smallIconId = Util.getResId(mContext, "app_icon", "drawable");
                builder.setSmallIcon(smallIconId);
            }
        }
    }

    /**
     * The layout name is built from the type. For example, type 2 gives "se_notification_2", or
     * "se_notification_multi_2" when a second line exists. It returns null for type 0 without a
     * second line, for a type outside 0 to 5, or when the layout is absent.
     */
    private RemoteViews getRemoteViews(int type, boolean isMultiLine) {

        SelvasLog.d(TAG, "[getRemoteViews] type : " + type + ", isMultiLIne : " + isMultiLine);

        if ((type == 0 && !isMultiLine) || (type < 0 || 5 < type)) {
            return null;
        }

        int layoutId;
        String layoutName = (isMultiLine) ? "se_notification_multi_" + type :
                "se_notification_" + type;

        layoutId = mContext.getResources().getIdentifier(layoutName, "layout", mContext.getPackageName());
        // getIdentifier returns 0 for an unknown name, so a missing layout falls back to the
        // standard notification view.
        if (layoutId < 1) {
            return null;
        }

        // View ids are looked up by name, so each custom layout must define these ids to be filled
        // in.
        int viewIconId = mContext.getResources().getIdentifier("se_noti_icon", "id", mContext.getPackageName());
        int viewSmallIconId = mContext.getResources().getIdentifier("se_noti_small_icon", "id", mContext.getPackageName());
        int viewTitleId = mContext.getResources().getIdentifier("se_noti_title", "id", mContext.getPackageName());
        int viewTimeId = mContext.getResources().getIdentifier("se_noti_time", "id", mContext.getPackageName());
        int viewCountId = mContext.getResources().getIdentifier("se_noti_count", "id", mContext.getPackageName());

        int largeIconId = Util.getResId(mContext, "noti_large_icon", "drawable");
        int smallIconId = Util.getResId(mContext, "app_icon", "drawable");

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), layoutId);

        // The large icon slot shows noti_large_icon when present, else the app icon.
        if (largeIconId > 0) {
            remoteViews.setImageViewResource(viewIconId, largeIconId);
        } else {
            remoteViews.setImageViewResource(viewIconId, smallIconId);
        }

        remoteViews.setImageViewResource(viewSmallIconId, smallIconId);
        remoteViews.setTextViewText(viewTitleId, mTitle);
        remoteViews.setTextViewText(viewCountId, String.valueOf(mCount));

        if (isMultiLine) {
            int viewContent1Id = mContext.getResources().getIdentifier("se_noti_content_multi_1", "id", mContext.getPackageName());
            int viewContent2Id = mContext.getResources().getIdentifier("se_noti_content_multi_2", "id", mContext.getPackageName());

            remoteViews.setTextViewText(viewContent1Id, mContent1);
            remoteViews.setTextViewText(viewContent2Id, mContent2);
        } else {
            int contentId = mContext.getResources().getIdentifier("se_noti_content", "id", mContext.getPackageName());
            remoteViews.setTextViewText(contentId, mContent1);
        }

        Calendar calendar = Calendar.getInstance();
        // "a hh:mm" gives the AM/PM marker followed by 12-hour time in the default locale, such as
        // "PM 03:07".
        SimpleDateFormat dateFormat = new SimpleDateFormat("a hh:mm");
        remoteViews.setTextViewText(viewTimeId, dateFormat.format(calendar.getTime()));

        return remoteViews;
    }
}
