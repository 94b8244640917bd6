// Server stand-in (not part of any SDK): messages, voip.usermsg.*, voip.groupmsg.* and voip.sysmsg.*
// (ChatManager). Each account has a mailbox per kind (user, group, system; and the in-call "online"
// user and group kinds). A sent message gets the next seq and sent time, is stored in each receiver's
// mailbox and pushed (pushmsg / pushmsgonline) to the receivers that are online. syncunread answers
// the unread messages above the client's maxUnreadSeq, by thread; readmsg marks a thread read up to
// readSeq. System messages (thread 10001 missed calls, 10002 intercepted calls) come from SignalCommands.
package standin;

import com.mi.vtalk.proto.MessageProto.Message;
import com.mi.vtalk.proto.MessageProto.PushMsg;
import com.mi.vtalk.proto.MessageProto.ReadAckRequest;
import com.mi.vtalk.proto.MessageProto.SendMsgRequest;
import com.mi.vtalk.proto.MessageProto.SendMsgResponse;
import com.mi.vtalk.proto.MessageProto.SyncUnreadRequest;
import com.mi.vtalk.proto.MessageProto.SyncUnreadResponse;
import com.mi.vtalk.proto.MessageProto.Unread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageCommands implements Commands {

    static final int NOT_FOUND = 1;
    static final int NOT_MEMBER = 2;

    /** A message in one receiver's mailbox, in the thread of targetId. */
    private static class Entry {
        long targetId;
        Message msg;
        boolean read;
    }

    private final Server mServer;
    private long mNextSeq = 1;
    // "<vuid>/<kind>" -> entries in seq order; kind is usermsg, groupmsg, sysmsg, usermsgonline, groupmsgonline
    private final Map<String, List<Entry>> mMailboxes = new HashMap<>();

    public MessageCommands(Server server) {
        mServer = server;
    }

    @Override
    public boolean accepts(String cmd) {
        return cmd.startsWith("voip.usermsg.") || cmd.startsWith("voip.groupmsg.") || cmd.startsWith("voip.sysmsg.");
    }

    private List<Entry> mailbox(long vuid, String kind) {
        String key = vuid + "/" + kind;
        List<Entry> box = mMailboxes.get(key);
        if (box == null) {
            box = new ArrayList<>();
            mMailboxes.put(key, box);
        }
        return box;
    }

    /** Stores msg (with a new seq) for the receiver and pushes it if online; returns the stored message. */
    private Message deliver(long to, String kind, long targetId, Message msg) {
        Entry e = new Entry();
        e.targetId = targetId;
        e.msg = msg;
        mailbox(to, kind).add(e);
        String group = kind.startsWith("user") ? "voip.usermsg." : kind.startsWith("group") ? "voip.groupmsg." : null;
        if (group != null) {
            mServer.push(to, group + (kind.endsWith("online") ? "pushmsgonline" : "pushmsg"),
                    PushMsg.newBuilder().setTo(to).setTargetId(targetId).setMsg(msg).build().toByteArray());
        }
        return msg;
    }

    /** Adds a system message (thread 10001 or 10002) for the account, as SignalCommands does for a missed call. */
    public synchronized void addSystemMessage(long to, long thread, Message.Builder msg) {
        deliver(to, "sysmsg", thread, msg.setSeq(mNextSeq++).setSentTime(System.currentTimeMillis()).build());
    }

    /** The seqs of the messages of that kind (e.g. "usermsg", "sysmsg") the account has not acknowledged as read. */
    public synchronized List<Long> unreadSeqs(long vuid, String kind) {
        List<Long> seqs = new ArrayList<>();
        for (Entry e : mailbox(vuid, kind)) {
            if (!e.read) {
                seqs.add(e.msg.getSeq());
            }
        }
        return seqs;
    }

    @Override
    public synchronized byte[] handle(Session from, String cmd, byte[] data) throws Exception {
        long me = from.getVuid();
        String family = cmd.substring("voip.".length(), cmd.lastIndexOf('.'));
        String call = cmd.substring(cmd.lastIndexOf('.') + 1);
        boolean online = call.endsWith("online");
        if (online) {
            call = call.substring(0, call.length() - "online".length());
        }
        String kind = family + (online ? "online" : "");
        switch (call) {
            case "sendmsg": {
                SendMsgRequest req = SendMsgRequest.parseFrom(data);
                SendMsgResponse.Builder rsp = SendMsgResponse.newBuilder().setTo(me).setCid(req.getMsg().getCid());
                List<Long> receivers = new ArrayList<>();
                if (family.equals("usermsg")) {
                    Accounts.Account peer = mServer.accounts().byVuid(req.getTargetId());
                    if (peer == null) {
                        return rsp.setErrorCode(NOT_FOUND).setErrorMsg("no such user").build().toByteArray();
                    }
                    // A receiver that blocks the sender never gets the message.
                    if (!peer.blacklist.containsKey(me)) {
                        receivers.add(peer.vuid);
                    }
                } else {
                    GroupCommands groups = mServer.family(GroupCommands.class);
                    List<Long> members = groups != null ? groups.members(req.getTargetId()) : new ArrayList<Long>();
                    if (!members.contains(me)) {
                        return rsp.setErrorCode(NOT_MEMBER).setErrorMsg("not a member").build().toByteArray();
                    }
                    receivers.addAll(members);
                    receivers.remove(me);
                }
                long now = System.currentTimeMillis();
                Message msg = req.getMsg().toBuilder().setFrom(me).setSeq(mNextSeq++).setSentTime(now).build();
                for (long to : receivers) {
                    // One-to-one threads are named by the other party, group threads by the group.
                    deliver(to, kind, family.equals("usermsg") ? me : req.getTargetId(), msg);
                }
                return rsp.setErrorCode(0).setSeq(msg.getSeq()).setSentTime(now).build().toByteArray();
            }
            case "syncunread": {
                SyncUnreadRequest req = SyncUnreadRequest.parseFrom(data);
                Map<Long, Unread.Builder> threads = new LinkedHashMap<>();
                long max = req.getMaxUnreadSeq();
                for (Entry e : mailbox(me, kind)) {
                    max = Math.max(max, e.msg.getSeq());
                    if (!e.read && e.msg.getSeq() > req.getMaxUnreadSeq()) {
                        Unread.Builder t = threads.get(e.targetId);
                        if (t == null) {
                            t = Unread.newBuilder().setTargetId(e.targetId);
                            threads.put(e.targetId, t);
                        }
                        t.addMsg(e.msg);
                    }
                }
                SyncUnreadResponse.Builder rsp = SyncUnreadResponse.newBuilder().setTo(me).setErrorCode(0)
                        .setMaxUnreadSeq(max);
                for (Unread.Builder t : threads.values()) {
                    rsp.addUnread(t);
                }
                return rsp.build().toByteArray();
            }
            case "readmsg": {
                // The system kind's ack covers every system thread (the client sends one for all).
                ReadAckRequest req = ReadAckRequest.parseFrom(data);
                for (Entry e : mailbox(me, kind)) {
                    if ((e.targetId == req.getTargetId() || family.equals("sysmsg")) && e.msg.getSeq() <= req.getReadSeq()) {
                        e.read = true;
                    }
                }
                return SendMsgResponse.newBuilder().setTo(me).setErrorCode(0).build().toByteArray();
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }
}
