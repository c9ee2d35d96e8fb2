/*
 * Fills the static fields of GenericConsts and MozzoConsts with this magazine's identity, display
 * settings, files folder, service addresses, labels and resource ids, which the generic screens
 * read afterwards. getAppClass tells the SplashScreen base class which activity comes next. The
 * whole configuration lives in shared statics, so whatever initRes writes is seen by every reader
 * in the process, and any field it leaves out keeps the value declared in its class. Labels are
 * copied as strings, while dialog messages, drawables, layouts and views are stored as integer
 * resource ids.
 */
package com.melvarex.mozzo;

import android.content.SharedPreferences;

import com.melvarex.mozzo.generic.GenericConsts;
import com.melvarex.mozzo.generic.MagLibrary;
import com.melvarex.mozzo.generic.SplashScreen;

/**
 * The app's start: configures the generic layer for this magazine, then the splash screen loads
 * the parameters and opens the library. The "Settings" preference "ContentStoreHost" (for example
 * http://127.0.0.1:8080) points the content-store services at another host.
 */
public class Launcher extends SplashScreen {

	/**
	 * Must run before anything reads these fields, since until then they hold their declared
	 * defaults. Apart from reading the Settings preferences, it only assigns values.
	 */
	@Override
	public void initRes() {
		GenericConsts.APP_ID = "com.melvarex.mozzo.demo";
		GenericConsts.APP_NAME = getString(R.string.app_name);
		// Page width divided by height: 0.75 is a 3:4 page, so a page drawn 768 pixels wide is
		// 1024 pixels high.
		GenericConsts.PAGE_W_OVER_H = 0.75f;
		GenericConsts.ACTIVATE_GGL = true;
		GenericConsts.KIOSQUE_MASTER = true;
		GenericConsts.DEFAULT_LANGUAGE = "fr";
		GenericConsts.DEFAULT_COUNTRY = "FR";
		// getFilesDir is the app's private internal storage. MozzoFileProxy.getDir resolves issue
		// paths from MOZZO_DIR whenever overloadedDir is null, so this must be set before any file
		// lookup.
		MozzoConsts.MOZZO_DIR = getFilesDir().getAbsolutePath();

		// When ContentStoreHost was never stored, getString returns the null default and each
		// address below stays on its default.
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		String host = settings.getString("ContentStoreHost", null);
		m_sAdURL = (host != null ? host : "http://www.content-store.example") + "/fcad/getAd.php";
		// Only an override rewrites these five services; without one they keep the addresses
		// GenericConsts declares.
		if (host != null) {
			// This one is a folder address ending in a slash, unlike the others, which name a
			// script.
			GenericConsts.FCCONTENTSTORE = host + "/FCContentStore/Android/";
			GenericConsts.CHECKSUBSCRIPTIONSERVICE = host + "/FCSubscriptions/checksubscription.php";
			GenericConsts.KIOSQUELOGINSERVICE = host + "/services/kiosque/loginToKiosque.php";
			GenericConsts.FILEINFOURL = host + "/mediabox/fileinfo.php";
			GenericConsts.ASSOCIATED_APP_SERVICE = host + "/services/associatedApplications/getAssociatedApplications.php";
		}

		// Texts
		GenericConsts.SPLASH_TEXT = getString(R.string.splash_text);
		// Each label is fetched once with getString, so it takes the locale in force when initRes
		// runs. A later change of device language does not reach these fields until initRes runs
		// again.
		GenericConsts.LIBRARY_HEADER_TITLE = getString(R.string.library_header_title);
		GenericConsts.DOWNLOADING_TEXT = getString(R.string.downloading);
		GenericConsts.SUBS_TEXT = getString(R.string.subs);
		GenericConsts.SUBSOFF_TEXT = getString(R.string.subs_off);
		GenericConsts.DOWNLOAD_TEXT = getString(R.string.download);
		GenericConsts.BUY_TEXT = getString(R.string.buy);
		GenericConsts.READ_TEXT = getString(R.string.read);
		GenericConsts.DOWNLOAD_PANEL_TEXT = getString(R.string.download_panel);
		GenericConsts.DOWNLOAD_MEDIA_PANEL_TEXT = getString(R.string.download_media_panel);
		GenericConsts.DELETE_PANEL_TEXT = getString(R.string.delete_panel);
		GenericConsts.CLOSE_TEXT = getString(R.string.close);
		GenericConsts.CANCEL_TEXT = getString(R.string.cancel);
		GenericConsts.OK_TEXT = getString(R.string.ok);
		GenericConsts.FREE_ISSUE = getString(R.string.free_issue);
		GenericConsts.RES_STRING_KIOSQUES = getString(R.string.kiosques);
		GenericConsts.RES_STRING_KIOSQUE = getString(R.string.kiosque);
		GenericConsts.RES_STRING_LOGIN_ERROR = getString(R.string.login_error);
		GenericConsts.RES_STRING_ACCESS_TO_KIOSQUE_USERS = getString(R.string.access_to_kiosque_users);
		GenericConsts.FIRST_PAGE = getString(R.string.first_page);
		GenericConsts.PAGES = getString(R.string.pages);
		GenericConsts.STORE = getString(R.string.store);
		GenericConsts.FAVORIS = getString(R.string.favoris);
		GenericConsts.SUPPL = getString(R.string.suppl);
		GenericConsts.PERIODICS = getString(R.string.issuesButton);
		GenericConsts.SPECIALS = getString(R.string.occasionalsButton);
		GenericConsts.LAUNCHING_ISSUE = getString(R.string.launching_issue);
		GenericConsts.SUPPL_NUM = getString(R.string.suppl_num);
		GenericConsts.POWERED = getString(R.string.powered);
		// A literal rather than a resource, so it reads the same in every language.
		GenericConsts.READER_VERSION_NAME = "1.0";
		GenericConsts.STR_PAGE = getString(R.string.str_page);
		GenericConsts.ASSOCIATED_APPS_TITLE = getString(R.string.associated_apps_title);
		GenericConsts.ADD_TO_FAVORITES = getString(R.string.add_to_favorites);
		GenericConsts.RES_STRING_GO_TO_PAGE = getString(R.string.go_to_page);
		GenericConsts.RES_STRING_FAV_DESC = getString(R.string.fav_desc);
		GenericConsts.VOTE_NOW = getString(R.string.vote_now);
		GenericConsts.VOTE_MESSAGE = getString(R.string.vote_message);
		GenericConsts.VOTE_LATER = getString(R.string.vote_later);
		GenericConsts.NEVER_REMIND_ME = getString(R.string.never_remind_me);
		GenericConsts.LOCALE_MESSAGE = getString(R.string.locale_message);

		// Dialog texts
		GenericConsts.RES_STRING_ERROR_CHECKING_PAYMENT = R.string.error_checking_payment;
		// From here on the fields get R.string ids, not text, so the code that shows these
		// messages has to resolve them with a context.
		GenericConsts.RES_STRING_ERROR_PAYMENT_NOT_CONFIRMED = R.string.error_payment_not_confirmed;
		GenericConsts.RES_STRING_ERROR_GETTING_DOWNLOAD_SERVICE = R.string.error_getting_download_service;
		GenericConsts.RES_STRING_ERROR_GETTING_GOOGLE_CHECKOUT = R.string.error_getting_google_checkout;
		GenericConsts.RES_STRING_ERROR_NO_NETWORK = R.string.error_no_network;
		GenericConsts.RES_STRING_ERROR_403 = R.string.error_403;
		GenericConsts.RES_STRING_ERROR_404 = R.string.error_404;
		GenericConsts.RES_STRING_ERROR_SERVER_BAD_DATA = R.string.error_server_bad_data;
		GenericConsts.RES_STRING_NOT_ENOUGH_SPACE_MZ = R.string.not_enough_space_mz;
		GenericConsts.RES_STRING_ERROR_GETTING_MZ = R.string.error_getting_mz;
		GenericConsts.RES_STRING_ERROR_SETTING_VIDEO = R.string.error_setting_video;
		GenericConsts.RES_STRING_ERROR_INIT_MAG = R.string.error_init_mag;
		GenericConsts.RES_STRING_ERROR_LOADING_IAS = R.string.error_loading_ias;
		GenericConsts.RES_STRING_ERROR_LOADING_MZ = R.string.error_loading_mz;
		// Same resource as OK_TEXT above, kept here as an id.
		GenericConsts.RES_STRING_OK = R.string.ok;
		GenericConsts.RES_STRING_RESOLUTION_WARNING = R.string.resolution_warning;
		GenericConsts.RES_STRING_MISSING_SUBFIELD = R.string.missing_subfield;

		// Images
		GenericConsts.RES_DRAW_BACKGROUND_SPLASH = R.drawable.background_splash;
		// Drawable ids only; nothing is decoded here.
		GenericConsts.RES_DRAW_LOGO = R.drawable.logo;
		GenericConsts.RES_DRAW_MOZZO_SIG = R.drawable.mozzo_sig;
		GenericConsts.RES_DRAW_BACKGROUND = R.drawable.background;
		GenericConsts.RES_DRAW_SHADOW_BACKGROUND = R.drawable.shadow_background;
		GenericConsts.RES_DRAW_HEADER_BACK = R.drawable.header_back;
		GenericConsts.RES_DRAW_LOGO_NAVBAR = R.drawable.logo_navbar;
		GenericConsts.RES_DRAW_LOGO_CREDIT = R.drawable.logo_credit;
		GenericConsts.RES_DRAW_LOGO_MOZZO = R.drawable.logo_mozzo;
		GenericConsts.RES_DRAW_LIBRARY_PORTRAIT_BACK = R.drawable.library_portrait_back;
		GenericConsts.RES_DRAW_LIBRARY_LANDSCAPE_BACK = R.drawable.library_landscape_back;
		GenericConsts.RES_DRAW_SHELF = R.drawable.shelf;
		GenericConsts.RES_DRAW_SHADOW = R.drawable.shadow;
		GenericConsts.RES_DRAW_LANGUETTE = R.drawable.languette;
		GenericConsts.RES_DRAW_ARROW = R.drawable.arrow;
		GenericConsts.RES_DRAW_PRICE = R.drawable.price;
		GenericConsts.RES_DRAW_SUPPL_PLUS = R.drawable.suppl_plus;
		GenericConsts.RES_DRAW_ADD_FAV_STAR = R.drawable.add_fav_star;
		GenericConsts.RES_DRAW_FREE_DEVICE = R.drawable.free_device;
		GenericConsts.RES_DRAW_MOZZOREADER_DEVICE = R.drawable.mozzoreader_device;
		GenericConsts.RES_DRAW_BACK_KIOSQUE = R.drawable.back_kiosque;
		GenericConsts.RES_DRAW_COVER_BUTTON = R.drawable.cover_button;
		GenericConsts.RES_DRAW_COVER_BUTTON_ALT = R.drawable.cover_button_alt;
		GenericConsts.RES_DRAW_HOME_BUTTON = R.drawable.home_button;
		GenericConsts.RES_DRAW_HOME_BUTTON_ALT = R.drawable.home_button_alt;
		GenericConsts.RES_DRAW_PAGES_BUTTON = R.drawable.pages_button;
		GenericConsts.RES_DRAW_PAGES_BUTTON_ALT = R.drawable.pages_button_alt;
		GenericConsts.RES_DRAW_FAVORIS_BUTTON = R.drawable.favoris_button;
		GenericConsts.RES_DRAW_FAVORIS_BUTTON_ALT = R.drawable.favoris_button_alt;
		GenericConsts.RES_DRAW_INFO = R.drawable.info;
		GenericConsts.RES_DRAW_POUBELLE = R.drawable.poubelle;
		GenericConsts.RES_DRAW_KIOSQUES_ICON = R.drawable.kiosques_icon;
		GenericConsts.RES_DRAW_BACK_FROM_KIOSQUE = R.drawable.back_from_kiosque;
		GenericConsts.RES_DRAW_KIOSQUE_SHOW_INFOS = R.drawable.kiosque_show_infos;
		GenericConsts.RES_DRAW_LOGIN_ICON = R.drawable.login_icon;
		GenericConsts.RES_DRAW_CLOSE = R.drawable.close;
		// The reader layer keeps its own copy of the close drawable. Its declared default is -1,
		// and MozzoBitmapManager.getFromResources returns null for any id at or below zero, so
		// leaving it unset would give no bitmap there.
		MozzoConsts.RES_DRAW_CLOSE = R.drawable.close;
		GenericConsts.RES_DRAW_RIPPLE_1 = R.drawable.ripple_00;

		// Layouts and their views
		GenericConsts.SUB_LAYOUT_ID = R.layout.sub_popup;
		// Layout ids (R.layout) and ids of views inside them (R.id) are mixed below.
		// SUBSCRIBE_FORM_VIEW holds a layout, not a view.
		GenericConsts.KIOSQUE_SUB_LAYOUT_ID = R.layout.kiosque_sub_popup;
		GenericConsts.SUB_CHOICE_LAYOUT_ID = R.layout.sub_choice;
		GenericConsts.SUB_CONNECT_BUTTON = R.id.sub_connect_button;
		GenericConsts.SUB_CANCEL_BUTTON = R.id.sub_cancel_button;
		GenericConsts.SUB_LOGIN_FIELD = R.id.sub_login_field;
		GenericConsts.SUB_PWD_FIELD = R.id.sub_pwd_field;
		GenericConsts.SUB_INFO_BUTTON = R.id.sub_info_button;
		GenericConsts.SUB_POPUP_TITLE = R.id.sub_popup_title;
		GenericConsts.SUB_SAVEPWD_CHECK = R.id.sub_savepwd_check;
		GenericConsts.SUB_EDITOR_CHOICE_BUTTON = R.id.sub_editor_choice_button;
		GenericConsts.SUB_GOOGLE_CHOICE_BUTTON = R.id.sub_google_choice_button;
		GenericConsts.SUBSCRIBE_FORM_VIEW = R.layout.subscribe_form;
		GenericConsts.SUBSCRIBE_WEBVIEW = R.id.subscribe_webview;
		GenericConsts.SUBSCRIBE_FORM_CLOSE_BUTTON = R.id.subscribe_form_close_button;
		GenericConsts.KIOSQUE_LIST_LAYOUT = R.layout.kiosque_list;
		GenericConsts.KIOSQUES_LIST = R.id.kiosques_list;
		GenericConsts.KIOSQUES_CANCEL = R.id.kiosques_cancel;
		GenericConsts.RES_FAVORITE_ENTRY_LAYOUT = R.layout.favorite_entry;
		GenericConsts.RES_ID_FAVORITE_ENTRY_GO_TO_PAGE_TEXT_VIEW = R.id.favorite_go_to_page;
		GenericConsts.RES_ID_FAVORITE_ENTRY_DESCRIPTION_EDIT_TEXT = R.id.favorite_description;
		GenericConsts.RES_ID_FAVORITE_ENTRY_CLOSE_BUTTON = R.id.favorite_close;
		GenericConsts.RES_ID_FAVORITE_ENTRY_OK_BUTTON = R.id.favorite_ok;
	}

	/**
	 * Handed to the SplashScreen base class as the screen that follows it; returning another class
	 * changes where the app goes after the splash.
	 */
	@Override
	protected Class<?> getAppClass() {
		return MagLibrary.class;
	}
}
