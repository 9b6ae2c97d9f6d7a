package com.selvotro.warspear.crashlytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.selvotro.interfaces.ICrashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashlyticsService implements ICrashlytics {

    private static final String TAG = "Crashlytics";
    private static final String PARAM_ACCOUNT_ID = "account_id";
    private static final String PARAM_HERO_ID = "hero_id";
    private static final String PARAM_GUILD_LEVEL = "guild_level";
    private static final String NAME_REGISTRATION = "registration";
    private static final String NAME_CREATE_HERO = "create_hero";
    private static final String NAME_JOIN_GUILD = "join_guild";
    private static final String NAME_LEVEL_UP_format = "level_up_%02d";

    /**
     * Internal copies of singleton instances needed to interact with Crashlytics service
     */
    private CrashlyticsPreferences mPreferences = null;
    /**
     * init() must run before any other method: the preferences and Firebase instances below are
     * null until then.
     */
    private boolean mIsInit = false;
    private final Map<String, String> mSavedKeys = new HashMap<>();
    private FirebaseCrashlytics mCrashlytics = null;
    private FirebaseAnalytics mAnalytics = null;


    /**
     * performs initialization routines and retrieves saved state
     *
     * @param context Application context
     */
    @Override
    public void init(Context context) {
        // Initialize the default app only if none exists yet in this process; the getInstance
        // calls below rely on an initialized app.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }

        mAnalytics = FirebaseAnalytics.getInstance(context);
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mPreferences = new CrashlyticsPreferences(context);

        // Only a stored true is replayed. mIsInit is still false here, so setEnabled(true) passes
        // both guards and turns collection on for this run.
        if (mPreferences.isEnabled()) {
            setEnabled(true);
        }
    }

    /**
     * Sets userId to Crashlytics and Analytics. Zero is ignored.
     *
     * @param accountId Account identifier
     */
    @Override
    public void setAccountId(int accountId) {
        // Both services get the same decimal string, e.g. 42 becomes "42".
        if (accountId != 0) {
            mAnalytics.setUserId(String.valueOf(accountId));
            mCrashlytics.setUserId(String.valueOf(accountId));
        }
    }

    /**
     * Requests an integrated state of this service.
     *
     * @return true if Crashlytics service is activated, false otherwise
     * @see CrashlyticsPreferences
     */
    @Override
    public boolean isEnabled() {
        return mPreferences.isEnabled();
    }

    /**
     * Enables or disables Crashlytics services and stores the new state
     *
     * @param isEnabled new value
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        // After the first effective call, asking for the state already stored does nothing.
        if (mIsInit && mPreferences.isEnabled() == isEnabled) {
            return;
        }

        // Before the first effective call, disabling while the stored value is already false does
        // nothing and leaves mIsInit false.
        if (!mIsInit && mPreferences.isEnabled() == isEnabled && !isEnabled) {
            return;
        }

        // The new state is stored first: flushAll sends the keys buffered while disabled only
        // once the stored state reads enabled.
        mPreferences.setValue(isEnabled);

        // Disabling turns collection off as well, so nothing more is collected after opting out.
        mAnalytics.setAnalyticsCollectionEnabled(isEnabled);
        mCrashlytics.setCrashlyticsCollectionEnabled(isEnabled);

        if (isEnabled) {
            flushAll();
        }

        // mIsInit is set only here, after the first call that gets past both guards.
        mIsInit = true;

        Log.i(TAG, isEnabled ? " ENABLED" : " DISABLED");
    }

    /**
     * Appends named value into Crashlytics state
     *
     * @param key   semantic name
     * @param value semantic value
     */
    @Override
    public void setKeyValue(String key, String value) {
        // While disabled, keys are buffered instead. Putting the same key again overwrites it, so
        // only the last value per key is kept.
        if (isEnabled()) {
            mCrashlytics.setCustomKey(key, value);
        } else {
            // mSavedKeys is guarded by its own lock; flushAll takes the same lock to copy and
            // clear it.
            synchronized (mSavedKeys) {
                mSavedKeys.put(key, value);
            }
        }
    }

    /**
     * Performs emulating exception
     */
    @Override
    public void testCrash() {
        // Deliberately left unhandled so it propagates on the caller's thread.
        throw new RuntimeException("Test Crash");
    }

    /**
     * Sends test event to Analytics
     */
    @Override
    public void testEvent() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "test");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "event");
        mAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Sends message about new exception
     *
     * @param throwable exception
     */
    @Override
    public void trackErrorMessage(Throwable throwable) {
        mCrashlytics.recordException(throwable);
    }

    /**
     * Sends log message to be placed in trace together with Crashlytics message
     *
     * @param message text
     */
    @Override
    public void trackLogMessage(String message) {
        mCrashlytics.log(message);
    }

    /**
     * Sends info about new player registration to Analytics
     *
     * @param accountId of the player
     */
    @Override
    public void sendRegistration(int accountId) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_ACCOUNT_ID, accountId);
        mAnalytics.logEvent(NAME_REGISTRATION, bundle);
    }

    /**
     * Sends info about new character creation to Analytics
     *
     * @param accountId of the player
     * @param characterId of the character
     */
    @Override
    public void sendCreateHero(int accountId, int characterId) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_ACCOUNT_ID, accountId);
        bundle.putInt(PARAM_HERO_ID, characterId);
        mAnalytics.logEvent(NAME_CREATE_HERO, bundle);
    }

    /**
     * Sends info about level up for specified player
     *
     * @param accountId of the player
     * @param characterId of the character
     * @param heroLevel new character level
     */
    @Override
    public void sendLevelUp(int accountId, int characterId, int heroLevel) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_ACCOUNT_ID, accountId);
        bundle.putInt(PARAM_HERO_ID, characterId);
        // The level is zero-padded to two digits: 7 gives "level_up_07" and 123 gives
        // "level_up_123". Locale.ENGLISH keeps ASCII digits whatever the device locale.
        String eventName = String.format(Locale.ENGLISH, NAME_LEVEL_UP_format, heroLevel);
        mAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Sends info about player to join a new guild
     *
     * @param accountId of the player
     * @param characterId of the character
     * @param guildLevel new guild level
     */
    @Override
    public void sendJoinGuild(int accountId, int characterId, int guildLevel) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_ACCOUNT_ID, accountId);
        bundle.putInt(PARAM_HERO_ID, characterId);
        bundle.putInt(PARAM_GUILD_LEVEL, guildLevel);
        mAnalytics.logEvent(NAME_JOIN_GUILD, bundle);
    }

    /**
     * Flushes ahead saved key values for crashlytics service.
     */
    private void flushAll() {
        if (!isEnabled()) {
            return;
        }

        Map<String, String> keyCoupleMap;

        synchronized (mSavedKeys) {
            // Copy and clear under the lock, then send outside it. Keys added during the send wait
            // for the next flush.
            keyCoupleMap = new HashMap<>(mSavedKeys);
            mSavedKeys.clear();
        }

        for (String key: keyCoupleMap.keySet()) {
            String value = keyCoupleMap.get(key);
            // HashMap allows null values; they are sent as empty strings.
            mCrashlytics.setCustomKey(key, value == null ? "" : value);
        }
    }
}
