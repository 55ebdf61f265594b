package com.draviza.sdk.model;

/**
 * @Description: Manufacturer Type Code Enumeration Class
 */

public class OpenType {
    /**
     * Mobile phone number login
     */
    public static String MOBILE = "MOBILE";

    /**
     * Guest account login
     */
    public static String GUEST = "GUEST";

    /**
     * Google account login
     */
    public static String GOOGLE = "GOOGLE";

    /**
     * Facebook account login
     */
    public static String FACEBOOK = "FACEBOOK";

    /**
     * Huawei account login
     */
    public static String HUAWEI = "HUAWEI";

    /**
     * Naver account login
     */
    public static String NAVER = "NAVER";

    /**
     * Twitter account login
     */
    public static String TWITTER = "TWITTER";

    /**
     * Game account login
     */
    public static String PWD = "PWD";

    /**
     * Phone number verification code login
     */
    public static String VERIFY_CODE = "VERIFY_CODE";

    /**
     * Game account login
     */
    public static String DRAVIZA = "DRAVIZA";

    /**
     * device
     */
    public static String DEVICE = "DEVICE";
}
