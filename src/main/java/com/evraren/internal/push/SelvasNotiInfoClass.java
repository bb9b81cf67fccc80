/*
 * Each getter and setter reaches the SharedPreferences file afresh through InternalContext, so the
 * SDK must be initialized first; with a null application context every call throws
 * NullPointerException. Writes use apply, which updates the in-memory values at once and saves to
 * disk in the background, so a get right after a set sees the new value.
 */
package com.evraren.internal.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evraren.internal.context.InternalContext;

/**
 * The user's push settings, kept in SharedPreferences: each is on until changed, and clear()
 * resets them all.
 */
public class SelvasNotiInfoClass {

    /**
     * Name of the preferences file; all seven keys below live in it.
     */
    private static final String PREF_NAME = "evraren_push_setting";
    private static final String VIBRATE = "vibrate";
    private static final String RINGING = "ringing";
    private static final String LED_ON = "led_on";
    private static final String SCREEN_ON = "screen_on";
    private static final String LED_ARGB = "led_argb";
    private static final String LED_ON_MS = "led_on_ms";
    private static final String LED_OFF_MS = "led_off_ms";

    private static SelvasNotiInfoClass sInstance = null;

    public static SelvasNotiInfoClass getInstance() {
        if (sInstance == null) {
            sInstance = new SelvasNotiInfoClass();
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return InternalContext.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private boolean getSetting(String key) {
        // The default true applies per key, so setting one switch leaves the others on.
        return getPreferences().getBoolean(key, true);
    }

    private void putSetting(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public boolean getPushVibrate() {
        return getSetting(VIBRATE);
    }

    public void setPushVibrate(boolean value) {
        putSetting(VIBRATE, value);
    }

    public boolean getPushRinging() {
        return getSetting(RINGING);
    }

    public void setPushRinging(boolean value) {
        putSetting(RINGING, value);
    }

    public boolean getPushLedOn() {
        return getSetting(LED_ON);
    }

    public void setPushLedOn(boolean value) {
        putSetting(LED_ON, value);
    }

    public boolean getPushScreenOn() {
        return getSetting(SCREEN_ON);
    }

    public void setPushScreenOn(boolean value) {
        putSetting(SCREEN_ON, value);
    }

    /**
     * White, 500 ms on and 2000 ms off until the game sets another.
     */
    public SelvasPushLEDConf getPushLedConf() {
        SharedPreferences preferences = getPreferences();
        return new SelvasPushLEDConf(preferences.getInt(LED_ARGB, 0xFFFFFFFF), preferences.getInt(LED_ON_MS, 500),
                preferences.getInt(LED_OFF_MS, 2000));
    }

    public void setPushLedConf(SelvasPushLEDConf ledConf) {
        // All three values go into one editor and one apply, so they are saved together; a null
        // ledConf throws before anything is written.
        getPreferences().edit().putInt(LED_ARGB, ledConf.ledARGB).putInt(LED_ON_MS, ledConf.ledOn)
                .putInt(LED_OFF_MS, ledConf.ledOff).apply();
    }

    public void clear() {
        // Removes every key in the file, including the LED values, so later reads fall back to the
        // defaults.
        getPreferences().edit().clear().apply();
    }
}
