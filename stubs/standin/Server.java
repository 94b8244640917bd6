// Server stand-in (not part of any SDK): the app's backend cannot be had, so this small server answers
// the app's MiLink commands and HTTP calls from state it keeps in memory (lost when it stops). It listens
// on 127.0.0.1 only; verify codes it makes are printed to stdout in place of an SMS.
//
// Start it in-process (tests):  Server s = Server.start(0, 0);  s.getMilinkPort(); s.getHttpPort(); s.stop();
// or as a program:              java standin.Server [milinkPort [httpPort]]   (0 = a free port; default
//                               18600 18680), which prints "milink port N" and "http port N". Its class
//                               path needs protobuf-java and org.json (android-all has it).
// Point the app at it with the system properties vtalk.milink.address=127.0.0.1:<milinkPort> (read by
// com.mi.milink.sdk.client.ipc.MiLinkClient) and vtalk.http.host=127.0.0.1:<httpPort> (read by
// standin.HttpRedirect). The MiLink frames are described in MiLinkClient.
//
// Families (each file's header lists its commands and answers):
//   MiLink: AccountCommands voipvuser.vuserapi.*; UserCommands voip.user.*; ConfigCommands milink.getconfig
//   and the data.extra push; SignalCommands voip.signal.* (1:1 calls, sync); GroupCallCommands
//   voip.signal.group_* and room queries; MessageCommands voip.usermsg/groupmsg/sysmsg.*; GroupCommands
//   voip.group.*; RelationCommands voip.relation.*; BlacklistCommands voip.blacklist.*; FileHttp
//   voip.upload.auth.
//   HTTP: AccountHttp (sign-in /passport/*, phone login, /ucenter/safe/*, SMS quota); FileHttp (upload
//   auth, uploads and downloads); MiscHttp (update check, feedback, statistics).
//
// Adding a family of MiLink commands: write a class implementing Commands (accepts(cmd), handle(from,
// cmd, data) returning the reply bytes or null, and optionally onLogin/onLogout) in its own file with a
// constructor taking the Server, and add it to the list in the constructor below. A family reaches the
// shared state through accounts() and other families through family(Class); it sends to online
// accounts with push(vuid, cmd, data) (false when the account is offline) and asks isOnline(vuid).
// Families that call each other do so outside their own lock or in the order Signal -> GroupCall ->
// Message -> Group -> Accounts, so that no two wait on each other. An HTTP family implements HttpCalls
// (accepts(method, path), handle(request)) and is added the same way.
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
    private long mNextId = 10001;

    private Server(int milinkPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mMilinkSocket = new ServerSocket(milinkPort, 50, loopback);
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);

        mCommands.add(new AccountCommands(this));
        mCommands.add(new UserCommands(this));
        mCommands.add(new ConfigCommands(this));
        mCommands.add(new SignalCommands(this));
        mCommands.add(new GroupCallCommands(this));
        mCommands.add(new MessageCommands(this));
        mCommands.add(new GroupCommands(this));
        mCommands.add(new RelationCommands(this));
        mCommands.add(new BlacklistCommands(this));

        mHttpCalls.add(new AccountHttp(this));
        FileHttp files = new FileHttp(this);
        mCommands.add(files);
        mHttpCalls.add(files);
        mHttpCalls.add(new MiscHttp(this));
    }

    public static Server start(int milinkPort, int httpPort) throws IOException {
        final Server server = new Server(milinkPort, httpPort);
        HttpFront.install(server, server.mHttpServer);
        server.mHttpServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }
        }));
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

    /** A new id for a room or group (one sequence, since a group call's room is a group). */
    public synchronized long newId() {
        return mNextId++;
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
                } else if (type == Session.T_REQUEST) {
                    if (session.mVuid <= 0 && session.mMiId != null) {
                        // The sign-in user may have got its account (over HTTP) since logging in.
                        Accounts.Account account = mAccounts.byMiId(session.mMiId);
                        if (account != null) {
                            bind(session, account.vuid);
                        }
                    }
                    if (session.mVuid <= 0 && !cmd.startsWith("voipvuser.vuserapi.")) {
                        log("no account yet for " + cmd);
                        session.send(Session.T_RESPONSE, seq, cmd, (byte) (flags & Session.FLAG_SYNC
                                | Session.FLAG_NO_HANDLER), null);
                        continue;
                    }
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
        Accounts.Token token = mAccounts.token(in.readUTF());
        Accounts.Account account = token == null ? null : mAccounts.accountOfToken(token.serviceToken);
        long vuid;
        try {
            vuid = Long.parseLong(vuidText.trim());
        } catch (NumberFormatException e) {
            vuid = 0;
        }
        // A sign-in user's token without a VoIP account yet logs in too, for the voipvuser.vuserapi.*
        // calls that make the account (see bind).
        boolean preAccount = token != null && account == null && token.miId != null && vuid <= 0;
        if (token == null || (!preAccount && (account == null || (vuid > 0 && account.vuid != vuid)))) {
            log("milink login refused for " + vuidText);
            session.send(Session.T_LOGIN_RSP, 0, "milink.login", (byte) 0, new byte[] {0, 0, 0, 1});
            return false;
        }
        session.mMiId = token.miId;
        session.send(Session.T_LOGIN_RSP, 0, "milink.login", (byte) 0, new byte[] {0, 0, 0, 0});
        if (preAccount) {
            log("milink login of sign-in user " + token.miId + " without an account");
        } else {
            bind(session, account.vuid);
        }
        return true;
    }

    /** Makes the session the online one of the account (kicking an older one) and runs onLogin. */
    void bind(Session session, long vuid) throws IOException {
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
        for (Commands c : mCommands) {
            try {
                c.onLogin(session);
            } catch (Exception e) {
                log("onLogin failed: " + e);
            }
        }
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
