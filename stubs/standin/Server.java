// Server stand-in (not part of any SDK): the app's backend cannot be had, so this small server answers
// the app's MiLink commands and HTTP calls from state it keeps in memory. It listens on 127.0.0.1 only.
//
// Start it in-process (tests):  Server s = Server.start(0, 0);  s.getMilinkPort(); s.getHttpPort(); s.stop();
// or as a program:              java standin.Server [milinkPort [httpPort]]   (0 = a free port; default
//                               18600 18680), which prints "milink port N" and "http port N".
// Point the app at it with the system properties vtalk.milink.address=127.0.0.1:<milinkPort> (read by
// com.mi.milink.sdk.client.ipc.MiLinkClient) and vtalk.http.host=127.0.0.1:<httpPort> (read by
// standin.HttpRedirect).
//
// Adding a family of MiLink commands: write a class implementing Commands (accepts(cmd), handle(from,
// cmd, data) returning the reply bytes or null, and optionally onLogin/onLogout) in its own file with a
// constructor taking the Server, and add it to the list in the constructor below. A family reaches the
// shared state through accounts() and other families through family(Class); it sends to online
// accounts with push(vuid, cmd, data) (false when the account is offline) and asks isOnline(vuid).
// An HTTP family implements HttpCalls (accepts(method, path), handle(request)) and is added the same way.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Server {

    private final Accounts mAccounts = new Accounts();
    private final List<Commands> mCommands = new ArrayList<>();
    private final List<HttpCalls> mHttpCalls = new ArrayList<>();
    private final Map<Long, Session> mOnline = new ConcurrentHashMap<>();
    private final ServerSocket mMilinkSocket;
    private final HttpServer mHttpServer;
    private volatile boolean mStopped;

    private Server(int milinkPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mMilinkSocket = new ServerSocket(milinkPort, 50, loopback);
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);

        mCommands.add(new AccountCommands(this));
        mCommands.add(new UserCommands(this));
        mCommands.add(new ConfigCommands(this));

        mHttpCalls.add(new AccountHttp(this));
        mHttpCalls.add(new FileHttp(this));
        mHttpCalls.add(new MiscHttp(this));
    }

    public static Server start(int milinkPort, int httpPort) throws IOException {
        final Server server = new Server(milinkPort, httpPort);
        HttpFront.install(server, server.mHttpServer);
        server.mHttpServer.start();
        daemon("standin-accept", new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        });
        return server;
    }

    public static void main(String[] args) throws Exception {
        int milinkPort = args.length > 0 ? Integer.parseInt(args[0]) : 18600;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 18680;
        Server server = start(milinkPort, httpPort);
        System.out.println("milink port " + server.getMilinkPort());
        System.out.println("http port " + server.getHttpPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    public int getMilinkPort() {
        return mMilinkSocket.getLocalPort();
    }

    public int getHttpPort() {
        return mHttpServer.getAddress().getPort();
    }

    public void stop() {
        mStopped = true;
        try {
            mMilinkSocket.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : mOnline.values()) {
            s.close();
        }
        mHttpServer.stop(0);
    }

    public Accounts accounts() {
        return mAccounts;
    }

    /** The registered family of the given class, or null. */
    public <T> T family(Class<T> type) {
        for (Object f : mCommands) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        for (Object f : mHttpCalls) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    List<HttpCalls> httpCalls() {
        return mHttpCalls;
    }

    public boolean isOnline(long vuid) {
        return mOnline.containsKey(vuid);
    }

    /** Pushes to the account's session; false when it is offline. */
    public boolean push(long vuid, String cmd, byte[] data) {
        Session s = mOnline.get(vuid);
        boolean sent = s != null && s.push(cmd, data);
        log("push " + cmd + " to " + vuid + (sent ? "" : " (offline)"));
        return sent;
    }

    public static synchronized void log(String msg) {
        System.out.println("[standin " + new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + "] " + msg);
        System.out.flush();
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!mStopped) {
            try {
                final Socket socket = mMilinkSocket.accept();
                socket.setTcpNoDelay(true);
                daemon("standin-session", new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                if (!mStopped) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            session = new Session(socket);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream f = new DataInputStream(new ByteArrayInputStream(frame));
                byte type = f.readByte();
                int seq = f.readInt();
                String cmd = f.readUTF();
                byte flags = f.readByte();
                byte[] payload = new byte[f.available()];
                f.readFully(payload);
                if (type == Session.T_LOGIN) {
                    if (!login(session, payload)) {
                        break;
                    }
                } else if (type == Session.T_PING) {
                    session.send(Session.T_PONG, seq, cmd, (byte) 0, new byte[0]);
                } else if (type == Session.T_REQUEST && session.mVuid > 0) {
                    request(session, seq, cmd, flags, payload);
                }
            }
        } catch (IOException e) {
            // link closed
        } finally {
            if (session != null) {
                session.close();
                logout(session);
            }
        }
    }

    private boolean login(Session session, byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        String vuidText = in.readUTF();
        String token = in.readUTF();
        Accounts.Account account = mAccounts.accountOfToken(token);
        long vuid;
        try {
            vuid = Long.parseLong(vuidText.trim());
        } catch (NumberFormatException e) {
            vuid = -1;
        }
        if (account == null || account.vuid != vuid) {
            log("milink login refused for " + vuidText);
            session.send(Session.T_LOGIN_RSP, 0, "milink.login", (byte) 0, new byte[] {0, 0, 0, 1});
            return false;
        }
        Session old = mOnline.put(vuid, session);
        session.mVuid = vuid;
        if (old != null && old != session) {
            java.io.ByteArrayOutputStream kick = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream k = new java.io.DataOutputStream(kick);
            k.writeInt(1);
            k.writeLong(System.currentTimeMillis());
            k.writeUTF("logged in on another connection");
            old.send(Session.T_KICK, 0, "milink.kick", (byte) 0, kick.toByteArray());
            old.mVuid = 0;
            old.close();
        }
        log("milink login " + vuid);
        session.send(Session.T_LOGIN_RSP, 0, "milink.login", (byte) 0, new byte[] {0, 0, 0, 0});
        for (Commands c : mCommands) {
            try {
                c.onLogin(session);
            } catch (Exception e) {
                log("onLogin failed: " + e);
            }
        }
        return true;
    }

    private void logout(Session session) {
        long vuid = session.mVuid;
        if (vuid <= 0 || !mOnline.remove(vuid, session)) {
            return;
        }
        log("milink logout " + vuid);
        for (Commands c : mCommands) {
            try {
                c.onLogout(session);
            } catch (Exception e) {
                log("onLogout failed: " + e);
            }
        }
    }

    private void request(Session session, int seq, String cmd, byte flags, byte[] payload) {
        byte sync = (byte) (flags & Session.FLAG_SYNC);
        for (Commands c : mCommands) {
            if (c.accepts(cmd)) {
                try {
                    byte[] reply = c.handle(session, cmd, payload);
                    if (reply != null) {
                        session.send(Session.T_RESPONSE, seq, cmd, sync, reply);
                    }
                } catch (Exception e) {
                    log(cmd + " from " + session.mVuid + " failed: " + e);
                    session.send(Session.T_RESPONSE, seq, cmd, (byte) (sync | Session.FLAG_NO_HANDLER), null);
                }
                return;
            }
        }
        log("no handler for " + cmd);
        session.send(Session.T_RESPONSE, seq, cmd, (byte) (sync | Session.FLAG_NO_HANDLER), null);
    }
}
