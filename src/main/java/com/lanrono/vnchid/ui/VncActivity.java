/*
 * Hosts the remote-desktop screen: onCreate reads display metrics into the static SCREEN_* fields,
 * inflates the canvas layout and initializes the canvas, InputData, PointerTask, touchpad,
 * touchmouse and key view against the shared Session, finishing the activity if any of those steps
 * throws. The usemouse flag in the "input" preferences picks whether the touchmouse or the
 * touchpad stays visible, and the menu both switches it and saves the choice. onStop pauses canvas
 * repaints and saves input prefs, onRestart resumes repaints, and both skip this work when no
 * Session exists. Back and the home button lead to an end-session dialog unless data.g_back_rc
 * turns Back into a right click at the cursor.
 */
package com.lanrono.vnchid.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lanrono.vnchid.Session;
import com.lanrono.vnchid.Utils;
import com.lanrono.vnchid.input.InputData;
import com.lanrono.vnchid.input.KeyView;
import com.lanrono.vnchid.input.PointerTask;
import com.lanrono.vnchid.input.Touchmouse;
import com.lanrono.vnchid.input.Touchpad;

import java.util.HashMap;
import java.util.Map;

public class VncActivity extends SherlockActivity {
    /**
     * Overwritten in onCreate from the default display, so the initial values hold only until
     * then; being static they can be read without a reference to this activity.
     */
    public static float SCREEN_DPI = 1.f;
    public static int SCREEN_WIDTH = 600;
    public static int SCREEN_HEIGHT = 1200;
    public AdView adView;
    public VncCanvas canvas;
    public InputData data;
    public KeyView keyview;
    public Touchmouse touchmouse;
    public Touchpad touchpad;
    public ActionBar actionbar;
    public PointerTask task;
    public MenuItem inputmenu;
    /**
     * Set only after every init step in onCreate succeeds; VncCanvas.onSizeChanged checks it
     * before touching task, which is still null during an early layout pass.
     */
    public boolean isVncReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //check if instance exists
        if (Session.getInstance(false) == null){
            // CLEAR_TOP drops any activities above an existing MainActivity in the task instead of
            // stacking a new copy on top.
            Intent i = new Intent(this,MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }

        //overlay action bar and hide status bar
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // The overlay feature is requested just above, ahead of setContentView, because window
        // features can only be requested before content is set; FULLSCREEN hides the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Raw pixel size and density scale of the default display, for example density 2.0 on a
        // 1080x1920 screen, stored before the input views are initialized.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        SCREEN_DPI = dm.density;
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;

        setContentView(R.layout.canvas);

        //adjust action bar
        actionbar = getSherlock().getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_dark_holo));

        //get all layout resources
        canvas = (VncCanvas)findViewById(R.id.vncCanvas1);
        touchpad = (Touchpad)findViewById(R.id.touchpad1);
        touchmouse = (Touchmouse)findViewById(R.id.touchmouse1);
        keyview = (KeyView)findViewById(R.id.keyView1);

        //new admob
        adView = (AdView) findViewById(R.id.adView);
        // GONE hides the ad and takes no layout space, even though an ad request is still loaded
        // at the end of onCreate.
        adView.setVisibility(View.GONE);

        // canvas.init reads the Session and sets the action bar title, so actionbar must already
        // be assigned. Any exception, such as the null Session dereferenced inside canvas.init,
        // finishes the activity and leaves isVncReady false.
        try{
            //initialization
            canvas.init();
            data = new InputData(this);
            task = new PointerTask(this);
            touchpad.init();
            touchmouse.init();
            keyview.init();
            //signal completion to prevent crash
            isVncReady = true;
        }catch(Exception e){
            finish();
        }

        //show welcome message
        SharedPreferences appPreferences = getSharedPreferences("input", MODE_PRIVATE);
        // welcome3 defaults to true, so the dialog appears on every start until "Dont show again"
        // stores false.
        if(appPreferences.getBoolean("welcome3", true)){
            showWelcomeDialog();
        }

        //new admob
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Item 0 of the inflated menu holds the input submenu; with usemouse set (the default) its
     * item 0 is checked and the touchpad is hidden, otherwise item 1 is checked and the touchmouse
     * is hidden, so exactly one input view stays visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //display action bar menu
        getSupportMenuInflater().inflate(R.menu.vnc, menu);
        inputmenu = menu.getItem(0);

        //getInstance setting
        SharedPreferences appPreferences = getSharedPreferences("input", MODE_PRIVATE);
        if(appPreferences.getBoolean("usemouse", true)){
            inputmenu.getSubMenu().getItem(0).setChecked(true);
            inputmenu.getSubMenu().getItem(1).setChecked(false);
            touchpad.setVisibility(View.INVISIBLE);
        }
        else{
            inputmenu.getSubMenu().getItem(0).setChecked(false);
            inputmenu.getSubMenu().getItem(1).setChecked(true);
            touchmouse.setVisibility(View.INVISIBLE);
        }

        return true;
    }

    /**
     * The mouse and touchpad entries swap visibility and persist usemouse with a synchronous
     * commit so onCreateOptionsMenu restores the same choice next time. Settings opens
     * PrefActivity with request code 0, which onActivityResult matches. Home shows the end-session
     * dialog and returns false without calling super.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent i;
        switch(item.getItemId()){
            case R.id.menu_mouse:
                touchpad.setVisibility(View.INVISIBLE);
                touchmouse.setVisibility(View.VISIBLE);
                SharedPreferences appPreferences = getSharedPreferences("input", MODE_PRIVATE);
                SharedPreferences.Editor edit = appPreferences.edit();
                edit.putBoolean("usemouse", true);
                edit.commit();
                break;
            case R.id.menu_touchpad:
                touchpad.setVisibility(View.VISIBLE);
                touchmouse.setVisibility(View.INVISIBLE);
                appPreferences = getSharedPreferences("input", MODE_PRIVATE);
                edit = appPreferences.edit();
                edit.putBoolean("usemouse", false);
                edit.commit();
                break;
            case R.id.menu_settings:
                i = new Intent(this, PrefActivity.class);
                startActivityForResult(i,0);
                break;
            case android.R.id.home:
                showEndSessionDialog();
                return false;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        return super.onMenuItemSelected(featureId, item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Code 0 is the PrefActivity launch; its values are read from the default shared
        // preferences, not the "input" store, and pushed into InputData.
        if(requestCode == 0){
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            data.updatePreferences(pref);
        }
    }

    /**
     * API 11 up to but not including 19 gets the swipe-down-then-up wording for the keyboard,
     * every other level gets the swipe-up wording. The dialog is not cancelable, so one of the two
     * buttons must be pressed to close it.
     */
    private void showWelcomeDialog(){

        String welcomeMsg = "Swipe down from top screen for menu " +
                "(Tap help for more gesture control)\n\n";

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            welcomeMsg += "Swipe down to bottom screen then swipe up for keyboard.\n";
        }
        else{
            welcomeMsg += "Swipe up from bottom screen for keys ";
        }

        welcomeMsg += "(Swipe higher to switch to different keyboard type)";


        AlertDialog.Builder builder = new AlertDialog.Builder(VncActivity.this);
        builder.setTitle("Welcome");
        builder.setMessage(welcomeMsg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Dont show again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences appPreferences = getSharedPreferences("input", MODE_PRIVATE);
                SharedPreferences.Editor edit = appPreferences.edit();
                edit.putBoolean("welcome3", false);
                edit.commit();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Yes dismisses and finishes the activity; Cancel only dismisses. Reached from both the home
     * button and Back.
     */
    private void showEndSessionDialog(){
        new AlertDialog.Builder(this)
                .setMessage("End session?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }


    /**
     * super is never called, so Back never finishes the activity directly: with data.g_back_rc set
     * it sends a right click at data.cursorX and data.cursorY through PointerTask, otherwise it
     * asks through the end-session dialog.
     */
    public void onBackPressed() {
        if(data.g_back_rc){
            //send right mouse click instead of leaving
            task.rightclick(data.cursorX, data.cursorY);
        }
        else{
            //show end session dialog
            showEndSessionDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.SetSegment(this);

        // getExtras returns null when the intent carries no extras, and the Session can be null;
        // either case throws inside this block and the exception is ignored.
        try {
            Boolean isPremium = getIntent().getExtras().getBoolean("isPremium", false);
            Map<String, String> params = new HashMap<String, String>();
            params.put("Premium_user", "" + isPremium);
            params.put("Server_type", Session.getInstance(false).getConnectionInfo());
        } catch (Exception x) {
        }
    }

    /**
     * Returns early with no Session, since the canvas and input views may not have been
     * initialized then. VncCanvas is an ImageView, not a ViewGroup, so unbindDrawables on it only
     * clears its background callback and removes no children.
     */
    @Override
    protected void onStop() {
        //unbind all components

        //skip cleanup when no session exists
        if(Session.getInstance(false)==null){
            super.onStop();
            return;
        }
        //disable vnc canvas redraw before unbinding view
        canvas.disableRepaints();
        //savePrefs for touchpad and touchmouse
        touchmouse.savePrefs();
        touchpad.savePrefs();
        //clean up
        unbindDrawables(findViewById(R.id.vncCanvas1));
        System.gc();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        // onRestart follows only a prior onStop, so this re-enables what onStop disabled, and it
        // skips the canvas for the same no-Session case.
        if(Session.getInstance(false)==null){
            super.onRestart();
            return;
        }

        //enable vnc canvas redraw when the activity comes back
        canvas.enableRepaints();
        super.onRestart();
    }



    /**
     * Depth first: clears each background drawable's callback so it no longer points back at its
     * view, recursing into all children before removeAllViews empties the group. A non-group view
     * stays attached; its parent's removeAllViews detaches it.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public void onLowMemory() {
        final VncActivity activity = this;
        // run() is called directly on the anonymous Runnable, so the disconnect and the message
        // happen synchronously on the calling thread before super.onLowMemory.
        new Runnable() {
            public void run() {
                //disconnect vnc
                if(Session.getInstance(false)!=null){
                    Session.getInstance(false).closeConnection();
                }
                //show message
                Utils.showErrorMessage(activity, "Device memory low. \nTry closing others apps");
            }
        }.run();

        super.onLowMemory();
    }


    @SuppressLint("NewApi")
    public void hideSystemUI(){
        // Immersive full screen only on API 19 or later with data.g_fullscreen set; any other case
        // falls back to showSystemUI, which itself does nothing below API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && data.g_fullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        else{
            showSystemUI();
        }
    }

    @SuppressLint("NewApi")
    public void showSystemUI(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
