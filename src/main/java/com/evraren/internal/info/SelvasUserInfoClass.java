/*
 * Holds the current user's profile, session tokens, campaign attribution and locale in one
 * process-wide instance, with many values mirrored into SharedUtil so they outlive the process.
 * The Boolean flags, the invitees status and the user id use null to mean "not loaded yet": a
 * getter fills the field from SharedUtil on first use, and a setter writes both the field and
 * storage. Language and country are derived values. A caller's external language is normalized
 * into a short internal code, and the country is resolved from storage, then the SIM's MCC, then
 * the device, then "none". getAcceptLanguage joins the two. clear() wipes this state and also
 * resets the statistics channel, the FCM instance and the notification info held by other
 * singletons.
 */
package com.evraren.internal.info;

import android.content.Context;
import android.text.TextUtils;

import com.evraren.internal.context.InternalContext;
import com.evraren.internal.fcm.EvraRenFCMManager;
import com.evraren.internal.push.SelvasNotiInfoClass;
import com.evraren.internal.statisticsLog.v2.SelvasStatisticsV2Custom;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.OperatorData;
import com.evraren.internal.util.SelvasLog;
import com.evraren.internal.util.SharedUtil;

import java.util.Locale;

public class SelvasUserInfoClass {
    /**
     * Created by the first getInstance call and shared after that; every caller sees the same
     * cached fields.
     */
    private static SelvasUserInfoClass instance;

    public static SelvasUserInfoClass getInstance() {
        if (instance == null) {
            instance = new SelvasUserInfoClass();
        }
        return instance;
    }

    /**
     * Caches the SharedUtil singleton once; the persisted getters and setters below go through
     * this reference, while the language and country code calls SharedUtil.getInstance() directly.
     */
    private SelvasUserInfoClass() {
        mSharedUtil = SharedUtil.getInstance();
    }

    private String TAG = "SelvaUserInfo";
    private String mUserId = null;
    private String mUserGender = null;
    private String mUserNick = null;

    private String mAccesstoken = null;
    private String mRefreshToken = null;

    private String mExternalId = null;
    private String mExternalType = null;

    private String mIDSGameId = null;
    private String mIDSSessionId = null;

    /**
     * True until getUtmSource has read storage once. clear sets it back to true so the next read
     * goes to storage again.
     */
    private boolean mIsNotGetUtmSource = true;
    private String mUtmSource = null;
    private String mUtmCampaign = null;

    private String mExternalLanguage = null;
    private String mInternalLanguage = null;
    private String mCountry = null;
    private String mAcceptLanguage = null;

    /**
     * -1 marks "age not set"; setUserAge does no range check, and clear restores -1.
     */
    private int mUserAge = -1;
    /**
     * For these Boolean wrappers, null means "not read from SharedUtil yet". Each getter loads the
     * stored value on first call and then returns the cached copy. clear sets them back to null so
     * they reload.
     */
    private Boolean mIsInternalUser = null;
    private Boolean mIsQueryUserForReward = null;
    private Boolean mIsNewAccount = null;
    private Boolean mIsCalledOpenUrl = null;
    private Boolean mIsMatchedGoogleAccount = null;
    private Boolean mIsPlayGameSignedIn = null;
    /**
     * Lazily loaded like the Boolean flags; after clear it holds NOT_SET_INVITEES_USER, not null.
     */
    private INVITEES_STATUS mInviteesStatus = null;

    /**
     * Assigned in the constructor, so it is non-null for the rest of the instance's life.
     */
    private SharedUtil mSharedUtil = null;
    /**
     * Held only in memory: not persisted, and clear leaves it as it is, the same as mIDSGameId and
     * mIDSSessionId.
     */
    private int mLevel = -1;
    public enum INVITEES_STATUS {
        INVITEES_USER,
        NOT_INVITEES_USER,
        NOT_SET_INVITEES_USER
    }

    /**
     * Resets the user's in-memory fields, then the stored copy, then related state in other
     * singletons. Because the lazy fields become null, later getters read from storage again;
     * doing that after clearUserInfo lets them see the cleared storage. mLevel, mIDSGameId and
     * mIDSSessionId are not touched here.
     */
    public void clear() {
        mUserId = null;
        mUserGender = null;
        mUserNick = null;

        mAccesstoken = null;
        mRefreshToken = null;

        mExternalId = null;
        mExternalType = null;

        mExternalLanguage = null;
        mInternalLanguage = null;
        mCountry = null;
        mAcceptLanguage = null;

        // Re-arms the one-time storage read in getUtmSource.
        mIsNotGetUtmSource = true;
        mUtmSource = null;
        mUtmCampaign = null;

        mIsQueryUserForReward = null;
        mIsNewAccount = null;
        mInviteesStatus = null;
        mIsCalledOpenUrl = null;
        mIsMatchedGoogleAccount = null;
        mIsInternalUser = null;
        mIsPlayGameSignedIn = null;

        mUserAge = -1;

        // Overrides the null set a few lines above, so getInviteesStatus returns
        // NOT_SET_INVITEES_USER straight away instead of loading from SharedUtil.
        mInviteesStatus = INVITEES_STATUS.NOT_SET_INVITEES_USER;

        // Clears the persisted user values; the in-memory fields were reset first so nothing stale
        // stays cached over the cleared storage.
        mSharedUtil.clearUserInfo();

        // Logout-style cleanup that reaches beyond this class: it drops the statistics channel,
        // deletes the FCM instance and clears the notification info.
        SelvasStatisticsV2Custom.getInstance().setChannel(null);
        EvraRenFCMManager.getInstance().deleteFCMInstance();
        SelvasNotiInfoClass.getInstance().clear();
    }

    /**
     * Case-insensitive match against "CN", so "cn" also counts and "none" does not. The first call
     * may run the whole country lookup through getCountry and setCountry.
     */
    public boolean isFromChina() {
        return "CN".equalsIgnoreCase(getCountry());
    }

    /**
     * The FCM token is never cached here; every read and write goes straight through SharedUtil.
     */
    public void setFCMToken(String token) {
        mSharedUtil.putFCMToken(token);
    }

    public String getFCMToken() {
        return mSharedUtil.getFCMToken();
    }

    /**
     * Returns -1 until setLevel is called, since the level is kept only in memory.
     */
    public int getLevel() {
        return mLevel;
    }

    public void setLevel(int level) {
        this.mLevel = level;
    }

    /**
     * Loads from storage only while the field is null. After that, the cached value wins even if
     * storage is changed through some other path.
     */
    public boolean getIsPlayGameSignedIn() {
        if (mIsPlayGameSignedIn == null) {
            mIsPlayGameSignedIn = mSharedUtil.getIsPlayGameSignedIn();
        }
        return mIsPlayGameSignedIn;
    }

    /**
     * Writes both the cache and storage so a later process start sees the same flag.
     */
    public void setIsPlayGameSignedIn(boolean isPlayGameSignedIn) {
        this.mIsPlayGameSignedIn = isPlayGameSignedIn;
        mSharedUtil.putIsPlayGameSignedIn(isPlayGameSignedIn);
    }

    /**
     * Null or empty ids are ignored, so a blank value can never erase a known id. Setting the id
     * early also matters for setCountry, which persists a derived country only when mUserId is
     * non-empty.
     */
    public void setUserid(String userId) {

        if (userId == null || userId.isEmpty()) {
            return;
        }
        mUserId = userId;
        mSharedUtil.putUserId(mUserId);
    }

    /**
     * Takes no argument and can only turn the flag on; the only reset in this class is clear,
     * which nulls the cached copy.
     */
    public void setIsCalledOpenUrl(){
        mIsCalledOpenUrl = true;
        mSharedUtil.putIsCalledOpenUrl(true);
    }

    /**
     * The IDS game and session ids live only in memory: they are not persisted and clear does not
     * reset them.
     */
    public String getIDSGameId() {
        return this.mIDSGameId;
    }

    public void setIDSGameId(String idsGameId) {
        this.mIDSGameId = idsGameId;
    }

    public String getIDSSessionId() {
        return this.mIDSSessionId;
    }

    public void setIDSSessionId(String idsSessionId) {
        this.mIDSSessionId = idsSessionId;
    }

    /**
     * Same lazy pattern as the other flags: the first call reads SharedUtil and later calls return
     * the cached value.
     */
    public boolean getIsInternalUser() {
        if (mIsInternalUser == null) {
            mIsInternalUser = mSharedUtil.getIsInternalUser();
        }
        return mIsInternalUser;
    }

    public void setIsInternalUser(boolean isInternalUser) {
        this.mIsInternalUser = isInternalUser;
        mSharedUtil.putIsInternalUser(isInternalUser);
    }

    /**
     * Loaded from storage on first use and cached after that.
     */
    public boolean getIsMatchedGoogleAccount() {
        if (mIsMatchedGoogleAccount == null) {
            mIsMatchedGoogleAccount = mSharedUtil.getIsMatchedGoogleAccount();
        }
        return mIsMatchedGoogleAccount;
    }

    public void setIsMatchedGoogleAccount(boolean isMatchedGoogleAccount) {
        this.mIsMatchedGoogleAccount = isMatchedGoogleAccount;
        mSharedUtil.putIsMatchedGoogleAccount(isMatchedGoogleAccount);
    }

    /**
     * Loaded from storage on first use, so a value set before a restart is seen again.
     */
    public boolean getIsCalledOpenUrl(){
        if(mIsCalledOpenUrl == null){
            mIsCalledOpenUrl = mSharedUtil.getIsCalledOpenUrl();
        }
        return mIsCalledOpenUrl;
    }



    /**
     * On first use, or after setInviteesStatus(null), reads the status from SharedUtil and caches
     * it.
     */
    public INVITEES_STATUS getInviteesStatus(){
        if(mInviteesStatus==null){
            mInviteesStatus = mSharedUtil.getInviteesStatus();
        }
        return mInviteesStatus;
    }

    /**
     * Persists whatever is passed. Passing null leaves the cache empty, so the next
     * getInviteesStatus reloads from SharedUtil.
     */
    public void setInviteesStatus(INVITEES_STATUS inviteesStatus){
        this.mInviteesStatus = inviteesStatus;
        mSharedUtil.putInviteesStatus(mInviteesStatus);
    }

    /**
     * The stored key is read through getIsQueryForReward; the result is cached after the first
     * call.
     */
    public boolean getIsQueryUserForReward() {
        if (mIsQueryUserForReward == null) {
            mIsQueryUserForReward = mSharedUtil.getIsQueryForReward();
        }
        return mIsQueryUserForReward;
    }

    /**
     * The boolean is boxed into the field and then passed on to storage, keeping memory and
     * SharedUtil in step.
     */
    public void setIsQueryUserForReward(boolean isQueryUserForReward) {
        mIsQueryUserForReward = isQueryUserForReward;
        mSharedUtil.putIsQueryForReward(mIsQueryUserForReward);
    }

    /**
     * Lazily loaded from storage like the other flags.
     */
    public boolean getIsNewAccount() {
        if (mIsNewAccount == null) {
            mIsNewAccount = mSharedUtil.getIsNewAccount();
        }
        return mIsNewAccount;
    }

    /**
     * Updates the cache and persists the flag.
     */
    public void setIsNewAccount(boolean isNewAccount) {
        mIsNewAccount = isNewAccount;
        mSharedUtil.putIsNewAccount(mIsNewAccount);
    }

    public String getExternalId() {
        return mExternalId;
    }

    /**
     * Null or empty values are ignored. The external id and type are held only in memory, and
     * clear resets them to null.
     */
    public void setExternalId(String externalId) {
        if (externalId == null || externalId.isEmpty()) {
            return;
        }
        mExternalId = externalId;
    }

    public String getExternalType() {
        return mExternalType;
    }

    /**
     * Ignores blank input, so a known external type is kept.
     */
    public void setExternalType(String externalType) {
        if (externalType == null || externalType.isEmpty()) {
            return;
        }
        mExternalType = externalType;
    }

    /**
     * The access and refresh tokens are held only in memory and are lost on restart or clear.
     */
    public String getAccessToken() {
        return mAccesstoken;
    }

    /**
     * Unlike most setters here, this accepts null or empty, so it can drop a single token without
     * calling clear.
     */
    public void setAccessToken(String accesstoken) {
        mAccesstoken = accesstoken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /**
     * Falls back to the stored id while the field is null and caches what it reads. If storage has
     * no id, the next call reads storage again.
     */
    public String getUserId() {
        if (mUserId==null && mSharedUtil != null) {
            mUserId = mSharedUtil.getUserId();
        }
        return mUserId;
    }

    public String getUserGender() {
        return mUserGender;
    }

    /**
     * Blank values are ignored; the gender is kept only in memory.
     */
    public void setUserGender(String userGender) {
        if (userGender == null || userGender.isEmpty()) {
            return;
        }
        mUserGender = userGender;
    }

    public String getUserNick() {
        return mUserNick;
    }

    /**
     * Blank values are ignored; the nickname is kept only in memory.
     */
    public void setUserNick(String userNick) {
        if (userNick == null || userNick.isEmpty()) {
            return;
        }
        mUserNick = userNick;
    }

    public int getUserAge() {
        return mUserAge;
    }

    /**
     * No validation: any int is accepted, including the -1 "unset" marker.
     */
    public void setUserAge(int userAge) {
        mUserAge = userAge;
    }

    /**
     * Reads storage at most once per reset. While the flag is true and the cache is null or empty,
     * it loads the stored source and clears the flag. Example: storage has nothing, so the first
     * call returns null and sets the flag to false; the second call returns null without reading
     * storage, until clear re-arms it or setUtmSource fills the cache.
     */
    public String getUtmSource() {

        if (mIsNotGetUtmSource && (mUtmSource == null || mUtmSource.length() < 1)) {
            mUtmSource = mSharedUtil.getUtmSource();
            mIsNotGetUtmSource = false;
        }

        return mUtmSource;
    }

    /**
     * Fills the cache directly, so the one-time storage read in getUtmSource is no longer needed
     * for this value.
     */
    public void setUtmSource(String utmSource) {
        mUtmSource = utmSource;
        mSharedUtil.putUtmSource(utmSource);
    }

    /**
     * The Facebook source is not cached; each call reads SharedUtil.
     */
    public String getFbSource() {
        return mSharedUtil.getFbSource();
    }

    public void setFbSource(String fbSource) {
        mSharedUtil.putFbSource(fbSource);
    }

    /**
     * Has no one-time flag: while the cached campaign is null or empty, every call reads
     * SharedUtil again.
     */
    public String getUtmCampaign() {
        if (mUtmCampaign == null || mUtmCampaign.length() < 1) {
            mUtmCampaign = mSharedUtil.getUtmCampaign();
        }
        return mUtmCampaign;
    }

    public void setUtmCampaign(String utmCampaign) {
        mUtmCampaign = utmCampaign;
        mSharedUtil.putUtmCampaign(utmCampaign);
    }

    /**
     * Resolution order is memory, then stored external language, then the derived internal
     * language. The last fallback returns the normalized internal code (for example "en"), not an
     * external-style string, and it is not cached in mExternalLanguage.
     */
    public String getExternalLanguage() {

        if (mExternalLanguage != null && !mExternalLanguage.isEmpty()) {
            return mExternalLanguage;
        }

        // Overwrites the field even with null, which is harmless because the next check falls
        // through to the internal language.
        mExternalLanguage = SharedUtil.getInstance().getExternalLanguage();
        if(mExternalLanguage != null && !mExternalLanguage.isEmpty()) {
            return mExternalLanguage;
        }

        return getInternalLanguage();
    }

    /**
     * Derives the internal code once and caches it. The sources are the in-memory external
     * language, then the stored external language, then Locale.getDefault().toString(). Example:
     * no external language and a default locale of "en_US" gives "en".
     */
    public String getInternalLanguage() {

        if (mInternalLanguage == null || mInternalLanguage.isEmpty()) {
            if (mExternalLanguage != null && !mExternalLanguage.isEmpty()) {
                setInternalLanguage(mExternalLanguage);
            }else{
                mExternalLanguage = SharedUtil.getInstance().getExternalLanguage();
                if(mExternalLanguage != null && !mExternalLanguage.isEmpty()) {
                    setInternalLanguage(mExternalLanguage);
                }else{
                    // Only reached when no external language exists in memory or storage.
                    setInternalLanguage(Locale.getDefault().toString());
                }
            }
        }

        return mInternalLanguage;
    }

    /**
     * Logs every call, including blank input, before ignoring blank values. It persists the new
     * language, clears the cached accept-language and recomputes the internal code right away. The
     * country is left unchanged.
     */
    public void setExternalLanguage(String language) {
        SelvasLog.d(TAG, "[setExternalLanguage] language : " + language);
        if (language == null || language.isEmpty()) {
            return;
        }

        mExternalLanguage = language;
        SharedUtil.getInstance().putExternalLanguage(mExternalLanguage);

        mAcceptLanguage = null; // rebuilt from internal language and country on next get

        setInternalLanguage(language);
    }

    /**
     * Normalizes a locale-like string into the internal language code, stores it in
     * mInternalLanguage and returns it; the callers here ignore the return value. Examples:
     * "zh_TW" becomes "zh-HK", "zh-Hans-CN" becomes "zh-CN", "in_ID" becomes "id", "en_US" becomes
     * "en", and "ko" stays "ko". A blank input returns null and leaves the field as it was.
     */
    private String setInternalLanguage(String externalLanguage){

        if (externalLanguage == null || externalLanguage.isEmpty()) {
            return null;
        }

        // Lowercasing first makes the substring checks below case-insensitive.
        externalLanguage = externalLanguage.toLowerCase();

        // Any string containing "zh" anywhere is treated as Chinese. Traditional is chosen when it
        // also contains "tw", "hk" or "hant"; everything else becomes simplified.
        if (externalLanguage.contains("zh")) {
            if (externalLanguage.contains("tw") || externalLanguage.contains("hk") || externalLanguage.contains("hant")) {
                mInternalLanguage = "zh-HK"; // traditional chinese
            } else {
                mInternalLanguage = "zh-CN";  // simplified chinese
            }
        } else if (externalLanguage.equalsIgnoreCase("in_id")) {
            mInternalLanguage = "id";
        } else {
            // For other languages, only the first two characters are kept, so a region suffix such
            // as "_US" is dropped.
            if (externalLanguage.length() > 2) {
                mInternalLanguage = externalLanguage.substring(0, 2);
            } else {
                mInternalLanguage = externalLanguage;
            }
        }
        return mInternalLanguage;
    }

    /**
     * Resolves the country only while the field is null. It reads storage first and, if that is
     * blank, derives a value through setCountry(null). Once the field is non-null it is not
     * recomputed until clear.
     */
    public String getCountry() {
        if (mCountry == null) {
            mCountry = SharedUtil.getInstance().getCountry();

            if (mCountry == null || mCountry.length() < 1) {
                setCountry(null);
            }
        }
        return mCountry;
    }

    /**
     * A non-empty argument is stored as is and always persisted. A blank argument derives a
     * country instead: first the MCC mapping, then the device country, then "none". Example: MCC
     * "450" gives "KR".
     */
    public void setCountry(String country) {
        Context context = InternalContext.getInstance().getApplicationContext();

        SharedUtil sharedUtil = SharedUtil.getInstance();
        if (country == null || country.length() < 1) {

            // The SIM operator's MCC is tried first, ahead of the device country.
            OperatorData operatorData = DeviceUtils.getMccCode(context);

            // If there is no operator data, mCountry keeps its earlier value. So a non-empty
            // previous country survives, and the device lookup below is then skipped.
            if (operatorData != null) {
                mCountry = convertMCCtoCountryCode(operatorData.getMcc());
            }

            if (mCountry == null || mCountry.length() < 1) {
                mCountry = DeviceUtils.getDeviceCountry(context);
            }

            // Anything shorter than two characters after trimming, such as "" or "K", falls back
            // to the literal "none".
            if (mCountry == null || mCountry.trim().length() < 2) {
                mCountry = "none";
            }

            // A derived country is persisted only when a user id is already in memory. This reads
            // the field directly, so an id that is only in storage and not yet loaded through
            // getUserId counts as absent.
            if(!TextUtils.isEmpty(mUserId)) {
                sharedUtil.putCountry(mCountry);
            }
        } else {
            mCountry = country;
            sharedUtil.putCountry(mCountry);
        }
    }


    /**
     * Built lazily as internal language + "-" + country, for example "ko" and "KR" give "ko-KR",
     * and "zh-CN" and "CN" give "zh-CN-CN". setExternalLanguage and clear reset the cache, but
     * setCountry does not, so a country change after the first call is not reflected here.
     */
    public String getAcceptLanguage() {

        if (mAcceptLanguage == null) {
            mAcceptLanguage = getInternalLanguage() + "-" + getCountry();
        }

        return mAcceptLanguage;
    }

    /**
     * Maps a three-digit MCC string to a two-letter country code by exact string comparison down
     * an if-else chain. Null, empty and unlisted codes return null, which makes setCountry fall
     * back to the device country.
     */
    private String convertMCCtoCountryCode(String mccCode) {

        if (TextUtils.isEmpty(mccCode))
            return null;

        // Several MCCs share a code: 310, 311, 312, 313 and 316 all give "US"; 234 and 235 give
        // "GB"; 404 and 405 give "IN"; 208 and 340 give "FR"; 282 and 289 give "GE".
        if ("450".equals(mccCode))         // south korea(+82)
            return "KR";
        else if ("440".equals(mccCode))    // japan(+81)
            return "JP";
        else if ("460".equals(mccCode))    // china(+86)
            return "CN";
        else if ("310".equals(mccCode))    // united states(+1)
            return "US";
        else if ("311".equals(mccCode))    // united states(+1)
            return "US";
        else if ("312".equals(mccCode))    // united states(+1)
            return "US";
        else if ("313".equals(mccCode))    // united states(+1)
            return "US";
        else if ("316".equals(mccCode))    // united states(+1)
            return "US";
        else if ("452".equals(mccCode))    // vietnam(+84)
            return "VN";
        else if ("454".equals(mccCode))    // hong kong(+852)
            return "HK";
        else if ("466".equals(mccCode))    // taiwan(+886)
            return "TW";
        else if ("404".equals(mccCode))    // india(+91)
            return "IN";
        else if ("405".equals(mccCode))    // india(+91)
            return "IN";
        else if ("530".equals(mccCode))    // new zealand(+64)
            return "NZ";
        else if ("302".equals(mccCode))    // canada(+1)
            return "CA";
        else if ("425".equals(mccCode))    // israel(+972)
            return "IL";
        else if ("401".equals(mccCode))    // kazakhstan(+7)
            return "KZ";
        else if ("212".equals(mccCode))    // monaco(+377)
            return "MC";
        else if ("293".equals(mccCode))    // slovenia(+386)
            return "SI";
        else if ("338".equals(mccCode))    // jamaica(+1-876)
            return "JM";
        else if ("250".equals(mccCode))    // russian federation(+7)
            return "RU";
        else if ("234".equals(mccCode))    // great britain(+44)
            return "GB";
        else if ("235".equals(mccCode))    // great britain(+44)
            return "GB";
        else if ("262".equals(mccCode))    // germany(+49)
            return "DE";
        else if ("204".equals(mccCode))    // netherlands(+31)
            return "NL";
        else if ("208".equals(mccCode))    // france(+33)
            return "FR";
        else if ("340".equals(mccCode))    // french antilles
            return "FR";
        else if ("213".equals(mccCode))    // andorra(+376)
            return "AD";
        else if ("214".equals(mccCode))    // spain(+34)
            return "ES";
        else if ("216".equals(mccCode))    // hungary(+36)
            return "HU";
        else if ("218".equals(mccCode))    // bosnia-herzegovina(+387)
            return "BA";
        else if ("219".equals(mccCode))    // croatia(+385)
            return "HR";
        else if ("220".equals(mccCode))    // serbia(+381)
            return "RS";
        else if ("222".equals(mccCode))    // italy(+39)
            return "IT";
        else if ("225".equals(mccCode))    // vatican city(holy see)(+379)
            return "VA";
        else if ("226".equals(mccCode))    // romania(+40)
            return "RO";
        else if ("228".equals(mccCode))    // switzerland(+41)
            return "CH";
        else if ("230".equals(mccCode))    // czech republic(+420)
            return "CZ";
        else if ("231".equals(mccCode))    // slovak(+421)
            return "SK";
        else if ("232".equals(mccCode))    // austria(+43)
            return "AT";
        else if ("238".equals(mccCode))    // denmark(+45)
            return "DK";
        else if ("240".equals(mccCode))    // sweden(+46)
            return "SE";
        else if ("242".equals(mccCode))    // norway(bouvet island)(+47)
            return "NO";
        else if ("244".equals(mccCode))    // finland(+358)
            return "FI";
        else if ("246".equals(mccCode))    // lithuania(+370)
            return "LT";
        else if ("247".equals(mccCode))    // latvia(+371)
            return "LV";
        else if ("248".equals(mccCode))    // estonia(+372)
            return "EE";
        else if ("255".equals(mccCode))    // ukraine(+380)
            return "UA";
        else if ("257".equals(mccCode))    // belarus(+375)
            return "BY";
        else if ("259".equals(mccCode))    // moldova(+373)
            return "MD";
        else if ("260".equals(mccCode))    // poland(+48)
            return "PL";
        else if ("266".equals(mccCode))    // gibraltar(+350)
            return "GI";
        else if ("268".equals(mccCode))    // portugal(+351)
            return "PT";
        else if ("270".equals(mccCode))    // luxembourg(+352)
            return "LU";
        else if ("272".equals(mccCode))    // ireland(+353)
            return "IE";
        else if ("274".equals(mccCode))    // iceland(+354)
            return "IS";
        else if ("276".equals(mccCode))    // albania(+355)
            return "AL";
        else if ("278".equals(mccCode))    // malta(+356)
            return "MT";
        else if ("280".equals(mccCode))    // cyprus(+357)
            return "CY";
        else if ("282".equals(mccCode))    // georgia(+995)
            return "GE";
        else if ("283".equals(mccCode))    // armenia(+374)
            return "AM";
        else if ("284".equals(mccCode))    // bulgaria(+359)
            return "BG";
        else if ("286".equals(mccCode))    // turkey(+90)
            return "TR";
        else if ("288".equals(mccCode))    // faroe islands(+298)
            return "FO";
        else if ("289".equals(mccCode))    // georgia/abkhazia(+995)
            return "GE";
        else if ("290".equals(mccCode))    // greenland(+299)
            return "GL";
        else if ("292".equals(mccCode))    // san marino(+378)
            return "SM";
        else if ("294".equals(mccCode))    // the former yugoslav republic of macedonia(+389)
            return "MK";
        else if ("295".equals(mccCode))    // liechtenstein(+423)
            return "LI";
        else if ("297".equals(mccCode))    // montenegro(+382)
            return "ME";
        else if ("308".equals(mccCode))    // saint pierre and miquelon(+508)
            return "PM";
        else if ("330".equals(mccCode))    // puerto rico(+1-787-939)
            return "PR";
        else if ("334".equals(mccCode))    // mexico(+52)
            return "MX";
        else if ("342".equals(mccCode))    // barbados(+1)
            return "BB";
        else if ("344".equals(mccCode))    // antigua and barbuda(+1)
            return "AG";
        else if ("346".equals(mccCode))    // cayman islands(+1)
            return "KY";
        else if ("348".equals(mccCode))    // british virgin islands(+1)
            return "VG";
        else if ("350".equals(mccCode))    // bermuda(+1)
            return "BM";
        else if ("352".equals(mccCode))    // grenada(+1)
            return "GD";
        else if ("354".equals(mccCode))    // montserrat(+1)
            return "MS";
        else if ("356".equals(mccCode))    // saint kitts and nevis(+1)
            return "KN";
        else if ("358".equals(mccCode))    // saint lucia(+1)
            return "LC";
        else if ("360".equals(mccCode))    // saint vincent and the grenadines(+1)
            return "VC";
        else if ("362".equals(mccCode))    // netherlands antilles(+599)
            return "AN";
        else if ("363".equals(mccCode))    // aruba(+297)
            return "AW";
        else if ("364".equals(mccCode))    // bahamas(+1)
            return "BS";
        else if ("365".equals(mccCode))    // anguilla(+1-264)
            return "AI";
        else if ("366".equals(mccCode))    // dominica(+1)
            return "DM";
        else if ("368".equals(mccCode))    // cuba(+53)
            return "CU";
        else if ("370".equals(mccCode))    // dominican republic(+1)
            return "DO";
        else if ("372".equals(mccCode))    // haiti(+509)
            return "HT";
        else if ("374".equals(mccCode))    // trinidad and tobago(+1)
            return "TT";
        else if ("376".equals(mccCode))    // turks and caicos islands(+1-649)
            return "TC";
        else if ("400".equals(mccCode))    // azerbaijan
            return "AZ";
        else if ("402".equals(mccCode))    // bhutan
            return "BT";
        else if ("410".equals(mccCode))    // pakistan
            return "PK";
        else if ("412".equals(mccCode))    // afghanistan
            return "AF";
        else if ("413".equals(mccCode))    // sri lanka
            return "LK";
        else if ("414".equals(mccCode))    // myanmar
            return "MM";
        else if ("415".equals(mccCode))    // lebanon
            return "LB";
        else if ("416".equals(mccCode))    // jordan
            return "JO";
        else if ("417".equals(mccCode))    // syria
            return "SY";
        else if ("418".equals(mccCode))    // iraq
            return "IQ";
        else if ("419".equals(mccCode))    // kuwait
            return "KW";
        else if ("420".equals(mccCode))    // saudi arabia
            return "SA";
        else if ("421".equals(mccCode))    // yemen
            return "YE";
        else if ("422".equals(mccCode))    // oman
            return "OM";
        else if ("424".equals(mccCode))    // united arab emirates
            return "AE";
        else if ("426".equals(mccCode))    // bahrain
            return "BH";
        else if ("427".equals(mccCode))    // qatar
            return "QA";
        else if ("428".equals(mccCode))    // mongolia
            return "MN";
        else if ("429".equals(mccCode))    // nepal
            return "NP";
        else if ("432".equals(mccCode))    // iran
            return "IR";
        else if ("434".equals(mccCode))    // uzbekistan
            return "UZ";
        else if ("436".equals(mccCode))    // tajikistan
            return "TJ";
        else if ("437".equals(mccCode))    // kyrgyzstan
            return "KG";
        else if ("438".equals(mccCode))    // turkmenistan
            return "TM";
        else if ("455".equals(mccCode))    // macao
            return "MO";
        else if ("456".equals(mccCode))    // cambodia
            return "KH";
        else if ("457".equals(mccCode))    // laos
            return "LA";
        else if ("467".equals(mccCode))    // north korea
            return "KP";
        else if ("470".equals(mccCode))    // bangladesh
            return "BD";
        else if ("472".equals(mccCode))    // maldives
            return "MV";
        else if ("502".equals(mccCode))    // malaysia
            return "MY";
        else if ("505".equals(mccCode))    // australia
            return "AU";
        else if ("510".equals(mccCode))    // indonesia
            return "ID";
        else if ("514".equals(mccCode))    // timor-leste
            return "TL";
        else if ("515".equals(mccCode))    // philippines
            return "PH";
        else if ("520".equals(mccCode))    // thailand
            return "TH";
        else if ("525".equals(mccCode))    // singapore
            return "SG";
        else if ("528".equals(mccCode))    // brunei
            return "BN";
        else if ("536".equals(mccCode))    // nauru
            return "NR";
        else if ("537".equals(mccCode))    // papua new guinea
            return "PG";
        else if ("539".equals(mccCode))    // tonga
            return "TO";
        else if ("540".equals(mccCode))    // solomon islands
            return "SB";
        else if ("541".equals(mccCode))    // vanuatu
            return "VU";
        else if ("542".equals(mccCode))    // fiji
            return "FJ";
        else if ("544".equals(mccCode))    // american samoa
            return "AS";
        else if ("545".equals(mccCode))    // kiribati
            return "KI";
        else if ("546".equals(mccCode))    // new caledonia
            return "NC";
        else if ("547".equals(mccCode))    // french polynesia
            return "PF";
        else if ("548".equals(mccCode))    // cook islands
            return "CK";
        else if ("549".equals(mccCode))    // samoa
            return "WS";
        else if ("550".equals(mccCode))    // micronesia
            return "FM";
        else if ("551".equals(mccCode))    // marshall islands
            return "MH";
        else if ("552".equals(mccCode))    // palau
            return "PW";
        else if ("553".equals(mccCode))    // tuvalu
            return "TV";
        else if ("555".equals(mccCode))    // niue
            return "NU";
        else if ("602".equals(mccCode))    // egypt(+20)
            return "EG";
        else if ("603".equals(mccCode))    // algeria(+213)
            return "DZ";
        else if ("604".equals(mccCode))    // morocco(western sahara)(+212)
            return "MA";
        else if ("605".equals(mccCode))    // tunisia(+216)
            return "TN";
        else if ("606".equals(mccCode))    // libyan arab jamahiriya(+218)
            return "LY";
        else if ("607".equals(mccCode))    // gambia(+220)
            return "GM";
        else if ("608".equals(mccCode))    // senegal(+221)
            return "SN";
        else if ("609".equals(mccCode))    // mauritania(+222)
            return "MR";
        else if ("610".equals(mccCode))    // mali(+223)
            return "ML";
        else if ("611".equals(mccCode))    // guinea(+224)
            return "GN";
        else if ("612".equals(mccCode))    // cote d'ivoire(+225)
            return "CI";
        else if ("613".equals(mccCode))    // burkina faso(+226)
            return "BF";
        else if ("614".equals(mccCode))    // niger(+227)
            return "NE";
        else if ("615".equals(mccCode))    // togo(+228)
            return "TG";
        else if ("616".equals(mccCode))    // benin(+229)
            return "BJ";
        else if ("617".equals(mccCode))    // mauritius(+230)
            return "MU";
        else if ("618".equals(mccCode))    // liberia(+231)
            return "LR";
        else if ("619".equals(mccCode))    // sierra leone(+232)
            return "SL";
        else if ("620".equals(mccCode))    // ghana(+233)
            return "GH";
        else if ("621".equals(mccCode))    // nigeria(+234)
            return "NG";
        else if ("622".equals(mccCode))    // chad(+235)
            return "TD";
        else if ("623".equals(mccCode))    // central african republic(+236)
            return "CF";
        else if ("624".equals(mccCode))    // cameroon(+237)
            return "CM";
        else if ("625".equals(mccCode))    // cape verde(+238)
            return "CV";
        else if ("626".equals(mccCode))    // sao tome and principe(+239)
            return "ST";
        else if ("627".equals(mccCode))    // equatorial guinea(+240)
            return "GQ";
        else if ("628".equals(mccCode))    // gabonese republic(+241)
            return "GA";
        else if ("629".equals(mccCode))    // congo(+242)
            return "CG";
        else if ("630".equals(mccCode))    // congo, the democratic republic of the(+243)
            return "CD";
        else if ("631".equals(mccCode))    // angola(+244)
            return "AO";
        else if ("632".equals(mccCode))    // guinea-bissau(+245)
            return "GW";
        else if ("633".equals(mccCode))    // seychelles(+248)
            return "SC";
        else if ("634".equals(mccCode))    // sudan(+249)
            return "SD";
        else if ("635".equals(mccCode))    // rwanda(+250)
            return "RW";
        else if ("636".equals(mccCode))    // ethiopia(+251)
            return "ET";
        else if ("637".equals(mccCode))    // somalia(+252)
            return "SO";
        else if ("638".equals(mccCode))    // djibouti(+253)
            return "DJ";
        else if ("639".equals(mccCode))    // kenya(+254)
            return "KE";
        else if ("640".equals(mccCode))    // tanzania, united republic of(+255)
            return "TZ";
        else if ("641".equals(mccCode))    // uganda(+256)
            return "UG";
        else if ("642".equals(mccCode))    // burundi(+257)
            return "BI";
        else if ("643".equals(mccCode))    // mozambique(+258)
            return "MZ";
        else if ("645".equals(mccCode))    // zambia(+260)
            return "ZM";
        else if ("646".equals(mccCode))    // madagascar(+261)
            return "MG";
        else if ("647".equals(mccCode))    // reunion(+262)
            return "RE";
        else if ("648".equals(mccCode))    // zimbabwe(+263)
            return "ZW";
        else if ("649".equals(mccCode))    // namibia(+264)
            return "NA";
        else if ("650".equals(mccCode))    // malawi(+265)
            return "MW";
        else if ("651".equals(mccCode))    // lesotho(+266)
            return "LS";
        else if ("652".equals(mccCode))    // botswana(+267)
            return "BW";
        else if ("653".equals(mccCode))    // swaziland(+268)
            return "SZ";
        else if ("654".equals(mccCode))    // comoros(+269)
            return "KM";
        else if ("655".equals(mccCode))    // south africa(+27)
            return "ZA";
        else if ("657".equals(mccCode))    // eritrea(+291)
            return "ER";
        else if ("659".equals(mccCode))    // south sudan(+211)
            return "SS";
        else if ("702".equals(mccCode))    // belize(+501)
            return "BZ";
        else if ("704".equals(mccCode))    // guatemala(+502)
            return "GT";
        else if ("706".equals(mccCode))    // el salvador(+503)
            return "SV";
        else if ("708".equals(mccCode))    // honduras(+504)
            return "HN";
        else if ("710".equals(mccCode))    // nicaragua(+505)
            return "NI";
        else if ("712".equals(mccCode))    // costa rica(+506)
            return "CR";
        else if ("714".equals(mccCode))    // panama(+507)
            return "PA";
        else if ("716".equals(mccCode))    // peru(+51)
            return "PE";
        else if ("722".equals(mccCode))    // argentine republic(+54)
            return "AR";
        else if ("724".equals(mccCode))    // brazil(+55)
            return "BR";
        else if ("730".equals(mccCode))    // chile(+56)
            return "CL";
        else if ("732".equals(mccCode))    // colombia(+57)
            return "CO";
        else if ("734".equals(mccCode))    // venezuela(+58)
            return "VE";
        else if ("736".equals(mccCode))    // bolivia(+591)
            return "BO";
        else if ("738".equals(mccCode))    // guyana(+592)
            return "GY";
        else if ("740".equals(mccCode))    // ecuador(+593)
            return "EC";
        else if ("744".equals(mccCode))    // paraguay(+595)
            return "PY";
        else if ("746".equals(mccCode))    // suriname(+597)
            return "SR";
        else if ("748".equals(mccCode))    // uruguay(+598)
            return "UY";

        // Reached for any MCC not listed above.
        return null;
    }
}
