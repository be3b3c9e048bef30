/*
 * Ordinal 4 is LEO, which is the sign 4 that the backend texts in the tests name.
 */
package mobi.talritix.android.api.model;

/**
 * Stored, sent and cached by ordinal, so the order is fixed. UNSPECIFIED stands for no sign.
 */
public enum ZodiacSign {
    ARIES, TAURUS, GEMINI, CANCER, LEO, VIRGO, LIBRA, SCORPIO, SAGITTARIUS, CAPRICORN, AQUARIUS, PISCES, UNSPECIFIED
}
