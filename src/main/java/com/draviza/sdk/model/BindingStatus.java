package com.draviza.sdk.model;

/**
 * @Description: Binding status enumeration Class
 */

public class BindingStatus {
    /**
     * Google binding status
     */
    public static String GOOGLE;

    /**
     * Facebook binding status
     */
    public static String FACEBOOK;

    /**
     * Twitter binding status
     */
    public static String TWITTER;

    /**
     * Huawei binding status
     */
    public static String HUAWEI;

    /**
     * Naver binding status
     */
    public static String NAVER;

    /**
     * Mobile binding status
     */
    public static String MOBILE;

    /**
     * Device binding status
     */
    public static String DEVICE;

}
