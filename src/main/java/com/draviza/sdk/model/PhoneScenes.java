package com.draviza.sdk.model;

/**
 * @Description: Mobile phone number scene typology enumeration class
 */

public class PhoneScenes {
    /**
     * Bind phone number
     */
    public static String BIND = "BIND";

    /**
     * Unbind phone number
     */
    public static String UNBIND = "UNBIND";

    /**
     * Login with the phone number
     */
    public static String LOGIN = "LOGIN";

    /**
     * Mobile number registration
     */
    public static String REGISTER = "REGISTER";

    /**
     * Modify password
     */
    public static String PWD = "PWD";
}
