/*
 * Full-screen activity that reads an issue's parameters from its intent extras, builds a
 * MozzoReaderController with a MenuReader as an extra component, and shows the controller as its
 * content. Every touch is copied to the reader's gesture filter before normal dispatch, and the
 * menu key opens the slide menu. Lifecycle callbacks keep a static activity flag, free bitmaps on
 * resume and stop, resume the content file and autostart components, and destroy the controller on
 * stop unless it asks to be kept.
 */
package com.melvarex.mozzo.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoReaderController;

public class ReadIssueActivity extends Activity implements MozzoExternalRuleListener {

	private MozzoReaderController controller;

	private MenuReader menuReader;

	/**
	 * True from onCreate or onResume until onPause or onDestroy.
	 */
	static boolean IS_READER_ACTIVITY_ACTIVE = false;

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		IS_READER_ACTIVITY_ACTIVE = true;

		try {
			// Errors while freeing bitmaps are only printed, so resuming continues.
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
		} catch (Exception e) {	e.printStackTrace(); }

		if (controller != null && controller.magView != null) {

			if(controller.magView.mzFile!=null){		
				controller.magView.mzFile.resume();
			}

			controller.magView.autostartComponent(true);

		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
		// The filter sees every event before the views do, and its result does not affect normal
		// dispatch.
		if(controller != null && controller.magView != null && controller.magView.gestureFilter != null)
			controller.magView.gestureFilter.onTouchEvent(me);

		return super.dispatchTouchEvent(me);		
	}

	@Override
	protected void onPause(){
		super.onPause();
		// controller is used without a null check here, so this relies on onCreate having created
		// it.
		controller.closePageNav();
		IS_READER_ACTIVITY_ACTIVE = false;
	}
	
	@Override
	protected void onStop(){
		
		// With doNotDestroy set the controller survives the stop; otherwise it is destroyed and
		// its magView is flagged with garbageEnd.
		if(controller != null && ! controller.doNotDestroy){
		
			controller.destroy();
			
			if(controller.magView != null){
				controller.magView.garbageEnd = true;
			}
		}
		
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1);
		} catch (Exception e) {	e.printStackTrace();}
		
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		IS_READER_ACTIVITY_ACTIVE = true;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		Bundle b = this.getIntent().getExtras();
		// The intent must carry extras, or b is null and this throws.
		String contentId = b.getString("CONTENT_ID"); 
		String domain = b.getString("DOMAIN"); 
		String name = b.getString("NAME"); 
		String pubDate = b.getString("PUBDATE");
		String slideModeParam = b.getString("SLIDEMODE");
		String scrollModeParam = b.getString("SCROLLMODE");
		
		boolean scrollMode = false;
		boolean slideMode = false;

		// LOGIC FOR SLIDEMODE
		if (slideModeParam != null && ((slideModeParam.equals("1") || slideModeParam.equals("2")))) {
			slideMode = true;
			if(slideModeParam.equals("1")){ // Landscape forget phone orientation
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if(slideModeParam.equals("2")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// LOGIC FOR SCROLL MODE
		if (scrollModeParam != null && ((scrollModeParam.equals("1") || scrollModeParam.equals("2")))) {
			// Scroll mode accepts the same two values but does not affect orientation.
			scrollMode = true;
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		controller = new MozzoReaderController(this);		

		// The controller is initialised before MenuReader is created, and the menu is added before
		// the controller becomes the content view.
		controller.init(contentId, domain, name, pubDate, this, true, slideMode, scrollMode);
		
		menuReader = new MenuReader(this, controller);
		controller.addExtraComponent(menuReader);

		setContentView(controller);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed even when openMenu ignores it because its lock is held.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			
			menuReader.openMenu();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	protected Dialog onCreateDialog(int id) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
			// Dialog 1021 reports a loading error; it cannot be cancelled, and OK ends the
			// activity with RESULT_OK.
			case 1021:
			builder.setMessage(GenericConsts.RES_STRING_ERROR_LOADING_MZ)
			       .setCancelable(false)
			       .setIcon(android.R.drawable.ic_dialog_alert)
			       .setNeutralButton(GenericConsts.RES_STRING_OK, new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK);
							finish();
						}
					});
			return builder.create();
			default: return null;
		}
	}

	public void evaluateRule(String id){}

	@Override
	public void onConfigurationChanged(Configuration newConfig){}


	@Override
	protected void onDestroy(){
		IS_READER_ACTIVITY_ACTIVE = false;
		super.onDestroy();
	}

}
