/*
 * A full-screen touch layer that turns finger gestures into remote pointer and keyboard actions,
 * drawing an on-screen mouse made of a left button, an arrow whose tip is the pointer hotspot, and
 * a right button opposite the arrow. onTouchEvent passes every event to a GestureDetector first,
 * then tracks pointers itself, and last hands two-finger gestures that are not on the mouse to a
 * ScaleGestureDetector. All three share the flags isLongPress, isDoubleTap, hitMouse, isMove,
 * mEdge and PointerCount. A touch that starts within mEdgeThres of an edge enters an edge mode
 * that sends keys, scrolls, rotates the arrow or opens the keyboard, depending on switches in
 * activity.data. init() must run before any touch or draw, and screen points become remote points
 * as X / scale + visLeft.
 */
package com.lanrono.vnchid.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.lanrono.vnchid.ui.VncActivity;

public class Touchmouse extends View{
	VncActivity activity;
	PointerTask task;
	GestureDetector gestureDetector;
	ScaleGestureDetector scaleDetector;

	/**
	 * Sizes are in density-independent units until init multiplies them by SCREEN_DPI; the
	 * compound assignment stores the result back as an int, so 20 at a factor of 1.5 becomes 30.
	 */
	int mEdgeThres = 20;
	int mMouseSize = 30;
	int mOffset = 60;
	/**
	 * Direction in degrees from the left button's centre to the arrow tip, kept in the "input"
	 * preferences under "angle".
	 */
	int mAngle = 240;
	Paint paint = new Paint();
	Path path = new Path();
	/**
	 * Square of half-side mMouseSize around the left button; it stays empty until first placed,
	 * and onDraw hides the whole mouse while it is empty.
	 */
	RectF mouse1Rect = new RectF();
	RectF mouse2Rect = new RectF();
	public boolean isMouseShow = true;
	
	/**
	 * X and Y hold the active pointer's latest position in view pixels; cx and cy hold the arrow
	 * tip, which is the point sent to the remote side.
	 */
	float X, Y, cx = 0, cy = 0;
	Matrix matrix = new Matrix();
	int mEdge = Touchmouse.EDGE_NONE;
	/**
	 * isDragingNotHitMouse marks a long press that began off the mouse, so the drag follows the
	 * finger and the arrow and right button are hidden.
	 */
	boolean isLongPress = false, isDoubleTap = false, hitMouse = false, isMove = false, isDragingNotHitMouse = false;
	// EDGE
	static final int EDGE_NONE 	= 0;
	static final int EDGE_LEFT 	= 1;
	static final int EDGE_TOP 	= 2;
    static final int EDGE_RIGHT	= 3;
    static final int EDGE_BOTTOM = 4;
    /**
     * lastX and lastY anchor the edge key steps; they are reset in onDown and move only when a
     * step fires. prevX and prevY give per-move deltas.
     */
    float lastX, lastY, prevX, prevY;
    private int PointerCount;
    private static final int INVALID_POINTER_ID = -1;
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Counts extra fingers lifted without moving; 1 means a two-finger tap and 2 a three-finger
     * tap.
     */
    private int tapcount = 0;
    
	public Touchmouse(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public Touchmouse(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public Touchmouse(Context context) {
		super(context);
	}
	
	/**
	 * Persists only the arrow angle, written synchronously by commit; activity must already be set
	 * by init.
	 */
	public void savePrefs(){
		SharedPreferences prefs = activity.getSharedPreferences("input", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("angle", mAngle);
		edit.commit();
	}
    /**
     * Must run exactly once, because each call multiplies the sizes by SCREEN_DPI again; it is
     * skipped in the layout editor, where no VncActivity exists.
     */
    public void init() {
    	if(isInEditMode()) 
    		return;
    	activity = (VncActivity) getContext();
    	task = activity.task;
    	gestureDetector = new GestureDetector(activity, new GestureListener(), null , false);
    	scaleDetector = new ScaleGestureDetector(activity, new ScaleGesture());
		SharedPreferences prefs = activity.getSharedPreferences("input", Context.MODE_PRIVATE);
		// A stored angle overrides the default of 240.
		mAngle = prefs.getInt("angle", mAngle);
		
		mEdgeThres *= VncActivity.SCREEN_DPI;
		mOffset *= VncActivity.SCREEN_DPI;
		mMouseSize *= VncActivity.SCREEN_DPI;
		paint.setARGB(100, 0, 0, 200);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTextSize(30);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// Rotation by 0 keeps the stored angle and only places the arrow and the right button.
		rotateMouse(0);
	}
    
	@Override
	protected void onDraw(Canvas canvas) {
		// The same Path is reused for the edge stroke and the arrow each frame, so it is cleared
		// first.
		path.rewind();
		if(isLongPress)	paint.setARGB(100, 255, 0, 0);
		else paint.setARGB(100, 0, 0, 255);
		// The edge highlight is a stroke mEdgeThres wide along the touched edge, drawn only if
		// that edge has a feature switched on; otherwise the path stays empty and nothing shows.
		if(mEdge != EDGE_NONE){
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mEdgeThres);
			if(((activity.data.e_blueleft || activity.data.e_redleft) && mEdge == EDGE_LEFT)){
				path.moveTo(0, 0);				
				path.lineTo(0, getHeight());
			}else if((activity.data.e_blueright || activity.data.e_redright) && mEdge == EDGE_RIGHT){
				path.moveTo(getWidth(), 0);				
				path.lineTo(getWidth(), getHeight());
			}else if(activity.data.e_bluetop && mEdge == EDGE_TOP){
				path.moveTo(0, 0);				
				path.lineTo(getWidth(), 0);
			}else if((activity.data.e_bluebottom || activity.data.e_redbottom) && mEdge == EDGE_BOTTOM){
				path.moveTo(0, getHeight());				
				path.lineTo(getWidth(), getHeight());
			}
			canvas.drawPath(path, paint);
		}
        if(isMouseShow && ! mouse1Rect.isEmpty()) {
			if(isLongPress && hitMouse) paint.setARGB(100, 255, 0, 0);
			else paint.setARGB(100, 0, 0, 0);
			paint.setStyle(Paint.Style.FILL);
			// The drawn circle has a fixed 20 px radius, while hits are tested against the larger
			// DPI-scaled mouse1Rect.
			canvas.drawCircle(mouse1Rect.centerX(), mouse1Rect.centerY(), 20, paint);
			if(!isDragingNotHitMouse){
				// The triangle is built pointing along +x with its tip at (cx, cy), then the
				// canvas is rotated by mAngle around the tip, so its base faces back toward the
				// left button.
				path.moveTo(cx, cy);
				path.lineTo(cx - 30, cy - 15);
				path.lineTo(cx - 30, cy + 15);
				path.close();
				canvas.save(); 
				canvas.rotate(mAngle, cx, cy);
				canvas.drawPath(path, paint);
				canvas.restore(); 
				canvas.drawCircle(mouse2Rect.centerX(), mouse2Rect.centerY(), 20, paint);
				paint.setARGB(100, 255, 255, 255);
				// Shifting the baseline by 10 roughly centres the 30 px letter in the circle.
				canvas.drawText("R", mouse2Rect.centerX(), mouse2Rect.centerY()+10, paint);
			}
			paint.setARGB(100, 255, 255, 255);
			canvas.drawText("L", mouse1Rect.centerX(), mouse1Rect.centerY()+10, paint);
		}
        super.onDraw(canvas);
	}
    /**
     * Repositions the mouse in one of three ways: shift the left button by the drag delta, centre
     * it under the finger during an off-mouse drag, or treat the finger as the arrow tip. Example
     * for the last case: mAngle 0, mOffset 60, touch (300, 200) gives tip (300, 200), left centre
     * (240, 200) and right centre (180, 200).
     */
    private void InvalidateMouse(float dX, float dY){
    	double rad = mAngle*(Math.PI/180);
    	if(hitMouse){
	        // Every argument is computed from the old centre before set replaces the rectangle.
	        mouse1Rect.set(mouse1Rect.centerX() - mMouseSize + dX,  mouse1Rect.centerY() - mMouseSize + dY, mouse1Rect.centerX() + mMouseSize + dX, mouse1Rect.centerY() + mMouseSize + dY);
	        cx = (float) (mouse1Rect.centerX() + mOffset*Math.cos(rad));
	        cy = (float) (mouse1Rect.centerY() + mOffset*Math.sin(rad));
    	}else if(isDragingNotHitMouse){
    		mouse1Rect.set(X -  mMouseSize,  Y -  mMouseSize, X + mMouseSize, Y + mMouseSize);
	        cx = (float) (mouse1Rect.centerX() + mOffset*Math.cos(rad));
	        cy = (float) (mouse1Rect.centerY() + mOffset*Math.sin(rad));
    	}else{
    		cx = X;
    		cy = Y;
	        float mx = (float) (cx - mOffset*Math.cos(rad)), my = (float) (cy - mOffset*Math.sin(rad));
	        mouse1Rect.set(mx - mMouseSize,  my - mMouseSize, mx + mMouseSize, my + mMouseSize);
    	}
        // The right button always sits mOffset from the left centre, in the direction opposite the
        // arrow.
        rad = (mAngle + 180)*(Math.PI/180);
    	float rx = (float) (mouse1Rect.centerX() + mOffset*Math.cos(rad)), ry = (float) (mouse1Rect.centerY() + mOffset*Math.sin(rad));
        mouse2Rect.set(rx - mMouseSize,  ry - mMouseSize, rx + mMouseSize, ry + mMouseSize);
        
        invalidate();
    } 
    /**
     * A turn of 90 px or more rotates by a quarter turn, any other by 5 degrees, and 0 not at
     * all. The % keeps the angle within -359..359; negative values still draw and rotate correctly.
     */
    private void rotateMouse(float dX){
        if(Math.abs(dX) >= 90) mAngle = (dX > 0)?mAngle+90:mAngle-90;
        else if(dX != 0) mAngle = (dX > 0)?mAngle+5:mAngle-5;
        mAngle %= 360;
        double rad = mAngle*(Math.PI/180);
        // The int cast drops the tip's fraction. Before the mouse is first placed, the empty
        // rectangle's centre is used, but nothing is drawn until mouse1Rect is set.
        cx = (int) (mouse1Rect.centerX() + mOffset*Math.cos(rad)); 
        cy = (int) (mouse1Rect.centerY() + mOffset*Math.sin(rad));
        rad = (mAngle + 180)*(Math.PI/180);
    	float rx = (float) (mouse1Rect.centerX() + mOffset*Math.cos(rad)), ry = (float) (mouse1Rect.centerY() + mOffset*Math.sin(rad));
        mouse2Rect.set(rx - mMouseSize,  ry - mMouseSize, rx + mMouseSize, ry + mMouseSize);
    }
	/**
	 * The vertical test runs after the horizontal one, so a corner counts as top or bottom; for
	 * example (5, 5) ends as EDGE_TOP. A point away from every edge leaves mEdge unchanged.
	 */
	private void getEdgeScreen(){
		///EDGE SCREEN
		if(X < mEdgeThres){
			mEdge = EDGE_LEFT;
		}else if(X > getWidth() - mEdgeThres){
			mEdge = EDGE_RIGHT;
		}
		if(Y < mEdgeThres){
			mEdge = EDGE_TOP;
		}else if(Y > getHeight() - mEdgeThres){
			mEdge = EDGE_BOTTOM;
		}
		invalidate();
	}
	/**
	 * Converts the touch to remote units with absScale and builds a 140-unit box around it; dx and
	 * dy are how far that box sticks out of the visible remote area. Example: visLeft 100 and cX
	 * 150 give left 80 and dx 20. It only acts while the mouse is held.
	 */
	public void invalidatePan(){
		if(hitMouse){
			float dx = 0, dy = 0;
			float cX = X/activity.data.absScale + activity.data.visLeft;
			float cY = Y/activity.data.absScale + activity.data.visTop;
			int left = (int) (cX - 70);
			int top = (int) (cY - 70);
			int right = (int) (cX + 70);
			int bottom = (int) (cY + 70);
			if(left < activity.data.visLeft){
				dx = activity.data.visLeft - left;
			}else if(right > activity.data.visRight){
				dx = activity.data.visRight - right;
			}
			if(top < activity.data.visTop){
				dy = activity.data.visTop - top;
			}else if(bottom > activity.data.visBottom){
				dy = activity.data.visBottom - bottom;
			}
			activity.task.panScreen(dx, dy);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector runs first, so onDown, onDoubleTap and onScroll update the shared flags
		// before the switch reads them; it still sees X and Y from the previous event.
		gestureDetector.onTouchEvent(event);
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
        {
        	isMove = false;
        	PointerCount = 1;
            mActivePointerId = event.getPointerId(0);
        	X = event.getX();
            Y = event.getY();
            // Every new touch hides the action bar and system UI.
            if(activity.actionbar.isShowing()) activity.actionbar.hide();
        	activity.hideSystemUI();
        	// The left button is tested first, and the right button only if the left one was not
        	// hit.
        	if( ! mouse1Rect.isEmpty()){
            	if( mouse1Rect.contains(X, Y) && isMouseShow){
            		hitMouse = true;
            	}else hitMouse = false;
            }
            if(! hitMouse && ! mouse2Rect.isEmpty()) {
            	if( mouse2Rect.contains(X, Y) && isMouseShow){
            		hitMouse = true;
            	}else hitMouse = false;
            }
        	// The edge mode is fixed by where the first finger lands.
        	getEdgeScreen();
        	prevX = X;
        	prevY = Y;
        	tapcount = 0;
            break;
        }
        case MotionEvent.ACTION_MOVE: 
        {
        	// A move of more than 5 px on either axis counts as movement, which stops lifted
        	// fingers from being counted as taps.
        	PointerCount = event.getPointerCount();
            final int pointerIndex = event.findPointerIndex(mActivePointerId);
            X = event.getX(pointerIndex);
            Y = event.getY(pointerIndex);
            float dX = X - prevX, dY = Y - prevY;
            if(Math.abs(dX) > 5 || Math.abs(dY) > 5) isMove = true;

        	if(mEdge == EDGE_NONE){
                if(pointerIndex == 0){
                	// By default the target is the arrow tip converted to remote coordinates.
                	float newX = cx/activity.data.getScale() + activity.data.visLeft;
                	float newY = cy/activity.data.getScale() + activity.data.visTop;
                	// A long press drags, either at the arrow tip or, for an off-mouse press,
                	// under the finger.
                	if(isLongPress){
                		if(isDragingNotHitMouse){
                    		newX = X/activity.data.getScale() + activity.data.visLeft;
                    		newY = Y/activity.data.getScale() + activity.data.visTop;
                    	}        			
                		task.drag(newX, newY);
            			InvalidateMouse(dX, dY);
                	}else if(isDoubleTap){
                		// A double-tap-and-hold drags only when the matching preference for mouse
                		// or screen equals 2.
                		if((hitMouse && activity.data.m_ddhold == 2) || (! hitMouse && activity.data.m_screenddhold == 2)){
                			if(isDragingNotHitMouse){
                				newX = X/activity.data.getScale() + activity.data.visLeft;
                        		newY = Y/activity.data.getScale() + activity.data.visTop;
                        	}
                			task.drag(newX, newY);
                			InvalidateMouse(dX, dY);
                		}
        			}else if(hitMouse){
        				if( ! isLongPress) isDragingNotHitMouse = false;
            			task.hover(newX, newY);
            			InvalidateMouse(dX, dY);
            			// Clearing isMove lets a second finger tapped while the mouse is moving
            			// still count as a tap in ACTION_POINTER_UP.
            			isMove = false;
            		}else if( ! isDoubleTap){
            			// One finger off the mouse pans the viewport by its delta.
            			task.panScreen(dX, dY);
            		}
                }else{
                	// With the mouse held by the first finger, a second active finger scrolls, or
                	// pans during a long press.
                	if(hitMouse){///scroll mouse
                		if(pointerIndex == 1){
                			if(isLongPress){
                				task.panScreen(dX, dY);
                			}else
                				task.scroll(dY);
                		}
                	}
                }
            }else{
            	// Red edges act only during a long press. On the left edge, each vertical move is
            	// sent as a scroll with Ctrl held.
            	if(activity.data.e_redleft && mEdge == EDGE_LEFT && Math.abs(dY) > Math.abs(dX)){
            		if(isLongPress){
            			{
	            			activity.keyview.sendModifierKey(KeyView.CTRL_MASK, true);
	            			task.scroll(-dY);    			
	            			activity.keyview.sendModifierKey(KeyView.CTRL_MASK, false);
	            			activity.keyview.resetModifier();
            			}    			
            		}
        		}else if(activity.data.e_redright && mEdge == EDGE_RIGHT && Math.abs(dY) > Math.abs(dX)){
        			if(isLongPress){
	        			int travelY;
	                	// One key is sent per 10 px of travel from lastY; since lastY moves only
	                	// when a key fires, a 25 px slide sends two keys.
	                	if((travelY = (int) (Y - lastY)) > 10)
	                	{
	                		// X11 keysym Page_Down
	                		activity.keyview.sendKeyEvent(65366);
	                		lastY = Y;
	                	}
	                	else if(travelY < -10)
	                	{
	                		// X11 keysym Page_Up
	                		activity.keyview.sendKeyEvent(65365); 
	                		lastY = Y;
	                		}    			
        			}
        		}else if(activity.data.e_redbottom && mEdge == EDGE_BOTTOM && Math.abs(dX) > Math.abs(dY)){            			
        			if(isLongPress){
        				int travelX;
        				// The bottom edge uses 50 px steps, so a horizontal slide sends one arrow
        				// key per 50 px.
        				if((travelX = (int) (X - lastX)) > 50)
        				{
        					// X11 keysym Right
        					activity.keyview.sendKeyEvent(65363);
        					lastX = X;
        				}
        				else if(travelX < -50)
        				{
        					// X11 keysym Left
        					activity.keyview.sendKeyEvent(65361);
        					lastX = X;
        				}
        			}
        		}
            }
            prevX = X;
            prevY = Y;
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
            	// A new finger is not yet a move, so it can still count as a tap.
            	isMove = false;
                {
                	PointerCount = event.getPointerCount();
                    // The newest pointer, the one this action is for, becomes active.
                    final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    mActivePointerId = event.getPointerId(pointerIndex);
                    final int index = event.findPointerIndex(mActivePointerId);
                    X = event.getX(index);
                    Y = event.getY(index);
                	// Resetting prev to the new pointer makes its first move delta start at zero
                	// instead of jumping.
                	prevX = X;
                    prevY = Y;
                	tapcount = 0;
                    break;
                }
        case MotionEvent.ACTION_POINTER_UP: 
        	{
        		// Lifting a finger that did not move counts a tap; if the mouse is held, the
        		// tap-hold preference decides whether a long-press mode starts.
        		if(mEdge == EDGE_NONE && hitMouse && ! isMove) isLongPress = task.setPref2(activity.data.m_tapholdmouse);
        		if(mEdge == EDGE_NONE && ! isMove) tapcount++;
        		final int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        		// Guards against an index outside the event's pointers.
        		if (pointerIndex >= 0 && pointerIndex <= event.getPointerCount() - 1) {
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        prevX = (int) event.getX(newPointerIndex);
                        prevY = (int) event.getY(newPointerIndex);
                      mActivePointerId = event.getPointerId(newPointerIndex);
                    }
        		}
                break;
            }
        case MotionEvent.ACTION_UP:
        {
        	// By default the target is the remote cursor's current position.
        	float newX = activity.data.cursorX;
            float newY = activity.data.cursorY;
        	// A double tap that did not turn into a hold becomes a double click, at the finger if
        	// the mouse was not hit.
        	if(isDoubleTap && ! isLongPress){
        		if( ! hitMouse) {
        			newX = X/activity.data.getScale() + activity.data.visLeft;
                	newY = Y/activity.data.getScale() + activity.data.visTop;
                	InvalidateMouse(0 , 0);
        		}
            	task.doubleClick(newX, newY);
        	}else if(! isMove){
        		if( ! hitMouse){
        			// Extra-finger taps map to preferences; one counted lift means a two-finger
        			// tap.
        			if(tapcount == 1)//2 fingers
        				task.setPref1(activity.data.m_2ftap);
        			else if(tapcount == 2)//3 fingers
        				task.setPref1(activity.data.m_3ftap);
        		}
        	}
        	// After an off-mouse gesture or a long press, a hover leaves the remote cursor at the
        	// final point.
        	if( ! hitMouse || isLongPress)
        		task.hover(newX, newY);
            // hitMouse is not reset here, so onSingleTapConfirmed, which fires after the finger
            // lifts, still knows whether the mouse was hit.
            isDoubleTap = false;
            isLongPress = false;
            isDragingNotHitMouse = false;
        	mEdge = Touchmouse.EDGE_NONE;
        	mActivePointerId = INVALID_POINTER_ID;
            break;
        }
        default: break;
		}
		invalidate();
        // Pinch handling gets only two-finger gestures that are not on the mouse, using the
        // PointerCount set above.
        if( ! hitMouse && PointerCount == 2) scaleDetector.onTouchEvent(event);
		return true;
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// activity is null until init runs. When the view becomes visible, the menu is set to
		// mouse mode and the on-screen keyboard is hidden.
		if(activity != null && activity.inputmenu != null && getVisibility() == View.VISIBLE && visibility == View.VISIBLE) {
			activity.inputmenu.getSubMenu().getItem(0).setChecked(true);
			activity.inputmenu.getSubMenu().getItem(1).setChecked(false);
			activity.keyview.showKeyboard(KeyView.MODE_NONE);
			Toast.makeText(activity, "Mode: Mouse", Toast.LENGTH_SHORT).show();
		}
	}
	private class ScaleGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		/**
		 * The focus is fixed when the pinch starts, so a zoom stays anchored there as the fingers
		 * move.
		 */
		PointF focus = new PointF();
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			focus.set(detector.getFocusX(), detector.getFocusY());
	        return true;
		}
		@Override
    	public boolean onScale(ScaleGestureDetector detector) {
			// In pinch mode 1 with the mouse shown, Ctrl is pressed on every scale step and the
			// change in span is sent as a scroll; otherwise the view zooms by the scale factor.
			if(activity.data.m_2fpinch == 1 && isMouseShow){
				// Ctrl + scroll zooms on the remote side
				activity.keyview.sendModifierKey(KeyView.CTRL_MASK, true);
        		float dS = detector.getCurrentSpan() - detector.getPreviousSpan();
				task.scroll(dS);
			}else{
				float scale = detector.getScaleFactor();
				task.zoomScreen(scale, focus.x, focus.y);
			}
			return true;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Ctrl is released and modifiers are reset at the end of every pinch, even one that
			// only zoomed.
			activity.keyview.sendModifierKey(KeyView.CTRL_MASK, false);
			activity.keyview.resetModifier();
			super.onScaleEnd(detector);
		}

	}
	 //GestureDetector
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
	    public boolean onDown(MotionEvent e) {
	    	lastX = e.getX();
	        lastY = e.getY();
	        return true;
	    }
		@Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { 
			// onScroll only reacts to one finger.
			if(PointerCount == 1){
	            // On these system versions, or when not fullscreen, a scroll may enter an edge
	            // mode midway, but only the bottom edge is kept. getEdgeScreen here sees X and Y
	            // from the previous event.
	            if(((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ! activity.data.g_fullscreen)) && mEdge == EDGE_NONE){
					getEdgeScreen();
					if(mEdge != EDGE_BOTTOM) mEdge = EDGE_NONE;
				}
	            // On the blue right edge, vertical motion scrolls by the detector's distance.
	            if(activity.data.e_blueright && mEdge == EDGE_RIGHT && Math.abs(distanceY) > Math.abs(distanceX))
	            	task.scroll(distanceY); 
	            else if(activity.data.e_blueleft && mEdge == EDGE_LEFT && Math.abs(distanceY) > Math.abs(distanceX)){
	            	// On the blue left edge, each 15 px of travel from lastY sends one up or down
	            	// key.
	            	int dY = (int) (e2.getY() - lastY);
	            	if(dY > 15)
	            	{
	            		// X11 keysym Down
	            		activity.keyview.sendKeyEvent(65364);
	            		lastY = e2.getY();
	            	}
	            	else if(dY < -15)
	            	{
	            		// X11 keysym Up
	            		activity.keyview.sendKeyEvent(65362);            			
	            		lastY = e2.getY();            			
	            	}
	            }else if(activity.data.e_bluetop && mEdge == EDGE_TOP && Math.abs(distanceX) > Math.abs(distanceY)){
	            	// On the top edge, a horizontal drag of more than 15 px rotates the arrow, 5
	            	// degrees or a quarter turn, and hovers at the new tip so the remote cursor
	            	// follows.
	            	int dX = (int) (e2.getX() - lastX);
	            	if(Math.abs(dX) > 15){
	            		rotateMouse(dX);
	            		float newX = cx/activity.data.getScale() + activity.data.visLeft;
	                	float newY = cy/activity.data.getScale() + activity.data.visTop;
	            		task.hover(newX, newY);
	            		lastX = e2.getX();
	            	}
	            }else if(activity.data.e_bluebottom && mEdge == EDGE_BOTTOM && Math.abs(distanceX) > Math.abs(distanceY)){
	            	// On the bottom edge, each 5 px of travel sends one left or right key.
	            	int dX = (int) (e2.getX() - lastX);
	            	if(dX > 5)
	            	{
	            		// X11 keysym Right
	            		activity.keyview.sendKeyEvent(65363);
	            		lastX = e2.getX();
	            	}
	            	else if(dX < -5)
	            	{
	            		// X11 keysym Left
	            		activity.keyview.sendKeyEvent(65361);            			
	            		lastX = e2.getX();            			
	            	}
	            }else if(mEdge == EDGE_BOTTOM){
	            	// Dragging up from the bottom edge steps the keyboard through modes NONE to
	            	// MODIFIER to FUNCTION to QWERTY, each needing a higher distance (1, 1.25 and
	            	// 1.5 times the edge width).
	            	if(getHeight() - Y > mEdgeThres && activity.keyview.keyMode == KeyView.MODE_NONE) activity.keyview.showKeyboard(KeyView.MODE_MODIFIER);
	            	else if(getHeight() - Y > mEdgeThres*1.25f && activity.keyview.keyMode == KeyView.MODE_MODIFIER) activity.keyview.showKeyboard(KeyView.MODE_FUNCTION);
	            	else if(getHeight() - Y > mEdgeThres*1.5f && activity.keyview.keyMode == KeyView.MODE_FUNCTION) activity.keyview.showKeyboard(KeyView.MODE_QWERTY);
	            }else if(mEdge == EDGE_TOP){
	            	// Dragging down from the top edge by more than the edge width shows the action
	            	// bar.
	            	if(Y - e1.getY() > mEdgeThres) activity.actionbar.show();
	            }
	        }
	        return true;  
	    }
		/**
		 * sum counts the fling steps left, and num divides the velocity so each step is smaller.
		 */
		int num, sum;
		float velX, velY;
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// Steps are 5 plus a hundredth of the larger velocity. Example: vx 3000 and vy 500
	    	// give velX 300 and sum 35; the pans are 300, 150, 100 and so on.
	    	sum = 5;
	    	num = 1;
	    	velX = velocityX/10;
	    	velY = velocityY/10;
	    	sum += (int)((Math.abs(velX) > Math.abs(velY))?Math.abs(velX)/10:Math.abs(velY)/10);
	    	if(mEdge == EDGE_NONE && PointerCount == 1 && ! isLongPress && ! hitMouse){
	    		// Setting PointerCount to 0 marks the fling as running; a new touch sets it to 1
	    		// or more and stops the loop. The first step runs at once and later ones every 10
	    		// ms.
	    		PointerCount = 0;
				new Runnable() {
					@Override
					public void run() {					
						if(sum > 0 && PointerCount == 0){
							task.panScreen(velX/num, velY/num);
							postDelayed(this, 10);
							num++;
							sum--;
						}
					}
				}.run();
			}else if(activity.data.e_blueright && mEdge == EDGE_RIGHT && Math.abs(velocityY) > Math.abs(velocityX)){
				PointerCount = 0;
	    		new Runnable() {
					@Override
					public void run() {					
						if(sum > 0 && PointerCount == 0){
							// On the right edge, the fling continues as a scroll with the velocity
							// negated.
							task.scroll(-velY/num);
							postDelayed(this, 10);
							num++;
							sum--;
						}
					}
				}.run();
	    	}else if(activity.data.e_bluetop && mEdge == EDGE_TOP && Math.abs(velocityX) > 2500){
	    		int dX = (int) (e2.getX() - lastX);
            	if(Math.abs(dX) > 100){
            		rotateMouse(dX);
            		float newX = cx/activity.data.getScale() + activity.data.visLeft;
                	float newY = cy/activity.data.getScale() + activity.data.visTop;
            		task.hover(newX, newY);
            		lastX = e2.getX();
            	}
	    	}
            return super.onFling(e1, e2, velocityX, velocityY);
	    }
		
        /**
         * A confirmed single tap with one finger left-clicks, or right-clicks if it landed in the
         * right button; off the mouse, the mouse first jumps to the finger.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {  
        	float newX = activity.data.cursorX;
        	float newY = activity.data.cursorY;
        	if( ! hitMouse) {
            	newX = X/activity.data.getScale() + activity.data.visLeft;
            	newY = Y/activity.data.getScale() + activity.data.visTop;
            	InvalidateMouse(0 , 0);
        	}
        	if(PointerCount == 1) {
        		if(mouse2Rect.contains(X, Y)) task.rightclick(newX, newY);
            	else task.click(newX, newY);
        	}
            return true;
        } 
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	isDoubleTap = true;
        	float newX = activity.data.cursorX;
        	float newY = activity.data.cursorY;
        	if( ! hitMouse) {
            	newX = X/activity.data.getScale() + activity.data.visLeft;
            	newY = Y/activity.data.getScale() + activity.data.visTop;
            	InvalidateMouse(0, 0);
        	}
            task.hover(newX, newY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        	boolean result;
        	isLongPress = true;
        	if(mEdge == EDGE_NONE){
        		float newX = activity.data.cursorX;
	        	float newY = activity.data.cursorY;
	        	if( ! hitMouse) {
	        		isDragingNotHitMouse = true;
	            	newX = X/activity.data.getScale() + activity.data.visLeft;
	            	newY = Y/activity.data.getScale() + activity.data.visTop;
	            	InvalidateMouse(0, 0);
	        	}else
	        		isDragingNotHitMouse = false;
	        	hitMouse = true;
	        	if( ! isDoubleTap){
	                task.hover(newX, newY);
	                if(isDragingNotHitMouse)
	                	result = task.setPref2(activity.data.m_screenlongpress);
	                else
	                	result = task.setPref2(activity.data.m_longpress);
        		}else{
        			if(isDragingNotHitMouse){
        				if(activity.data.m_screenddhold != 2)
        					task.hover(newX, newY);
        				result = task.setPref2(activity.data.m_screenddhold);
        			}else{
        				if(activity.data.m_ddhold != 2)
        					task.hover(newX, newY);
        				result = task.setPref2(activity.data.m_ddhold);
        			}
        		}
	            // If setPref2 returns false, the long-press and double-tap modes are cancelled.
	            // Outside EDGE_NONE, only isLongPress is set, which enables the red edge actions.
	            if( ! result) isLongPress = isDoubleTap = false;
        	}
            invalidate();
        }
    }
}
