/*
 * Shows the app's single drawing surface full screen in landscape, with an ad banner laid over its
 * bottom edge, and reports start, stop and failures to the analytics tracker. onCreate builds the
 * surface, gives it the screen density, puts it in a FrameLayout and then calls createAd, which
 * adds the banner to that same layout, so createAd needs mLayout to be set first. The menu is
 * suppressed twice: no options menu is created, and the menu key is consumed.
 */
package com.fennevo.harmodire;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity {

    private FrameLayout mLayout;
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private AdView adView;
    private boolean showAds = true;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The outer catch only guards the inner handler: if reporting the exception or showing the
        // toast throws, the message is printed instead.
        try {
            try{
                //set screen to landscape
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                //Remove title bar
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // The orientation and title-bar requests come before setContentView below, because
                // window features can only be requested before content is set.
                SurfaceMainView mainView = new SurfaceMainView(this);
                DisplayMetrics metrics=new DisplayMetrics();
                // Without a display to query, the density falls back to 160 dpi, Android's
                // baseline density.
                if(getWindowManager()==null|| getWindowManager().getDefaultDisplay()==null){
                    //default dpi 160
                    mainView.SetDIP(160);
                }else{
                    //get dpi
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    int dpi=metrics.densityDpi;
                    mainView.SetDIP(dpi);
                }

                mLayout = new FrameLayout(this);
                mLayout.addView(mainView);

                setContentView(mLayout);

                createAd();
            }catch(Exception ex){
                EasyTracker.getTracker().sendException("onCreate()", ex, true);
                Toast.makeText(this, "Something wrong!", Toast.LENGTH_LONG).show();
            }
        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private void createAd(){

        // The null check makes a second call do nothing, so the banner is created and added once
        // per activity instance.
        if (adView == null) {
            try {

            adView = new AdView(this);
            adView.setAdUnitId(AD_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);

            // The listener only logs each ad event and changes nothing else.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode){
                    System.out.printf("AdFailed: %d\n", errorCode);
                }
                @Override
                public void onAdLoaded(){
                    System.out.println("OnAdLoaded");
                }
                @Override
                public void onAdOpened(){
                    System.out.println("OnAdOpened");
                }
                @Override
                public void onAdClosed(){
                    System.out.println("OnAdClosed");
                }
                @Override
                public void onAdLeftApplication(){
                    System.out.println("OnAdLeftAppliction");
                }
            });

            // Add the AdView at the bottom of the layout
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
            // Because FrameLayout stacks its children, the banner is drawn over the bottom of the
            // surface rather than shrinking it.
            mLayout.addView(adView, params);

            //delay loading
            new Handler().post(new Runnable(){
                // The Runnable is posted to the main thread's queue, so loading starts only after
                // onCreate has returned; any failure to load is swallowed.
                public void run(){
                    try{
                        AdRequest req = new AdRequest.Builder().build();
                        adView.loadAd(req);
                    }catch (Exception ex){}
                }
            });

            } catch (Exception ex) {
                // Reporting can fail too, so it has its own catch, and the ad failure still ends
                // with a printed message.
                try {
                    EasyTracker.getTracker().sendException("createAd()", ex, true);
                } catch (Exception ext) {
                    System.out.println(ext.getMessage());
                }
                System.out.println("Ad error");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Starts the tracker's activity session, which onStop ends; a failure in either is
            // reported rather than thrown.
            EasyTracker.getInstance().activityStart(this);
        }catch(Exception ex){
            try {
                EasyTracker.getTracker().sendException("OnStart()", ex, true);
            }catch(Exception ext){
                System.out.println(ext.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            EasyTracker.getInstance().activityStop(this);
        }catch(Exception ex){
            try {
                EasyTracker.getTracker().sendException("OnStop()", ex, true);
            }catch(Exception ext){
                System.out.println(ext.getMessage());
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the menu key keeps it from opening anything; every other key gets the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }

    }
}
