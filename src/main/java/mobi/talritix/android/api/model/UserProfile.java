/*
 * Every accessor opens the user_profile preferences through the given Context and reads or commits
 * a single key. The object therefore caches no values except the weekly special flag. Sign and
 * gender map a stored -1 or an absent key to UNSPECIFIED, and the is*Set and has* methods derive
 * from the same reads. Relationship and subscription use contains instead, to tell an unset value
 * from a stored false.
 */
package mobi.talritix.android.api.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's profile, kept in SharedPreferences of its own. Sign and gender are stored as
 * ordinals. Several callers name one value differently, so some getters come in pairs. Whether a
 * new weekly special waits is kept in memory only.
 */
public class UserProfile {

    private static final String PREFERENCES = "user_profile";
    private static final String NAME = "name";
    private static final String SIGN = "sign";
    private static final String GENDER = "gender";
    private static final String LANGUAGE = "language";
    private static final String IN_RELATIONSHIP = "in_relationship";
    private static final String SUBSCRIBED = "subscribed";
    private static final String PUSH_TOKEN = "push_token";

    private boolean hasNewWeeklySpecial;

    /**
     * Looked up on every call rather than kept, so any Context of the app reaches the same file.
     */
    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    //region Name
    public String getName(Context context) {
        return preferences(context).getString(NAME, null);
    }

    public void setName(Context context, String name) {
        // commit writes synchronously, so a read right after it sees the new value.
        preferences(context).edit().putString(NAME, name).commit();
    }

    public boolean isNameSet(Context context) {
        return getName(context) != null;
    }

    public boolean hasName(Context context) {
        return isNameSet(context);
    }

    /**
     * Being logged in means only that a name is stored.
     */
    public boolean isLoggedIn(Context context) {
        return isNameSet(context);
    }
    //endregion

    //region Sign
    public ZodiacSign getSign(Context context) {
        int ordinal = preferences(context).getInt(SIGN, -1);
        // Example: a stored 4 gives LEO, while -1 or no key gives UNSPECIFIED. An ordinal past 12
        // throws, and a stored 12 also reads back as UNSPECIFIED.
        return ordinal < 0 ? ZodiacSign.UNSPECIFIED : ZodiacSign.values()[ordinal];
    }

    public ZodiacSign getZodiacSign(Context context) {
        return getSign(context);
    }

    /**
     * Takes the raw ordinal unchecked; storing -1 in effect clears the sign, which the tests rely
     * on.
     */
    public void setSign(Context context, int ordinal) {
        preferences(context).edit().putInt(SIGN, ordinal).commit();
    }

    public boolean isSignSet(Context context) {
        return getSign(context) != ZodiacSign.UNSPECIFIED;
    }

    public boolean hasSign(Context context) {
        return isSignSet(context);
    }
    //endregion

    //region Gender
    public Gender getGender(Context context) {
        int ordinal = preferences(context).getInt(GENDER, -1);
        // Same mapping as getSign: 0 gives MALE, and -1 or no key gives UNSPECIFIED.
        return ordinal < 0 ? Gender.UNSPECIFIED : Gender.values()[ordinal];
    }

    public void setGender(Context context, int ordinal) {
        preferences(context).edit().putInt(GENDER, ordinal).commit();
    }

    public boolean isGenderSet(Context context) {
        return getGender(context) != Gender.UNSPECIFIED;
    }

    public boolean hasGender(Context context) {
        return isGenderSet(context);
    }
    //endregion

    //region Language
    public String getLanguage(Context context) {
        return preferences(context).getString(LANGUAGE, null);
    }

    public void setLanguage(Context context, String language) {
        preferences(context).edit().putString(LANGUAGE, language).commit();
    }

    public boolean isLanguageSet(Context context) {
        return getLanguage(context) != null;
    }

    public boolean hasLanguage(Context context) {
        return isLanguageSet(context);
    }
    //endregion

    //region Relationship
    public boolean isInRelationship(Context context) {
        // Defaults to false when unset, so isRelationshipSet is needed to tell no answer from
        // single.
        return preferences(context).getBoolean(IN_RELATIONSHIP, false);
    }

    public void setInRelationship(Context context, boolean inRelationship) {
        preferences(context).edit().putBoolean(IN_RELATIONSHIP, inRelationship).commit();
    }

    public boolean isRelationshipSet(Context context) {
        return preferences(context).contains(IN_RELATIONSHIP);
    }
    //endregion

    //region Weekly special subscription
    public boolean isSubscribed(Context context) {
        return preferences(context).getBoolean(SUBSCRIBED, false);
    }

    public void setSubscribed(Context context, boolean subscribed) {
        preferences(context).edit().putBoolean(SUBSCRIBED, subscribed).commit();
    }

    public boolean isSubscriptionSet(Context context) {
        return preferences(context).contains(SUBSCRIBED);
    }

    /**
     * The enabled and available checks for the weekly special are both the stored subscribed flag
     * under other names.
     */
    public boolean isWeeklySpecialEnabled(Context context) {
        return isSubscribed(context);
    }

    public void setWeeklySpecialEnabled(Context context, boolean enabled) {
        setSubscribed(context, enabled);
    }

    public boolean isWeeklySpecialAvailable(Context context) {
        return isSubscribed(context);
    }

    /**
     * Kept in memory only: it starts false for each new UserProfile and does not outlive the
     * process.
     */
    public boolean hasNewWeeklySpecial() {
        return hasNewWeeklySpecial;
    }

    public boolean hasNotifications() {
        return hasNewWeeklySpecial();
    }

    public void setHasNewWeeklySpecial(boolean hasNewWeeklySpecial) {
        this.hasNewWeeklySpecial = hasNewWeeklySpecial;
    }

    /**
     * Passing false leaves the flag as it is; only true clears it.
     */
    public void setWeeklySpecialOpened(boolean opened) {
        if (opened)
            hasNewWeeklySpecial = false;
    }
    //endregion

    //region Push token
    public String getPushToken(Context context) {
        return preferences(context).getString(PUSH_TOKEN, null);
    }

    public boolean isPushTokenSet(Context context) {
        return getPushToken(context) != null;
    }
    //endregion
}
