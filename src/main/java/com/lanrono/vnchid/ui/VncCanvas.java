/*
 * Shows the remote framebuffer and forwards hardware keys to the server. init binds the view to
 * the shared Session's protocol object, bitmap data and image size, and must run before drawing or
 * key handling, since both dereference those fields. While repaints are enabled, each onDraw posts
 * reDraw, which has the bitmap data update this view; once the session stops running, reDraw
 * disables repaints and reports the lost connection. VncActivity toggles repaints across stop and
 * restart and sets isVncReady before onSizeChanged may ask its PointerTask to invalidate.
 */
package com.lanrono.vnchid.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.lanrono.vnchid.AbstractBitmapData;
import com.lanrono.vnchid.Session;
import com.lanrono.vnchid.Utils;
import com.lanrono.vnchid.rfb.RfbProto;

import java.io.IOException;

public class VncCanvas extends ImageView {
	
	
	public VncActivity activity;
	public int imagewidth;
	public int imageheight;
	public RfbProto rfb;
	
	
	Session session;
	AbstractBitmapData bitmapData;
	
	
	private boolean showDesktopInfo = false;
	/**
	 * Gate read by onDraw; cleared by disableRepaints and by reDraw when it finds the session
	 * stopped.
	 */
	private boolean repaintsEnabled = true;

	/**
	 * Runs later on the UI thread through post from onDraw. When the activity is already
	 * finishing, the lost-connection path does nothing and repaints stay enabled.
	 */
	private Runnable reDraw = new Runnable() {
	     public void run() {
            	if(session.isRunning){
            		if(bitmapData != null){
            			bitmapData.updateView(VncCanvas.this);	
            		}
            		
   	     		if(showDesktopInfo){
   	     		    showDesktopInfo = false;
   	     			String msg = session.getConnectionInfo();
   					Utils.showMessage(VncCanvas.this.getContext(), "Computer", msg, android.R.drawable.ic_dialog_info, null);
   	     		}
            	}
            	else{
            		if(!activity.isFinishing()){
            			repaintsEnabled = false; //disable redraw
            			Utils.showErrorMessage(VncCanvas.this.getContext(), "Connection to the server lost");
            		}
            	}
	    }
	};
	
	/**
	 * Called from VncActivity.onCreate. getContext must be a VncActivity whose actionbar is
	 * already set, and a null Session throws here on session.rfb.
	 */
	void init(){
		activity = (VncActivity)getContext();
		setScaleType(ScaleType.MATRIX);
		setFocusable(true);
		setFocusableInTouchMode(true);
		session = Session.getInstance(false);
		rfb = session.rfb;
		bitmapData = session.bitmapData;
		activity.actionbar.setTitle(session.name);
		imagewidth = session.getImageWidth();
		imageheight = session.getImageHeight();	
	}

	public VncCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Posting defers the bitmap update to a later message on the UI thread instead of running it
	 * during this draw pass.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	    if (repaintsEnabled) {
	    		post(reDraw);
	    }
	    super.onDraw(canvas);
    }
	
	
	public void disableRepaints() {
		repaintsEnabled = false;
	}
	
	public void enableRepaints() {
		repaintsEnabled = true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resize here...
		if (!isInEditMode() && activity.isVncReady) {
			// Reached only outside the layout editor and once VncActivity finished init, so
			// activity and its task are both set.
			activity.task.invalidateCanvas();
		}
	}
	
	boolean isKeydown = false;
	
	/**
	 * Each key is written as a press immediately followed by a release, so holding a key does not
	 * hold it on the server, and an IOException is dropped. Modifier and lock keys map to 0, and
	 * unlisted keys use the event's Unicode character, which is 0 when it has none. A keysym of 0
	 * passes the event to super; any other is consumed, for example Enter writes 0xff0d down and
	 * up and returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		
		isKeydown = true;

		int keysym = 0;

		// map android key codes to X11 keysyms
		switch (keyCode) {
			case KeyEvent.KEYCODE_ESCAPE:
				keysym = 0xff1b;
				break;
			case KeyEvent.KEYCODE_ENTER:
				keysym = 0xff0d;
				break;
			case KeyEvent.KEYCODE_TAB:
				keysym = 0xff09;
				break;
			case KeyEvent.KEYCODE_PAGE_UP:
				keysym = 0xff55;
				break;
			case KeyEvent.KEYCODE_PAGE_DOWN:
				keysym = 0xff56;
				break;
			case KeyEvent.KEYCODE_DEL:
				keysym = 0xff08;
				break;
			case KeyEvent.KEYCODE_FORWARD_DEL:
				keysym = 0xffff;
				break;
			case KeyEvent.KEYCODE_MOVE_HOME:
				keysym = 0xff50;
				break;
			case KeyEvent.KEYCODE_MOVE_END:
				keysym = 0xff57;
				break;
			case KeyEvent.KEYCODE_INSERT:
				keysym = 0xff63;
				break;
			case KeyEvent.KEYCODE_SYSRQ:
				keysym = 0xff61;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				keysym = 0xff51;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				keysym = 0xff52;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				keysym = 0xff53;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				keysym = 0xff54;
				break;
			case KeyEvent.KEYCODE_F1:
				keysym = 0xffbe;
				break;
			case KeyEvent.KEYCODE_F2:
				keysym = 0xffbf;
				break;
			case KeyEvent.KEYCODE_F3:
				keysym = 0xffc0;
				break;
			case KeyEvent.KEYCODE_F4:
				keysym = 0xffc1;
				break;
			case KeyEvent.KEYCODE_F5:
				keysym = 0xffc2;
				break;
			case KeyEvent.KEYCODE_F6:
				keysym = 0xffc3;
				break;
			case KeyEvent.KEYCODE_F7:
				keysym = 0xffc4;
				break;
			case KeyEvent.KEYCODE_F8:
				keysym = 0xffc5;
				break;
			case KeyEvent.KEYCODE_F9:
				keysym = 0xffc6;
				break;
			case KeyEvent.KEYCODE_F10:
				keysym = 0xffc7;
				break;
			case KeyEvent.KEYCODE_F11:
				keysym = 0xffc8;
				break;
			case KeyEvent.KEYCODE_F12:
				keysym = 0xffc9;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
			case KeyEvent.KEYCODE_CTRL_LEFT:
			case KeyEvent.KEYCODE_CTRL_RIGHT:
			case KeyEvent.KEYCODE_META_LEFT:
			case KeyEvent.KEYCODE_META_RIGHT:
			case KeyEvent.KEYCODE_SCROLL_LOCK:
			case KeyEvent.KEYCODE_BREAK:
			case KeyEvent.KEYCODE_NUM_LOCK:
				keysym = 0x0;
				break;
			default:
				keysym = evt.getUnicodeChar();
				break;
		}

		try {
			rfb.writeKeyEvent(keysym, 0, true);
			rfb.writeKeyEvent(keysym, 0, false);
		} catch (IOException e) {
		}

		// physical key was used, so reset on-screen modifiers
		activity.keyview.resetModifier();

		if (keysym == 0)
			return super.onKeyDown(keyCode, evt);
		else {
			return true;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent evt) {
		// invalidate triggers onDraw, which posts a redraw if repaints are enabled.
		isKeydown = false;
		invalidate();
		return super.onKeyUp(keyCode, evt);
	}
	
}
