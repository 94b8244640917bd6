// Stand-in for the MiLink SDK's client (the long connection to the app's server). It speaks TCP to the
// server stand-in (standin.Server) at the address of the system property vtalk.milink.address
// ("host:port", default 127.0.0.1:18600); the manual mode (enableConnectModeManual +
// setIpAndPortInManualMode) overrides it.
// Frames: int length, then byte type, int seq, UTF command, byte flags, payload (the rest).
// Types: 1 login (payload UTF vuid, UTF service token, boolean first login), 2 login reply (int code:
// 0 ok, 1 token unknown or expired), 3 request (flag 2 = sent by sendSync), 4 reply (flag 1 = the
// server has no such command; flag 2 echoed, so a late reply to a timed-out sendSync is dropped), 5 push, 6 kick-off (int type, long time, UTF message), 7 ping, 8 pong.
// Replies with the seq of a waiting sendSync go to it, other replies and pushes to the IPacketListener.
// Link state goes to the MiLinkObserver: 0 down, 1 connecting, 2 connected and logged in. A lost link is
// dialled again with a growing delay (1 s .. 30 s).
package com.mi.milink.sdk.client.ipc;

import com.mi.milink.sdk.aidl.PacketData;
import com.mi.milink.sdk.client.IEventListener;
import com.mi.milink.sdk.client.IPacketListener;
import com.mi.milink.sdk.client.MiLinkObserver;
import com.mi.milink.sdk.mipush.MiPushMessageListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MiLinkClient {

    private static final String TAG = "MiLinkClient";

    public static final String ADDRESS_PROPERTY = "vtalk.milink.address";
    public static final String DEFAULT_ADDRESS = "127.0.0.1:18600";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final byte T_LOGIN = 1;
    public static final byte T_LOGIN_RSP = 2;
    public static final byte T_REQUEST = 3;
    public static final byte T_RESPONSE = 4;
    public static final byte T_PUSH = 5;
    public static final byte T_KICK = 6;
    public static final byte T_PING = 7;
    public static final byte T_PONG = 8;
    public static final byte FLAG_NO_HANDLER = 1;
    public static final byte FLAG_SYNC = 2;
    public static final int LOGIN_OK = 0;

    private static final int DEFAULT_VALID_TIME = 60000;
    private static final int PING_TIMEOUT = 5000;

    private static final Object sLock = new Object();
    private static final AtomicInteger sSeq = new AtomicInteger();
    private static final Map<Integer, Waiter> sWaiters = new ConcurrentHashMap<>();
    // Cached packets waiting for the login, with the time they stop being valid.
    private static final ArrayList<Object[]> sPending = new ArrayList<>();

    private static String sVuid;
    private static String sServiceToken;
    private static boolean sFirstLogin;
    // Each init/logoff/forceReconnet starts a new generation; a link thread of an old one ends.
    private static int sGeneration;
    private static Socket sSocket;
    private static DataOutputStream sOut;
    private static volatile int sState = STATE_DISCONNECTED;
    private static volatile boolean sLogined;
    private static float sTimeoutMultiply = 1f;
    private static boolean sManualMode;
    private static String sManualIp;
    private static int sManualPort;

    private static MiLinkObserver sObserver;
    private static IEventListener sEventListener;
    private static IPacketListener sPacketListener;

    private static class Waiter {
        PacketData reply;
        boolean done;
    }

    /**
     * Logs in with the account; the same account already connected is kept. security and extra are
     * not used.
     */
    public static void init(String vuid, String serviceToken, String security, byte[] extra, boolean firstLogin) {
        vuid = vuid == null ? "" : vuid;
        serviceToken = serviceToken == null ? "" : serviceToken;
        synchronized (sLock) {
            if (sVuid != null && sVuid.equals(vuid) && sServiceToken.equals(serviceToken)
                    && sState != STATE_DISCONNECTED) {
                ClientLog.v(TAG, "init: already connecting or connected as " + vuid);
                return;
            }
            sVuid = vuid;
            sServiceToken = serviceToken;
            sFirstLogin = firstLogin;
            restart();
        }
    }

    public static void logoff() {
        synchronized (sLock) {
            sVuid = null;
            sServiceToken = null;
            sGeneration++;
            closeSocket();
            sPending.clear();
            sLock.notifyAll();
        }
        setState(STATE_DISCONNECTED, false);
    }

    public static void forceReconnet() {
        synchronized (sLock) {
            if (sVuid != null) {
                restart();
            }
        }
    }

    /** Checks the link with a ping; without a pong in time it is dialled again. */
    public static void suspectBadConnection() {
        if (!sLogined) {
            forceReconnet();
            return;
        }
        final int generation;
        synchronized (sLock) {
            generation = sGeneration;
        }
        newThread("MiLinkPing", new Runnable() {
            @Override
            public void run() {
                int seq = sSeq.incrementAndGet();
                Waiter w = new Waiter();
                sWaiters.put(seq, w);
                boolean ok = write(T_PING, seq, "milink.ping", (byte) 0, new byte[0]) && await(w, PING_TIMEOUT);
                sWaiters.remove(seq);
                synchronized (sLock) {
                    if (!ok && generation == sGeneration && sVuid != null) {
                        ClientLog.w(TAG, "no pong, reconnecting");
                        restart();
                    }
                }
            }
        }).start();
    }

    public static int getMiLinkConnectState() {
        return sState;
    }

    public static boolean isMiLinkLogined() {
        return sLogined;
    }

    public static void setTimeoutMultiply(float multiply) {
        if (multiply > 0) {
            sTimeoutMultiply = multiply;
        }
    }

    public static void enableConnectModeManual(boolean enable) {
        synchronized (sLock) {
            if (sManualMode != enable) {
                sManualMode = enable;
                forceReconnet();
            }
        }
    }

    public static void setIpAndPortInManualMode(String ip, int port) {
        synchronized (sLock) {
            sManualIp = ip;
            sManualPort = port;
            if (sManualMode) {
                forceReconnet();
            }
        }
    }

    public static void setMilinkStateObserver(MiLinkObserver observer) {
        sObserver = observer;
    }

    public static void setEventListener(IEventListener listener) {
        sEventListener = listener;
    }

    public static void setPacketListener(IPacketListener listener) {
        sPacketListener = listener;
    }

    /**
     * The listener is not kept, so it is never called; the SDK registers it for the MiPush
     * messages it relays.
     */
    public static void setMiPushMessageListener(MiPushMessageListener listener) {
    }

    /** There is no MiPush here, so there are no notifications of it to clear. */
    public static void clearNotification(int notifyId) {
    }

    /**
     * Sends now when logged in; otherwise a cached packet waits for the login for its valid time and
     * any other is dropped. The reply comes to the IPacketListener.
     */
    public static void sendAsync(PacketData data) {
        if (data == null) {
            return;
        }
        data.setSeq(sSeq.incrementAndGet());
        if (sLogined && writePacket(data, (byte) 0)) {
            return;
        }
        if (data.needCached()) {
            int valid = data.getValidTime() > 0 ? data.getValidTime() : DEFAULT_VALID_TIME;
            synchronized (sLock) {
                sPending.add(new Object[] {data, System.currentTimeMillis() + (long) (valid * sTimeoutMultiply)});
            }
        } else {
            ClientLog.w(TAG, "not logged in, dropped " + data);
        }
    }

    /** The reply comes to the IPacketListener; timeout is not used. */
    public static void sendAsync(PacketData data, int timeout) {
        sendAsync(data);
    }

    /**
     * Waits (for the login, then for the reply) at most timeout ms; null on timeout or when the server
     * has no such command. The reply does not go to the IPacketListener.
     */
    public static PacketData sendSync(PacketData data, int timeout) {
        if (data == null) {
            return null;
        }
        long deadline = System.currentTimeMillis() + (long) (timeout * sTimeoutMultiply);
        int seq = sSeq.incrementAndGet();
        data.setSeq(seq);
        Waiter w = new Waiter();
        sWaiters.put(seq, w);
        try {
            synchronized (sLock) {
                long left;
                while (!sLogined && (left = deadline - System.currentTimeMillis()) > 0) {
                    sLock.wait(left);
                }
            }
            if (!sLogined || !writePacket(data, FLAG_SYNC)) {
                return null;
            }
            await(w, deadline - System.currentTimeMillis());
            return w.reply;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            sWaiters.remove(seq);
        }
    }

    private static boolean await(Waiter w, long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (w) {
            long left;
            while (!w.done && (left = deadline - System.currentTimeMillis()) > 0) {
                try {
                    w.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return w.done;
        }
    }

    // Call with sLock held.
    private static void restart() {
        sGeneration++;
        closeSocket();
        sLock.notifyAll();
        final int generation = sGeneration;
        newThread("MiLinkConnection", new Runnable() {
            @Override
            public void run() {
                runLink(generation);
            }
        }).start();
    }

    private static Thread newThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static InetSocketAddress getAddress() {
        if (sManualMode && sManualIp != null && sManualPort > 0) {
            return new InetSocketAddress(sManualIp, sManualPort);
        }
        String address = System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS);
        int colon = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1).trim()));
    }

    private static void runLink(int generation) {
        long backoff = 1000;
        while (true) {
            String vuid;
            String token;
            boolean firstLogin;
            Socket socket = new Socket();
            synchronized (sLock) {
                if (generation != sGeneration) {
                    return;
                }
                vuid = sVuid;
                token = sServiceToken;
                firstLogin = sFirstLogin;
                sSocket = socket;
            }
            setState(STATE_CONNECTING, false);
            boolean stop = false;
            try {
                InetSocketAddress address = getAddress();
                ClientLog.v(TAG, "connecting to " + address);
                socket.connect(address, 5000);
                socket.setTcpNoDelay(true);
                synchronized (sLock) {
                    if (generation != sGeneration) {
                        return;
                    }
                    sOut = new DataOutputStream(socket.getOutputStream());
                }
                ByteArrayOutputStream login = new ByteArrayOutputStream();
                DataOutputStream lo = new DataOutputStream(login);
                lo.writeUTF(vuid);
                lo.writeUTF(token);
                lo.writeBoolean(firstLogin);
                write(T_LOGIN, 0, "milink.login", (byte) 0, login.toByteArray());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!stop) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    DataInputStream f = new DataInputStream(new ByteArrayInputStream(frame));
                    byte type = f.readByte();
                    int seq = f.readInt();
                    String command = f.readUTF();
                    byte flags = f.readByte();
                    byte[] payload = new byte[f.available()];
                    f.readFully(payload);
                    stop = onFrame(generation, type, seq, command, flags, payload);
                    if (type == T_LOGIN_RSP && !stop) {
                        backoff = 1000;
                    }
                }
            } catch (IOException e) {
                ClientLog.w(TAG, "link lost: " + e);
            } finally {
                synchronized (sLock) {
                    if (sSocket == socket) {
                        closeSocket();
                    }
                }
            }
            synchronized (sLock) {
                if (generation != sGeneration) {
                    return;
                }
            }
            setState(STATE_DISCONNECTED, false);
            if (stop) {
                return;
            }
            synchronized (sLock) {
                long end = System.currentTimeMillis() + backoff;
                long left;
                while (generation == sGeneration && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        sLock.wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            backoff = Math.min(backoff * 2, 30000);
        }
    }

    /** Handles one frame from the server; true when the link must end without dialling again. */
    private static boolean onFrame(int generation, byte type, int seq, String command, byte flags,
            byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        switch (type) {
            case T_LOGIN_RSP:
                int code = in.readInt();
                if (code == LOGIN_OK) {
                    ClientLog.v(TAG, "logged in as " + sVuid);
                    setState(STATE_CONNECTED, true);
                    sendPending();
                    return false;
                }
                ClientLog.w(TAG, "login refused, code=" + code);
                synchronized (sLock) {
                    if (generation == sGeneration) {
                        sGeneration++;
                    }
                }
                setState(STATE_DISCONNECTED, false);
                if (sEventListener != null) {
                    sEventListener.onEventServiceTokenExpired();
                }
                return true;
            case T_RESPONSE:
            case T_PONG:
                Waiter w = sWaiters.get(seq);
                PacketData reply = null;
                if ((flags & FLAG_NO_HANDLER) == 0) {
                    reply = new PacketData();
                    reply.setSeq(seq);
                    reply.setCommand(command);
                    reply.setData(payload);
                } else {
                    ClientLog.w(TAG, "server has no handler for " + command);
                }
                if (w != null) {
                    synchronized (w) {
                        w.reply = reply;
                        w.done = true;
                        w.notifyAll();
                    }
                } else if (reply != null && type == T_RESPONSE && (flags & FLAG_SYNC) == 0) {
                    deliver(reply);
                }
                return false;
            case T_PUSH:
                PacketData push = new PacketData();
                push.setSeq(seq);
                push.setCommand(command);
                push.setData(payload);
                push.setIsPushPacket(true);
                deliver(push);
                return false;
            case T_KICK:
                int kickType = in.readInt();
                long time = in.readLong();
                String msg = in.readUTF();
                ClientLog.w(TAG, "kicked by server: " + msg);
                synchronized (sLock) {
                    if (generation == sGeneration) {
                        sGeneration++;
                    }
                }
                setState(STATE_DISCONNECTED, false);
                if (sEventListener != null) {
                    sEventListener.onEventKickedByServer(kickType, time, msg);
                }
                return true;
            default:
                ClientLog.w(TAG, "unknown frame type " + type);
                if (sEventListener != null) {
                    sEventListener.onEventInvalidPacket();
                }
                return false;
        }
    }

    private static void deliver(PacketData data) {
        IPacketListener listener = sPacketListener;
        if (listener != null) {
            listener.onReceive(new ArrayList<>(Arrays.asList(data)));
        }
    }

    private static void sendPending() {
        ArrayList<PacketData> send = new ArrayList<>();
        synchronized (sLock) {
            long now = System.currentTimeMillis();
            for (Iterator<Object[]> it = sPending.iterator(); it.hasNext(); ) {
                Object[] p = it.next();
                it.remove();
                if ((Long) p[1] >= now) {
                    send.add((PacketData) p[0]);
                }
            }
        }
        for (PacketData data : send) {
            writePacket(data, (byte) 0);
        }
    }

    private static boolean writePacket(PacketData data, byte flags) {
        byte[] payload = data.getData() != null ? data.getData() : new byte[0];
        String command = data.getCommand() != null ? data.getCommand() : "";
        return write(T_REQUEST, data.getSeq(), command, flags, payload);
    }

    private static boolean write(byte type, int seq, String command, byte flags, byte[] payload) {
        DataOutputStream out;
        synchronized (sLock) {
            out = sOut;
        }
        if (out == null) {
            return false;
        }
        try {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(frame);
            f.writeByte(type);
            f.writeInt(seq);
            f.writeUTF(command);
            f.writeByte(flags);
            f.write(payload);
            synchronized (out) {
                out.writeInt(frame.size());
                frame.writeTo(out);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            ClientLog.w(TAG, "send failed: " + e);
            return false;
        }
    }

    // Call with sLock held.
    private static void closeSocket() {
        if (sSocket != null) {
            try {
                sSocket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        sSocket = null;
        sOut = null;
    }

    private static void setState(int state, boolean logined) {
        int old;
        boolean oldLogined;
        synchronized (sLock) {
            old = sState;
            oldLogined = sLogined;
            sState = state;
            sLogined = logined;
            sLock.notifyAll();
        }
        MiLinkObserver observer = sObserver;
        if (observer == null) {
            return;
        }
        if (old != state) {
            observer.onServerStateUpdate(old, state);
        }
        if (oldLogined != logined) {
            observer.onLoginStateUpdate(logined ? 2 : 0);
        }
    }
}
