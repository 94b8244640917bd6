// Server stand-in (not part of any SDK): one MiLink connection (see com.mi.milink.sdk.client.ipc.MiLinkClient
// for the frames).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Session {

    static final byte T_LOGIN = 1;
    static final byte T_LOGIN_RSP = 2;
    static final byte T_REQUEST = 3;
    static final byte T_RESPONSE = 4;
    static final byte T_PUSH = 5;
    static final byte T_KICK = 6;
    static final byte T_PING = 7;
    static final byte T_PONG = 8;
    static final byte FLAG_NO_HANDLER = 1;
    static final byte FLAG_SYNC = 2;

    private final Socket mSocket;
    private final DataOutputStream mOut;
    /** 0 until logged in as a VoIP account. */
    volatile long mVuid;
    /** The sign-in user of the token, when it has one. */
    volatile String mMiId;

    Session(Socket socket) throws IOException {
        mSocket = socket;
        mOut = new DataOutputStream(socket.getOutputStream());
    }

    public long getVuid() {
        return mVuid;
    }

    /** The sign-in user id of a session logged in with a sign-in token, else null. */
    public String getMiId() {
        return mMiId;
    }

    /** Pushes to this session; false when the link is gone. */
    public boolean push(String cmd, byte[] data) {
        return send(T_PUSH, 0, cmd, (byte) 0, data);
    }

    boolean send(byte type, int seq, String cmd, byte flags, byte[] payload) {
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeByte(type);
            f.writeInt(seq);
            f.writeUTF(cmd);
            f.writeByte(flags);
            f.write(payload != null ? payload : new byte[0]);
            synchronized (mOut) {
                mOut.writeInt(frame.size());
                frame.writeTo(mOut);
                mOut.flush();
            }
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException e) {
            // gone anyway
        }
    }
}
