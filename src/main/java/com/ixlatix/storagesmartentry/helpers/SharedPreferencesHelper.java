/*
 * Wraps the app's private preferences file in typed getters and setters, with one key constant per
 * value and a default returned when the key is missing. Private helpers read strings, booleans and
 * enum names, and each setter writes through its own editor with apply, so writes are asynchronous
 * and each commits on its own. Enum values are kept as their name() and read back with a fallback
 * when the name is absent or unknown. logout removes every key except a fixed list, so
 * KEPT_ON_LOGOUT alone decides what survives sign-out.
 */
package com.ixlatix.storagesmartentry.helpers;

import static com.ixlatix.storagesmartentry.helpers.SharedPreferencesHelperKt.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlatix.storagesmartentry.flavorDefines.FlavorDefines;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Typed access to the PREFS_NAME preferences; each value is stored under the key constant its name
 * matches (SharedPreferencesHelper.kt).
 */
public class SharedPreferencesHelper {
    /**
     * Keys logout leaves in place: the device id, both environment keys, the username, and the
     * stored-password and biometric-prompt flags. Any other key is wiped on logout unless it is
     * added here.
     */
    private static final List<String> KEPT_ON_LOGOUT = Arrays.asList(PREF_UUID, PREF_CUSTOM_ENVIRONMENT, ENVIRONMENT_KEY,
            PREF_USERNAME, PREF_HAS_STORED_PASSWORD, PREF_DID_ASK_BIOMETRICS);

    /**
     * Every accessor reads and writes this one file, so helpers made from different Contexts see
     * the same stored values.
     */
    private final SharedPreferences prefs;

    public SharedPreferencesHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Defaults come back only when the key is absent; a key holding another type makes getString
     * throw ClassCastException.
     */
    private String string(String key, String def) { return prefs.getString(key, def); }
    private boolean bool(String key, boolean def) { return prefs.getBoolean(key, def); }
    /**
     * Each put opens and applies its own editor, so two setters in a row are two separate writes;
     * putString with null removes the key.
     */
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    /**
     * The collection is copied into a new HashSet before storing, so duplicates collapse and later
     * changes to the caller's collection are not stored.
     */
    private void put(String key, Collection<String> value) { prefs.edit().putStringSet(key, new HashSet<>(value)).apply(); }
    /**
     * Reads the stored name(); a missing key or a name no constant matches gives def instead of an
     * exception, e.g. "Type" gives SortBy.Type but "Size" gives the default SortBy.Name.
     */
    private <E extends Enum<E>> E enumValue(String key, Class<E> type, E def) {
        String name = prefs.getString(key, null);
        if (name == null) return def;
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException e) { return def; }
    }

    /** Clears the signed-in session; keeps the device id, server choice and biometric login. */
    public void logout() {
        // One editor collects all removals and applies them together, so the wipe is a single
        // write.
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Anything not listed goes, including the token, sort settings and every per-lock
            // "kUnlockMethod" entry.
            if (!KEPT_ON_LOGOUT.contains(entry.getKey())) editor.remove(entry.getKey());
        }
        editor.apply();
    }

    /**
     * Null when signed out or after logout, since PREF_TOKEN is not kept.
     */
    public String getToken() { return string(PREF_TOKEN, null); }
    public void setToken(String token) { put(PREF_TOKEN, token); }
    public String getUserUUID() { return string(PREF_USER_UUID, ""); }
    public void setUserUUID(String uuid) { put(PREF_USER_UUID, uuid); }
    public String getSiteUUID() { return string(PREF_SITE_UUID, ""); }
    public void setSiteUUID(String uuid) { put(PREF_SITE_UUID, uuid); }
    /**
     * Falls back to FlavorDefines.defaultCompanyUUID when none is stored.
     */
    public String getCompanyUUID() { return string(PREF_COMPANY_UUID, FlavorDefines.defaultCompanyUUID); }
    public void setCompanyUUID(String uuid) { put(PREF_COMPANY_UUID, uuid); }
    public String getUserEmail() { return string(PREF_USER_EMAIL, ""); }
    public void setUserEmail(String email) { put(PREF_USER_EMAIL, email); }
    /**
     * Kept across logout, unlike the email above.
     */
    public String getUsername() { return string(PREF_USERNAME, null); }
    public void setUsername(String username) { put(PREF_USERNAME, username); }
    public String getRoleName() { return string(PREF_ROLE_NAME, null); }
    public void setRoleName(String roleName) { put(PREF_ROLE_NAME, roleName); }
    public String getLoginUrl() { return string(LOGIN_URL, ""); }
    public void setLoginUrl(String url) { put(LOGIN_URL, url); }
    public String getMainColor() { return string(PREF_MAIN_COLOR, ""); }
    public void setMainColor(String color) { put(PREF_MAIN_COLOR, color); }
    /**
     * Kept across logout; null until first set.
     */
    public String getDeviceUUID() { return string(PREF_UUID, null); }
    public void setDeviceUUID(String uuid) { put(PREF_UUID, uuid); }
    /**
     * Null means no site format is stored.
     */
    public @androidx.annotation.Nullable String getSitePreferredDateFormat() { return string(SITE_PREFERRED_DATE_FORMAT, null); }
    public void setSitePreferredDateFormat(String format) { put(SITE_PREFERRED_DATE_FORMAT, format); }

    /** Dial code without "+". */
    public String getCountryDialCode() { return string(COUNTRY_DIAL_CODE, "1"); }
    public void setCountryDialCode(String code) { put(COUNTRY_DIAL_CODE, code); }
    /** Lower-case country code. */
    public String getCountryAbbreviation() { return string(COUNTRY_ABBREVIATION, "us"); }
    public void setCountryAbbreviation(String code) { put(COUNTRY_ABBREVIATION, code); }

    /**
     * The defaults "english" and "fahrenheit" apply only while the key is absent.
     */
    public String getNotificationLanguage() { return string(PREF_NOTIF_LANGUAGE, "english"); }
    public void setNotificationLanguage(String language) { put(PREF_NOTIF_LANGUAGE, language); }
    public String getTemperatureDisplay() { return string(PREF_TEMP_DISPLAY, "fahrenheit"); }
    public void setTemperatureDisplay(String display) { put(PREF_TEMP_DISPLAY, display); }

    /**
     * Empty when nothing is stored; setPermissions replaces the whole set rather than adding to
     * it.
     */
    public Collection<String> getPermissions() { return prefs.getStringSet(PREF_PERMISSIONS, new HashSet<>()); }
    public void setPermissions(Collection<String> permissions) { put(PREF_PERMISSIONS, permissions); }
    public Collection<String> getFeatureFlags() { return prefs.getStringSet(PREF_FEATURE_FLAGS, new HashSet<>()); }
    public void setFeatureFlags(Collection<String> flags) { put(PREF_FEATURE_FLAGS, flags); }

    /**
     * Null when unset or when the stored name matches no UserType.
     */
    public PermissionHelper.UserType getUserType() { return enumValue(PREF_USER_TYPE, PermissionHelper.UserType.class, null); }
    /**
     * A null type stores null, which removes the key, so getUserType returns null again.
     */
    public void setUserType(PermissionHelper.UserType type) { put(PREF_USER_TYPE, type == null ? null : type.name()); }
    /** Main unless ENVIRONMENT_KEY names another; CustomDev once a custom server is stored. */
    public Environment getEnvironment() {
        // When ENVIRONMENT_KEY is missing or holds an unknown name, the mere presence of
        // PREF_CUSTOM_ENVIRONMENT chooses CustomDev, whatever value it holds.
        return enumValue(ENVIRONMENT_KEY, Environment.class, prefs.contains(PREF_CUSTOM_ENVIRONMENT) ? Environment.CustomDev : Environment.Main);
    }
    public LoginMethod getLoginMethod() { return enumValue(LOGIN_METHOD, LoginMethod.class, LoginMethod.Email); }
    /**
     * Unlike setUserType, this and the other enum setters call name() directly, so passing null
     * throws NullPointerException.
     */
    public void setLoginMethod(LoginMethod method) { put(LOGIN_METHOD, method.name()); }
    /**
     * Sorting defaults to Name, and each direction defaults to Ascending.
     */
    public SortBy getSortBy() { return enumValue(PREF_SORT_BY, SortBy.class, SortBy.Name); }
    public void setSortBy(SortBy sortBy) { put(PREF_SORT_BY, sortBy.name()); }
    public SortDirection getNameSortDirection() { return enumValue(PREF_NAME_SORT_DIRECTION, SortDirection.class, SortDirection.Ascending); }
    public void setNameSortDirection(SortDirection direction) { put(PREF_NAME_SORT_DIRECTION, direction.name()); }
    public SortDirection getTypeSortDirection() { return enumValue(PREF_TYPE_SORT_DIRECTION, SortDirection.class, SortDirection.Ascending); }
    public void setTypeSortDirection(SortDirection direction) { put(PREF_TYPE_SORT_DIRECTION, direction.name()); }

    /** Name of the UnlockMethod chosen for the lock with this MAC, or null. */
    public String getUnlockMethodForMac(String mac) { return string("kUnlockMethod" + mac, null); }
    /**
     * The key is the prefix plus the MAC exactly as passed, so a MAC written in another case or
     * with other separators gets its own entry. method may be any enum and is read back only as
     * its name.
     */
    public void setUnlockMethodForMac(Enum<?> method, String mac) { put("kUnlockMethod" + mac, method.name()); }

    /**
     * Only read here; 0 when absent.
     */
    public int getPromptState() { return prefs.getInt(PREF_PROMPT_STATE, 0); }
    /**
     * 0 when never set, and again after logout, since the key is not kept.
     */
    public long getLastFeedbackTime() { return prefs.getLong(PREF_LAST_FEEDBACK_TIME, 0L); }
    public void setLastFeedbackTime(long time) { prefs.edit().putLong(PREF_LAST_FEEDBACK_TIME, time).apply(); }
    public int getTriggerEventCount() { return prefs.getInt(PREF_TRIGGER_EVENT_COUNT, 0); }
    public void setTriggerEventCount(int count) { prefs.edit().putInt(PREF_TRIGGER_EVENT_COUNT, count).apply(); }

    public boolean getDemoMode() { return bool(DEMO_MODE, false); }
    public void setDemoMode(boolean on) { put(DEMO_MODE, on); }
    public boolean getSimulatedInstallerMode() { return bool(SIMULATED_INSTALLER_MODE, false); }
    public void setSimulatedInstallerMode(boolean on) { put(SIMULATED_INSTALLER_MODE, on); }
    public boolean getFiveMinuteChecklistTimer() { return bool(FIVE_MINUTE_CHECKLIST_TIMER, false); }
    public void setFiveMinuteChecklistTimer(boolean on) { put(FIVE_MINUTE_CHECKLIST_TIMER, on); }
    /**
     * Defaults to true, so the check runs until it is turned off.
     */
    public boolean getCheckUserAccountSetupProgress() { return bool(CHECK_USER_ACCOUNT_SETUP_STATUS, true); }
    public void setCheckUserAccountSetupProgress(boolean on) { put(CHECK_USER_ACCOUNT_SETUP_STATUS, on); }
    public boolean getOneTouchEnabled() { return bool(ONE_TOUCH_ENABLED, false); }
    public void setOneTouchEnabled(boolean on) { put(ONE_TOUCH_ENABLED, on); }
    public boolean getHasOpenedEntry() { return bool(PREF_HAS_OPENED_ENTRY, false); }
    public void setHasOpenedEntry(boolean opened) { put(PREF_HAS_OPENED_ENTRY, opened); }
    public boolean getHasRated() { return bool(PREF_HAS_RATED, false); }
    public void setHasRated(boolean rated) { put(PREF_HAS_RATED, rated); }
    public boolean getInteractedWithPrompt() { return bool(PREF_INTERACTED_WITH_PROMPT, false); }
    public void setInteractedWithPrompt(boolean interacted) { put(PREF_INTERACTED_WITH_PROMPT, interacted); }
    public boolean getHasSavedSiteImage() { return bool(PREF_HAS_SAVED_SITE_IMAGE, false); }
    public void setHasSavedSiteImage(boolean saved) { put(PREF_HAS_SAVED_SITE_IMAGE, saved); }
    public boolean getInstallChecklistNeeded() { return bool(INSTALL_CHECKLIST_NEEDED, false); }
    public void setInstallChecklistNeeded(boolean needed) { put(INSTALL_CHECKLIST_NEEDED, needed); }
    /**
     * Kept on logout with the username, so a stored password can still be offered at the next
     * sign-in.
     */
    public boolean getHasStoredPassword() { return bool(PREF_HAS_STORED_PASSWORD, false); }
    public void setHasStoredPassword(boolean stored) { put(PREF_HAS_STORED_PASSWORD, stored); }
    /**
     * Also kept on logout, so the biometrics question is not asked again after sign-out.
     */
    public boolean getDidAskBiometrics() { return bool(PREF_DID_ASK_BIOMETRICS, false); }
    public void setDidAskBiometrics(boolean asked) { put(PREF_DID_ASK_BIOMETRICS, asked); }
    /**
     * Defaults to true, so the instructions show until turned off.
     */
    public boolean getShowNokeOneInstructions() { return bool(SHOW_NOKE_ONE_INSTRUCTIONS, true); }
    public void setShowNokeOneInstructions(boolean show) { put(SHOW_NOKE_ONE_INSTRUCTIONS, show); }
    public boolean getSeenTutorial() { return bool(PREF_SEEN_TUTORIAL, false); }
    public void setSeenTutorial(boolean seen) { put(PREF_SEEN_TUTORIAL, seen); }
    public boolean getUseSiteTime() { return bool(PREF_USE_SITE_TIME, false); }
    public void setUseSiteTime(boolean on) { put(PREF_USE_SITE_TIME, on); }
    /**
     * Notifications default to on.
     */
    public boolean getNotificationsOn() { return bool(PREF_NOTIFICATIONS_ON, true); }
    public void setNotificationsOn(boolean on) { put(PREF_NOTIFICATIONS_ON, on); }
    public boolean getShowFirmwareVersion() { return bool(PREF_SHOW_FIRMWARE_VERSION, false); }
    public void setShowFirmwareVersion(boolean on) { put(PREF_SHOW_FIRMWARE_VERSION, on); }
    public boolean getForceOnlineUnlocks() { return bool(FORCE_ONLINE_UNLOCKS, false); }
    public void setForceOnlineUnlocks(boolean on) { put(FORCE_ONLINE_UNLOCKS, on); }
    public boolean getForceTempUpdate() { return bool(PREF_FORCE_TEMP_UPDATE, false); }
    public void setForceTempUpdate(boolean on) { put(PREF_FORCE_TEMP_UPDATE, on); }
    public boolean getHasSeenOneTouchDialog() { return bool(HAS_SEEN_ONE_TOUCH_DIALOG, false); }
    public void setHasSeenOneTouchDialog(boolean seen) { put(HAS_SEEN_ONE_TOUCH_DIALOG, seen); }
}
