/*
 * Compile-time constants for this build flavor covering time format, payment, default company and
 * support contact values. They are read statically, since the private constructor blocks
 * instances.
 */
package com.ixlatix.storagesmartentry.flavorDefines;

/** This flavor's fixed values (neutral: no company's own data). */
public final class FlavorDefines {
    private FlavorDefines() {}

    public static final boolean uses24HourTime = false;
    public static final boolean canMakePayment = true;
    public static final String defaultCompanyUUID = "1";
    public static final String supportURL = "https://support.storagesmartentry.example/";
    public static final String supportNumber = "tel:+15555550100";
    public static final String OrgNumber = "5555550100";

    /**
     * Getter form of the same constant.
     */
    public static String getSupportURL() {
        return supportURL;
    }
}
