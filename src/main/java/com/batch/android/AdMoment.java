package com.batch.android;

import com.batch.android.b.a;

/**
 * Define the moments at which an ad is shown
 */
@a
public enum AdMoment {
    /**
     * The default moment for showing an ad.
     */
    DEFAULT;

    /**
     * Build a new AdMoment from the given String value
     *
     * @param stringValue name of the moment
     * @return the matching moment, or null if none matches
     */
    public static AdMoment fromString(String stringValue) {
        AdMoment enumValue = null;
        try {
            // Matching is exact and case-sensitive, so "default" gives null; a null name throws
            // NullPointerException, which the catch also absorbs.
            enumValue = AdMoment.valueOf(stringValue);
        } catch (Exception e) {
            // Unknown or null value: null is returned
        }
        return enumValue;
    }
}
