/*
 * Holds app-wide constants: font size bounds, database and asset names, intent action strings for
 * the audio player, audio source codes, verse counts, expansion file details, font file names and
 * search mode codes. All are compile-time constants except audioPlayerPlayingNotificationId, which
 * is a mutable static.
 */
package com.fenrelix.AmharicBible.Helpers;

@SuppressWarnings("SpellCheckingInspection")
public class Constants {
    private final static String PACKAGE_NAME = "com.fenrelix.AmharicBible";
    /**
     * The default of 18 lies inside the 10 to 48 range given by MIN_FONT_SIZE and MAX_FONT_SIZE,
     * and UserData returns it when "contentFontSize" has never been stored.
     */
    public static final int DEFAULT_FONT_SIZE = 18;
    public static final int MIN_FONT_SIZE = 10;
    public static final int MAX_FONT_SIZE = 48;

    public static final String DATABASE_NAME = "AmharicBible.db";
    public static final String DATABASE_ASSET = "AmharicBible.sqlite";
    public static final String ASSET_DB_PATH = "databases";

    /**
     * Expands to "com.fenrelix.AmharicBible.CHANNEL".
     */
    public static final String NOTIFICATION_ID = PACKAGE_NAME + ".CHANNEL";

    public static final String CROSS_REF_TABLE = "VerseLinksAMH";

    /**
     * Every audio action carries the package prefix, e.g.
     * "com.fenrelix.AmharicBible.MediaPlayer.action.PLAY", which keeps these intent actions
     * apart from those of other apps.
     */
    public static final String AudioActionPlay = PACKAGE_NAME + ".MediaPlayer.action.PLAY";
    public static final String AudioActionStop = PACKAGE_NAME + ".MediaPlayer.action.STOP";
    public static final String AudioActionPause = PACKAGE_NAME + ".MediaPlayer.action.PAUSE";
    public static final String AudioActionNext = PACKAGE_NAME + ".MediaPlayer.action.NEXT";
    public static final String AudioActionPrevious = PACKAGE_NAME + ".MediaPlayer.action.PREVIOUS";
    public static final String AudioUpdateProgress = PACKAGE_NAME + ".MediaPlayer.action.UPDATE_PROGRESS";
    public static final String AudioSetProgress = PACKAGE_NAME + ".MediaPlayer.action.SET_PROGRESS";
    public static final String AudioOnCompletion = PACKAGE_NAME + ".MediaPlayer.action.ON_COMPLETE";
    public static final String AudioActionRelease = PACKAGE_NAME + ".MediaPlayer.action.RELEASE";
    public static final String AudioActionLoad = PACKAGE_NAME + ".MediaPlayer.action.LOAD";
    /**
     * This field is not final, so any code can reassign it at runtime, and every later reader sees
     * the new value.
     */
    public static int audioPlayerPlayingNotificationId = 100100;

    /**
     * Three distinct codes, with 0 meaning no source.
     */
    public static final int AUDIO_FILE_SOURCE_NONE = 0;
    public static final int AUDIO_FILE_SOURCE_OBB = 1;
    public static final int AUDIO_FILE_SOURCE_ZIP = 2;

    public static final int VERSES_COUNT_GEEZ = 34527;
    public static final int VERSES_COUNT_ENG = 32490;

    public static final int VERSES_LOAD_COUNT = 200;
    public static final int VERSES_TOP_OFFSET = 50;

    // This is the version of the file we're requesting.
    public static final int EXPANSION_FILE_VERSION = 360;
    /**
     * Expands to "main.360.com.fenrelix.AmharicBible.obb", so changing
     * EXPANSION_FILE_VERSION or PACKAGE_NAME changes the file name that is looked for.
     */
    public static final String ExpansionFileName = "main." + EXPANSION_FILE_VERSION + "." + PACKAGE_NAME + ".obb";
    public static final long OBB_FILE_SIZE = 622651633;

    /**
     * Two no-break spaces (U+00A0), which do not collapse into one and do not allow a line break
     * between them the way ordinary spaces can.
     */
    public static final String SPACER = "\u00a0\u00a0";
    public static final String VG_FONT = "vg.ttf";
    /**
     * Names the same asset as VG_FONT, so both resolve to "fonts/vg.ttf" in TypeFaces and
     * TypefaceSpan and share one cache entry there.
     */
    public static final String TITLE_FONT = "vg.ttf";

    public static final String updateViewCommand = "UPDATE_VIEW";

    public static final int INT_NOTIFICATION_ID = 1062;

    /**
     * Three distinct codes that pick titles, verses, or both as the search target.
     */
    public static final int SEARCH_TITLES = 100;
    public static final int SEARCH_VERSES = 200;
    public static final int SEARCH_BOTH = 300;
}
