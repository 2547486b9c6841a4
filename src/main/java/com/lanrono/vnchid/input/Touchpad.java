/*
 * Turns touches on this view into remote-desktop pointer, scroll, zoom and key actions, sent
 * through the activity's PointerTask and KeyView. It also draws overlays for the active edge, the
 * cursor and a right-click button. onTouchEvent passes every event to a GestureDetector first,
 * whose GestureListener handles taps, flings and edge scrolls; it then updates the shared position
 * and state fields, and feeds the ScaleGestureDetector only while two pointers are down. The
 * nested listeners read and write the same outer fields (X, Y, lastX, lastY, PointerCount, mEdge
 * and the gesture flags), so the order of handling within one event matters. When isTouchpadShow
 * is false, touch points map straight to remote coordinates and one-finger moves pan the screen
 * instead of moving the cursor.
 */
package com.lanrono.vnchid.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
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

import java.util.Locale;

public class Touchpad extends View {

    /**
     * Edge codes stored in mEdge; a touch that starts within mEdgeThres of a side selects that
     * side's edge gestures for the rest of the touch.
     */
    static final int EDGE_NONE = 0;

    static final int EDGE_LEFT = 1;

    static final int EDGE_TOP = 2;

    static final int EDGE_RIGHT = 3;

    static final int EDGE_BOTTOM = 4;
    /**
     * Base sizes, multiplied by VncActivity.SCREEN_DPI in init; mEdgeThres also sets the stroke
     * width of the edge highlight.
     */
    int mEdgeThres = 20;
    int mMouseSize = 40;
    int mOffset = 60;
    /**
     * Multiplier from finger travel to cursor travel, kept between 0.05 and 5 by the top-edge
     * gesture and stored under "speed".
     */
    float cursorSpeed = 1.0f;
    Paint paint = new Paint();
    Path path = new Path();
    GestureDetector gestureDetector;
    ScaleGestureDetector scaleDetector;
    PointerTask task;
    VncActivity activity;
    Toast speedToast;
    /**
     * Right-click button area, placed below the last touch point so the finger does not cover it.
     */
    RectF mouse2Rect = new RectF();
    /**
     * X and Y hold the active pointer position, prevX/prevY the previous one for per-event deltas,
     * and lastX/lastY the reference point for stepwise edge keys, set by GestureListener.onDown
     * and moved after each step.
     */
    float X, Y, prevX, prevY, lastX, lastY;
    int mEdge = EDGE_NONE;
    boolean leftclickbtn = false;
    boolean rightclickbtn = false;
    /**
     * isDoubleTap marks a drag started by a double tap; isMove is set once a move exceeds 5 pixels
     * and suppresses tap actions.
     */
    boolean isLongPress = false;
    boolean isDoubleTap = false;
    boolean isMove = false;
    /**
     * Pointer whose coordinates drive moves; it switches to each new finger on pointer down and to
     * the remaining finger when it lifts.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Pointers down, but onFling also sets it to 0 as the running flag for fling animations, so
     * the next ACTION_DOWN, which sets 1, stops them.
     */
    private int PointerCount;
    public boolean isTouchpadShow = true;
    /**
     * Extra fingers lifted without moving during one touch: 1 at the final up means a two-finger
     * tap, 2 a three-finger tap.
     */
    private int tapcount = 0;

    /**
     * None of the constructors calls init, so init must run before any touch or draw, since
     * onTouchEvent and onDraw dereference activity and the detectors.
     */
    public Touchpad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Touchpad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Touchpad(Context context) {
        super(context);
    }

    public void savePrefs() {
        // commit writes synchronously.
        SharedPreferences prefs = activity.getSharedPreferences("input", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Same preferences file and key that init reads, with 1.0 as its default.
        edit.putFloat("speed", cursorSpeed);
        edit.commit();
    }

    public void init() {
        // In the layout editor the context is not a VncActivity, so setup stops before the cast.
        if (isInEditMode())
            return;
        activity = (VncActivity) getContext();
        task=activity.task;
        gestureDetector = new GestureDetector(activity, new GestureListener(),
                null, false);
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGesture());
        SharedPreferences prefs = activity.getSharedPreferences("input", Context.MODE_PRIVATE);
        cursorSpeed = prefs.getFloat("speed", 1.0f);
        // Compound assignment truncates the scaled product back to int.
        mEdgeThres *= VncActivity.SCREEN_DPI;
        mOffset *= VncActivity.SCREEN_DPI;
        mMouseSize *= VncActivity.SCREEN_DPI;
        paint.setARGB(100, 0, 0, 200);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mEdgeThres);
        paint.setTextSize(30);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Highlights the active edge only if one of that edge's features is enabled; red while a
        // long press is held, which is when the red edge actions run.
        if (mEdge != EDGE_NONE) {
            path.rewind();
            if (isLongPress)
                paint.setARGB(100, 255, 0, 0);
            else
                paint.setARGB(100, 0, 0, 255);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(mEdgeThres);
            if ((activity.data.e_blueleft || activity.data.e_redleft)
                    && mEdge == EDGE_LEFT) {
                path.moveTo(0, 0);
                path.lineTo(0, getHeight());
            } else if ((activity.data.e_blueright || activity.data.e_redright)
                    && mEdge == EDGE_RIGHT) {
                path.moveTo(getWidth(), 0);
                path.lineTo(getWidth(), getHeight());
            } else if (activity.data.e_bluetop && mEdge == EDGE_TOP) {
                path.moveTo(0, 0);
                path.lineTo(getWidth(), 0);
            } else if ((activity.data.e_bluebottom || activity.data.e_redbottom)
                    && mEdge == EDGE_BOTTOM) {
                path.moveTo(0, getHeight());
                path.lineTo(getWidth(), getHeight());
            }
            canvas.drawPath(path, paint);
        }
        // Draws a 30-pixel arrowhead with its tip at the local cursor position, rotated 240
        // degrees about the tip; red during a double-tap drag.
        if (activity.data.t_showcursor) {
            path.rewind();
            if (isDoubleTap && isTouchpadShow)
                paint.setARGB(100, 255, 0, 0);
            else
                paint.setARGB(100, 0, 0, 0);
            paint.setStyle(Paint.Style.FILL);
            float lx= activity.data.localX;
            float ly= activity.data.localY;
            path.moveTo(lx, ly);
            path.lineTo(lx - 30, ly - 15);
            path.lineTo(lx - 30, ly + 15);
            path.close();
            canvas.save();
            canvas.rotate(240, lx, ly);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
        // The right-click button is hidden while moving or long pressing, and red while the
        // current touch started on it.
        if (activity.data.t_showbutton && isTouchpadShow) {

            if (!isLongPress && !isMove) {
                paint.setStyle(Paint.Style.FILL);
                if (rightclickbtn && !isMove && !isLongPress) {
                    paint.setARGB(100, 255, 0, 0);
                    canvas.drawRect(mouse2Rect, paint);
                } else {
                    paint.setARGB(100, 0, 0, 0);
                    canvas.drawRect(mouse2Rect, paint);
                }
                paint.setARGB(100, 255, 255, 255);
                canvas.drawText("R", mouse2Rect.centerX(),
                        mouse2Rect.centerY() + 10, paint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * A corner touch ends up top or bottom because the Y tests run after the X tests and overwrite
     * mEdge; a touch away from all edges leaves mEdge unchanged, and ACTION_UP is what resets it.
     */
    private void getEdgeScreen() {
        if (X < mEdgeThres) {
            mEdge = EDGE_LEFT;
        } else if (X > getWidth() - mEdgeThres) {
            mEdge = EDGE_RIGHT;
        }
        if (Y < mEdgeThres) {
            mEdge = EDGE_TOP;

        } else if (Y > getHeight() - mEdgeThres) {
            mEdge = EDGE_BOTTOM;
        }
        invalidate();
    }

    /**
     * Computes the pan that brings a 40-unit box centered on the remote cursor inside the visible
     * area; e.g. cursorX 10 with visLeft 0 gives left -10 and dx 10, while a box already inside
     * gives 0 on both axes.
     */
    public void invalidatePan() {
        float dx = 0;
        float dy = 0;
        int left, top, right, bottom;
        left = (int) (activity.data.cursorX - 20);
        top = (int) (activity.data.cursorY - 20);
        right = (int) (activity.data.cursorX + 20);
        bottom = (int) (activity.data.cursorY + 20);
        if (left < activity.data.visLeft) {
            dx = activity.data.visLeft - left;
        } else if (right > activity.data.visRight) {
            dx = activity.data.visRight - right;
        }
        if (top < activity.data.visTop) {
            dy = activity.data.visTop - top;
        } else if (bottom > activity.data.visBottom) {
            dy = activity.data.visBottom - bottom;
        }
        activity.task.panScreen(dx, dy);
    }

    /**
     * Tests against the rect placed by the previous release, since ACTION_UP moves it only
     * afterwards.
     */
    private void getButtonClick() {
        leftclickbtn = false;
        rightclickbtn = false;
        if (mouse2Rect.contains(X, Y))
            rightclickbtn = true;
        invalidate();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees each event before the switch, so callbacks such as onDown and
        // onDoubleTap run before this event updates X and Y.
        gestureDetector.onTouchEvent(event);
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                PointerCount = 1;
                mActivePointerId = event.getPointerId(0);
                X = event.getX();
                Y = event.getY();
                if (activity.actionbar.isShowing()) {
                    activity.actionbar.hide();
                }
                activity.hideSystemUI();
                getButtonClick();
                getEdgeScreen();
                prevX = X;
                prevY = Y;
                tapcount = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Remote position for the release action: the cursor in touchpad mode, or the
                // touch point mapped through scale and visible origin when hidden, e.g. X 200,
                // scale 2 and visLeft 100 give 200.
                float newX = activity.data.cursorX;
                float newY = activity.data.cursorY;
                if (!isTouchpadShow) {
                    newX = X / activity.data.getScale() + activity.data.visLeft;
                    newY = Y / activity.data.getScale() + activity.data.visTop;
                }
                // A double tap without movement becomes a double click; with movement it was a
                // drag, released by a hover unless the release-hold setting keeps it held in
                // touchpad mode, where a later single tap ends it.
                if (isDoubleTap) {
                    if (!isMove) {
                        isDoubleTap = false;
                        task.doubleClick(newX,newY);
                    } else {
                        if (!activity.data.t_releasehold || !isTouchpadShow) {
                            isDoubleTap = false;
                            isMove = false;
                            task.hover(newX, newY);
                        }
                    }
                } else if (!isMove) {
                    // Two-finger tap: down, pointer down (tapcount 0), pointer up (1), then up, so
                    // t_2ftap applies; three fingers lift twice before the final up, giving 2.
                    if (tapcount == 1)
                        task.setPref1(activity.data.t_2ftap);
                    else if (tapcount == 2)
                        task.setPref1(activity.data.t_3ftap);
                } else {
                    isMove = false;
                }
                // The button follows the finger except when the touch was on it; e.g. with
                // SCREEN_DPI 2, mMouseSize 80 and mOffset 120, a release at (100, 200) gives the
                // rect (100, 320, 300, 400).
                if (!rightclickbtn) {
                    mouse2Rect.set(X, Y + mOffset, X + mMouseSize * 2.5f, Y
                            + mOffset + mMouseSize);
                }
                leftclickbtn = false;
                rightclickbtn = false;
                isLongPress = false;
                // Clearing mEdge and the pointer id ends any edge gesture, so the next touch must
                // start at an edge again.
                mEdge = EDGE_NONE;
                mActivePointerId = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_MOVE:
                PointerCount = event.getPointerCount();
                // Uses the active pointer rather than index 0, so a two-finger move tracks the
                // finger chosen by the pointer handlers below.
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                X = (int) event.getX(pointerIndex);
                Y = (int) event.getY(pointerIndex);
                float dX = prevX - X;
                float dY = prevY - Y;
                // Moves of 5 pixels or less per event count as jitter so taps stay taps.
                if (Math.abs(dX) > 5 || Math.abs(dY) > 5)
                    isMove = true;
                if (isMove)
                    mouse2Rect.set(X, Y + mOffset, X + mMouseSize * 2.5f, Y
                            + mOffset + mMouseSize);
                // A finger moving from prevX 100 to X 110 gives dX -10 and deltaX 10 times
                // cursorSpeed, 15 at speed 1.5, added to the remote cursor.
                float deltaX = -dX * cursorSpeed;
                float deltaY = -dY * cursorSpeed;
                float targetX = activity.data.cursorX + deltaX;
                float targetY = activity.data.cursorY + deltaY;
                // One finger away from edges pans when the touchpad is hidden, drags during a
                // double-tap drag, and otherwise hovers.
                if (mEdge == EDGE_NONE && PointerCount == 1) {
                    if (!isTouchpadShow) {
                        task.panScreen(-dX, -dY);
                    } else if (isDoubleTap) {
                        task.drag(targetX, targetY);
                    } else {
                        task.hover(targetX, targetY);
                    }
                } else if (mEdge == EDGE_NONE && PointerCount == 2 && !scaleDetector.isInProgress()) {
                    // Two fingers not pinching: mostly vertical moves scroll by twice the finger
                    // distance; otherwise each event sends one key, 0xff51 when the finger moves
                    // right and 0xff53 when it moves left.
                    if (Math.abs(dY) > Math.abs(dX))
                        task.scroll(-dY * 2);
                    else if (dX < 0)
                        activity.keyview.sendKeyEvent(0xff51);
                    else if (dX > 0)
                        activity.keyview.sendKeyEvent(0xff53);
                } else if (activity.data.e_redleft && mEdge == EDGE_LEFT
                        && Math.abs(dY) > Math.abs(dX)) {
                    // Red edges act only after a long press: the left edge scrolls with Ctrl each
                    // event, the right edge sends a key per 10 pixels of vertical travel from
                    // lastY, the bottom per 50 pixels horizontal from lastX.
                    if (isLongPress) {
                        // Ctrl is pressed and released around each scroll, so no modifier stays
                        // held if the touch ends mid-gesture.
                        activity.keyview.sendModifierKey(KeyView.CTRL_MASK, true);
                        task.scroll(-dY);
                        activity.keyview.sendModifierKey(KeyView.CTRL_MASK, false);
                        activity.keyview.resetModifier();
                    }
                } else if (activity.data.e_redright && mEdge == EDGE_RIGHT
                        && Math.abs(dY) > Math.abs(dX)) {
                    if (isLongPress) {
                        int travelY = (int) (Y - lastY);
                        if (travelY > 10) {
                            activity.keyview.sendKeyEvent(0xff56);
                            lastY = Y;
                        } else if (travelY < -10) {
                            activity.keyview.sendKeyEvent(0xff55);
                            lastY = Y;
                        }
                    }
                } else if (activity.data.e_redbottom && mEdge == EDGE_BOTTOM
                        && Math.abs(dX) > Math.abs(dY)) {
                    if (isLongPress) {
                        int travelX = (int) (X - lastX);
                        if (travelX > 50) {
                            activity.keyview.sendKeyEvent(0xff53);
                            lastX = X;
                        } else if (travelX < -50) {
                            activity.keyview.sendKeyEvent(0xff51);
                            lastX = X;
                        }
                    }
                }
                // prev values advance every event, so deltas are per event, not from the touch
                // start.
                prevX = X;
                prevY = Y;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                PointerCount = event.getPointerCount();
                // The new finger becomes active and prev coordinates reset to it, so the next move
                // sees no jump between the two fingers' positions.
                mActivePointerId = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                int index = event.findPointerIndex(mActivePointerId);
                X = (int) event.getX(index);
                Y = (int) event.getY(index);
                prevX = X;
                prevY = Y;
                tapcount = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Counts each lift of a finger while not at an edge and before any move.
                if (mEdge == EDGE_NONE && !isMove) {
                    tapcount++;
                }
                final int liftedIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Keeps getPointerId within the event's pointer indices.
                if (liftedIndex >= 0 && liftedIndex <= event.getPointerCount() - 1) {
                    final int pointerId = event.getPointerId(liftedIndex);

                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = liftedIndex == 0 ? 1 : 0;
                        prevX = (int) event.getX(newPointerIndex);
                        prevY = (int) event.getY(newPointerIndex);
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }
                }
                break;
        }
        invalidate();
        // Pinches are detected only with exactly two pointers, using the count the switch just
        // set.
        if(PointerCount==2) {
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (activity != null && activity.inputmenu != null) {
            // Acts only when both this view and the changed view are visible: checks input menu
            // item 1 instead of 0, hides the key view and shows a toast.
            if (getVisibility() == VISIBLE && visibility == VISIBLE) {
                activity.inputmenu.getSubMenu().getItem(0).setChecked(false);
                activity.inputmenu.getSubMenu().getItem(1).setChecked(true);
                activity.keyview.showKeyboard(KeyView.MODE_NONE);
                Toast.makeText(activity,	"Mode: Touchpad", Toast.LENGTH_SHORT).show();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Fling state: num is the step divisor, sum the steps left, velX/velY a tenth of the fling
         * velocity.
         */
        int num;
        int sum;
        float velX;
        float velY;

        @Override
        public boolean onDown(MotionEvent e) {
            lastX = e.getX();
            lastY = e.getY();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            if (PointerCount == 1) {
                // On API 11 to 18, and on 19 and later only outside fullscreen, a scroll that
                // began away from edges re-checks the position from the previous event but keeps
                // only a bottom-edge hit.
                if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !activity.data.g_fullscreen)
                        && mEdge == EDGE_NONE) {
                    getEdgeScreen();
                    if (mEdge != EDGE_BOTTOM)
                        mEdge = EDGE_NONE;
                }
                if (activity.data.e_blueright && mEdge == EDGE_RIGHT
                        && Math.abs(distanceY) > Math.abs(distanceX)) {
                    // The blue right edge scrolls by the raw scroll distance on each callback.
                    task.scroll(distanceY);
                } else if (activity.data.e_blueleft && mEdge == EDGE_LEFT
                        && Math.abs(distanceY) > Math.abs(distanceX)) {
                    // A key for each 15 pixels of vertical travel from lastY: 0xff54 moving down,
                    // 0xff52 moving up.
                    int dY = (int) (e2.getY() - lastY);
                    if (dY > 15) {
                        activity.keyview.sendKeyEvent(0xff54);
                        lastY = e2.getY();

                    } else if (dY < -15) {
                        activity.keyview.sendKeyEvent(0xff52);
                        lastY = e2.getY();
                    }
                } else if (activity.data.e_bluetop && mEdge == EDGE_TOP
                        && Math.abs(distanceX) > Math.abs(distanceY)) {
                    int dX = (int) (e2.getX() - lastX);
                    // Each 15 pixels of horizontal travel changes speed by 0.05, e.g. 1.00 becomes
                    // 1.05 after a 16-pixel drag right; it is not stored here, savePrefs does
                    // that.
                    if (Math.abs(dX) > 15) {
                        if (dX > 0) {
                            cursorSpeed += 0.05f;
                        } else if (dX < 0) {
                            cursorSpeed -= 0.05f;
                        }
                        if (cursorSpeed < 0.05)
                            cursorSpeed = 0.05f;
                        if (cursorSpeed > 5)
                            cursorSpeed = 5f;
                        String text = String.format(Locale.ENGLISH,	"Cursor speed: %.2fx", cursorSpeed);
                        // One Toast is reused, so rapid changes update its text instead of queuing
                        // new toasts.
                        if (speedToast == null)
                            speedToast = Toast.makeText(activity, text,Toast.LENGTH_SHORT);
                        else {

                            speedToast.setText(text);

                        }
                        speedToast.show();
                        lastX = e2.getX();
                    }
                } else if (activity.data.e_bluebottom && mEdge == EDGE_BOTTOM
                        && Math.abs(distanceX) > Math.abs(distanceY)) {
                    // A key per 5 pixels of horizontal travel: 0xff53 moving right, 0xff51 moving
                    // left.
                    int dX = (int) (e2.getX() - lastX);
                    if (dX > 5) {
                        activity.keyview.sendKeyEvent(0xff53);
                        lastX = e2.getX();
                    } else if (dX < -5) {
                        activity.keyview.sendKeyEvent(0xff51);
                        lastX = e2.getX();
                    }
                } else {
                    // Dragging up from the bottom steps through keyboard modes NONE, MODIFIER,
                    // FUNCTION, QWERTY at 1, 1.25 and 1.5 times the edge threshold. Only one
                    // step happens per event.
                    if (mEdge == EDGE_BOTTOM) {
                        if (getHeight() - Y > mEdgeThres
                                && activity.keyview.keyMode == KeyView.MODE_NONE)
                            activity.keyview.showKeyboard(KeyView.MODE_MODIFIER);
                        else if (getHeight() - Y > 1.25 * mEdgeThres
                                && activity.keyview.keyMode == KeyView.MODE_MODIFIER)
                            activity.keyview.showKeyboard(KeyView.MODE_FUNCTION);
                        else if (getHeight() - Y > 1.5 * mEdgeThres
                                && activity.keyview.keyMode == KeyView.MODE_FUNCTION)
                            activity.keyview.showKeyboard(KeyView.MODE_QWERTY);
                    } else if (mEdge == EDGE_TOP) {
                        // A scroll starting at the top edge shows the action bar once the finger
                        // is mEdgeThres below where it started.
                        if (e2.getY() - e1.getY() > mEdgeThres)
                            activity.actionbar.show();
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            sum = 5;
            num = 1;
            velX = velocityX / 10;
            velY = velocityY / 10;
            // sum is an int, so += truncates: a fling of 2000 px/s along X gives velX 200 and sum
            // 5 + 20 = 25 steps.
            sum += (Math.abs(velX) > Math.abs(velY)) ? Math.abs(velX) / 10
                    : Math.abs(velY) / 10;
            if (mEdge == EDGE_NONE && PointerCount == 1 && !isTouchpadShow) {
                PointerCount = 0;
                // run() is called directly for the first step, then reposts itself every 10 ms;
                // step n pans velX/n, decaying as 200, 100, 66.7 and so on, until sum reaches 0 or
                // a new touch sets PointerCount to 1.
                new Runnable() {
                    @Override
                    public void run() {
                        if (sum > 0 && PointerCount == 0) {
                            task.panScreen(velX / num, velY / num);
                            postDelayed(this, 10);
                            num++;
                            sum--;
                        }

                    }
                }.run();
            } else if (activity.data.e_blueright && mEdge == EDGE_RIGHT
                    && Math.abs(velocityY) > Math.abs(velocityX)) {
                PointerCount = 0;
                new Runnable() {
                    @Override
                    public void run() {
                        if (sum > 0 && PointerCount == 0) {
                            // Same decaying steps for right-edge flings, scrolling by the negated
                            // vertical velocity.
                            task.scroll(-velY / num);
                            postDelayed(this, 10);
                            num++;
                            sum--;
                        }
                    }
                }.run();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Called only after the double-tap timeout passes without a second tap.
            float newX = activity.data.cursorX;
            float newY = activity.data.cursorY;
            if (!isTouchpadShow) {
                newX = X / activity.data.getScale() + activity.data.visLeft;
                newY = Y / activity.data.getScale() + activity.data.visTop;
            }
            if (!isDoubleTap) {
                if (PointerCount == 1) {
                    // A single-finger tap inside the visible right-click button right-clicks and
                    // any other left-clicks; a tap during a held drag ends it with a hover
                    // instead.
                    if (activity.data.t_showbutton && mouse2Rect.contains(X, Y)) {
                        task.rightclick(newX, newY);
                    } else
                        task.click(newX, newY);
                }
            } else {
                isDoubleTap = false;
                isMove = false;
                task.hover(newX, newY);
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Runs on the second down, before the switch updates X and Y, so the hidden-touchpad
            // branch uses the first tap's position and only hovers there; ACTION_UP then sends the
            // double click.
            isDoubleTap = true;
            isMove = false;
            float newX = activity.data.cursorX;
            float newY = activity.data.cursorY;
            if (!isTouchpadShow) {
                newX = X / activity.data.getScale() + activity.data.visLeft;
                newY = Y / activity.data.getScale() + activity.data.visTop;
                task.hover(newX, newY);
            } else
                task.drag(newX, newY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Unlocks the red-edge actions and redraws to turn the edge highlight red; ACTION_UP
            // clears it.
            isLongPress = true;
            invalidate();
        }
    }

    private class ScaleGesture extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Focus fixed at the start of a pinch, so the zoom anchor does not drift as the fingers
         * move.
         */
        PointF focus = new PointF();

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focus.set(detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // With pinch setting 1 in touchpad mode, a pinch becomes Ctrl plus scroll by the
            // change in finger span, Ctrl pressed on each step and released once in onScaleEnd;
            // otherwise it zooms by the scale factor.
            if (activity.data.t_2fpinch == 1 && isTouchpadShow)
            {
                activity.keyview.sendModifierKey(KeyView.CTRL_MASK, true);
                float dS = detector.getCurrentSpan() - detector.getPreviousSpan();
                task.scroll(dS);

            }
            else {
                float scale = detector.getScaleFactor();
                task.zoomScreen(scale, focus.x, focus.y);

            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Releases Ctrl after zoom pinches too.
            activity.keyview.sendModifierKey(KeyView.CTRL_MASK, false);
            activity.keyview.resetModifier();
            super.onScaleEnd(detector);
        }
    }
}
