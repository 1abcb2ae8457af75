/*
 * Holds the string keys that the sending and receiving code must share. Only the first three are
 * final; the others are mutable statics, so reassigning one changes the key for every place that
 * reads it.
 */
package app.welvinor.com.welvinor24;

/**
 * Константы необходимые для обмена данными между активностями
 */
public class Constant {
    public static final String LatLang = "LatLang";
    public static final String Profile = "Profile";
    public static final String TRACK_URL = "TRACK_URL";

    public static String User = "User";
    public static String Token = "Token";
    /**
     * The value ends in 2 and does not match the field name, so lookups must go through this
     * constant.
     */
    public static String ProfileEntry = "ProfileEntry2";
    public static String Order = "Order";
    public static String FromFavorite = "FromFavorite";
    public static String Phone = "Phone";
    public static String Pass = "Pass";
    public static String SearchExecuter = "SearchExecuter";
    public static String SearchDTO = "SearchDTO";
    public static String IsFavorite = "IsFavorite";
    public static String ConfirmOrder = "ConfirmOrder";
    public static String IsUpdate = "IsUpdate";
    public static String IsEmpty = "IsEmpty";
    public static String IsFree = "IsFree";
    public static String IsPoput = "IsPoput";
}
