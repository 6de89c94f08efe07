/*
 * Holds string keys for the background, element-colour, widget-slot and shortcut-corner settings,
 * plus three public static fields holding a public key split into three strings. The key constants
 * are fixed. The three key parts are public and not final, so any code can reassign them at run
 * time.
 */
package fr.beldelin.wear.watch.common;

/**
 * The class has no methods and is never instantiated here; every member is static and read
 * straight from the class.
 */
public class WatchFaceConfig {
    public static final String KEY_BACKGROUND_COL = "BACKGROUND_COL";
    public static final String KEY_BACKGROUND_IDX = "BACKGROUND_IDX";

    public static final String KEY_BACKGROUND_SW = "BACKGROUND_SW";
    public static final String KEY_ELEMENTS_COLOR = "ELEMENTS_COLOR";
    public static final String KEY_BG_BLEND_COLOR = "BG_BLEND_COLOR";

    public static final String KEY_WIDGET_LEFT = "WIDGET_LEFT";
    public static final String KEY_WIDGET_RIGHT = "WIDGET_RIGHT";
    public static final String KEY_WIDGET_CENTER = "WIDGET_CENTER";
    public static final String KEY_SHORTCUT_TLEFT = "SHORTCUT_TLEFT";
    public static final String KEY_SHORTCUT_BLEFT = "SHORTCUT_BLEFT";
    public static final String KEY_SHORTCUT_BRIGHT = "SHORTCUT_BRIGHT";
    public static final String KEY_SHORTCUT_TRIGHT = "SHORTCUT_TRIGHT";

    // Public key split in three parts
    public static String base64EncodedPublicKey1 = "YOUR_BASE64_PUBLIC_KEY_PART_1";
    public static String base64EncodedPublicKey2 = "YOUR_BASE64_PUBLIC_KEY_PART_2";
    public static String base64EncodedPublicKey3 = "YOUR_BASE64_PUBLIC_KEY_PART_3";

}
