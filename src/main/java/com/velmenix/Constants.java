/*
 * Process-wide static flags and values through which screens pass state to each other: account
 * type, home location, stored car and licence pictures, which screen led where, and feature
 * switches with their defaults.
 */
package com.velmenix;

// Values the screens share while the app runs
public class Constants {
    public static boolean isCorporateUser, isCarOwner, isFacebook, isGoogle;
    public static String provider = "";
    public static boolean isSetHome, isPathAvailable;
    public static String hmArea;
    public static Double hmLat = 0.0, hmLng = 0.0;
    public static byte[] carimg, licimg;
    public static boolean editingCar, editingLic;
    /**
     * Both start true so the first visit fetches; Dashboard clears doDashboardCall only after a
     * successful fetch.
     */
    public static boolean doAccountCall = true, doDashboardCall = true;
    public static boolean driveFeedback;
    public static boolean fromCurrent, fromDrive, fromDriving, fromProfile, fromProfileFrag, fromSearch, ride;
    public static boolean slabRates;
    public static boolean enableCostType = true, enableFb = true, enablePaytm = true, enableRiderSettle = false;
}
