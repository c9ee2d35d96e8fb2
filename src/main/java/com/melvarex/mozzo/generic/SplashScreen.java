/*
 * Shows a full-screen splash view that draws a background, a centered logo and an optional
 * signature with text, then loads app parameters to pick an interstitial ad system. The parameters
 * callback chooses one of three paths: FCAd starts an FCAdGetter, whose listener callbacks open
 * GenericAd or the app; SAS builds an interstitial view and loads it after a two-second delay;
 * anything else opens the app after that delay. Subclasses supply resources through initRes and
 * the activity to open through getAppClass. Every path ends by starting another activity and
 * finishing this one.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.at.ATParams;
import com.at.ATTag;
import com.flurry.android.FlurryAgent;
import com.melvarex.fcad.FCAdGetter;
import com.melvarex.fcad.FCAdGetterListener;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SplashScreen extends Activity implements FCAdGetterListener {

    /**
     * Set by the parameters callback to record which ad system was chosen; launchApp's background
     * thread reads m_bHasSAS to choose between loading the SAS ad and opening the app.
     */
    public boolean              m_bHasFCAd;
    public boolean              m_bHasSAS;

    private boolean             hardwareAcc     = false;

    /**
     * Public; this class only reads it, when building the FCAdGetter.
     */
    public String               m_sAdURL;
	public String               m_sAdID;

	private FCAdGetter			m_oAdGetter;

	/**
	 * Built in launchSAS and passed to loadAd later, so launchSAS must run before launchApp's SAS
	 * branch.
	 */
	private SASAdView.AdResponseHandler	interstitialSASResponseHandler	                                = null;

	private SASInterstitialView         interstitialSASView             	                                = null;
		
	/**
	 * Filled from the parameters JSON before m_bHasSAS becomes true, and read when the ad is
	 * loaded.
	 */
	private int                         m_nSASSiteID;
    private String                      m_sSASPageID;
    private int                         m_nSASFormatID;
	
	private LinearLayout                splashScreen                                    = null;

	/**
	 * Shared by every onDraw call, so each drawing step resets the matrix and rewrites dst before
	 * use.
	 */
	private Paint                       paint                                           = new Paint();
	private Rect                        dst                                             = new Rect();
	private Matrix                      matrix                                          = new Matrix();

	public abstract void initRes();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Runs the subclass hook first, before even super.onCreate, so whatever it sets is in
		// place for the rest of this setup.
		initRes();

		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// The bitmap manager's budget starts at the VM's maximum heap, all of it marked available.
		MozzoBitmapManager.instance.MAX_SIZE = (int) Runtime.getRuntime().maxMemory();
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		MozzoBitmapManager.instance.context = this;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		splashScreen = new LinearLayout(this) {
	        @SuppressLint("DrawAllocation")
			@Override
	        public void onDraw(Canvas canvas) {
	        	// Rechecked on every draw and used to pick between the shader path and drawBitmap
	        	// for each image.
	        	hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
	        	MozzoBitmap mb = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_BACKGROUND_SPLASH);
	            if (mb != null) {
	            	//On fait un fill crop et non un fill to fit
	            	//ceci on regarde le plus petit ratio
	            	float ratio = (float)mb.width / getWidth();
	            	// Fill-crop: for a 1000x500 image in a 400x800 view, ratio starts at 2.5,
	            	// giving a height of 200 < 800, so ratio becomes 0.625 and the image scales to
	            	// 1600x800, which covers the view and is cropped at the sides.
	            	if ((mb.height / ratio) < getHeight())
	            		ratio = (float)mb.height / getHeight();

	            	int w = (int)(mb.width / ratio);
	            	int h = (int)(mb.height / ratio);
	            	
	            	// Centers the scaled rectangle; with the example above dst is (-600, 0, 1000,
	            	// 800), and the arithmetic shift keeps negative offsets correct.
	            	dst.set((getWidth() - w) >> 1, (getHeight() - h) >> 1, (getWidth() + w) >> 1, (getHeight() + h) >> 1);
	            	matrix.reset();
	            	matrix.setScale((float)dst.width() / mb.width, (float)dst.height() / mb.height);
	            	matrix.postTranslate(dst.left, dst.top);
	            	paint.setFilterBitmap(true);
	            	
	            	// Both branches draw the same scaled bitmap into dst; the shader branch fills
	            	// dst with the bitmap transformed by the matrix, clamping edge pixels outside
	            	// it.
	            	if (hardwareAcc)
	            	{
		            	BitmapShader bmpShader = new BitmapShader(mb.bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
		            	bmpShader.setLocalMatrix(matrix);
		            	paint.setShader(bmpShader);
						canvas.drawRect(dst, paint);
						// The paint is reused for the next images and the text, so the shader is
						// removed here; otherwise the text would be filled with this bitmap.
						paint.setShader(null);
	            	}
	            	else
	            	{
		            	canvas.drawBitmap(mb.bmp, matrix, paint);
	            	}
	                
	                mb.lock = false;
	            }

	        	// m is the smaller view side; the logo, signature and font sizes all scale from
	        	// it.
	        	int m = getWidth() < getHeight() ? getWidth() : getHeight(); 
	            
	            mb = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_LOGO);
	            if (mb != null) {
	            	// The logo takes 80% of the smaller side and keeps its aspect: in a 400x800
	            	// view a 200x100 logo becomes 320x160, centered.
	            	int w = (int)(m * 0.8f);
	            	int h = (int)(w * ((float)mb.height / mb.width));

	            	dst.set((getWidth() - w) >> 1, (getHeight() - h) >> 1, (getWidth() + w) >> 1, (getHeight() + h) >> 1);
	            	matrix.reset();
	            	matrix.setScale((float)dst.width() / mb.width, (float)dst.height() / mb.height);
	            	matrix.postTranslate(dst.left, dst.top);
	            	paint.setFilterBitmap(true);

	            	if (hardwareAcc)
	            	{
		            	BitmapShader bmpShader = new BitmapShader(mb.bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
		            	bmpShader.setLocalMatrix(matrix);
		            	paint.setShader(bmpShader);
						canvas.drawRect(dst, paint);
						paint.setShader(null);
	            	}
	            	else
	            	{
		            	canvas.drawBitmap(mb.bmp, matrix, paint);
	            	}
	                
	                mb.lock = false;
	            }

	            if (GenericConsts.SHOW_MOZZO_SIGNATURE) {
	            	// Baseline position for the text when the signature bitmap is missing; it is
	            	// moved up to the signature's top when the bitmap is drawn.
	            	float y = getHeight() - m * 0.05f;

	            	mb = MozzoBitmapManager.instance.getFromResources(GenericConsts.RES_DRAW_MOZZO_SIG);
	            	if (mb != null) {
	            		// Signature width is a quarter of the smaller side but at least 180: with
	            		// m = 400 this gives 100, raised to 180.
	            		int w = (int)(m * 0.25f);
		            	if (w < 180)
		            		w = 180;
	            		int h = (int)(w * ((float)mb.height / mb.width));

		            	// The signature sits half its height above the bottom edge: its top is
		            	// height - 1.5h and its bottom is height - h/2.
		            	dst.set((getWidth() - w) >> 1, (getHeight() - h - (h >> 1)), (getWidth() + w) >> 1, (getHeight() - (h >> 1)));
		            	y = getHeight() - h - (h >> 1);
		            	matrix.reset();
		            	matrix.setScale((float)dst.width() / mb.width, (float)dst.height() / mb.height);
		            	matrix.postTranslate(dst.left, dst.top);
		            	paint.setFilterBitmap(true);

		            	if (hardwareAcc)
		            	{
			            	BitmapShader bmpShader = new BitmapShader(mb.bmp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
			            	bmpShader.setLocalMatrix(matrix);
			            	paint.setShader(bmpShader);
							canvas.drawRect(dst, paint);
							paint.setShader(null);
		            	}
		            	else
		            	{
			            	canvas.drawBitmap(mb.bmp, matrix, paint);
		            	}
		                
		                mb.lock = false;
	            	}

	            	// Font size is 2.5% of the smaller side with a floor of 14: m = 400 gives 10,
	            	// raised to 14.
	            	float fontSize = m * 0.025f;
	            	if (fontSize < 14.f)
	            		fontSize = 14.f;
	            	paint.setColor(0xff878787);
	            	paint.setTextSize(fontSize);
	            	paint.setAntiAlias(true);
	            	float tw = paint.measureText(GenericConsts.SPLASH_TEXT);
	            	// The text is centered horizontally and drawn half a font size above y, so it
	            	// sits just above the signature.
	            	canvas.drawText(GenericConsts.SPLASH_TEXT, (getWidth() - tw) * 0.5f, y - fontSize * 0.5f, paint);
	            }
	        }
	    };

	    splashScreen.setLayoutParams(layoutParams);
	    splashScreen.setWillNotDraw(false);
	    setContentView(splashScreen);

	    // Parameter loading starts only after the splash view is set, and every later step is
	    // driven from its callback.
	    AppParametersLoader appParametersLoader = new AppParametersLoader(this);
	    appParametersLoader.setAppParametersLoaderCallback(appParametersLoaderCallback);
	    appParametersLoader.execute();
	}

	/**
	 * Both callback methods end by starting an ad path or launchApp, so the splash never finishes
	 * without reaching one of them.
	 */
	AppParametersLoader.AppParametersLoaderCallback appParametersLoaderCallback = new AppParametersLoader.AppParametersLoaderCallback() {

		@Override
		public void onAppParametersLoaded(String appParameters) {

            if (MozzoConsts.XITI_IS_ACTIVATED) {
                if (GenericConsts.ACTIVATE_AMAZON) {
                    ATTag.init(getApplicationContext(), MozzoConsts.XiTiSubDomain_Amazon, MozzoConsts.XiTiSiteID_Amazon, "");
                } else {
                    ATTag.init(getApplicationContext(), MozzoConsts.XiTiSubDomain_Android, MozzoConsts.XiTiSiteID_Android, "");
                }
                ATParams atp = new ATParams();
                atp.setPage("Homepage");
                atp.xt_sendTag();
            }

            // Flurry is only used when an app key is configured.
            if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
                FlurryAgent.onStartSession(SplashScreen.this, MozzoConsts.FLURRY_APP_KEY);
                FlurryAgent.logEvent("Homepage");
            }

            try {
                // A missing AdInterstitialSystem_Android key or invalid JSON throws JSONException
                // and falls to the catch, which opens the app with no ad.
                JSONObject jJSONObj = new JSONObject(appParameters);

                String adInterstitialSystem = jJSONObj.getString("AdInterstitialSystem_Android");

                if (adInterstitialSystem.equals("FCAd")) {
                    m_bHasFCAd = true;
                    m_bHasSAS = false;
                    // A missing FCAd ID is ignored; m_sAdID keeps its previous value and the
                    // getter is still started.
                    try {
                        m_sAdID = jJSONObj.getString("FCAdID_Android");
                    } catch (Exception e) {
                    }
                    launchFCAd();
                } else if (adInterstitialSystem.equals("SAS")) {
                    m_bHasFCAd = false;
                    // Any missing SAS key throws before m_bHasSAS is set, and the catch below
                    // starts the app without an ad.
                    m_nSASSiteID = jJSONObj.getInt("SASSiteID_Android");
                    m_nSASFormatID = jJSONObj.getInt("SASFormatID_Android");
                    m_sSASPageID = jJSONObj.getString("SASPageID_Android");
                    m_bHasSAS = true;
                    // Posting runs launchSAS on the view's UI thread, where the interstitial view
                    // has to be created.
                    splashScreen.post(new Runnable() {
                        public void run() {
                            launchSAS();
                        }
                    });
                } else {
                    m_bHasFCAd = false;
                    m_bHasSAS = false;
                    launchApp();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                launchApp();
            }
        }

		@Override
		public void onAppParametersError() {

			// On a loading error both flags are cleared so launchApp takes its plain path.
			m_bHasFCAd = false;
            m_bHasSAS = false;
            launchApp();
		}
	};

	private void launchSAS() {

		// The view, its loader and its listeners are all set up here, but the ad itself is only
		// requested by launchApp after the delay.
		interstitialSASView = new SASInterstitialView(this);
		
		if (MozzoConsts.XITI_IS_ACTIVATED) {
            ATParams atp = new ATParams();
            atp.setPage("Interstitiel");
            atp.xt_sendTag();
        }

        if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
            FlurryAgent.logEvent("Interstitiel");
        }
		
		View loader = new SASRotatingImageLoader(this);
		loader.setBackgroundColor(Color.WHITE);
		interstitialSASView.setLoaderView(loader);
		
		// Closing the interstitial is what opens the app and finishes the splash.
		interstitialSASView.addStateChangeListener(new SASAdView.OnStateChangeListener() {				
			public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {						
				switch (stateChangeEvent.getType()) {
					// Only once the interstitial is closed does the app start and this screen
					// finish.
					case SASAdView.StateChangeEvent.VIEW_HIDDEN:
						Intent intent = new Intent(SplashScreen.this, getAppClass());
						
						startActivity(intent);
						finish();
						break;
					default:
						break;
				}
			}
		});
		
		// A failed load opens the app at once; a completed load needs no action here.
		interstitialSASResponseHandler = new SASAdView.AdResponseHandler() {
			
			public void adLoadingFailed(Exception e) {				
				Intent intent = new Intent(SplashScreen.this, getAppClass());
				
				startActivity(intent);			
				finish();
			}
			
			public void adLoadingCompleted(SASAdElement adElement) {
		 
			}
		};		

		// With m_bHasSAS already true, this call waits two seconds and then loads the ad instead
		// of opening the app.
		launchApp();
	}
	
	private void launchApp() {
		// The wait runs on its own thread so the UI thread keeps drawing the splash.
		Thread thread = new Thread() {
            @Override
            public void run() {
	            try {
	                // Gives the splash a minimum two-second display; an interruption is logged and
	                // the code continues at once.
	                sleep(2000);
	            } catch (InterruptedException e) {
	                Log.e("MOZZO", "InterruptedException caught on splash screen", e);
	            }
	            
	            // loadAd is posted back to the UI thread, while the plain branch starts the app
	            // directly from this thread.
	            if (m_bHasSAS) {
	            	splashScreen.post(new Runnable() {
						
						public void run() {
							interstitialSASView.loadAd(m_nSASSiteID, m_sSASPageID, m_nSASFormatID, true, "", interstitialSASResponseHandler);									
						}
					});
				} else {
	            	Intent intent = new Intent(SplashScreen.this, getAppClass());
 				
	            	startActivity(intent);
	            	finish();
				}
            }
		};
		thread.start();
	}
	
	private void launchFCAd() {
		// The activity is the getter's listener, so the result arrives in onJSONReceived or
		// onError.
		m_oAdGetter = new FCAdGetter(m_sAdID, m_sAdURL, this);
		m_oAdGetter.start();
	}
	
	protected abstract Class<?> getAppClass();

	@Override
	public void onJSONReceived(String data) {
		// Nothing is started here when the getter's m_bError flag is set.
		if (!m_oAdGetter.m_bError) {
            if (MozzoConsts.XITI_IS_ACTIVATED) {
                ATParams atp = new ATParams();
                atp.setPage("Interstitiel");
                atp.xt_sendTag();
            }
            if (!MozzoConsts.FLURRY_APP_KEY.isEmpty()) {
                FlurryAgent.logEvent("Interstitiel");
            }
			// The app class reaches GenericAd through its static field, and the ad JSON through
			// the ADJSON extra.
			GenericAd.theClass = getAppClass();
			Intent oIntent = new Intent(this, GenericAd.class);
			oIntent.putExtra("ADJSON", data);
			startActivity(oIntent);
			finish();
		}
	}

	@Override
	public void onError() {
		// An FCAd error opens the app right away, with no two-second wait.
		Intent intent = new Intent(this, getAppClass());
 				
    	startActivity(intent);
    	finish();
	}
}
