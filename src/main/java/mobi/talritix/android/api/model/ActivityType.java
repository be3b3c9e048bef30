/*
 * MainActivity indexes values() with received ordinals and switches over all four constants.
 */
package mobi.talritix.android.api.model;

/**
 * The screens of the navigation menu. Ordinals travel in intents and notifications, so the order
 * is fixed.
 */
public enum ActivityType {
    DAILY_HOROSCOPE, WEEkLY_LOVE_HOROSCOPE, DAILY_PREDICTION, WEEKLY_SPECIAL
}
