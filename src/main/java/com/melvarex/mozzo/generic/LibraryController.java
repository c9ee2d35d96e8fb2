/*
 * Hosts the header, store and library panels, sizes and places them by orientation, routes
 * gestures to whichever overlay or panel is under the touch, and drives the download, read, delete
 * and purchase flows for issues. The constructor binds to RemoteService, and the proxy it gets
 * back sits in remoteService under LOCK_SERVICE. That proxy is shared with a background update
 * thread which polls download state and moves finished issues into the library. Purchases go
 * through BillingManager or AmazonBillingService, chosen by GenericConsts flags; a successful
 * Google purchase marks the issue owned, records it, registers it with the server and starts its
 * download. Overlay fields such as downloadPopup, deletePopup, supplementView and infoPopup are
 * non-null only while shown, and while set they block or capture gestures.
 */
package com.melvarex.mozzo.generic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.at.ATParams;
import com.flurry.android.FlurryAgent;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.service.IRemoteService;
import com.melvarex.mozzo.service.RemoteService;
import com.melvarex.mozzo.service.amazonbilling.AmazonBillingService;
import com.melvarex.mozzo.service.googlebilling.BillingManager;
import com.melvarex.mozzo.service.googlebilling.MozzoDatabase;
import com.melvarex.mozzo.service.googlebilling.Purchase;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts both as the container view and as the callback target for the content store, the gesture
 * filter and the download popup, so these collaborators call back into the methods below.
 */
public class LibraryController extends ViewGroup implements ContentStoreListener, MozzoGestureListener, ContentStoreController, DownloadPopupListener
{
    public LibraryHeader header;
    public LibraryStore store;
    public Library library;
    public boolean landscape;
    
    public ContentStore contentStore;
    public MozzoGestureFilter gestureFilter;
    
    public DownloadPopup downloadPopup;
    public DeletePopup deletePopup;
    public IRemoteService remoteService;
    public RemoteServiceConnection conn;
    
    /**
     * Guards remoteService and the downloading flags of issues, which are touched by the UI
     * thread, the service connection callbacks and the update thread.
     */
    public Object LOCK_SERVICE;
    private Thread updateThread;
    /**
     * Read on every pass of the update thread loop; clearing it makes the thread leave its loop
     * after its current sleep.
     */
    public volatile boolean running;
    /**
     * While true, the update thread skips download checks and redraws but keeps looping and
     * sleeping.
     */
    public volatile boolean reading;
    private boolean m_bPayPalInit;
    
    /**
     * The issue whose payment is under way; choosePaymentType and the billing callback read it,
     * and a successful Google purchase clears it.
     */
    public MozzoIssue purchasedIssue;
    public ProgressDialog waitDialog;
    
    private boolean m_bGooglePaymentInit;
    public BillingManager billingManager;
    private AmazonBillingService amazonBillingService;
    
    public SupplementView supplementView;
    public InfoPopup infoPopup;
    public SubscriptionWebViewPopup subscriptionWebViewPopup;
    
    /**
     * When true, every gesture handler returns at once, so overlays and panels receive nothing.
     */
    public volatile boolean inhibateEvents;
    /**
     * When set, it is measured and laid out to fill the whole controller.
     */
    public View onTopView;


    private Context context;
    
    private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class,
        int.class
    };

    public static final int PAYMENT_PAYPAL = 0;
    public static final int PAYMENT_GOOGLE = 1;
    public static final int PAYMENT_CANCEL = 2;
    


    /**
     * The context is cast to Activity here and in later methods, so it must be one. Fields start
     * cleared; the old content folder is migrated; the service is started and bound; billing is
     * set up; and, if asked, the default panels and content store are built.
     */
    @SuppressLint("NewApi")
    public LibraryController(Context context, String appId, boolean initDefaultControllerViews, boolean isKiosqueMaster)
    {
        super(context);
        
        LOCK_SERVICE = new Object();
        m_bPayPalInit = false;
        m_bGooglePaymentInit = false;
        this.landscape = false;

        this.header = null;
        this.store = null;
        this.library = null;
        this.contentStore = null;
        this.downloadPopup = null;
        this.deletePopup = null;
        this.remoteService = null;
        this.conn = null;
        this.running = false;
        this.reading = false;
        this.purchasedIssue = null;
        this.waitDialog = null;
        this.billingManager = null;
        this.supplementView = null;
        this.infoPopup = null;
        this.subscriptionWebViewPopup = null;
        
        this.inhibateEvents = false;
        this.onTopView = null;
        this.context = context;
        
        // With splitting off, all pointers of a multi-touch gesture go to the one child that got
        // the first touch; the call needs API 11 or later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setMotionEventSplittingEnabled(false);
        try
        {
            // Moves files from the old content folder into the current one; any failure is logged
            // and construction carries on.
            MozzoFileProxy.moveDirContents(MozzoConsts.MOZZO_OLD_DIR, MozzoConsts.MOZZO_DIR);
        }
        catch (Exception e)
        {
            Log.e("MOZZO", "JSONException caught while moving files", e);
        }
        
        Intent intent = new Intent(context, RemoteService.class);
        // startService before bindService keeps the service running after unbinding, and
        // BIND_AUTO_CREATE creates it if needed. The proxy arrives later in
        // RemoteServiceConnection.onServiceConnected, so remoteService stays null until then.
        if(conn == null)
        {
            conn = new RemoteServiceConnection();
            context.startService(intent);
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
        
        gestureFilter = new MozzoGestureFilter((Activity)getContext(), this);
        
        // Only one billing backend is created: Google when ACTIVATE_GGL is set, otherwise Amazon
        // when ACTIVATE_AMAZON is set.
        if(GenericConsts.ACTIVATE_GGL)
        {
            billingManager = BillingManager.getSingletonInstance(getContext());
            billingManager.setBillingManagerCallback(billingManagerCallback);
        }
        else if(GenericConsts.ACTIVATE_AMAZON)
        {
            amazonBillingService = new AmazonBillingService(this, context);
        }
        
        if(initDefaultControllerViews)
        {
            header = new LibraryHeader(context, this,GenericConsts.KIOSQUE_MASTER);
            store = new LibraryStore(context, this);
            library = new Library(context, this);
            // Children are drawn in the order added, so the header, added last, is painted over
            // the store and library.
            addView(store);
            addView(library);
            addView(header);
        }
        
        // The content store is built only with the default views because it is wired into store
        // and library, which exist only then; otherwise contentStore stays null, which the update
        // thread checks for.
        if(initDefaultControllerViews)
        {
        	contentStore = new ContentStore(this, appId,isKiosqueMaster);
            contentStore.initialize(this, context);
            store.contentStore = contentStore;
            library.contentStore = contentStore;
        }
        
        // ViewGroups skip their own drawing by default; this lets onDraw run for the controller.
        setWillNotDraw(false);
        
        // Subclasses stop here and get neither the readiness poll nor the kiosque login.
        if(this.getClass() != LibraryController.class) return;
       
        
        // Wait until the content store is ready before the kiosque login
        Runnable r = new Runnable()
        {
        
        	public void run()
            {
                // Re-posts itself every 100 ms with no limit until the content store reports
                // ready.
                if(!contentStore.ready)
                    postDelayed(this, 100L);
                else
                {
                	
            			try 
                		{
                		    // The login runs only when the startup flag is set, and any exception
                		    // it throws is printed and dropped.
                		    if(GenericConsts.LAUNCH_KIOSQUE_AT_STARTUP){

                		        KiosqueLogger kiosqueLogger=new KiosqueLogger();
                		    
                		        kiosqueLogger.loginForKiosque(LibraryController.this,LibraryController.this.context);
                		    }
                        }
                    	catch (Exception e)
                    	{
                        	e.printStackTrace();
                    	}
                	}
            }
        };
        
        postDelayed(r, 100L);
    }

    /**
     * Stops any earlier update thread by clearing running and sleeping in 15 ms steps until it has
     * ended, then starts a new one. This blocks the caller for up to one loop pass of the old
     * thread.
     */
    public void startUpdateThread()
    {
        running = false;
        // The old thread nulls updateThread itself as it finishes, so this wait ends either by
        // that or by isAlive turning false.
        while(updateThread != null && updateThread.isAlive())
            try
            {
                Thread.sleep(15L);
            }
            catch(InterruptedException e) { }
        updateThread = new Thread()
        {

            // Copies the list into an array so the loop works on a snapshot. It holds LOCK_SERVICE
            // for the whole pass so remoteService cannot change mid-pass. An issue found
            // downloading on one pass and idle on the next is added to the library if its file is
            // on disk and up to date. For example, pass 1 finds isDownloading true and sets the
            // flag; pass 2 finds it false, so wasDownloading is true and the issue is added.
            private void checkDL(List<MozzoIssue> issues)
            {
                MozzoIssue vIssues[] = issues.toArray(new MozzoIssue[issues.size()]);
                synchronized(LOCK_SERVICE)
                {
                    for(MozzoIssue currentMozzoIssue : vIssues)
                    {
                        // && binds tighter than ||, so an issue qualifies if it is free, or owned
                        // with no payment pending, and it must also not already be in the library.
                        if(remoteService != null && (currentMozzoIssue.price == 0.0F || currentMozzoIssue.owned && !currentMozzoIssue.paymentInProgress) && !contentStore.libraryIssues.contains(currentMozzoIssue))
                            try
                            {
                                boolean wasDownloading = currentMozzoIssue.downloading;
                                if(remoteService.isDownloading(currentMozzoIssue.contentId))
                                {
                                    currentMozzoIssue.downloading = true;
                                    continue;
                                }
                                currentMozzoIssue.downloading = false;
                                if(wasDownloading && currentMozzoIssue.isOnHDAndUpToDate(getContext()))
                                    contentStore.addToLibrary(currentMozzoIssue);
                            }
                            catch(RemoteException e)
                            {
                                Log.e("MOZZO", "Remote exception caught while checking downloads", e);
                            }
                    }

                }
            }

            // Each pass checks regular, special and supplement issues, then redraws. It sleeps 150
            // ms once the store is ready and 15 ms before, so the ready state is picked up
            // quickly.
            public void run()
            {
                while(running)
                {
                    if(!reading)
                    {
                        if(contentStore != null && contentStore.ready)
                        {
                            checkDL(contentStore.storeIssues);
                            checkDL(contentStore.storeIssuesSpecial);
                            for(ArrayList<MozzoIssue> supplementIssues : contentStore.supplements.values())
                                checkDL(supplementIssues);
                        }
                        // Redraws run on every pass that is not reading, even before the content
                        // store is ready.
                        updateUIOnDownload();
                    }
                    try
                    {
                        if(contentStore != null && contentStore.ready)
                            Thread.sleep(150L);
                        else
                            Thread.sleep(15L);
                    }
                    catch(InterruptedException e)
                    {
                        Log.e("MOZZO", "Interrupted exception caught in the thread that updates the download status", e);
                    }
                }

                // Clearing the field lets the wait loop in startUpdateThread end.
                updateThread = null;
            }
        };
        running = true;
        updateThread.start();
    }

    /**
     * Uses postInvalidate because it is called from the update thread; it needs store, library and
     * header to exist, which holds only with the default views.
     */
    protected void updateUIOnDownload()
    {
        store.postInvalidate();
        library.postInvalidate();
        if(downloadPopup != null)
        {
            downloadPopup.panel.postInvalidate();
            downloadPopup.progressBarGeneral.postInvalidate();
            downloadPopup.progressBarUnit.postInvalidate();
        }
        if(supplementView != null)
            supplementView.postInvalidate();
        store.info.postInvalidate();
        header.postInvalidate();
    }

    public void initializeStore()
    {
        store.initialize();
    }

    /**
     * On the first layout with a real size, the first-launch flag is saved as false and, if either
     * side is under 480 px, a resolution warning is shown. A 320 by 480 screen, for example,
     * triggers it.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        SharedPreferences pref = getContext().getSharedPreferences(GenericConsts.APP_ID, 0);
        boolean firstLaunch = pref.getBoolean("FIRST_LAUNCH", true);
        if(getWidth() > 0 && getHeight() > 0 && firstLaunch)
        {
        	
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("FIRST_LAUNCH", false);
            editor.commit();
            if(getWidth() < 480 || getHeight() < 480)
                ((Activity)getContext()).showDialog(GenericConsts.RESOLUTION_WARNING);
            
            
           
        }
        
        if(onTopView != null)
            onTopView.layout(0, 0, getWidth(), getHeight());
        // Panels are placed only when the size changed. The header sits at the top over the store,
        // which also starts at 0. In landscape the library is a full-height strip on the right;
        // for example, r = 1280 with a library 300 wide puts the library at 980–1280 and the store
        // at 0–980. In portrait the library is a full-width band at the bottom.
        if(changed && header != null && library != null && store != null)
        {
            header.layout(0, 0, r, header.getMeasuredHeight());
            if(landscape)
            {
                library.layout(r - library.getMeasuredWidth(), 0, r, b);
                store.layout(0, 0, r - library.getMeasuredWidth(), b);
            } else
            {
                library.layout(0, b - library.getMeasuredHeight(), r, b);
                store.layout(0, 0, r, b - library.getMeasuredHeight());
            }
        }
        // Open overlays cover the controller's full bounds.
        if(downloadPopup != null)
            downloadPopup.layout(l, t, r, b);
        if(deletePopup != null)
            deletePopup.layout(l, t, r, b);
        if(supplementView != null)
            supplementView.layout(l, t, r, b);
        if(infoPopup != null)
            infoPopup.layout(l, t, r, b);
        postInvalidate();
    }

    /**
     * Sets landscape when width exceeds height, sizes the header, splits the remaining space
     * between library and store, and gives every open overlay the full size.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        
        if(onTopView != null){
            // onTopView is measured with the size from the last layout, getWidth and getHeight,
            // not with the w and h of this pass.
            onTopView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        }
        
        landscape = w > h;
        
        if(header != null)
        {
            int headerHeight;
            
            // A forced height of anything but -1 wins. Otherwise the height is a ratio of h,
            // clamped to the min and max; for example, h = 800 with a ratio of 0.1 gives 80 before
            // clamping.
            if(GenericConsts.FORCE_HEADER_HEIGHT != -1){
                    headerHeight = GenericConsts.FORCE_HEADER_HEIGHT;
            }
            else{
                
                    headerHeight = (int) (h * GenericConsts.RATIO_HEADER_HEIGHT);
                    // The max is checked first, and the min only when the value is not above the
                    // max.
                    if(headerHeight > GenericConsts.MAX_HEADER_HEIGHT){

                                headerHeight = GenericConsts.MAX_HEADER_HEIGHT;
                            }
                    else if(headerHeight < GenericConsts.MIN_HEADER_HEIGHT){

                                headerHeight = GenericConsts.MIN_HEADER_HEIGHT;
                            }

                    }

            int headerWidth = w ;
            header.landscape = landscape;
            header.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
        }
        
        int libraryWidth;
        int libraryHeight;
        // In landscape the library width comes from the force, ratio or clamp rules and its height
        // is h. In portrait its height comes from those rules and its width is w. The store takes
        // the rest; for example, w = 1280, h = 800 and a library 300 wide leave the store 980 by
        // 800.
        if(library != null && store != null)
        {
            if(landscape)
            {
                if(GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH != -1)
                    libraryWidth = GenericConsts.LANDSCAPE_FORCE_LIBRARY_WIDTH;
                else
                {
                    libraryWidth = (int) (w * GenericConsts.LANDSCAPE_RATIO_LIBRARY_WIDTH);
                    if(libraryWidth > GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH)
                        libraryWidth = GenericConsts.LANDSCAPE_MAX_LIBRARY_WIDTH;
                    else
                    if(libraryWidth < GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH)
                        libraryWidth = GenericConsts.LANDSCAPE_MIN_LIBRARY_WIDTH;
                }
                libraryHeight = h;
            } else
            {
                if(GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT != -1)
                    libraryHeight = GenericConsts.PORTRAIT_FORCE_LIBRARY_HEIGHT;
                else
                {
                    libraryHeight = (int) (h * GenericConsts.PORTRAIT_RATIO_LIBRARY_HEIGHT);
                    if(libraryHeight > GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT)
                        libraryHeight = GenericConsts.PORTRAIT_MAX_LIBRARY_HEIGHT;
                    else
                    if(libraryHeight < GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT)
                        libraryHeight = GenericConsts.PORTRAIT_MIN_LIBRARY_HEIGHT;
                }
                libraryWidth = w;
            }
            library.landscape = landscape;
            // getHeight is the header's height from the last layout, so it is 0 before the first
            // one. This line requires header to be non-null whenever library and store are.
            library.headerHeight = header.getHeight();
            library.measure(MeasureSpec.makeMeasureSpec(libraryWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(libraryHeight, MeasureSpec.EXACTLY));
            int storeWidth;
            int storeHeight;
            if(landscape)
            {
                storeWidth = w - libraryWidth;
                storeHeight = h;
            } else
            {
                storeWidth = w;
                storeHeight = h - libraryHeight;
            }
            store.landscape = landscape;
            store.measure(MeasureSpec.makeMeasureSpec(storeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(storeHeight, MeasureSpec.EXACTLY));
        }
        if(downloadPopup != null)
            downloadPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        if(deletePopup != null)
            deletePopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        if(supplementView != null)
            supplementView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        if(infoPopup != null)
            infoPopup.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        
    }

    /**
     * Called once the content store has finished loading, so the store panel can build its items
     * from it.
     */
    public void contentStoreInitialized()
    {
        store.initialize();
        store.postInvalidate();
    }

    /**
     * A download or delete popup swallows the swipe; otherwise the info popup, then the supplement
     * view, takes it. Failing those it goes to the store, and then to the library, by where the
     * swipe started. Where store and library overlap, the store wins because it is tested first.
     */
    public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY)
    {
        if(inhibateEvents)
            return;
        if(downloadPopup != null || deletePopup != null)
            return;
        if(infoPopup != null)
        {
            infoPopup.onSwipe(direction, startX, startY, velocityX, velocityY);
            return;
        }
        if(supplementView != null)
        {
            supplementView.onSwipe(direction, startX, startY, velocityX, velocityY);
            return;
        }
        if(store.isOver(startX, startY, true))
            store.onSwipe(direction, velocityX, velocityY);
        else
        if(library.isOver(startX, startY))
            library.onSwipe(direction, velocityX, velocityY);
    }

    /**
     * A double tap only stops a running scroll, and any open overlay blocks it.
     */
    public void onDoubleTap(float x, float y)
    {
        if(inhibateEvents)
            return;
        if(downloadPopup != null || deletePopup != null || supplementView != null || infoPopup != null)
            return;
        if(store.isOver(x, y, true))
        {
            if(store.scrolling)
                store.stopScrolling();
        } else
        if(library.isOver(x, y))
        {
            if(library.scrolling)
                library.stopScrolling();
        }
    }

    /**
     * Pinch gestures are ignored.
     */
    public void onScale(float x, float y, float scale)
    {
    }

    /**
     * Uses the same routing order as onSwipe, hit-testing at the scroll's start point.
     */
    public void onScroll(float deltaX, float deltaY, float startX, float startY)
    {
        if(inhibateEvents)
            return;
        if(downloadPopup != null || deletePopup != null)
            return;
        if(infoPopup != null)
        {
            infoPopup.onScroll(deltaX, deltaY, startX, startY);
            return;
        }
        if(supplementView != null)
        {
            supplementView.onScroll(deltaX, deltaY, startX, startY);
            return;
        }
        if(store.isOver(startX, startY, true))
            store.onScroll(deltaX, deltaY);
        else
        if(library.isOver(startX, startY))
            library.onScroll(deltaX, deltaY);
    }

    /**
     * A tap on a panel that is scrolling only stops the scroll; only a tap on a still panel
     * reaches its onSingleTap.
     */
    public void onSingleTap(float x, float y)
    {
        if(inhibateEvents)
            return;
        if(downloadPopup != null || deletePopup != null)
            return;
        if(infoPopup != null)
        {
            infoPopup.onSingleTap(x, y);
            return;
        }
        if(supplementView != null)
        {
            supplementView.onSingleTap(x, y);
            return;
        }
        if(store.isOver(x, y, true))
        {
            if(store.scrolling)
                store.stopScrolling();
            else
                store.onSingleTap(x, y);
        } else
        if(library.isOver(x, y))
        {
            if(library.scrolling)
                library.stopScrolling();
            else
                library.onSingleTap(x, y);
        }
    }

    /**
     * Unlike the other handlers, the info and supplement overlays do not return early here, so
     * both panels also stop any scroll on finger lift.
     */
    public synchronized void onTouchUp()
    {
        if(inhibateEvents)
            return;
        if(downloadPopup != null || deletePopup != null)
            return;
        if(infoPopup != null)
            infoPopup.onTouchUp();
        if(supplementView != null)
            supplementView.onTouchUp();
        if(store.scrolling)
            store.stopScrolling();
        if(library.scrolling)
            library.stopScrolling();
    }

    /**
     * Cancels the running animation of the panel under the finger. If the panel is away from its
     * rest shift, it is marked as scrolling, so a following single tap only stops it instead of
     * selecting an item.
     */
    public synchronized void onTouchDown(float x, float y)
    {
        if(inhibateEvents)
            return;
        if(downloadPopup != null || deletePopup != null || supplementView != null || infoPopup != null)
            return;
        if(store.isOver(x, y, true))
        {
            store.clearAnimation();
            store.setAnimation(null);
            store.animating = false;
            if(store.shiftX != 0)
                store.scrolling = true;
        } else
        if(library.isOver(x, y))
        {
            library.clearAnimation();
            library.setAnimation(null);
            library.animating = false;
            if(library.shift != 0)
                library.scrolling = true;
        }
    }

    /**
     * Dismisses and forgets the progress dialog shown when an issue is launched, if there is one.
     */
    private void closeWaitDialog()
    {
        if(waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Closes any wait dialog. If the issue's payment is still pending, it posts the not-confirmed
     * dialog to the UI thread and returns true; otherwise it returns false.
     */
    boolean paymentNotValidated(MozzoIssue issue)
    {
        closeWaitDialog();
        if(issue.paymentInProgress)
        {
            post(new Runnable() {

                public void run()
                {
                    ((Activity)getContext()).showDialog(GenericConsts.DIAG_PAYMENT_NOT_CONFIRMED);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Returns quietly for a paid issue that is not owned. Under LOCK_SERVICE it sends analytics,
     * asks the service to download unless it already is, and sets the issue's downloading flag. A
     * missing service or a RemoteException leads to an error dialog; otherwise the download popup
     * is shown if the network is online.
     */
    public void downloadIssue(final MozzoIssue issue)
    {
        if(!issue.owned && issue.price != 0.0F)
            return;
        boolean noService = false;
        synchronized(LOCK_SERVICE)
        {
            if(remoteService != null)
            {
                if(MozzoConsts.ENABLE_FLURRY)
                {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("contentName", issue.name);
                    data.put("contentDate", issue.publicationDate);
                    FlurryAgent.onEvent("downloadContent", data);
                }
                if(MozzoConsts.XITI_IS_ACTIVATED)
                {
                    ATParams tag = new ATParams();
                    tag.setPage(issue.name + "_download");
                    tag.xt_sendTag();
                }
                // isEmpty needs FLURRY_APP_KEY to be non-null; the true argument logs a timed
                // event.
                if(!MozzoConsts.FLURRY_APP_KEY.isEmpty())
                {
                    Map eventData = new HashMap();
                    eventData.put("Titre", issue.name);
                    
                    FlurryAgent.logEvent("Download", eventData, true);
                    
                }
                // Ping the audience measurement URL for this download, on a thread of its own as
                // downloadIssue may run on the UI thread
                if(!TextUtils.equals(GenericConsts.OJD_URL_Android,"") || !TextUtils.equals(GenericConsts.OJD_URL_Amazon,""))
                {
                    new Thread() { public void run() {
                    HttpClient httpclient = new DefaultHttpClient(); 
                            try {
                            	URI ojd_uri;
                            	
                            	// The Android URL is used whenever it is set, and the Amazon one
                            	// only when it is not.
                            	if(!TextUtils.equals(GenericConsts.OJD_URL_Android, ""))
                            		{
                            	    // Appends the content id and the publication date with its
                            	    // hyphens removed, so a date is sent as digits only.
                            	    ojd_uri = new URI(GenericConsts.OJD_URL_Android+"&cible="+ issue.contentId+"&n="+issue.publicationDate.replaceAll("-", ""));
                            		}
                            	else
                            	{
                                    ojd_uri = new URI(GenericConsts.OJD_URL_Amazon+"&cible="+ issue.contentId+"&n="+issue.publicationDate.replaceAll("-", ""));
                            	}
                            	
                            	
                               HttpGet hg = new HttpGet();
                               hg.setURI(ojd_uri);
                       
                               HttpResponse hr = httpclient.execute(hg);
                      
                               hr.getStatusLine().getStatusCode();
                            } catch (URISyntaxException e1) {
                                    e1.printStackTrace();
                            } catch (ClientProtocolException e) {
                                    e.printStackTrace();
                            } catch (IOException e) {
                                    e.printStackTrace();
                            }
                    } }.start();
                }
                try
                {
                    // No new request is made if the service is already fetching this content, but
                    // the downloading flag is still set below.
                    if(!remoteService.isDownloading(issue.contentId))
                    {
                        remoteService.setDir(MozzoConsts.MOZZO_DIR);
                        String domain;
                        // Reader devices fetch from a fixed public domain instead of the issue's
                        // own domain.
                        if(contentStore.isMozzoReaderDevice)
                            domain = "http://media.example/MozzoMagV2/Contents/Publics/";
                        else
                            domain = issue.domain;
                        // When an override folder is set, the service is told to save there.
                        if(MozzoFileProxy.overloadedDir != null)
                            remoteService.downloadWithDir(issue.contentId, MozzoFileProxy.overloadedDir, domain, contentStore.isMozzoReaderDevice);
                        else
                            remoteService.download(issue.contentId, domain, contentStore.isMozzoReaderDevice);
                    }
                    issue.downloading = true;
                }
                catch(RemoteException e)
                {
                    Log.e("MOZZO", "Remote exception caught while telling service to download issue", e);
                    noService = true;
                }
            } else
            {
                noService = true;
            }
        }
        // The dialog is posted because downloadIssue can run off the UI thread, for example from
        // the billing callback.
        if(noService)
        {
            post(new Runnable() {

                public void run()
                {
                    ((Activity)getContext()).showDialog(GenericConsts.DIAG_ERROR_GETTING_DOWNLOAD_SERVICE);
                }
            });
            return;
        } else
        {
        	// Check that the network is available before showing the download popup
           ((Activity)getContext()).runOnUiThread(new Runnable() {
        	   
    			@Override
    			public void run() {

    		    if (Utils.isNetworkOnline(context))
    			{
	                // While downloadPopup is set, the gesture handlers ignore all input until
	                // closeDownloadPopup clears it.
	                downloadPopup = new DownloadPopup(getContext(), issue, LibraryController.this,true);
	                addView(downloadPopup);
	            
    			} else 
    			{
                    ((Activity)getContext()).showDialog(GenericConsts.DIAG_NO_NETWORK);
    			}
    			}
    		});
       
        
            return;
        }
    }

    /**
     * Removes the popup, stops its update thread and clears the field, so gestures reach the
     * panels again.
     */
    public synchronized void closeDownloadPopup()
    {
        if(downloadPopup != null)
        {
            removeView(downloadPopup);
            downloadPopup.stopUpdateThread();
            downloadPopup = null;
        }
    }

    /**
     * Tells the service this client is leaving. Any exception, including one from a service never
     * connected, is logged.
     */
    public void close()
    {
        synchronized(LOCK_SERVICE)
        {
            try
            {
                remoteService.clientConnected(false);
            }
            catch(Exception e)
            {
                Log.e("MOZZO", "Remote exception caught while disconnecting from the download service (while closing controller)", e);
            }
        }
    }

    /**
     * Runs a GetFileInfoThread and blocks the calling thread, polling every 100 ms until it ends,
     * then returns its result, which may be null or empty.
     */
    private HashMap<String, String> getFileInfo(String contentId)
    {
        GetFileInfoThread gfit = new GetFileInfoThread();
        gfit.adhoc = contentStore.isMozzoReaderDevice;
        gfit.contentId = contentId;
        gfit.start();
        while(gfit.isAlive())
        {
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception e) { }
        }
        return gfit.result;
    }

    /**
     * Opens the issue when the local copy matches the server's file info, and downloads it
     * otherwise. A download is needed when the stored MZ date differs from the server's, when the
     * .mz file is missing or its length differs from MZLENGTH, or, if the server gives an IA date,
     * when the stored one differs or published.json is empty. Null or empty file info skips every
     * check and opens the issue directly.
     */
    public void readIssue(final MozzoIssue issue)
    {
        if(issue == null)
            return;
        HashMap<String, String> fileInfo = getFileInfo(issue.contentId);
        boolean needDL = false;
        if(fileInfo != null && !fileInfo.isEmpty())
        {
            MozzoDatabase.init(getContext().getApplicationContext());
            Cursor c = MozzoDatabase.selectIfExists("FCCS_FileInfos", new String[] {
                "MZDate", "IADate"
            }, "ContentID = " + DatabaseUtils.sqlEscapeString(issue.contentId), null, null, null, null, true);
            // These defaults stay in place when the table has no row for this content id.
            String oldMZDate = "";
            String oldIADate = "";
            if(c != null)
            {
                if(c.moveToFirst())
                {
                    oldMZDate = c.getString(c.getColumnIndex("MZDate"));
                    oldIADate = c.getString(c.getColumnIndex("IADate"));
                }
                c.close();
            }
            String iaDate = fileInfo.get("IADATE");
            if(oldMZDate == null || !oldMZDate.equals(fileInfo.get("MZDATE")))
                needDL = true;
            Log.e(oldMZDate, fileInfo.get("MZDATE"));
            File f = MozzoFileProxy.getFile(issue.contentId + ".mz");
            // For example, a 1000-byte local file against an MZLENGTH of 1024 forces a download.
            // parseLong throws if MZLENGTH is absent or not numeric.
            if(f == null || f.length() != Long.parseLong(fileInfo.get("MZLENGTH")))
                needDL = true;
            if(iaDate != null && iaDate.length() > 0)
            {
                if(oldIADate == null || !oldIADate.equals(iaDate))
                    needDL = true;
                File meta = MozzoFileProxy.getFile(issue.contentId + "/published.json");
                if(meta.length() == 0L)
                    needDL = true;
            }
        }
        if(needDL)
        {
            downloadIssue(issue);
        } else
        {
            // The static flag stops a second reader from being launched while one is active; it is
            // set before the launch thread starts.
            if(ReadIssueActivity.IS_READER_ACTIVITY_ACTIVE)
                return;
            ReadIssueActivity.IS_READER_ACTIVITY_ACTIVE = true;
            // The progress dialog stays up until closeWaitDialog dismisses it.
            waitDialog = ProgressDialog.show(getContext(), "", GenericConsts.LAUNCHING_ISSUE, true);
            if(MozzoConsts.XITI_IS_ACTIVATED)
            {
                ATParams tag = new ATParams();
                tag.setPage(issue.name + "_lecture");
                tag.xt_sendTag();
            }
            if(!MozzoConsts.FLURRY_APP_KEY.isEmpty())
            {
                Map eventData = new HashMap();
                eventData.put("Titre", issue.name);
                
                FlurryAgent.logEvent("Lecture", eventData, true);
                
            }
            // The reader gets the issue's fields as string extras, with slide mode as its number
            // and scroll mode as "1" or "0". Request code 2 returns the reader's result to the
            // hosting activity.
            Thread t = new Thread() {

                public void run()
                {
                    if(MozzoConsts.ENABLE_FLURRY)
                    {
                        HashMap<String, String> data = new HashMap<String, String>();
                        data.put("contentName", issue.name);
                        data.put("contentDate", issue.publicationDate);
                        FlurryAgent.onEvent("readContent", data);
                    }
                    Intent intent = new Intent(getContext(), ReadIssueActivity.class);
                    Bundle extra = new Bundle();
                    extra.putString("CONTENT_ID", issue.contentId);
                    extra.putString("DOMAIN", issue.domain);
                    extra.putString("NAME", issue.name);
                    extra.putString("PUBDATE", issue.publicationDate);
                    extra.putString("SLIDEMODE", String.valueOf(issue.slideMode));
                    extra.putString("SCROLLMODE", issue.scrollMode ? "1" : "0");
                    intent.putExtras(extra);
                    ((Activity)getContext()).startActivityForResult(intent, 2);
                }
            };
            t.start();
        }
    }

    /**
     * The delete popup blocks gestures until closeDeletePopup removes it.
     */
    public void deleteIssue(MozzoIssue issue)
    {
        deletePopup = new DeletePopup(getContext(), issue, this);
        addView(deletePopup);
        library.postInvalidate();
    }

    /**
     * Records the issue as purchasedIssue and returns true only when a payment flow was started. A
     * free issue is just marked owned; a paid issue that is neither owned nor subscribed starts
     * payment; any other issue returns false.
     */
    public boolean buyIssue(MozzoIssue issue)
    {
        purchasedIssue = issue;
        
        if(issue.price == 0.0f) {
            issue.owned = true;
            issue.paymentInProgress = false;
            return false;
        } else {
            if(!issue.owned && !issue.subscribed) {
                purchasedIssue = issue;
                choosePaymentType();
                return true;
            }
        }
        
        return false;
    }

    /**
     * While supplementView is set, swipes, scrolls and taps go to it instead of the panels.
     */
    public void showSupplement(MozzoIssue issue)
    {
        supplementView = new SupplementView(getContext(), this, issue);
        addView(supplementView);
    }

    public void closeSupplement()
    {
        if(supplementView != null)
        {
            removeView(supplementView);
            supplementView = null;
        }
    }
    
    /**
     * Only one info popup exists at a time; bringing it to the front draws it above the panels and
     * any other overlay.
     */
    public void showInfo(){
    	if(infoPopup == null){
    		infoPopup = new InfoPopup(getContext(), this);
    		addView(infoPopup);
    		
    		bringChildToFront(infoPopup);
    	}
    }
    
    public void closeInfoPopup(){
    	if(infoPopup != null){
    		removeView(infoPopup);
    		infoPopup = null;
    	}
    }
    
    /**
     * Turns the binder into the service proxy under the lock and tells the service a client is
     * connected. On disconnect the proxy is cleared, so downloadIssue shows its error dialog and
     * checkDL skips its work until it reconnects.
     */
    class RemoteServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            synchronized(LOCK_SERVICE)
            {
                remoteService = IRemoteService.Stub.asInterface(boundService);
                try
                {
                    remoteService.clientConnected(true);
                }
                catch(RemoteException e)
                {
                    Log.e("MOZZO", "Remote exception caught on connecting to the download service", e);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            synchronized(LOCK_SERVICE)
            {
                remoteService = null;
            }
        }

    }

    public void closeDeletePopup()
    {
        if(deletePopup != null)
        {
            removeView(deletePopup);
            deletePopup = null;
        }
    }

    /**
     * Amazon is tried first, then Google; with neither flag set, nothing happens.
     */
    private void choosePaymentType()
    {
        if(GenericConsts.ACTIVATE_AMAZON) {
            amazonPayment(purchasedIssue);
        } else if(GenericConsts.ACTIVATE_GGL) {
            googlePayment(purchasedIssue);
        }
    }
    
    /**
     * The issue is handed to the Amazon service before the request, so its later callback knows
     * which issue was bought.
     */
    private void amazonPayment(MozzoIssue issue) {
        amazonBillingService.setMozzoIssue(issue);
        amazonBillingService.purchaseRequest(issue.productId);
    }
    
    private void googlePayment(MozzoIssue issue)
    {
        // The purchase flow runs in this controller's activity and its result comes back here
        billingManager = BillingManager.getSingletonInstance(getContext());
        billingManager.setBillingManagerCallback(billingManagerCallback);
        billingManager.buyIssue(issue.productId);
    }

    /**
     * A failed Google transaction does nothing, so purchasedIssue stays set.
     */
    private BillingManager.BillingManagerCallback billingManagerCallback = new BillingManager.BillingManagerCallback()
    {

        public void transactionFinishedWithFailure()
        {
            
        }

        // Marks the issue owned, records its content id locally with State 0 if no row exists yet,
        // registers the purchase with the server in the background, and starts the download.
        public void inAppFinishedWithSuccess(Purchase purchase)
        {
            purchasedIssue.owned = true;
            purchasedIssue.paymentInProgress = false;
            
            // store order in db
            MozzoDatabase.init(getContext().getApplicationContext());
            Cursor c = null;
            if((c = MozzoDatabase.selectIfExists("MozzoGGLContent", new String[] { "ContentID" }, "ContentID = " + DatabaseUtils.sqlEscapeString(purchasedIssue.contentId), null, null, null, null, true)) == null) {
                if(!purchasedIssue.paymentInProgress)
                    MozzoDatabase.insert("INSERT INTO MozzoGGLContent (ContentID, State) VALUES (" + DatabaseUtils.sqlEscapeString(purchasedIssue.contentId) + ", '" + 0 + "')");
            }

            if(c != null)
                c.close();
            
            // Captured in a final local because purchasedIssue is cleared below, possibly before
            // the background task runs.
            final MozzoIssue registeredIssue = purchasedIssue;
            AsyncTask<Void, Void, Void> registerPurchaseInServer = new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params)
                {
                    // Server registration and validation run off the UI thread, and only when a
                    // purchase object was passed.
                    if(purchase != null) {
                        contentStore.purchasedIssueGGL(registeredIssue, "", 1, LibraryController.this);
                        contentStore.validatePurchase(purchase.getSku(), purchase.getOrderId(), purchase.getToken());
                    }
                    return null;
                }
                
            };
            
            registerPurchaseInServer.execute();

            // The issue is now owned, so downloadIssue's ownership check lets it through.
            downloadIssue(purchasedIssue);
            purchasedIssue = null;
        }
    };

    /**
     * Marks the store as subscribed, passes the subscription terms to the content store, and posts
     * a relayout and redraw to the UI thread.
     */
    public void unlockSubscription(String startDate, String endDate, String specialIssues, ArrayList<String> issues, ArrayList<ArrayList<String>> periods)
    {
        store.setSubscription(true);
        contentStore.unlockSubscription(startDate, endDate, specialIssues, issues, periods);
        post(new Runnable() {

            public void run()
            {
                requestLayout();
                postInvalidate();
            }
        });
    }

    /**
     * Undoes unlockSubscription in the same order, again refreshing on the UI thread.
     */
    public void lockSubscription()
    {
        store.setSubscription(false);
        contentStore.lockSubscription();
        post(new Runnable() {

            public void run()
            {
                requestLayout();
                postInvalidate();
            }
        });
    }
    private Dialog alertDialog;

    @Override
    public View getView()
    {
        // The controller is itself the view that the content store works with.
        return this;
    }

    @Override
    public IRemoteService getRemoteService()
    {
        // Stays null until the service connects, and again after it disconnects.
        return remoteService;
    }

}
