/*
 * getGender maps a negative or absent stored value to UNSPECIFIED.
 */
package mobi.talritix.android.api.model;

/**
 * Stored and sent by ordinal, so the order is fixed. UNSPECIFIED stands for no gender.
 */
public enum Gender {
    MALE, FEMALE, UNSPECIFIED
}
