package com.melvarex.mozzo;

/**
 * Settings of the reader layer; the app's start fills them in initRes() and the app parameters
 * loaded at start overwrite the analytics keys.
 */
public class MozzoConsts {

	// Folder of the issues, covers and caches; the old folder's contents are moved into it
	public static String MOZZO_DIR						= "";
	/**
	 * When null, there is no old folder, and moveDirContents does nothing.
	 */
	public static String MOZZO_OLD_DIR					= null;

	// Analytics
	public static boolean XITI_IS_ACTIVATED				= false;
	public static String XiTiSubDomain_Android			= "";
	public static String XiTiSiteID_Android				= "";
	public static String XiTiSubDomain_Amazon			= "";
	public static String XiTiSiteID_Amazon				= "";
	public static String FLURRY_APP_KEY					= "";
	public static boolean ENABLE_FLURRY					= false;

	// Video
	public static String kewegoKey						= "";

	// Drawing
	public static boolean FILTER_BITMAP					= true;
	public static boolean FILTER_BITMAP_DEFAULT			= true;

	// RESOURCES
	public static int RES_DRAW_CLOSE					= -1;
}
