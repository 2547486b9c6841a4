package com.lanrono.vnchid.rfb;

import com.lanrono.vnchid.AbstractBitmapData;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the RFB protocol, versions 3.3, 3.7 and 3.8: the handshake, security None,
 * VNC Authentication and VeNCrypt Plain, initialisation, and the messages a viewer sends and
 * reads. Client messages are written by one writer thread in the order they are sent, so that
 * input handlers on the UI thread never touch the network themselves.
 */
public class RfbProto {

    /**
     * The RFB security type numbers. 0 means the server failed and sends a reason string.
     */
    static final int SEC_INVALID = 0, SEC_NONE = 1, SEC_VNC_AUTH = 2, SEC_VENCRYPT = 19;
    static final int VENCRYPT_PLAIN = 256;
    static final int ENCODING_RAW = 0, ENCODING_COPY_RECT = 1;
    static final int FRAMEBUFFER_UPDATE = 0, SET_COLOUR_MAP_ENTRIES = 1, BELL = 2,
            SERVER_CUT_TEXT = 3;
    static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * The server refused the login, or asked for a password that the profile lacks.
     */
    public static class AuthenticationException extends IOException {
        public AuthenticationException(String reason) {
            super(reason);
        }
    }

    final Socket sock;
    final DataInputStream is;
    final OutputStream os;
    /**
     * One thread, so client messages reach the socket in the order send was called.
     */
    final ExecutorService writer = Executors.newSingleThreadExecutor();

    public int serverMajor, serverMinor, clientMinor;
    public int framebufferWidth, framebufferHeight;
    public String desktopName;
    /**
     * Volatile because other threads read it.
     */
    public volatile boolean inNormalProtocol = false;

    public RfbProto(String host, int port) throws IOException {
        sock = new Socket(host, port);
        // Input events are small, so they are sent at once rather than held back to be merged.
        sock.setTcpNoDelay(true);
        is = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 65536));
        os = sock.getOutputStream();
    }

    /**
     * Runs the whole initialisation: version, security, ClientInit and ServerInit, then sets
     * 32-bit true colour and the encodings Raw and CopyRect.
     */
    public void initialise(String username, String password) throws IOException {
        readVersionMsg();
        // Always 12 bytes; clientMinor 7 gives "RFB 003.007\n".
        os.write(String.format("RFB 003.%03d\n", clientMinor).getBytes(LATIN1));
        authenticate(username == null ? "" : username, password == null ? "" : password);
        // Shared flag 1: other viewers stay connected.
        os.write(1); // ClientInit: shared
        framebufferWidth = is.readUnsignedShort();
        framebufferHeight = is.readUnsignedShort();
        is.skipBytes(16); // the server's pixel format; ours is set below
        desktopName = readString();
        writeSetPixelFormat();
        writeSetEncodings(new int[] { ENCODING_COPY_RECT, ENCODING_RAW });
        inNormalProtocol = true;
    }

    void readVersionMsg() throws IOException {
        byte[] b = new byte[12];
        is.readFully(b);
        String v = new String(b, LATIN1);
        // The version message is exactly 12 bytes, for example "RFB 003.008\n".
        if (!v.matches("RFB \\d{3}\\.\\d{3}\n"))
            throw new IOException("Not a VNC server");
        serverMajor = Integer.parseInt(v.substring(4, 7));
        serverMinor = Integer.parseInt(v.substring(8, 11));
        if (serverMajor < 3)
            throw new IOException("RFB version " + serverMajor + "." + serverMinor
                    + " is not supported");
        // Server 3.8 or any 4.x gives 8, 3.7 gives 7, and every other 3.x, 3.5 for one, falls back
        // to 3.
        clientMinor = serverMajor > 3 || serverMinor >= 8 ? 8 : (serverMinor == 7 ? 7 : 3);
    }

    void authenticate(String username, String password) throws IOException {
        int type;
        // A 3.3 server picks the type itself and sends it as a 32-bit int.
        if (clientMinor == 3) {
            type = is.readInt();
        } else {
            byte[] types = new byte[is.readUnsignedByte()];
            is.readFully(types);
            type = SEC_INVALID;
            // The first pick the server offers wins: VeNCrypt only when there is a username, then
            // VNC Authentication, then None, then VeNCrypt as a last resort.
            for (int pick : new int[] { username.length() > 0 ? SEC_VENCRYPT : SEC_INVALID,
                    SEC_VNC_AUTH, SEC_NONE, SEC_VENCRYPT })
                for (byte t : types)
                    if (type == SEC_INVALID && (t & 0xff) == pick)
                        type = pick;
            // An empty list means the server failed; its reason string is read below.
            if (types.length > 0 && type == SEC_INVALID)
                throw new IOException("No supported security type");
            if (type != SEC_INVALID)
                os.write(type);
        }
        if (type == SEC_INVALID)
            throw new IOException(readString());
        // Every type but None needs a password. On 3.7 and 3.8 the chosen type has already been
        // sent.
        if (type != SEC_NONE && password.length() == 0)
            throw new AuthenticationException("The server asks for a password");
        if (type == SEC_VNC_AUTH) {
            byte[] challenge = new byte[16];
            is.readFully(challenge);
            os.write(vncAuthResponse(password, challenge));
        } else if (type == SEC_VENCRYPT) {
            plainAuthenticate(username, password);
        } else if (type != SEC_NONE) {
            throw new IOException("Unknown security type " + type);
        }
        // A 3.8 server reports the result of every type; older ones only after a password.
        if (type != SEC_NONE || clientMinor == 8) {
            // 0 is success; only a 3.8 server adds a reason string to a failure.
            if (is.readInt() != 0)
                throw new AuthenticationException(clientMinor == 8 ? readString()
                        : "Authentication failed");
        }
    }

    /**
     * VNC Authentication: the challenge DES-encrypted with the password (its first 8 bytes, zero
     * padded, the bits of each byte reversed) as the key.
     */
    static byte[] vncAuthResponse(String password, byte[] challenge) throws IOException {
        byte[] key = new byte[8];
        byte[] pw = password.getBytes(LATIN1);
        // Only the first 8 bytes count. Integer.reverse puts the reversed byte in the top 8 bits
        // and >>>24 brings it down; 'a', 0x61, becomes 0x86.
        for (int i = 0; i < 8 && i < pw.length; i++)
            key[i] = (byte) (Integer.reverse(pw[i] & 0xff) >>> 24);
        try {
            // The 16-byte challenge is two DES blocks, each encrypted alone, so no padding is
            // needed.
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return des.doFinal(challenge);
        } catch (Exception e) {
            throw new IOException("DES is not available: " + e);
        }
    }

    /**
     * VeNCrypt 0.2 with the Plain subtype: the username and password are sent as they are.
     */
    void plainAuthenticate(String username, String password) throws IOException {
        int major = is.readUnsignedByte(), minor = is.readUnsignedByte();
        // Version 0.2 or later is accepted; the client always answers with 0.2.
        if (major == 0 && minor < 2)
            throw new IOException("VeNCrypt " + major + "." + minor + " is not supported");
        os.write(new byte[] { 0, 2 });
        // Any non-zero acknowledgement means the server refused the version.
        if (is.readUnsignedByte() != 0)
            throw new IOException("The server refused VeNCrypt 0.2");
        boolean plain = false;
        // All subtypes are read even after Plain is found, so the stream stays in step.
        for (int n = is.readUnsignedByte(); n > 0; n--)
            plain |= is.readInt() == VENCRYPT_PLAIN;
        if (!plain)
            throw new IOException("The server offers no plain login");
        byte[] user = username.getBytes("UTF-8"), pass = password.getBytes("UTF-8");
        // 12 bytes for the subtype and the two lengths. Example: user "ab", password "xyz" make 17
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(12 + user.length + pass.length);
        b.putInt(VENCRYPT_PLAIN).putInt(user.length).putInt(pass.length).put(user).put(pass);
        os.write(b.array());
    }

    String readString() throws IOException {
        byte[] b = new byte[is.readInt()];
        is.readFully(b);
        return new String(b, LATIN1);
    }

    void writeSetPixelFormat() throws IOException {
        // 32 bits per pixel, depth 24, little-endian, true colour, 255 each, shifts 16/8/0.
        os.write(new byte[] { 0, 0, 0, 0, 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0,
                (byte) 255, 16, 8, 0, 0, 0, 0 });
    }

    void writeSetEncodings(int[] encodings) throws IOException {
        // Written straight to the socket, not through the writer; this only happens during
        // initialise, before anything is queued.
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * encodings.length);
        // Message type 2, one padding byte, then the count.
        b.put((byte) 2).put((byte) 0).putShort((short) encodings.length);
        for (int e : encodings)
            b.putInt(e);
        os.write(b.array());
    }

    public void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental)
            throws IOException {
        // Ten bytes: type 3, incremental flag, then x, y, w and h cut to 16 bits each.
        send(ByteBuffer.allocate(10).put((byte) 3).put((byte) (incremental ? 1 : 0))
                .putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h)
                .array());
    }

    /**
     * Every caller passes 0 for metaState: modifiers are sent as key events of their own.
     */
    public void writeKeyEvent(int keysym, int metaState, boolean down) throws IOException {
        // metaState is not sent; the two zero bytes are padding.
        send(ByteBuffer.allocate(8).put((byte) 4).put((byte) (down ? 1 : 0)).putShort((short) 0)
                .putInt(keysym).array());
    }

    /**
     * Every caller passes 0 for modifiers; buttonMask has bit 0 for the left button, 1 middle,
     * 2 right, 3 and 4 the wheel.
     */
    public void writePointerEvent(int x, int y, int modifiers, int buttonMask) throws IOException {
        // Six bytes; only the low 8 bits of buttonMask and 16 bits of each coordinate are sent.
        send(ByteBuffer.allocate(6).put((byte) 5).put((byte) buttonMask).putShort((short) x)
                .putShort((short) y).array());
    }

    /**
     * A failing write closes the connection; after that the executor is shut down and rejects, so
     * later sends throw IOException.
     */
    private void send(final byte[] message) throws IOException {
        try {
            writer.execute(new Runnable() {
                public void run() {
                    try {
                        os.write(message);
                    } catch (IOException e) {
                        close();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            throw new IOException("Connection closed");
        }
    }

    /**
     * Reads one server message; a framebuffer update is drawn into the bitmap. Returns true for
     * a framebuffer update.
     */
    public boolean readServerMessage(AbstractBitmapData bitmap) throws IOException {
        int type = is.readUnsignedByte();
        switch (type) {
            case FRAMEBUFFER_UPDATE:
                // One padding byte before the rectangle count.
                is.skipBytes(1);
                for (int n = is.readUnsignedShort(); n > 0; n--)
                    readRect(bitmap);
                return true;
            case SET_COLOUR_MAP_ENTRIES:
                // Padding and the first colour index are skipped; each colour that follows is 6
                // bytes.
                is.skipBytes(3);
                is.skipBytes(6 * is.readUnsignedShort());
                return false;
            case BELL:
                return false;
            case SERVER_CUT_TEXT:
                // Three padding bytes, then the text, which is read only to keep the stream in
                // step.
                is.skipBytes(3);
                readString();
                return false;
            default:
                // The length of an unknown message can't be known, so the stream can't be
                // resynchronised.
                throw new IOException("Unknown server message " + type);
        }
    }

    void readRect(AbstractBitmapData bitmap) throws IOException {
        int x = is.readUnsignedShort(), y = is.readUnsignedShort();
        int w = is.readUnsignedShort(), h = is.readUnsignedShort();
        int encoding = is.readInt();
        if (encoding == ENCODING_RAW) {
            // 4 bytes per pixel, matching the format set in initialise; a full 320x240 rectangle
            // is 307200 bytes.
            byte[] pixels = new byte[w * h * 4];
            is.readFully(pixels);
            bitmap.drawRaw(x, y, w, h, pixels);
        } else if (encoding == ENCODING_COPY_RECT) {
            // Java evaluates arguments left to right, so the source x is read before the source y,
            // as they arrive.
            bitmap.copyRect(is.readUnsignedShort(), is.readUnsignedShort(), x, y, w, h);
        } else {
            throw new IOException("Unknown encoding " + encoding);
        }
    }

    public void close() {
        // Can run more than once, as when a queued write fails: both shutdown and Socket.close do
        // nothing the second time.
        inNormalProtocol = false;
        writer.shutdown();
        try {
            // Closing the socket makes the session thread's blocked read throw, which ends its
            // loop.
            sock.close();
        } catch (IOException e) {
        }
    }
}
