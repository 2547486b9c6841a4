package com.lanrono.vnchid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.lanrono.vnchid.rfb.RfbProto;

import java.io.IOException;

/**
 * The one VNC session: the connection to a profile's server, its framebuffer, and the thread
 * that keeps reading the server's updates.
 */
public class Session {

    private static Session instance;

    public DisplayMetrics mDisplay;
    public int id;
    public String name;
    public int os;
    public boolean isPass = true;
    /**
     * Volatile because closeConnection clears it from other threads while the connection's thread
     * loops on it.
     */
    public volatile boolean isRunning = false;
    public RfbProto rfb;
    public AbstractBitmapData bitmapData;

    /**
     * With create true a new session takes the place of the current one, which is closed;
     * with false the current one, or null when none was started.
     */
    public static synchronized Session getInstance(boolean create) {
        // The old session is closed first, so its thread leaves its read loop and releases the
        // socket.
        if (create) {
            if (instance != null)
                instance.closeConnection();
            instance = new Session();
        }
        return instance;
    }

    /**
     * Connects off the UI thread with the bundle's id, name, username, pass, ip, port and os.
     * onDone runs on the UI thread once the session runs, or with isPass false when the server
     * refused the password or asked for one that is missing; any other failure is shown as an
     * error message. The same thread then reads the server's updates until the connection ends.
     */
    public void startRFB(final Context context, Bundle bundle, final Runnable onDone) {
        id = bundle.getInt("id");
        name = bundle.getString("name");
        os = bundle.getInt("os");
        final String username = bundle.getString("username");
        final String pass = bundle.getString("pass");
        final String ip = bundle.getString("ip");
        final int port = bundle.getInt("port");
        final Handler ui = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            public void run() {
                try {
                    rfb = new RfbProto(ip, port);
                    rfb.initialise(username, pass);
                    bitmapData = new AbstractBitmapData(rfb.framebufferWidth,
                            rfb.framebufferHeight);
                    // Set, like bitmapData, before onDone is posted, so onDone sees a running
                    // session with a framebuffer.
                    isRunning = true;
                    ui.post(onDone);
                    // The first request is non-incremental to get the whole screen; every later
                    // update is answered with an incremental one.
                    rfb.writeFramebufferUpdateRequest(0, 0, getImageWidth(), getImageHeight(),
                            false);
                    // Ends when closeConnection clears isRunning, or when the closed socket makes
                    // readServerMessage throw.
                    while (isRunning) {
                        if (rfb.readServerMessage(bitmapData))
                            rfb.writeFramebufferUpdateRequest(0, 0, getImageWidth(),
                                    getImageHeight(), true);
                    }
                } catch (RfbProto.AuthenticationException e) {
                    isPass = false;
                    ui.post(onDone);
                } catch (IOException e) {
                    // Without a framebuffer the connection never ran; a session that ends is
                    // reported by the canvas instead.
                    if (bitmapData == null)
                        Utils.showErrorMessage(context, "Could not connect to " + ip + ":"
                                + port + "\n" + e.getMessage());
                } finally {
                    // Runs on every way out, the refused login and a normal end included.
                    closeConnection();
                }
            }
        }, "rfb-" + name).start();
    }

    /**
     * Needs rfb, which the connection's thread assigns.
     */
    public int getImageWidth() {
        return rfb.framebufferWidth;
    }

    public int getImageHeight() {
        return rfb.framebufferHeight;
    }

    public String getConnectionInfo() {
        return rfb.desktopName + "\n" + getImageWidth() + "x" + getImageHeight() + "\nRFB "
                + rfb.serverMajor + "." + rfb.serverMinor;
    }

    public void closeConnection() {
        isRunning = false;
        if (rfb != null)
            rfb.close();
    }
}
