/*
 * Shows an on-screen key strip for a remote RFB session and turns key taps into key events sent
 * through the activity's canvas connection. init must run first, because it sets up the activity,
 * the input method manager and both key layouts that every other method uses. showKeyboard picks a
 * mode and switches between the modifier layout (optionally with the system soft keyboard) and the
 * function layout. The shift, ctrl, alt and meta fields hold the modifier state, which is shared
 * by both layouts; each show method copies it into the key highlights, and hideKeyboard releases
 * any held modifier on the host.
 */
package com.lanrono.vnchid.input;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanrono.vnchid.Session;
import com.lanrono.vnchid.ui.R;
import com.lanrono.vnchid.ui.VncActivity;
import com.lanrono.vnchid.ui.VncProfiles;

import java.io.IOException;
import java.util.List;

public class KeyView extends KeyboardView {

    static final int MODE_NONE = 0;
    static final int MODE_MODIFIER = 1;
    static final int MODE_QWERTY = 2;
    static final int MODE_FUNCTION = 3;

    /**
     * These values are sent as the key code in RFB key events, and the listener also matches them
     * as the codes of the modifier keys.
     */
    static final int CTRL_MASK = 0xFFE3;
    static final int ALT_MASK = 0xFFE9;
    static final int SHIFT_MASK = 0xFFE1;
    static final int META_MASK = 0xFFEB;
    
    VncActivity activity;
    InputMethodManager imm;

    Keyboard modifierKey;
    Keyboard functionKey;
    
    boolean shift;
    boolean ctrl;
    boolean alt = false;
    boolean meta;   
    boolean input = true;

    List<Keyboard.Key> mkey;
    List<Keyboard.Key> fkey;

    /**
     * This is set at the end of showKeyboard; the listener reads it to decide which layout the
     * switch key opens next.
     */
    public int keyMode = MODE_NONE;

    public KeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init() {
        activity = (VncActivity)getContext();
        imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        modifierKey = new Keyboard(activity, R.xml.modifierkey);
        functionKey = new Keyboard(activity, R.xml.functionkey);

        mkey = modifierKey.getKeys();
        fkey = functionKey.getKeys();

        // Meta key icon depends on the host OS
        switch(Session.getInstance(false).os) {
        case VncProfiles.OS_WINDOWS :
            mkey.get(3).icon = getResources().getDrawable(R.drawable.ic_action_wwin);
            fkey.get(3).icon = getResources().getDrawable(R.drawable.ic_action_wwin);

            break;
        case VncProfiles.OS_MAC :
            mkey.get(3).icon = getResources().getDrawable(R.drawable.ic_action_wmac);
            fkey.get(3).icon = getResources().getDrawable(R.drawable.ic_action_wmac);
            break;

        case VncProfiles.OS_LINUX :
            mkey.get(3).icon = getResources().getDrawable(R.drawable.ic_action_wlinux);
            fkey.get(3).icon = getResources().getDrawable(R.drawable.ic_action_wlinux);
            break;
        }
        
        // Index 5 is the input key, lit at start to match input being true.
        mkey.get(5).on = true;
        fkey.get(5).on = true;
        setKeyboard(modifierKey);

        this.setPreviewEnabled(false);
        this.setOnKeyboardActionListener(new KeyListener());

        showKeyboard(MODE_NONE);
    }

    public void showKeyboard(int mode) {
        // The input key's icon shows touchmouse when that overlay is visible, and touchpad
        // otherwise; it is refreshed on every mode change.
        if (activity.touchmouse.getVisibility() == View.VISIBLE) {
            mkey.get(5).icon = getResources().getDrawable(R.drawable.ic_action_mouse);
            fkey.get(5).icon = getResources().getDrawable(R.drawable.ic_action_mouse);
        }
        else {
            mkey.get(5).icon = getResources().getDrawable(R.drawable.ic_action_touchpad);
            fkey.get(5).icon = getResources().getDrawable(R.drawable.ic_action_touchpad);
        }
        switch(mode) {
        case MODE_NONE:
            hideKeyboard();
            break;
        case MODE_MODIFIER:
            showqwerty(false);
            break;
        case MODE_QWERTY:
            showqwerty(true);
            break;
        case MODE_FUNCTION:
            showfunction();
            break;
        }

        // This is stored even for a mode with no matching case, which shows nothing new.
        keyMode = mode;
    }
    
    /**
     * hideKeyboard posts this 200 ms after hiding, so the system UI is hidden only after the
     * keyboard has gone.
     */
    Runnable hide = new Runnable() {
        @Override
        public void run() {
            activity.hideSystemUI();        
        }
    };
    
    /**
     * The flags are copied into the modifier layout before it is shown, so a modifier latched on
     * the function layout stays lit here.
     */
    private void showqwerty(boolean show) {
        mkey.get(1).on = shift;
        mkey.get(2).on = ctrl;
        mkey.get(3).on = meta;   
        mkey.get(4).on = alt;
        mkey.get(5).on = input;
        setKeyboard(modifierKey);

        if (show) {
            // toggleSoftInput flips the soft keyboard, so it is shown only when it is closed at
            // this point.
            imm.toggleSoftInput(0, 0);
            if (activity.adView.isShown())
                activity.adView.setVisibility(View.GONE);
        }
        else {
            imm.hideSoftInputFromWindow(activity.canvas.getWindowToken(), 0);
            activity.adView.setVisibility(View.VISIBLE);
        }

        setVisibility(View.VISIBLE);
        activity.showSystemUI();
    }

    private void showfunction() {
        fkey.get(1).on = shift;
        fkey.get(2).on = ctrl;
        fkey.get(3).on = meta;   
        fkey.get(4).on = alt;
        fkey.get(5).on = input;
        setKeyboard(functionKey);

        imm.hideSoftInputFromWindow(activity.canvas.getWindowToken(), 0);
        activity.adView.setVisibility(View.VISIBLE);

        setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        imm.hideSoftInputFromWindow(activity.canvas.getWindowToken(), 0);

        if (activity.adView.isShown())
            activity.adView.setVisibility(View.GONE);

        setVisibility(GONE);

        resetModifier();

        postDelayed(hide, 200L);
    }

    /**
     * Each held modifier gets a key-up event so the host is not left with it held down. Both
     * layouts are cleared, and invalidateKey redraws that index on the layout being shown.
     */
    public void resetModifier() {
        if (shift) {
            shift = false;
            fkey.get(1).on = false;
            mkey.get(1).on = false;
            sendModifierKey(SHIFT_MASK, false);
            invalidateKey(1);
        }
        if (ctrl) {
            ctrl = false;
            fkey.get(2).on = false;
            mkey.get(2).on = false;
            sendModifierKey(CTRL_MASK, false);
            invalidateKey(2);
        }
        if (meta) {
            meta = false;
            fkey.get(3).on = false;
            mkey.get(3).on = false;
            sendModifierKey(META_MASK, false);
            invalidateKey(3);
        }
        if (alt) {
            alt = false;
            fkey.get(4).on = false;
            mkey.get(4).on = false;
            sendModifierKey(ALT_MASK, false);
            invalidateKey(4);
        }
    }

    /**
     * A key tap is sent as a press followed by a release. The method returns true whenever the
     * connection is in normal protocol, even if a write throws IOException, and false when rfb is
     * null or not yet in normal protocol.
     */
    public boolean sendKeyEvent(int c) {
        boolean result = false;

        if (activity.canvas.rfb!=null && activity.canvas.rfb.inNormalProtocol) {
            try {
                activity.canvas.rfb.writeKeyEvent(c, 0, true);
                activity.canvas.rfb.writeKeyEvent(c, 0, false);
            } catch (IOException e) {
            }
            result = true; 
        }
        return result;
    }

    /**
     * Unlike sendKeyEvent, this sends only one event, down when on is true and up when it is
     * false, so a modifier stays held across later taps until it is sent again with false.
     */
    public boolean sendModifierKey(int code, boolean on) {
        boolean result = false;

        if (activity.canvas.rfb!=null && activity.canvas.rfb.inNormalProtocol) {
            try {
                activity.canvas.rfb.writeKeyEvent(code, 0, on);
            } catch (IOException e) {
            }
            result = true; 
        }
        return result;
    }
    
    public class KeyListener implements KeyboardView.OnKeyboardActionListener {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Codes 0, 1 and 2 are control keys handled on the device and never sent to the host.
            // Any code not matched here goes to the host as one tap.
            switch (primaryCode) {
            case 0:
                showKeyboard(MODE_NONE);
                break;

            case 1:
                // This toggles whether the touchmouse and touchpad overlays draw; invalidate makes
                // them redraw at once.
                input = !input;
                activity.touchmouse.isMouseShow = input;
                activity.touchpad.isTouchpadShow = input;
                activity.touchmouse.invalidate();
                activity.touchpad.invalidate();
                break;

            case SHIFT_MASK:
                // The new modifier state is read from the key on the layout being shown, not
                // flipped here, so the field follows the key's on flag.
                if (getKeyboard() == functionKey) {
                    shift = fkey.get(1).on;
                }
                else {
                    shift = mkey.get(1).on;
                }
                sendModifierKey(primaryCode, shift);                
                break;

            case 2:
                // In modifier or function mode this opens QWERTY, and from QWERTY it opens the
                // function layout.
                if (keyMode == MODE_QWERTY) {
                    showKeyboard(MODE_FUNCTION);
                }
                else {
                    showKeyboard(MODE_QWERTY);
                }
                break;

            case META_MASK:
                if (getKeyboard() == functionKey) {
                    meta = fkey.get(3).on;
                }
                else {
                    meta = mkey.get(3).on;
                }
                sendModifierKey(primaryCode, meta);                
                break;

            case CTRL_MASK:
                if (getKeyboard() == functionKey) {
                    ctrl = fkey.get(2).on;
                }
                else {
                    ctrl = mkey.get(2).on;
                }
                sendModifierKey(primaryCode, ctrl);
                break;

            case ALT_MASK:
                if (getKeyboard() == functionKey) {
                    alt = fkey.get(4).on;
                }
                else {
                    alt = mkey.get(4).on;
                }
                sendModifierKey(primaryCode, alt);
                break;

            default:
                sendKeyEvent(primaryCode);
                break;
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    }
}
