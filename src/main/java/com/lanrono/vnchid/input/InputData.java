package com.lanrono.vnchid.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrono.vnchid.ui.VncActivity;

public class InputData {
    VncActivity activity;
    
    public boolean g_fullscreen;	// full screen
    public boolean g_back_rc;   // Invert Back & Remote Control

    public float visLeft;	// the left edge of the cordinates in view(in pixel)
    public float visTop; 	// the top edge of the cordinates in view(in pixel)
    public float visRight;	// the right edge of the cordinates in view(in pixel)
    public float visBottom; // the bottom edge of the cordinates in view(in pixel)

    private float absX;	    // position offset of the host framebuffer in relation to the view left(in pixel)
    private float absY;	    // position offset of the host framebuffer in relation to the view top(in pixel)

    public float absScale = 1;	// the scale of the host framebuffer
    
    public float cursorX;	// the cursor point x from the top-left of the frame buffer
    public float cursorY;	// the cursor point y from the top-left of the frame buffer

    public int mouseBtn;

    public float localX;  // Local pixel value from the absolute x
    public float localY;  // Local pixel value from the absolute y

    boolean e_bluetop;
    boolean e_bluebottom;
    boolean e_blueleft;
    boolean e_blueright;

    boolean e_redbottom;
    boolean e_redleft;
    boolean e_redright;

    int m_tapholdmouse;

    int m_ddhold;
    int m_screenddhold;
    int m_longpress;
    int m_screenlongpress;
    int m_2fpinch;
    int m_2ftap;
    int m_3ftap;

    boolean t_releasehold;
    boolean t_showcursor;
    boolean t_showbutton;

    int t_2fpinch;
    int t_2ftap;
    int t_3ftap;


    public InputData(Context context) {

        activity = (VncActivity) context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        updatePreferences(sharedPreferences);

        absScale = 1;
        // The cursor starts at the centre of the host framebuffer.
        cursorX = activity.canvas.rfb.framebufferWidth / 2;
        cursorY = activity.canvas.rfb.framebufferHeight / 2;

        visRight = activity.canvas.getWidth();
        visBottom = activity.canvas.getHeight();

        invalidateMouse();
    }

    public float getAbsX() { return absX; }
    public void setAbsX(float x) {
        absX = x;
        // Visible left edge in framebuffer pixels; an offset of -200 at scale 2 gives visLeft 100.
        visLeft = -absX / absScale;
        // The visible width shrinks as the scale grows: a 1080 px canvas at scale 2 spans 540
        // framebuffer pixels.
        visRight = visLeft + activity.canvas.getWidth() / absScale;

        // Keeps the cursor inside the visible area after a pan, so it never sits off screen.
        if (cursorX<visLeft)
            cursorX = visLeft;
        else if (cursorX>visRight)
            cursorX = visRight;
    }

    public float getAbsY() {
        return absY;
    }
    public void setAbsY(float y) {
        absY = y;
        // Same mapping as setAbsX, for the vertical axis.
        visTop = -absY / absScale;
        visBottom = visTop + activity.canvas.getHeight() / absScale;

        if (cursorY<visTop)
            cursorY = visTop;
        else if (cursorY>visBottom)
            cursorY = visBottom;									
    }

    public float getScale() {
        return absScale;
    }
    /**
     * Only the scale is stored here; visLeft and visTop are updated only by the next setAbsX or
     * setAbsY call.
     */
    public void setScale (float scale) {
        absScale = scale;
    }

    public boolean invalidateMouse() {

        // Recalculate local frambuffer absolute position from screen cursor pos.
        localX = (cursorX - visLeft)*absScale;
        localY = (cursorY - visTop)*absScale;

        boolean result = false;

        // Pointer events are only sent once the RFB session is in its normal protocol phase;
        // before that the local position is still updated.
        if (activity.canvas.rfb!=null && activity.canvas.rfb.inNormalProtocol) {
            try {
                // Coordinates are truncated to whole framebuffer pixels, and mouseBtn is sent as
                // the current button mask.
                activity.canvas.rfb.writePointerEvent((int) cursorX, (int) cursorY, 0, mouseBtn);
            } catch (Exception e) {
            }
            // Returns true whenever a send was attempted, even if the write threw.
            result = true; 
        }
        return result;
    }

    /**
     * Preferences have changed, update our value cache.
     */
    public void updatePreferences(SharedPreferences prefs) {
        g_fullscreen =  prefs.getBoolean("g_fullscreen", true);
        g_back_rc =     prefs.getBoolean("g_back_rc", false);

        e_bluetop =           prefs.getBoolean("e_bluetop",           true);
        e_bluebottom =        prefs.getBoolean("e_bluebottom",           true);
        e_blueleft =          prefs.getBoolean("e_blueleft",           true);
        e_blueright =         prefs.getBoolean("e_blueright",           true);   

        e_redbottom =           prefs.getBoolean("e_redbottom",           false);
        e_redleft =             prefs.getBoolean("e_redleft",           false);
        e_redright =            prefs.getBoolean("e_redright",           false);   

        // These are stored as strings, so a non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        m_tapholdmouse =  Integer.valueOf(prefs.getString("m_tapholdmouse", "-1"));
        m_2ftap =       Integer.valueOf(prefs.getString("m_2ftap", "4"));
        m_3ftap =       Integer.valueOf(prefs.getString("m_3ftap", "2"));
        m_2fpinch =     Integer.valueOf(prefs.getString("m_2fpinch", "0"));
        m_longpress =   Integer.valueOf(prefs.getString("m_longpress", "2"));
        m_screenlongpress =  Integer.valueOf(prefs.getString("m_screenlongpress", "2"));
        m_ddhold =  Integer.valueOf(prefs.getString("m_ddhold", "2"));
        m_screenddhold =  Integer.valueOf(prefs.getString("m_screenddhold", "1"));

        t_releasehold = prefs.getBoolean("t_releasehold", true);
        t_showcursor =          prefs.getBoolean("t_showcursor", true);
        t_showbutton =          prefs.getBoolean("t_showbutton", true);
        t_2ftap =       Integer.valueOf(prefs.getString("t_2ftap", "4"));
        t_3ftap =       Integer.valueOf(prefs.getString("t_3ftap", "2"));
        t_2fpinch =     Integer.valueOf(prefs.getString("t_2fpinch", "0"));
    }
}
