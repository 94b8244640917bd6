/*
 * Acts as a second client of the test server in tests. The constructor gets or creates the
 * account, issues a token, opens a socket, sends a login frame and starts a daemon reader thread.
 * That thread sorts incoming frames: pushes go to one queue, pings are answered with pongs at
 * once, and everything else goes to the reply queue. Each frame is a 4-byte length, then a type
 * byte, an int seq, a UTF command, one zero byte and the payload. Writes are synchronized because
 * the reader thread sends pongs while the test thread sends requests.
 */
package com.mi.vtalk;

import com.google.protobuf.MessageLite;
import com.mi.milink.sdk.client.ipc.MiLinkClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Accounts;
import standin.Server;

/**
 * The other side of a call or a conversation in a test: a second account on the server stand-in, logged
 * in over its own MiLink connection (the frames MiLinkClient speaks), sending requests and reading what
 * the server pushes to it.
 */
public class Peer implements AutoCloseable {

    /**
     * One frame as read; the byte after the command is read and dropped.
     */
    public static class Frame {
        public byte type;
        public int seq;
        public String command;
        public byte[] data;
    }

    public final Accounts.Account account;
    private final Socket mSocket;
    private final DataOutputStream mOut;
    private final LinkedBlockingQueue<Frame> mPushes = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Frame> mReplies = new LinkedBlockingQueue<>();
    /**
     * Request numbers start at 1001; the login frame uses 0.
     */
    private int mSeq = 1000;

    /** Makes (or finds) the account of this phone number and logs it in. */
    public Peer(Server server, String phone) throws IOException, InterruptedException {
        account = server.accounts().getOrCreate(phone);
        String token = server.accounts().issueToken(account.vuid, null).serviceToken;
        mSocket = new Socket("127.0.0.1", server.getMilinkPort());
        mOut = new DataOutputStream(mSocket.getOutputStream());
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        DataOutputStream lo = new DataOutputStream(login);
        lo.writeUTF(String.valueOf(account.vuid));
        lo.writeUTF(token);
        lo.writeBoolean(false);
        write(MiLinkClient.T_LOGIN, 0, "milink.login", login.toByteArray());
        // The reader starts after the login frame is written; the socket buffers the reply until
        // it reads it.
        Thread reader = new Thread(this::read, "Peer-" + phone);
        reader.setDaemon(true);
        reader.start();
        // Waits 5 s for the login reply, whose data must begin with the int LOGIN_OK.
        Frame f = mReplies.poll(5, TimeUnit.SECONDS);
        if (f == null || f.type != MiLinkClient.T_LOGIN_RSP || new DataInputStream(new ByteArrayInputStream(f.data)).readInt() != MiLinkClient.LOGIN_OK) {
            throw new IOException("peer login failed");
        }
    }

    public long vuid() {
        return account.vuid;
    }

    /**
     * The lock keeps a pong and a request from interleaving their bytes; the frame is built in
     * memory first so its length is known.
     */
    private synchronized void write(byte type, int seq, String command, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frame);
        f.writeByte(type);
        f.writeInt(seq);
        f.writeUTF(command);
        f.writeByte(0);
        f.write(data);
        // The length counts everything after itself.
        mOut.writeInt(frame.size());
        mOut.write(frame.toByteArray());
        mOut.flush();
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            while (true) {
                // Blocks here; end of stream or a closed socket throws IOException and ends the
                // thread.
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                DataInputStream f = new DataInputStream(new ByteArrayInputStream(bytes));
                Frame frame = new Frame();
                frame.type = f.readByte();
                frame.seq = f.readInt();
                frame.command = f.readUTF();
                f.readByte();
                // The rest is payload; available() on a ByteArrayInputStream is the exact
                // remaining count.
                frame.data = new byte[f.available()];
                f.readFully(frame.data);
                if (frame.type == MiLinkClient.T_PUSH) {
                    mPushes.add(frame);
                } else if (frame.type == MiLinkClient.T_PING) {
                    // Answered on the reader thread with the ping's seq and command and an empty
                    // payload.
                    write(MiLinkClient.T_PONG, frame.seq, frame.command, new byte[0]);
                } else {
                    mReplies.add(frame);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Sends a request and waits for its reply; null when none comes in 10 s. */
    public byte[] request(String command, MessageLite message) throws IOException, InterruptedException {
        int seq = ++mSeq;
        write(MiLinkClient.T_REQUEST, seq, command, message.toByteArray());
        long end = System.currentTimeMillis() + 10000;
        Frame f;
        // Replies with another seq are discarded, so a late reply to an earlier request is lost.
        // Math.max keeps the wait at least 1 ms, so poll returns null once the deadline has
        // passed.
        while ((f = mReplies.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (f.seq == seq) {
                return f.data;
            }
        }
        return null;
    }

    /** The next push of this command, skipping others; null when none comes in the given time. */
    public Frame awaitPush(String command, long millis) throws InterruptedException {
        return awaitFirst(millis, command);
    }

    /** The next push of any of these commands, skipping others; null when none comes in the given time. */
    public Frame awaitFirst(long millis, String... commands) throws InterruptedException {
        List<String> wanted = Arrays.asList(commands);
        long end = System.currentTimeMillis() + millis;
        Frame f;
        // Skipped pushes are consumed, so a later await will not see them.
        while ((f = mPushes.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
            if (wanted.contains(f.command)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // Closing the socket makes the reader's blocked read throw, which ends that thread.
        mSocket.close();
    }
}
