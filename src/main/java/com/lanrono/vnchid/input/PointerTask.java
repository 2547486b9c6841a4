/*
 * Keeps the zoom and pan matrix for the canvas image and turns touch actions into mouse state in
 * activity.data. Pan and zoom change the matrix, and invalidateCanvas then clamps it so the image
 * always covers the view. It publishes scale and offsets to data and applies the matrix to the
 * canvas. Every mouse action goes through MouseEvent, which clamps coordinates, stores cursor and
 * button, refreshes the visible input view and calls invalidateMouse. The preference handlers map
 * option numbers to clicks, mode switches or keyboard toggling.
 */
package com.lanrono.vnchid.input;

import android.content.Context;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Toast;

import com.lanrono.vnchid.ui.VncActivity;

public class PointerTask {
    /**
     * Button values are separate bits (1, 2, 4, 8, 16), and 0 means no button is pressed.
     */
    final static int MOUSE_BUTTON_UP = 0;
    final static int MOUSE_LEFT_DOWN = 1;
    final static int MOUSE_MIDDLE_DOWN = 2;
    final static int MOUSE_RIGHT_DOWN = 4;
    final static int MOUSE_SCROLL_UP = 8;
    final static int MOUSE_SCROLL_DOWN = 16;
    VncActivity activity;
    Matrix matrix = new Matrix();
    /**
     * Shared scratch array: fitScreen writes into it, and invalidateCanvas clamps the values
     * fitScreen left there before writing them back.
     */
    float[] matrixValue = new float[9];
    boolean isFit = false;
    /**
     * prevX and prevY are the last coordinates applied. scrollSum collects scaled scroll distance
     * until it passes scrollSense.
     */
    float prevX, prevY, scrollSum;
    int scrollSense = 10;
    float imageWidth, imageHeight;

    /**
     * The context must be a VncActivity whose canvas already exists, or the cast fails. The image
     * size is read only once, here.
     */
    public PointerTask(Context context) {
        activity = (VncActivity) context;
        imageWidth = activity.canvas.imagewidth;
        imageHeight = activity.canvas.imageheight;
        matrix = fitScreen();
        activity.canvas.setImageMatrix(matrix);
    }

    public void panScreen(float x, float y) {
        matrix.postTranslate(x, y);
        invalidateCanvas();
    }

    public void zoomScreen(float d, float focusX, float focusY) {
        matrix.postScale(d, d, focusX, focusY);
        invalidateCanvas();
    }

    public void invalidateCanvas() {
        matrix.getValues(matrixValue);
        // If the scaled image is narrower or shorter than the view, the matrix is reset to fit.
        // Example: an 800x600 image at scale 0.5 is 400 wide, which is under a 1080 view, so it is
        // fitted.
        if (imageWidth * matrixValue[Matrix.MSCALE_X] < activity.canvas.getWidth() || imageHeight * matrixValue[Matrix.MSCALE_Y] < activity.canvas.getHeight())
            fitScreen();
        else
            isFit=false;
        // Translation is kept between view size minus scaled image size and 0, so no gap appears
        // at an edge. Example: view 1000, image 800 at scale 2 gives 1600, so X stays in [-600,
        // 0].
        if (matrixValue[Matrix.MTRANS_X] > 0) matrixValue[Matrix.MTRANS_X] = 0;
        if (matrixValue[Matrix.MTRANS_X] < activity.canvas.getWidth() - imageWidth * matrixValue[Matrix.MSCALE_X])
            matrixValue[Matrix.MTRANS_X] = activity.canvas.getWidth() - imageWidth * matrixValue[Matrix.MSCALE_X];
        if (matrixValue[Matrix.MTRANS_Y] > 0) matrixValue[Matrix.MTRANS_Y] = 0;
        if (matrixValue[Matrix.MTRANS_Y] < activity.canvas.getHeight() - imageHeight * matrixValue[Matrix.MSCALE_X])
            matrixValue[Matrix.MTRANS_Y] = activity.canvas.getHeight() - imageHeight * matrixValue[Matrix.MSCALE_X];
        matrix.setValues(matrixValue);
        // Offsets and scale are published before invalidateMouse, so the cursor is placed for the
        // new view.
        activity.data.setScale(matrixValue[Matrix.MSCALE_X]);
        activity.data.setAbsX(matrixValue[Matrix.MTRANS_X]);
        activity.data.setAbsY(matrixValue[Matrix.MTRANS_Y]);
        activity.data.invalidateMouse();
        activity.canvas.setImageMatrix(matrix);
    }

    public Matrix fitScreen() {
        isFit = true;
        // Scale to the view height first, and switch to the width if the image would then be too
        // narrow. Example: 800x600 image, 1080x1920 view gives 1920/600 = 3.2, and 800*3.2 = 2560
        // is at least 1080, so 3.2 is kept.
        float scale = activity.canvas.getHeight() / imageHeight;
        if (imageWidth * scale < activity.canvas.getWidth())
            scale = activity.canvas.getWidth() / imageWidth;
        matrixValue[Matrix.MSCALE_X] = scale;
        matrixValue[Matrix.MSCALE_Y] = scale;
        // visLeft and visTop are image coordinates, so they are multiplied by the scale to become
        // view offsets.
        matrixValue[Matrix.MTRANS_X] = -activity.data.visLeft * scale;
        matrixValue[Matrix.MTRANS_Y] = -activity.data.visTop * scale;
        matrixValue[Matrix.MPERSP_2] = 1;
        matrix.setValues(matrixValue);
        return matrix;
    }

    public void hover(float x, float y) {
        MouseEvent(x, y, MOUSE_BUTTON_UP);
    }

    public void drag(float x, float y) {
        MouseEvent(x, y, MOUSE_LEFT_DOWN);
    }

    /**
     * Press then release at one point. doubleClick repeats this pair twice.
     */
    public void click(float x, float y) {
        MouseEvent(x, y, MOUSE_LEFT_DOWN);
        MouseEvent(x, y, MOUSE_BUTTON_UP);
    }

    public void doubleClick(float x, float y) {
        MouseEvent(x, y, MOUSE_LEFT_DOWN);
        MouseEvent(x, y, MOUSE_BUTTON_UP);
        MouseEvent(x, y, MOUSE_LEFT_DOWN);
        MouseEvent(x, y, MOUSE_BUTTON_UP);
    }

    public void middleclick(float x, float y) {
        MouseEvent(x, y, MOUSE_MIDDLE_DOWN);
        MouseEvent(x, y, MOUSE_BUTTON_UP);
    }

    public void rightclick(float x, float y) {
        MouseEvent(x, y, MOUSE_RIGHT_DOWN);
        MouseEvent(x, y, MOUSE_BUTTON_UP);
    }

    public void scroll(float ydistance) {
        // Distance is divided by the current scale, so more zoom needs more finger travel. At
        // scale 2 and scrollSense 10, over 20 units in total is needed. The direction comes only
        // from the latest event.
        scrollSum += Math.abs(ydistance) / activity.data.getScale();
        if (scrollSum > scrollSense) {
            if (ydistance > 0)
                MouseEvent(0, 0, MOUSE_SCROLL_UP);
            else if (ydistance < 0)
                MouseEvent(0, 0, MOUSE_SCROLL_DOWN);
            // The zero coordinates leave the cursor where it is, because MouseEvent skips 0.
            MouseEvent(0, 0, MOUSE_BUTTON_UP);
            scrollSum = 0;
        }
    }

    private boolean MouseEvent(float clientX, float clientY, int mouseBtn) {
        // An axis is updated only when its value changed and is not 0, so a real coordinate of
        // exactly 0 leaves the old cursor value. Values are clamped to [0, canvas.imagewidth],
        // read live here.
        if (clientX != prevX && clientX != 0) {
            int serverX = (int) clientX;
            if (serverX < 0)
                serverX = 0;
            else if (serverX > activity.canvas.imagewidth)
                serverX = activity.canvas.imagewidth;
            activity.data.cursorX = serverX;
            prevX = clientX;
        }
        if (clientY != prevY && clientY != 0) {
            int serverY = (int) clientY;
            if (serverY < 0)
                serverY = 0;
            else if (serverY > activity.canvas.imageheight)
                serverY = activity.canvas.imageheight;
            activity.data.cursorY = serverY;
            prevY = clientY;
        }
        activity.data.mouseBtn = mouseBtn;
        // Only the input view that is visible is refreshed.
        if (activity.touchmouse.getVisibility() == View.VISIBLE)
            activity.touchmouse.invalidatePan();
        else
            activity.touchpad.invalidatePan();
        return activity.data.invalidateMouse();
    }

    /**
     * Options 0 to 4 act at the current cursor or on modes, and any other value does nothing.
     */
    public void setPref1(int option) {
        switch (option) {
            case 0:
                middleclick(activity.data.cursorX, activity.data.cursorY);
                break;
            case 1:
                rightclick(activity.data.cursorX, activity.data.cursorY);
                break;
            case 2:
                switchInputMode();
                break;
            case 3:
                switchZoomMode();
                break;
            case 4:
                if (activity.keyview.keyMode == KeyView.MODE_NONE)
                    activity.keyview.showKeyboard(KeyView.MODE_QWERTY);
                else
                    activity.keyview.showKeyboard(KeyView.MODE_NONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only for option 2, which leaves the left button held down.
     */
    public boolean setPref2(int option) {
        switch (option) {
            case 0:
                middleclick(activity.data.cursorX, activity.data.cursorY);
                break;
            case 1:
                rightclick(activity.data.cursorX, activity.data.cursorY);
                break;
            case 2:
                drag(activity.data.cursorX, activity.data.cursorY);
                return true;
            default:
                break;
        }
        return false;
    }

    public void switchInputMode() {
        if (activity.touchpad.getVisibility() == View.VISIBLE) {
            activity.touchmouse.setVisibility(View.VISIBLE);
            activity.touchpad.setVisibility(View.INVISIBLE);
        } else {
            activity.touchmouse.setVisibility(View.INVISIBLE);
            activity.touchpad.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles between 0 and 1 the pinch flag of whichever input mode is visible, and shows the new
     * mode in a toast.
     */
    public void switchZoomMode() {
        if (activity.touchpad.getVisibility() == View.VISIBLE) {
            if (activity.data.t_2fpinch == 0) {
                activity.data.t_2fpinch = 1;
                Toast.makeText(activity, "Zoom document", Toast.LENGTH_SHORT).show();
            } else {
                activity.data.t_2fpinch = 0;
                Toast.makeText(activity, "Zoom screen", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (activity.data.m_2fpinch == 0) {
                activity.data.m_2fpinch = 1;
                Toast.makeText(activity, "Zoom document", Toast.LENGTH_SHORT).show();
            } else {
                activity.data.m_2fpinch = 0;
                Toast.makeText(activity, "Zoom screen", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
