/*
 * Holds the app's settings as public static fields, grouped by area: identity and payment
 * settings, layout sizes and ratios for portrait and landscape, ARGB colors, UI strings, Android
 * resource ids, dialog codes and service URLs. Almost every field is non-final, so the class acts
 * as process-wide shared state. Strings start as empty text, many ids start at -1, and the rest
 * start at built-in defaults, until other code assigns them. The class has no methods, no volatile
 * fields and no locking. A write made on one thread is therefore seen by another only through the
 * callers' own synchronization.
 */
package com.melvarex.mozzo.generic;

import android.graphics.drawable.Drawable;

public class GenericConsts {
	
	// Nom de l'application
	public static String APP_NAME 						= "";
	/**
	 * Has no initializer, so as a static reference it is null until something assigns it.
	 */
	public static Drawable APP_ICON;
	
	// Informations PayPal
	public static String PAYPAL_BIZ_ACCOUNT 			= "";
	public static String PAYPAL_APP_ID 					= "";
	/**
	 * Has no initializer, so it starts at the int default of 0.
	 */
	public static int PAYPAL_ENV;
	
	// Id de l'application
	public static String APP_ID							= "";
	
	// Nom de domaine
	public static String DOMAIN							= "";
	public static String DOMAINIA						= "";
	// Application en abonnement ?
	public static String SUBSCRIPTION_TYPE				= "";
	public static String URL_SUBSCRIPTION_TYPE			= "";
	// SUBSCRIBE_FORM_TYPE
	public static int SUBSCRIBE_FORM_VIEW				= -1;
	public static int SUBSCRIBE_WEBVIEW					= -1;
	public static int SUBSCRIBE_FORM_CLOSE_BUTTON		= -1;
	
	// Ratio du document
	public static float PAGE_W_OVER_H 					= 0;
			
	// Dimensions d'affichage
	public static int MAX_HEADER_HEIGHT					= 64;
	public static int MIN_HEADER_HEIGHT					= 16;
	public static int FORCE_HEADER_HEIGHT				= -1;
	public static float RATIO_HEADER_HEIGHT				= .10f;
	
	// dimensions portrait :
	public static int PORTRAIT_MAX_LIBRARY_HEIGHT		= 384;
	public static int PORTRAIT_MIN_LIBRARY_HEIGHT		= 96;
	public static int PORTRAIT_FORCE_LIBRARY_HEIGHT		= -1;
	public static float PORTRAIT_RATIO_LIBRARY_HEIGHT	= .25f;
	public static float PORTRAIT_RATIO_LIBRARY_PAGE_HEIGHT	 = .6f;
	public static float PORTRAIT_RATIO_LIBRARY_PAGE_CONTAINER_HEIGHT	 = .82f;
	/**
	 * Declared as float although it holds a whole number like the int limits above, so it reads
	 * back as 16.0f.
	 */
	public static float PORTRAIT_LIBRARY_MIN_INTERPAGE		= 16;
	
	// dimensions paysage :
	public static int LANDSCAPE_MAX_LIBRARY_WIDTH		= 384;
	public static int LANDSCAPE_MIN_LIBRARY_WIDTH		= 96;
	public static int LANDSCAPE_FORCE_LIBRARY_WIDTH		= -1;
	public static float LANDSCAPE_RATIO_LIBRARY_WIDTH	= .35f;
	public static float LANDSCAPE_RATIO_LIBRARY_INTERPAGE_H = .1f;
	public static float LANDSCAPE_LIBRARY_MIN_INTERPAGE		= 16;
	public static float LANDSCAPE_RATIO_LIBRARY_HEADER= .15f;
	
	public static String LIBRARY_HEADER_TITLE			= "";
	/**
	 * Colors are packed ARGB ints with alpha in the top byte. A leading 0xFF means fully opaque.
	 */
	public static int LIBRARY_HEADER_TITLE_COLOR		= 0xFFC8161D;
	
	// Store
	public static int STORE_WALL_COLOR 					= 0xFFEFF0F0;
	/**
	 * Lowercase hex digits give the same value as uppercase ones. Only the digits matter.
	 */
	public static int STORE_FLOOR_COLOR 				= 0xffe4e4e4;
	public static float STORE_RATIO_PAGE_HEIGHT			= .55f;
	
	// shelf
	public static float BUTTON_HEIGHT_RATIO 			= .9f;
	public static boolean BUTTON_SHADOW 				= true;
	public static int BUTTON_SHADOW_COLOR_1 			= 0xFF000000;
	/**
	 * An alpha byte of 0x44 is 68 of 255, so this is black at about 27% opacity.
	 */
	public static int BUTTON_SHADOW_COLOR_2 			= 0x44000000;
	public static int BUTTON_COLOR_1 					= 0xFF3C3C3C;
	public static int BUTTON_COLOR_2 					= 0xFF1E1E1E;
	/**
	 * The pressed pair is the normal pair swapped: BUTTON_PRESSED_COLOR_1 equals BUTTON_COLOR_2
	 * and BUTTON_PRESSED_COLOR_2 equals BUTTON_COLOR_1. Changing a normal color without its
	 * pressed twin breaks that mirror.
	 */
	public static int BUTTON_PRESSED_COLOR_1 			= 0xFF1E1E1E;
	public static int BUTTON_PRESSED_COLOR_2 			= 0xFF3C3C3C;
	public static int BUTTON_TEXT_COLOR 				= 0xFFFFFFFF;
	
	public static boolean DRAW_DOWNLOAD_ON_COVER		= true;
	
	// download
	public static int	DOWNLOAD_BUTTON_COLOR1			= 0xFFEF262E;
	public static int	DOWNLOAD_BUTTON_COLOR2			= 0xFFA1060C;
	/**
	 * Like the shelf buttons, the pressed colors swap DOWNLOAD_BUTTON_COLOR1 and
	 * DOWNLOAD_BUTTON_COLOR2.
	 */
	public static int	DOWNLOAD_BUTTON_PRESS_COLOR1	= 0xFFA1060C;
	public static int	DOWNLOAD_BUTTON_PRESS_COLOR2	= 0xFFEF262E;
	public static boolean DOWNLOAD_BUTTON_SHADOW 		= true;
	public static int DOWNLOAD_BUTTON_SHADOW_COLOR1 	= 0xFF000000;
	public static int DOWNLOAD_BUTTON_SHADOW_COLOR2 	= 0x44000000;
	public static int	DOWNLOAD_BUTTON_TEXT_COLOR		= 0xFFFFFFFF;
	
	public static int	DOWNLOAD_BACK_COLOR				= 0xFFFFFFFF;
	public static int	DOWNLOAD_SECOND_BACK_COLOR		= 0xFFCFCFCF;
	public static int	DOWNLOAD_MAIN_COLOR				= 0xFFE70C19;
	public static int	DOWNLOAD_SECOND_COLOR			= 0xFFFF7777;
	public static int	DOWNLOAD_BORDER_COLOR			= 0xFF000000;
	
	public static String DOWNLOADING_TEXT 				= "";
	public static String SUBS_TEXT 						= "";
	public static String SUBSOFF_TEXT 					= "";
	public static String DOWNLOAD_TEXT 					= "";
	public static String BUY_TEXT 						= "";
	
	/**
	 * The uppercase 0X prefix is valid Java hex, the same as 0x.
	 */
	public static int DOWNLOAD_PANEL_COLOR_1 			= 0XFF111111;
	public static int DOWNLOAD_PANEL_COLOR_2 			= 0XFF222222;
	public static int DOWNLOAD_TEXT_COLOR 				= 0XFFA9111A;
	
	public static String DOWNLOAD_PANEL_TEXT 			= "";
	public static String DOWNLOAD_MEDIA_PANEL_TEXT 		= "";
	public static String DELETE_PANEL_TEXT 				= "";
	public static String READ_TEXT 						= "";
	public static String CLOSE_TEXT 					= "";
	public static String CANCEL_TEXT 					= "";
	public static String OK_TEXT 						= "";
	
	public static String FREE_ISSUE						= "";
	
	public static boolean SHADOW_OVER_SCREEN_WHEN_DOWNLOAD 
														= true;
	public static int SHADOW_OVER_SCREEN_COLOR			= 0x44000000;
	
	public static int FORCE_MENU_HEIGHT					= -1;
	public static float RATIO_MENU_HEIGHT				= .1f;
	public static int MAX_MENU_HEIGHT					= 128;
	public static int MIN_MENU_HEIGHT					= 32;
	
	public static int MENU_LANGUETTE_HEIGHT				= 32;
	public static int MENU_LANGUETTE_WIDTH				= 128;
	
	// Errors
	public static final int DIAG_ERROR_CHECKING_PAYMENT = 10;
	public static final int DIAG_PAYMENT_NOT_CONFIRMED = 11;
	public static final int DIAG_ERROR_GETTING_DOWNLOAD_SERVICE = 12;
	public static final int DIAG_ERROR_GETTING_GOOGLE_CHECKOUT = 13;
	public static final int DIAG_NO_NETWORK = 14;
	public static final int DIAG_SERVER_403 = 15;
	public static final int DIAG_SERVER_404 = 16;
	public static final int RESOLUTION_WARNING = 17;
	public static final int DIAG_ERROR_MISSING_SUBFIELD = 18;

	// KIOSQUE
	public static int RES_DRAW_SHELF					= -1;
	public static boolean KIOSQUE_MASTER				= false;
	public static int KIOSQUES_LIST						= -1;
	public static int KIOSQUES_CANCEL					= -1;
	public static int KIOSQUE_LIST_LAYOUT				= -1;
	public static int KIOSQUE_HOME_BUTTON_IS_HIDDEN     = 0;
	public static boolean LAUNCH_KIOSQUE_AT_STARTUP     = false;
	public static boolean ANONYMOUS_LOGIN_FOR_KIOSQUE   = false;

	public static int RES_DRAW_BACK_KIOSQUE				= -1;
	/**
	 * The RES_STRING_ fields in this block are String values, while those from
	 * RES_STRING_ERROR_CHECKING_PAYMENT onward are int ids. The prefix alone does not give the
	 * type.
	 */
	public static String RES_STRING_KIOSQUES			= "";
	public static String RES_STRING_KIOSQUE				= "";
	public static int RES_DRAW_KIOSQUES_ICON			= -1;
	public static int RES_DRAW_BACK_FROM_KIOSQUE		= -1;
	public static int RES_DRAW_KIOSQUE_SHOW_INFOS		= -1;
	public static String RES_STRING_LOGIN_ERROR			= "";
	public static int RES_DRAW_LOGIN_ICON				= -1;
	public static String RES_STRING_ACCESS_TO_KIOSQUE_USERS 
														= "";
	public static int RES_DRAW_CLOSE					= -1;
	
	// RESOURCES
	public static int RES_DRAW_COVER_BUTTON_ALT			= -1;
	public static int RES_DRAW_COVER_BUTTON				= -1;
	public static int RES_DRAW_HEADER_BACK				= -1;
	public static int RES_DRAW_LOGO						= -1;				
	public static int RES_DRAW_LOGO_NAVBAR				= -1;
	public static int RES_DRAW_LOGO_CREDIT				= -1;
	public static int RES_DRAW_HOME_BUTTON_ALT			= -1;
	public static int RES_DRAW_HOME_BUTTON				= -1;
	public static int RES_DRAW_LANGUETTE				= -1;
	public static int RES_DRAW_LIBRARY_LANDSCAPE_BACK	= -1;
	public static int RES_DRAW_LIBRARY_PORTRAIT_BACK	= -1;
	public static int RES_DRAW_PAGES_BUTTON_ALT			= -1;
	public static int RES_DRAW_PAGES_BUTTON				= -1;
	public static int RES_DRAW_FAVORIS_BUTTON			= -1;
	public static int RES_DRAW_FAVORIS_BUTTON_ALT		= -1;
	public static int RES_DRAW_POUBELLE					= -1;
	public static int RES_DRAW_SHADOW					= -1;
	public static int RES_DRAW_SUPPL_PLUS				= -1;
	public static int RES_DRAW_PRICE					= -1;
	public static int RES_DRAW_BACKGROUND				= -1;
	public static int RES_DRAW_BACKGROUND_SPLASH		= -1;
	public static int RES_DRAW_SHADOW_BACKGROUND		= -1;
	public static int RES_DRAW_ARROW					= -1;
	public static int RES_DRAW_MOZZO_SIG				= -1;
	public static int RES_DRAW_INFO						= -1;
	public static int RES_DRAW_LOGO_MOZZO				= -1;
	public static int RES_DRAW_RIPPLE_1					= -1;
	public static int RES_DRAW_FREE_DEVICE				= -1;
	public static int RES_DRAW_MOZZOREADER_DEVICE		= -1;
	public static int RES_LAYOUT_PAYMENT				= -1;
	
	/**
	 * These are int ids that start at -1, unlike the String fields with the same prefix in the
	 * kiosk block.
	 */
	public static int RES_STRING_ERROR_CHECKING_PAYMENT = -1;
	public static int RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED = -1;
	public static int RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE = -1;
	public static int RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT = -1;
	public static int RES_STRING_ERROR_NO_NETWORK = -1;
	public static int RES_STRING_ERROR_403 = -1;
	public static int RES_STRING_ERROR_404 = -1;
	public static int RES_STRING_ERROR_SERVER_BAD_DATA = -1;
	public static int RES_STRING_NOT_ENOUGH_SPACE_MZ = -1;
	public static int RES_STRING_ERROR_GETTING_MZ = -1;
	public static int RES_STRING_ERROR_SETTING_VIDEO = -1;
	public static int RES_STRING_ERROR_INIT_MAG = -1;
	public static int RES_STRING_ERROR_LOADING_IAS = -1;
	public static int RES_STRING_ERROR_LOADING_MZ = -1;
	public static int RES_STRING_WAIT_PAYMENT = -1;
	public static int RES_STRING_OK = -1;
	public static int RES_STRING_RESOLUTION_WARNING = -1;
	public static int RES_STRING_MISSING_SUBFIELD = -1;

	public static int SUB_LAYOUT_ID = -1;
	public static int KIOSQUE_SUB_LAYOUT_ID = -1;
	public static int SUB_CHOICE_LAYOUT_ID = -1;
	public static int SUB_CONNECT_BUTTON = -1;
	public static int SUB_CANCEL_BUTTON = -1;
	public static int SUB_LOGIN_FIELD = -1;
	public static int SUB_INFO_BUTTON = -1;
	public static int SUB_POPUP_TITLE = -1;
	public static int SUB_PWD_FIELD = -1;
	public static int SUB_SAVEPWD_CHECK = -1;
	public static int SUB_EDITOR_CHOICE_BUTTON = -1;
	public static int SUB_GOOGLE_CHOICE_BUTTON = -1;
	public static int SUB_CHOICE_TEXT = -1;
	// Strings
	public static String SPLASH_TEXT 					= "";
	public static String WHICH_PAY_PLATFORM 			= "";
	public static String FIRST_PAGE 					= "";
	public static String PAGES 							= "";
	public static String STORE 							= "";
	public static String FAVORIS 				 		= "";
	public static String INIT_PAY 						= "";
	public static String INIT_PAY_LIB 					= "";
	public static String SUPPL 							= "";
	public static String PERIODICS						= "";
	public static String SPECIALS 						= "";
	public static String LAUNCHING_ISSUE 				= "";
	public static String SUPPL_NUM 						= "";
	public static String POWERED 						= "";
	public static String READER_VERSION_NAME 	 		= "";
	public static String STR_PAGE						= "";

	/**
	 * Each flag has a _DEFAULT twin with the same starting value. Assigning one leaves the other
	 * as it was.
	 */
	public static boolean FILTER_BITMAP_LIBRARY 		= 
															true;
	public static boolean FILTER_BITMAP_LIBRARY_DEFAULT = 
															true;
	public static boolean FILTER_BITMAP_STORE 			= 
															true;
	public static boolean FILTER_BITMAP_STORE_DEFAULT 	= 
															true;
	// Google App Key
	public static String GOOGLE_APP_KEY 				= 
																"";
	
	public static boolean ACTIVATE_PAYPAL				= false;
	public static boolean ACTIVATE_GGL					= false;
	public static boolean ACTIVATE_AMAZON				= false;
	
	// Amazon
	public static String AMAZON_CURRENT_USER ="";
	
	
	public static int MEDIABOXVER						= 0;

	public static String FCCONTENTSTORE					= "http://www.content-store.example/FCContentStore/Android/";
	public static String CHECKSUBSCRIPTIONSERVICE 		= "http://www.content-store.example/FCSubscriptions/checksubscription.php";		
	public static String KIOSQUELOGINSERVICE    		= "https://media.mediabox-host.example/services/kiosque/loginToKiosque.php";
	public static String PUSHSERVICE					= "http://media.mediabox-host.example/services/pushAndroid/";
	public static String PUSH_ID 						= "";
	/**
	 * GetFileInfoThread appends "?ContentID=" and a content id to this value. The URL must
	 * therefore carry no query string of its own, or the request would contain a second '?'.
	 */
	public static String FILEINFOURL					= "http://media.mediabox-host.example/mediabox/fileinfo.php";
	public static String DEFAULT_CCY 					= "";
	public static String DEFAULT_COUNTRY 				= "";
	public static String DEFAULT_LANGUAGE 				= "";
	
	// ASSOCIATED APPS
    public static String ASSOCIATED_APP_SERVICE         = "http://media.mediabox-host.example/services/associatedApplications/getAssociatedApplications.php";
    /**
     * Unlike the empty-string defaults elsewhere, this starts as null. String concatenation turns
     * it into the text "null", and calling a method on it throws NullPointerException.
     */
    public static String ASSOCIATED_APPS_TITLE                = null;
    
    // DAY AND MONTH DELAY FOR DATE OF MAGAZINE
    public static int DAY_DELAY                         = 0;
    public static int MONTH_DELAY                       = 0;
    
    // Favoris
    // STRING
    public static String ADD_TO_FAVORITES               = "";
    // RES_INT
    public static int RES_DRAW_ADD_FAV_STAR				= -1;
    //RES_STRING
    public static String RES_STRING_GO_TO_PAGE			= "";
    /**
     * Holds text, not an id, despite the RES_STRING_ prefix.
     */
    public static String RES_STRING_FAV_DESC			= "";
    public static int FAV_LAYOUT_ID						= -1;

    public static boolean SHOW_MOZZO_SIGNATURE			= true;
	public static String urlMediametrie_Android = "";
	public static String OJD_URL_Android = "";
	public static String OJD_URL_Amazon = "";
	/**
	 * Starts at 0.
	 */
	public static int NUMBER_OF_APP_RESTARTS_BEFORE_POPUP= 0;
	public static String RATE_APP_URL_ANDROID = "";
	public static String RATE_APP_URL_AMAZON = "";
	public static String VOTE_NOW =	"";
	public static String VOTE_MESSAGE = "";
	public static String VOTE_LATER = "";
	public static String NEVER_REMIND_ME = "";
	public static String LOCALE_MESSAGE = "";
	
	/**
	 * These ids have no initializer, so they start at 0, not the -1 used for most other ids here.
	 * A test for "unset" must check 0 for these fields.
	 */
	public static int RES_FAVORITE_ENTRY_LAYOUT;
	public static int RES_ID_FAVORITE_ENTRY_GO_TO_PAGE_TEXT_VIEW;
	public static int RES_ID_FAVORITE_ENTRY_DESCRIPTION_EDIT_TEXT;
	public static int RES_ID_FAVORITE_ENTRY_CLOSE_BUTTON;
	public static int RES_ID_FAVORITE_ENTRY_OK_BUTTON;
	
	
}
