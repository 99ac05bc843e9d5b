/*
 * Supplies UrlQuerySanitizer value sanitizers, either the platform's shared instances or
 * IllegalCharacterValueSanitizer instances built from flag values. A probe run once at class load
 * decides which. If the all-illegal sanitizer returns a non-empty string for a test input, every
 * sanitizer field is built locally, and its flags pass through applyLegacyFlag first. The getters
 * hand out the same instance on every call.
 */
package com.mivorio.dev729177.app810913;

import android.net.UrlQuerySanitizer;

public final class UrlSanitizers {
    // True when the platform's all-illegal sanitizer leaves "javascript:" intact.
    final static boolean legacySanitizer =
        UrlQuerySanitizer.getAllIllegal().sanitize("javascript:").length() > 0;
    /**
     * Declared ahead of the sanitizer fields because static initializers run in textual order, and
     * those fields read this value while they are being initialized.
     */
    final static boolean modernSanitizer = !legacySanitizer;
    
    /**
     * Toggles bit 0x400 only on the legacy path and otherwise returns the input unchanged; for
     * example, 1535 becomes 1535 ^ 1024 = 511, and 0 becomes 1024.
     */
    public static int applyLegacyFlag( int in) {
        if (legacySanitizer) {
            return in ^ 0x400;
        }
        return in;
    }
    
    // Platform sanitizers, or equivalent ones built from flags on legacy platforms.
    private static final UrlQuerySanitizer.ValueSanitizer allIllegal =
        (modernSanitizer) ? UrlQuerySanitizer.getAllIllegal() : 
            createSanitizer(0);

    private static final UrlQuerySanitizer.ValueSanitizer allButNulLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getAllButNulLegal() :
            createSanitizer(1535);

    private static final UrlQuerySanitizer.ValueSanitizer allButWhitespaceLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getAllButWhitespaceLegal() :
            createSanitizer(1532);

    private static final UrlQuerySanitizer.ValueSanitizer urlLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getUrlLegal() :
            createSanitizer(404);

    private static final UrlQuerySanitizer.ValueSanitizer urlAndSpaceLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getUrlAndSpaceLegal() :
            createSanitizer(405);

    private static final UrlQuerySanitizer.ValueSanitizer ampLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getAmpLegal() :
            createSanitizer(128);

    private static final UrlQuerySanitizer.ValueSanitizer ampAndSpaceLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getAmpAndSpaceLegal() :
            createSanitizer(129);
    
    private static final UrlQuerySanitizer.ValueSanitizer spaceLegal =
        (modernSanitizer) ? UrlQuerySanitizer.getSpaceLegal() :
            createSanitizer(1);

    private static final UrlQuerySanitizer.ValueSanitizer allButNulAndAngleBracketsLegal =
            (modernSanitizer) ? UrlQuerySanitizer.getAllButNulAndAngleBracketsLegal() :
                createSanitizer(1439);
        
    /**
     * Runs only when modernSanitizer is false, so applyLegacyFlag always toggles the flag here.
     */
    private static UrlQuerySanitizer.ValueSanitizer createSanitizer(int flags) {
        return new UrlQuerySanitizer.IllegalCharacterValueSanitizer(applyLegacyFlag(flags));
    }
    
    public final static UrlQuerySanitizer.ValueSanitizer getAllButNulLegal() {
        return allButNulLegal;
    }
    
    public final static UrlQuerySanitizer.ValueSanitizer getUrlAndSpaceLegal() {
        return urlAndSpaceLegal;
    }
}
