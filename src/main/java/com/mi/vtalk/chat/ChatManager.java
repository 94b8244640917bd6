/*
 * Turns chat-related server packets into stored messages, call logs and intercept threads, and
 * builds the outgoing send, sync and read-ack requests. isAcceptPacket picks out the chat
 * commands, processPacketData maps each one to a MESSAGE_TYPE code and queues it on ChatProcessor,
 * and ChatProcessor.processMessage calls the push, send-response or sync handler with a buddy type
 * (0 for usermsg, 1 for groupmsg, 2 for sysmsg commands) and an online flag. Those handlers parse
 * the protobuf payload, convert it with the to* helpers, write through the DAOs and answer pushed
 * or synced data with read acks. Outgoing messages go through sendChatMessage, which stores a
 * status, sends a SendMsgRequest and arms a 60 second timeout; the upload methods call it only
 * after every attachment file has uploaded. The local message id travels as the request cid, which
 * is how a SendMsgResponse finds both its stored row and its SendingMsgCache entry.
 */
package com.mi.vtalk.chat;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ksyun.ks3.exception.Ks3Error;
import com.mi.milink.sdk.aidl.PacketData;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.common.MessageType;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.GroupDao;
import com.mi.vtalk.business.database.InterceptThreadDao;
import com.mi.vtalk.business.database.pojo.CallLog;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Group;
import com.mi.vtalk.business.database.pojo.InterceptThread;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.GroupSettingManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.SendingMsgCache;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.common.CustomHandlerThread;
import com.mi.vtalk.controller.VtalkEventController;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.milinkclient.MiLinkClientAdapter;
import com.mi.vtalk.milinkclient.VoipMnsPacketDispatcher;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.proto.MessageProto;
import com.mi.vtalk.upload.UploadCallBack;
import com.mi.vtalk.upload.UploadFileLoader;
import com.mi.vtalk.user.UserProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;

/**
 * Registered with the packet dispatcher as a handler; isAcceptPacket decides whether a packet
 * belongs here, and processPacketData only queues it, so all protobuf parsing and database work
 * happens later inside ChatProcessor.processMessage.
 */
public class ChatManager implements VoipMnsPacketDispatcher.PacketDataHandler
{
    private static final String TAG = ChatManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null, and the handlers
     * below that call ChatManager.getInstance() reach this same object and its single processor.
     */
    private static ChatManager sInstance = new ChatManager();
    /**
     * Every accepted packet is handed to this processor instead of being handled on the caller's
     * thread; the process* methods of this class run from its processMessage.
     */
    private ChatProcessor mProcessor = new ChatProcessor();

    public static ChatManager getInstance()
    {
        return sInstance;
    }

    /**
     * Private so that sInstance stays the only instance and the only owner of mProcessor.
     */
    private ChatManager()
    {

    }

    /**
     * Accepts exactly the commands that processPacketData maps to a MESSAGE_TYPE: thirteen offline
     * commands and twelve online ones, with system sync having no online form. A null packet is
     * rejected. A command added here must also get a branch there, otherwise processPacketData
     * returns false for it.
     */
    @Override
    public boolean isAcceptPacket(PacketData packet)
    {
        return null != packet
                &&
                (packet.getCommand().equals("voip.usermsg.pushmsg")
                        || packet.getCommand().equals("voip.groupmsg.pushmsg")
                        || packet.getCommand().equals("voip.usermsg.sendmsg")
                        || packet.getCommand().equals("voip.groupmsg.sendmsg")
                        || packet.getCommand().equals("voip.usermsg.receivedack")
                        || packet.getCommand().equals("voip.groupmsg.receivedack")
                        || packet.getCommand().equals("voip.usermsg.readmsg")
                        || packet.getCommand().equals("voip.groupmsg.readmsg")
                        || packet.getCommand().equals("voip.usermsg.syncunread")
                        || packet.getCommand().equals("voip.groupmsg.syncunread")
                        || packet.getCommand().equals("voip.usermsg.pulloldmsg")
                        || packet.getCommand().equals("voip.groupmsg.pulloldmsg")
                        || packet.getCommand().equals("voip.sysmsg.syncunread")

                        || packet.getCommand().equals("voip.usermsg.pushmsgonline")
                        || packet.getCommand().equals("voip.groupmsg.pushmsgonline")
                        || packet.getCommand().equals("voip.usermsg.sendmsgonline")
                        || packet.getCommand().equals("voip.groupmsg.sendmsgonline")
                        || packet.getCommand().equals("voip.usermsg.receivedackonline")
                        || packet.getCommand().equals("voip.groupmsg.receivedackonline")
                        || packet.getCommand().equals("voip.usermsg.readmsgonline")
                        || packet.getCommand().equals("voip.groupmsg.readmsgonline")
                        || packet.getCommand().equals("voip.usermsg.syncunreadonline")
                        || packet.getCommand().equals("voip.groupmsg.syncunreadonline")
                        || packet.getCommand().equals("voip.usermsg.pulloldmsgonline")
                        || packet.getCommand().equals("voip.groupmsg.pulloldmsgonline"));
    }

    /**
     * Returns true as soon as the packet is queued, not after it is processed, so a parse failure
     * later is only logged. Null packets and unknown commands return false and queue nothing. Each
     * usermsg command maps to a U_ code and each groupmsg command to the G_ code with the same
     * suffix, which ChatProcessor turns into buddy type 0 or 1.
     */
    @Override
    public boolean processPacketData(PacketData packet)
    {
        if (null != packet)
        {
            if (packet.getCommand().equals("voip.usermsg.pushmsg"))
            {
                sendMessage(MESSAGE_TYPE.U_PUSH, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.pushmsg"))
            {
                sendMessage(MESSAGE_TYPE.G_PUSH, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.sendmsg"))
            {
                sendMessage(MESSAGE_TYPE.U_SEND, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.sendmsg"))
            {
                sendMessage(MESSAGE_TYPE.G_SEND, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.receivedack"))
            {
                sendMessage(MESSAGE_TYPE.U_RECEIVE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.receivedack"))
            {
                sendMessage(MESSAGE_TYPE.G_RECEIVE, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.readmsg"))
            {
                sendMessage(MESSAGE_TYPE.U_READ, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.readmsg"))
            {
                sendMessage(MESSAGE_TYPE.G_READ, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.syncunread"))
            {
                sendMessage(MESSAGE_TYPE.U_SYNC, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.syncunread"))
            {
                sendMessage(MESSAGE_TYPE.G_SYNC, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.pulloldmsg"))
            {
                sendMessage(MESSAGE_TYPE.U_PULL, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.pulloldmsg"))
            {
                sendMessage(MESSAGE_TYPE.G_PULL, packet);
            }
            else if (packet.getCommand().equals("voip.sysmsg.syncunread"))
            {
                sendMessage(MESSAGE_TYPE.S_SYNC, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.pushmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.U_PUSH_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.pushmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.G_PUSH_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.sendmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.U_SEND_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.sendmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.G_SEND_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.receivedackonline"))
            {
                sendMessage(MESSAGE_TYPE.U_RECEIVE_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.receivedackonline"))
            {
                sendMessage(MESSAGE_TYPE.G_RECEIVE_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.readmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.U_READ_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.readmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.G_READ_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.syncunreadonline"))
            {
                sendMessage(MESSAGE_TYPE.U_SYNC_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.syncunreadonline"))
            {
                sendMessage(MESSAGE_TYPE.G_SYNC_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.usermsg.pulloldmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.U_PULL_ON_LINE, packet);
            }
            else if (packet.getCommand().equals("voip.groupmsg.pulloldmsgonline"))
            {
                sendMessage(MESSAGE_TYPE.G_PULL_ON_LINE, packet);
            }
            else
            {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Wraps the payload in a handler Message whose what is the MESSAGE_TYPE code;
     * ChatProcessor.processMessage switches on that code and casts obj back to PacketData, so
     * every caller must pass a PacketData.
     */
    private void sendMessage(int type, Object content)
    {
        Message message = mProcessor.obtainMessage();
        message.what = type;
        message.obj = content;
        mProcessor.sendMessage(message);
    }

    /**
     * Compares against the signed-in account's voip id; the handlers use it both to tell own
     * messages from inbound ones and to ignore packets addressed to a different account.
     */
    private boolean isMe(long voipId)
    {
        return VTAccountManager.getInstance().getVoipIdAsLong() == voipId;
    }

    /**
     * Builds a local ChatMessage from one wire message. Direction comes from the sender: a message
     * from this account becomes outbound with status 0, any other inbound with status 1. The
     * stored type comes from the proto type field when it is present and maps to a non-zero local
     * type; otherwise it is derived from the mime type of the first converted body.
     */
    private ChatMessage toChatMessage(MessageProto.Message message, boolean isOnline)
    {
        ChatMessage msg = new ChatMessage(isOnline);
        msg.setSender(message.getFrom());

        if (isMe(message.getFrom()))
        {// sender is myself
            msg.setInbound(false);
            msg.setMsgStatus(0);
        }
        else
        {// someone else sent to us
            msg.setInbound(true);
            msg.setMsgStatus(1);
        }

        msg.setSeq(message.getSeq());
        msg.setSentTime(message.getSentTime());
        // All bodies are converted in order, so the first content used for the mime-type fallback
        // below is the first body on the wire.
        msg.setContent(toAttachment(message.getBodyList()));
        // A mapped value of 0 means the proto type has no local equivalent, so the code falls
        // through to the mime-type lookup instead of storing 0.
        if (message.hasType()) {
            int type = MessageType.getMessageTypeFromProto(message.getType());
            if (type != 0) {
                msg.setMsgType(type);
                return msg;
            }
        }

        msg.setMsgType(MessageType.getMessageType(msg.getFirstContent().mimeType));

        return msg;
    }

    /**
     * Turns each body of one system message into a CallLog, reading an ExpireOfflineCalleeRecord
     * from the body's extdata. The map, when not null, collects one LogEntity per thread owner so
     * refreshThreadList can fetch missing profiles or groups afterwards; the first entry for a key
     * wins. Example: two bodies from caller 42 give two CallLogs but a single map entry for 42.
     */
    private List<CallLog> toCallLog(MessageProto.Message message, Map<Long, LogEntity> map)
    {
        List<CallLog> list = new ArrayList<>();
        List<MessageProto.Body> bodys = message.getBodyList();
        if (null != bodys)
        {
            for (MessageProto.Body body : bodys)
            {
                CallLog log = new CallLog();

                MessageProto.ExpireOfflineCalleeRecord record;
                try
                {
                    // A body whose extdata fails to parse is logged by the catch below and
                    // skipped; the bodies after it are still converted.
                    record = MessageProto.ExpireOfflineCalleeRecord.parseFrom(body.getExtdata().toByteArray());
                    if (record.getRoomType() == MessageProto.RoomType.P2P)
                    {// single
                        // Single-call records without a positive caller id are skipped entirely,
                        // producing neither a log nor a map entry.
                        if(record.getCallerVuid() <= 0){
                            continue;
                        }
                        log.setVoipId(record.getCallerVuid());
                        log.setBuddyType(0);
                        // The cache call runs for every body, even when the map already holds this
                        // caller and the returned user is not stored.
                        User user = UserCache.getInstance().getUserByVoipIdAndNew(record.getCallerVuid(),record.getCallerPhonenum());
                        if(null != map && !map.containsKey(record.getCallerVuid())){
                            map.put(record.getCallerVuid(), new LogEntity(0,user));
                        }
                    }
                    else if (record.getRoomType() == MessageProto.RoomType.MULTI)
                    {// group
                        // Group logs are owned by the room id rather than the caller, so a
                        // non-positive room id drops the record, and the map entry for the room
                        // carries the caller's User, whose display name later names a placeholder
                        // group.
                        if(record.getRoomId() <= 0){
                            continue;
                        }
                        log.setVoipId(record.getRoomId());
                        log.setBuddyType(1);
                        User user = UserCache.getInstance().getUserByVoipIdAndNew(record.getCallerVuid(),record.getCallerPhonenum());
                        if(null != map && !map.containsKey(record.getRoomId())){
                            map.put(record.getRoomId(), new LogEntity(1,user));
                        }
                    }
                    else
                    {
                        // An unknown room type ends conversion of the whole message: the logs
                        // built from earlier bodies are returned and later bodies are never read.
                        VoipLog.w(TAG, "callLog type is unknown");
                        return list;
                    }

                    // The sender is always the caller, for single and group logs alike, while the
                    // voip id set above is the thread owner (caller or room).
                    log.setSender(record.getCallerVuid());
                    log.setCallType(0);
                    // Mode 2 gives channel 0 and every other mode gives channel 1.
                    if(record.getMode() == 2){
                        log.setChannel(0);
                    }else {
                        log.setChannel(1);
                    }
                    // Call type 0 and answered state 1 are fixed for every log built here, and the
                    // start time is the callee timestamp from the record.
                    log.setAnsweredState(1);
                    log.setStartTime(record.getCalleeTimestamp());
                    VoipLog.v("CallLog is: " + log.toString() + "phone number is " + record.getCallerPhonenum());

                    list.add(log);
                }
                catch (InvalidProtocolBufferException e)
                {
                    VoipLog.e(e);
                }
            }
        }

        return list;
    }

    /**
     * Counterpart of toCallLog for intercept records, reading the same record type from each
     * body's extdata. Single and group records are both keyed by the caller, so a group record
     * becomes an intercept thread for the caller, not the room. Unlike toCallLog, the map is used
     * without a null check and must not be null, and a later record from the same caller replaces
     * the earlier map entry.
     */
    private List<InterceptThread> toInterceptThread(MessageProto.Message message, Map<Long, User> map)
    {
        List<InterceptThread> list = new ArrayList<>();
        List<MessageProto.Body> bodys = message.getBodyList();
        if (null != bodys)
        {
            for (MessageProto.Body body : bodys)
            {
                InterceptThread interceptThread = new InterceptThread();

                MessageProto.ExpireOfflineCalleeRecord record;
                try
                {
                    record = MessageProto.ExpireOfflineCalleeRecord.parseFrom(body.getExtdata().toByteArray());
                    // An unknown room type returns the threads built so far and ignores the
                    // remaining bodies, as in toCallLog.
                    if (record.getRoomType() != MessageProto.RoomType.P2P
                    && record.getRoomType() != MessageProto.RoomType.MULTI)
                    {
                        VoipLog.w(TAG, "room type is unknown");
                        return list;
                    }
                    VoipLog.v("InterceptThread roomType = "+record.getRoomType());
                    // Records with a non-positive caller id are dropped without a log line; only
                    // valid callers reach the list and the map.
                    if(record.getCallerVuid() > 0){
                        interceptThread.setTarget(record.getCallerVuid());
                        interceptThread.setTime(record.getCalleeTimestamp());

                        User user = UserCache.getInstance().getUserByVoipIdAndNew(record.getCallerVuid(),record.getCallerPhonenum());
                        interceptThread.setTargetUser(user);

                        map.put(record.getCallerVuid(), user);
                        VoipLog.v("InterceptThread is: " + interceptThread.toString() + "phone number is " + record.getCallerPhonenum());
                        list.add(interceptThread);
                    }
                }
                catch (InvalidProtocolBufferException e)
                {
                    // A parse failure skips only this body; the loop carries on with the next one.
                    VoipLog.e(e);
                }
            }
        }

        return list;
    }

    /**
     * Copies every body field one to one into a new Attachment; a null list gives an empty list,
     * never null, so callers can iterate the result directly.
     */
    private List<Attachment> toAttachment(List<MessageProto.Body> bodys)
    {
        List<Attachment> list = new ArrayList<>();
        if (null != bodys)
        {
            for (MessageProto.Body body : bodys)
            {
                Attachment att = new Attachment();
                att.mimeType = body.getMimetype();
                att.text = body.getText();
                att.url = body.getUrl();
                att.duration = body.getDuration();
                att.fileSize = body.getSize();
                att.width = body.getWidth();
                att.height = body.getHeight();
                att.magicId = body.getMagicEmotionId();
                att.magicCategory = body.getMagicEmotionCatagory();

                list.add(att);
            }
        }

        return list;
    }

    /**
     * Builds one wire body from an attachment for sending; this is the reverse of the per-body
     * copy in toAttachment.
     */
    private MessageProto.Body toBody(Attachment att)
    {
        MessageProto.Body.Builder bodyBuilder = MessageProto.Body.newBuilder();
        bodyBuilder.setMimetype(att.mimeType);
        // TextUtils.isEmpty also covers null, which the generated protobuf setters reject; empty
        // text and url are left unset instead of being sent as empty strings.
        if (!TextUtils.isEmpty(att.text))
        {
            bodyBuilder.setText(att.text);
        }
        if (!TextUtils.isEmpty(att.url))
        {
            bodyBuilder.setUrl(att.url);
        }
        // The numeric fields are always set, so a zero duration, size or dimension is sent
        // explicitly.
        bodyBuilder.setDuration(att.duration);
        bodyBuilder.setSize(att.fileSize);
        bodyBuilder.setWidth(att.width);
        bodyBuilder.setHeight(att.height);
        bodyBuilder.setMagicEmotionId(att.magicId);
        bodyBuilder.setMagicEmotionCatagory(att.magicCategory);

        return bodyBuilder.build();
    }

    /**
     * Keeps attachment order, so the thumbnail and video that the upload methods read by index
     * stay in the same positions on the wire; a null list sends no bodies.
     */
    private List<MessageProto.Body> toBodyList(List<Attachment> contents)
    {
        List<MessageProto.Body> list = new ArrayList<>();
        if (null != contents)
        {
            for (Attachment att : contents)
            {
                list.add(toBody(att));
            }
        }

        return list;
    }

    /**
     * Handles a message pushed to this account; pushes addressed to another voip id are ignored.
     * Order matters: a shielded message is dropped before anything is stored, a message with a
     * desc is only reported as send state 2 and never stored, and target and buddy type are set
     * before the insert so the stored row has them. After the insert a read ack is sent for the
     * pushed seq.
     */
    private void processPushMsg(PacketData packet, int buddyType, boolean isOnline)
    {
        try
        {
            MessageProto.PushMsg msgRequest = MessageProto.PushMsg.parseFrom(packet.getData());
            VoipLog.v("RECV: PushMsg " + msgRequest.toString());

            if (isMe(msgRequest.getTo()) && null != msgRequest.getMsg())
            {// recipient is myself
                // Conversion happens before both checks because the shield test needs the
                // converted message type and sender.
                ChatMessage msg = toChatMessage(msgRequest.getMsg(), isOnline);

                if (isShieldMessage(msg, buddyType)) {
                    VoipLog.v("RECV: PushMsg ", "From some in black list, shielded");
                    return;
                }

                // a message carrying a desc is only reported as a send state, not stored
                if(!TextUtils.isEmpty(msgRequest.getMsg().getDesc())) {
                    VtalkEventController.onActionSendMsgState(2,
                            msgRequest.getMsg().getDesc());
                    return;
                }

                msg.setTarget(msgRequest.getTargetId());
                msg.setBuddyType(buddyType);

                // Attachment download is started for the converted message before the row is
                // inserted.
                AttachmentUtils.autoDownloadAttachment(msg);
                ChatMessageDao.getInstance(isOnline).insert(msg);

                notifyNewMessage(msg);
                // Acks exactly the pushed seq, on the same online or offline channel the push
                // arrived on, because isOnline is passed through unchanged.
                ChatManager.getInstance().sendReadAckAsync(msg.getTarget(), msg.getSeq(), msg.getBuddyType(),isOnline);
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            VoipLog.e(e);
        }
    }

    /**
     * A message is shielded only when all four conditions hold: the sender is found in UserCache,
     * the thread is a user thread (buddyType 0), the message is video or audio, and the sender's
     * user type is 1024 or 1026. Group messages are never shielded here, and neither is a message
     * that is neither video nor audio.
     */
    private boolean isShieldMessage(ChatMessage msg, int buddyType) {
        User user = UserCache.getInstance().getUserByVoipId(msg.getSender());
        return null != user && null != msg && buddyType == 0 && (msg.isVideoMessage()||msg.isAudioMessage())
                && (user.getType() == 1026 || user.getType() == 1024);
    }

    private void notifyNewMessage(ChatMessage msg)
    {
    }

    /**
     * Handles the server's answer to a SendMsgRequest sent by sendChatMsgAsync. The cid echoes the
     * local msg id, so it both finds the stored row and rebuilds the same String key that
     * SendingMsgCache.put used. Error code 0 stores the server's seq and sent time with status 0;
     * any other code stores status -2.
     */
    private void processSendMsgResponse(PacketData packet, int buddyType, boolean isOnline)
    {
        try
        {
            MessageProto.SendMsgResponse msgResponse = MessageProto.SendMsgResponse.parseFrom(packet.getData());
            VoipLog.v("RECV: SendMsgResponse " + msgResponse.toString());

            if (isMe(msgResponse.getTo()))
            {// recipient is myself
                if (msgResponse.getErrorCode() == 0)
                {
                    // The third argument tells the cache whether the send succeeded: true on this
                    // path, false on the error path below and in the timeout.
                    SendingMsgCache.remove(String.valueOf(msgResponse.getCid()), isOnline, true);
                    // server inbounded successfully, update the status
                    ChatMessageDao.getInstance(isOnline).updateMessageStatusByCid(
                            msgResponse.getCid(),
                            msgResponse.getSeq(),
                            msgResponse.getSentTime(),
                            0);
                }
                else
                {
                    SendingMsgCache.remove(String.valueOf(msgResponse.getCid()), isOnline, false);
                    // server inbounded error
                    ChatMessageDao.getInstance(isOnline).updateMessageStatusByCid(msgResponse.getCid(), -2);
                    // The row is read back after the status update only to learn its type; the
                    // only case surfaced to the user is type 12 with error code 1004, reported as
                    // send state 1 with the server's error text.
                    ChatMessage msg = ChatMessageDao.getInstance(isOnline).getMessageByCid(msgResponse.getCid());
                    if (null != msg) {
                        if (msg.getMsgType() == 12 ) {
                            switch (msgResponse.getErrorCode()) {
                                case 1004:
                                    VtalkEventController.onActionSendMsgState(1,
                                            msgResponse.getErrorMsg());
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            VoipLog.e(e);
        }
    }

    /**
     * Received acks for both buddy types and both channels end here and are only logged at error
     * level; nothing is parsed or stored.
     */
    private void processReceivedAck(PacketData packet, int buddyType, boolean isOnline)
    {
        VoipLog.e("RECV: cmd=" + packet.getCommand() + ", 暂时不处理此类型的消息");
    }

    /**
     * Read acks from the server are likewise only logged; the acks this class sends itself come
     * from sendReadAckAsync.
     */
    private void processReadAck(PacketData packet, int buddyType, boolean isOnline)
    {
        VoipLog.e("RECV: cmd=" + packet.getCommand() + ", 暂时不处理此类型的消息");
    }

    /**
     * Applies a sync-unread response for buddy type 0, 1 or 2. The response's maxUnreadSeq is
     * saved as the watermark that the next sendSyncUnreadThreadRequestAsync for this type sends
     * back to the server, and it is saved before any row is written. Types 0 and 1 store chat
     * messages; type 2 stores call logs and intercept threads and acks them.
     */
    private void processSyncUnread(PacketData packet, int type, boolean isOnline)
    {
        try
        {
            MessageProto.SyncUnreadResponse response = MessageProto.SyncUnreadResponse.parseFrom(packet.getData());
            VoipLog.v("RECV: SyncUnreadThreadResponse " + response.toString());

            // A response for another account or with a non-zero error code changes nothing, not
            // even the stored watermark.
            if (isMe(response.getTo()) && response.getErrorCode() == 0)
            {// it's me and request is ok
                // for u/g/s，更新相应的maxUnreadSeq
                VoipPreferenceUtils.setUnreadThreadWL(response.getMaxUnreadSeq(), type);

                // 处理消息
                List<MessageProto.Unread> threads;
                // Types 0 and 1 share one case because chat messages are stored the same way for
                // users and groups; only the buddy type written to each row differs.
                switch (type)
                {
                    case 0:
                    case 1:
                    {
                        List<ChatMessage> msgList = new ArrayList<>();
                        threads = response.getUnreadList();
                        if (null != threads)
                        {
                            for (MessageProto.Unread ut : threads)
                            {
                                // Every message in a thread gets that thread's target id and the
                                // response type as buddy type, since the wire message carries only
                                // the sender.
                                long targetId = ut.getTargetId();

                                List<MessageProto.Message> messages = ut.getMsgList();
                                if (null != messages)
                                {
                                    for (MessageProto.Message messageProto : messages)
                                    {
                                        ChatMessage msg = toChatMessage(messageProto, isOnline);
                                        msg.setTarget(targetId);
                                        msg.setBuddyType(type);
                                        VoipLog.v("ChatMessage: " + msg.toString());
                                        UserCache.getInstance().getUserByVoipId(msg.getSender());
                                        // Shielded messages are skipped one by one here instead of
                                        // ending the loop, so the rest of the batch is still
                                        // stored.
                                        if (isShieldMessage(msg, type)) {
                                            VoipLog.v("RECV: PullMsg ", "From some in black list, shielded");
                                            continue;
                                        }
                                        msgList.add(msg);
                                    }
                                }
                            }
                        }

                        // All surviving messages are written in one bulkInsert, and this path
                        // sends no read ack, unlike the push path.
                        if (!msgList.isEmpty())
                        {
                            ChatMessageDao.getInstance(isOnline).bulkInsert(msgList);
                        }
                    }
                    break;
                    case 2:
                    {
                        List<CallLog> callLogList = new ArrayList<>();
                        List<InterceptThread> interceptThreadList = new ArrayList<>();
                        threads = response.getUnreadList();
                        if (null != threads)
                        {
                            // Declared outside the loop on purpose: maxSeq ends as the highest seq
                            // seen across all system threads, targetId as the id of the last
                            // thread iterated, and both feed the single read ack below.
                            long targetId = 0;
                            long maxSeq = 0;
                            // One map per kind collects the thread owners to refresh after the
                            // bulk inserts; toCallLog keeps the first entry per key,
                            // toInterceptThread the last.
                            Map<Long, LogEntity> map = new ConcurrentHashMap<>();
                            Map<Long, User> interceptThreadMap = new ConcurrentHashMap<>();
                            for (MessageProto.Unread ut : threads)
                            {
                                targetId = ut.getTargetId();

                                List<MessageProto.Message> messages = ut.getMsgList();
                                if (null != messages)
                                {
                                    // System threads are told apart by target id: 10001 holds
                                    // call-log records and 10002 intercept records. Messages in
                                    // any other thread are not converted and do not raise maxSeq.
                                    switch ((int) targetId) {
                                        case 10001:
                                            for (MessageProto.Message messageProto : messages) {
                                                // Example: seqs 5 and 9 in one thread and 7 in the
                                                // other leave maxSeq at 9, and only that one seq is
                                                // acked.
                                                long seq = messageProto.getSeq();
                                                if (seq > maxSeq) {
                                                    maxSeq = seq;
                                                }
                                                List<CallLog> list = toCallLog(messageProto, map);
                                                callLogList.addAll(list);
                                            }
                                            break;
                                        case 10002:
                                            for (MessageProto.Message messageProto : messages) {
                                                long seq = messageProto.getSeq();
                                                if (seq > maxSeq) {
                                                    maxSeq = seq;
                                                }
                                                List<InterceptThread> list = toInterceptThread(messageProto, interceptThreadMap);
                                                interceptThreadList.addAll(list);
                                            }
                                            break;
                                    }
                                }
                            }

                            // Profiles and groups are refreshed only when at least one call log
                            // was built, and only after the rows are inserted.
                            if (!callLogList.isEmpty())
                            {
                                CallLogDao.getInstance().bulkInsert(callLogList);
                                refreshThreadList(map);
                            }
                            if(!interceptThreadList.isEmpty())
                            {
                                InterceptThreadDao.getInstance().bulkInsert(interceptThreadList);
                                refreshInterceptThreadList(interceptThreadMap);
                            }
                            // A maxSeq of 0 means no call-log or intercept message was seen, so no
                            // ack is sent; the ack goes out with buddy type 2 on the offline
                            // channel even when the sync itself was online.
                            if (maxSeq>0) {
                                sendReadAckAsync(targetId, maxSeq, 2,false);
                            }
                        }
                    }
                    break;
                    default:
                    {
                        VoipLog.w(TAG, "buddy type is unknown");
                    }
                    break;
                }
            }
        }
        catch (InvalidProtocolBufferException e)
        {
            VoipLog.e(e);
        }
    }

    /**
     * Works through the owners collected by toCallLog. Single-call owners whose cached user has no
     * avatar url are batched into one profile update request. Group owners missing from GroupCache
     * get a placeholder Group row named after the caller's display name and are batched into one
     * groups-info query. The placeholder inserts and the query run on worker threads, so this
     * method returns without waiting for them.
     */
    private void refreshThreadList(Map<Long, LogEntity> map)
    {
        if (null != map)
        {
            final List<Long> queryGroups = new ArrayList<>();
            List<Long> userIds = new ArrayList<>();
            for (final Long logId : map.keySet())
            {
                final LogEntity logEntity = map.get(logId);
                if (logEntity.buddyType == 0)
                {
                    if (TextUtils.isEmpty(logEntity.sender.getAvatarUrl()))
                    {
                        userIds.add(logEntity.sender.getVoipID());
                    }
                }
                else if (logEntity.buddyType == 1)
                {
                    // Non-positive group ids are already filtered out by toCallLog; this check
                    // repeats the rule before touching the cache.
                    if (logId > 0)
                    {
                        Group group = GroupCache.getInstance().getGroupByVoipId(logId);
                        if (null == group)
                        {
                            queryGroups.add(logId);
                            // Each unknown group gets its own worker task; logId and logEntity are
                            // final so the task can capture them.
                            ThreadPool.runOnWorker(new Runnable() {
                                @Override
                                public void run() {
                                    // The group name comes from the caller stored in the
                                    // LogEntity, because the call record carries no group name.
                                    String gName = logEntity.sender.getDisplayName();
                                    Group group = new Group();
                                    group.setVoipID(logId);
                                    group.setBuddyType(1);
                                    group.setDefaultGroupName(gName);
                                    GroupDao.getInstance().insert(group);
                                }
                            });
                        }
                    }
                }
                else
                {
                    VoipLog.w(TAG, "buddy type is unknown");
                }
            }
            // queryGroups is only handed to the worker after the loop has finished adding to it,
            // so the task sees the complete list.
            if (queryGroups.size() > 0)
            {
                ThreadPool.runOnWorker(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GroupSettingManager.queryGroupsInfo(queryGroups);
                    }
                });
            }

            // A single request covers every avatar-less user found in this batch instead of one
            // request per log.
            if (userIds.size() > 0) {
                UserProfileManager.getInstance().postUsersUpdateRequest(userIds);
            }
        }
    }

    /**
     * Requests a profile update, in one batch, for every intercepting caller whose cached user has
     * no avatar url; the map holds one User per caller id.
     */
    private void refreshInterceptThreadList(Map<Long, User> map)
    {
        if (null != map)
        {
            List<Long> userIds = new ArrayList<>();
            for (final Long interceptThreadId : map.keySet())
            {
                User user = map.get(interceptThreadId);
                if (TextUtils.isEmpty(user.getAvatarUrl()))
                {
                    userIds.add(user.getVoipID());
                }
            }

            if (userIds.size() > 0)
            {
                UserProfileManager.getInstance().postUsersUpdateRequest(userIds);
            }
        }
    }

    /**
     * 异步方式发送一个聊天消息
     */
    private void sendChatMsgAsync(ChatMessage msg)
    {
        // Null messages are ignored. Only buddy types 0 and 1 can be sent; any other value throws
        // before anything is cached or sent.
        if (null != msg)
        {
            PacketData data = new PacketData();

            MessageProto.SendMsgRequest.Builder msgBuilder = MessageProto.SendMsgRequest.newBuilder();
            if (msg.getBuddyType() == 0)
            {
                // The online flag stored on the message picks the online command, so a response
                // comes back as a _ON_LINE code and is matched against the online DAO.
                data.setCommand(msg.isOnline ? "voip.usermsg.sendmsgonline" : "voip.usermsg.sendmsg");
            }
            else if (msg.getBuddyType() == 1)
            {
                data.setCommand(msg.isOnline ? "voip.groupmsg.sendmsgonline" : "voip.groupmsg.sendmsg");
            }
            else
            {
                throw new IllegalArgumentException("未识别的buddyType");
            }

            // The local msg id is sent as both rid and cid; processSendMsgResponse depends on the
            // cid coming back to find this message.
            msgBuilder.setTargetId(msg.getTarget());
            msgBuilder.setRid(msg.getMsgId());

            MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();
            messageBuilder.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
            messageBuilder.setCid(msg.getMsgId());
            // A mapped type of 0 leaves the type field unset; in toChatMessage an unset type makes
            // the mime type of the first body decide.
            int type = MessageType.getMessageTypeToProto(msg.getMsgType());
            if (type!= 0)
               messageBuilder.setType(type);

            List<MessageProto.Body> bodyList = toBodyList(msg.getContents());
            messageBuilder.addAllBody(bodyList);
            msgBuilder.setMsg(messageBuilder.build());

            // The request is serialized once for sending; the log line below builds it a second
            // time from the same builder.
            data.setData(msgBuilder.build().toByteArray());

            VoipLog.d(TAG, "SEND: SendMsgRequest " + msgBuilder.build().toString());
            // The cache entry is written before the send so that even a quick response finds it,
            // and the key format matches the one used by the response handler and the timeout.
            SendingMsgCache.put(String.valueOf(msg.getMsgId()), System.currentTimeMillis());
            MiLinkClientAdapter.getsInstance().sendAsync(data);
        }
    }

    /**
     * 异步方式发起同步离线消息请求
     */
    public long sendSyncUnreadThreadRequestAsync(int buddyType, boolean isOnline)
    {
        // Buddy type 2 has only the offline sysmsg command, so isOnline is ignored for it; values
        // outside 0 to 2 throw before anything is sent.
        PacketData packetData = new PacketData();
        if (buddyType == 0)
        {
            packetData.setCommand(isOnline ? "voip.usermsg.syncunreadonline" : "voip.usermsg.syncunread");
        }
        else if (buddyType == 1)
        {
            packetData.setCommand(isOnline ? "voip.groupmsg.syncunreadonline" : "voip.groupmsg.syncunread");
        }
        else if (buddyType == 2)
        {
            packetData.setCommand("voip.sysmsg.syncunread");
        }
        else
        {
            throw new IllegalArgumentException("未识别的buddyType");
        }

        MessageProto.SyncUnreadRequest.Builder requestBuilder = MessageProto.SyncUnreadRequest.newBuilder();
        requestBuilder.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
        // The rid from GlobalData.getPBRid is put in the request and also returned to the caller.
        long rid = GlobalData.getPBRid();
        requestBuilder.setRid(rid);
        // Sends the watermark stored for this buddy type, which processSyncUnread replaces with
        // the response's maxUnreadSeq.
        requestBuilder.setMaxUnreadSeq(VoipPreferenceUtils.getUnreadThreadWL(buddyType));

        packetData.setData(requestBuilder.build().toByteArray());

        VoipLog.v("SEND: SyncUnreadThreadRequest " + requestBuilder.build().toString());

        MiLinkClientAdapter.getsInstance().sendAsync(packetData);

        return rid;
    }

    /**
     * 异步方式发送一个已读回执
     */
    public long sendReadAckAsync(long target, long seq, int buddyType, boolean isOnline)
    {
        // Same command choice as the sync request, with voip.sysmsg.readmsg for type 2 regardless
        // of isOnline; any other type throws. Called from processPushMsg for each stored push and
        // from processSyncUnread with the highest system seq.
        PacketData packetData = new PacketData();
        if (buddyType == 0)
        {
            packetData.setCommand(isOnline ? "voip.usermsg.readmsgonline" : "voip.usermsg.readmsg");
        }
        else if (buddyType == 1)
        {
            packetData.setCommand(isOnline ? "voip.groupmsg.readmsgonline" : "voip.groupmsg.readmsg");
        }
        else if (buddyType == 2)
        {
            packetData.setCommand("voip.sysmsg.readmsg");
        }
        else
        {
            throw new IllegalArgumentException("未识别的buddyType");
        }

        MessageProto.ReadAckRequest.Builder readAckRequest = MessageProto.ReadAckRequest.newBuilder();
        readAckRequest.setFrom(VTAccountManager.getInstance().getVoipIdAsLong());
        long rid = GlobalData.getPBRid();
        readAckRequest.setRid(rid);
        // The target is the thread id, not the sender: the user or group target for pushes, a
        // system thread id for type 2.
        readAckRequest.setTargetId(target);
        readAckRequest.setReadSeq(seq);

        packetData.setData(readAckRequest.build().toByteArray());

        VoipLog.v("SEND: ReadAckRequest " + readAckRequest.build().toString());
        MiLinkClientAdapter.getsInstance().sendAsync(packetData);

        return rid;
    }

    /**
     * 发送消息60s失败，则认为发送失败
     */
    public void updateTimeChatStatus(final ChatMessage chatMessage){
        // The task runs 60 s after every send, whatever the outcome: it passes the message to
        // invalidChatMessage and removes its cache entry as a failure. The DAO is chosen by the
        // message's own online flag, matching the one used when it was stored.
        ThreadPool.postOnWorkerDelayed(new Runnable() {
            @Override
            public void run() {
                ChatMessageDao.getInstance(chatMessage.isOnline).invalidChatMessage(chatMessage);
                SendingMsgCache.remove(String.valueOf(chatMessage.getMsgId()), chatMessage.isOnline, false);
            }
        },60*1000);
    }

    /*
     *  @see updateTimeChatStatus
     */
    public void sendChatMessage(ChatMessage chatMessage) {
        // The row is stored with status -1 first; status 1 is then set only on the in-memory
        // object that the send and the timeout use, and the stored row changes again when
        // processSendMsgResponse or the timeout runs. Callers from the upload paths reach this
        // only after their uploads succeed.
        chatMessage.setMsgStatus(-1);
        ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);

        chatMessage.setMsgStatus(1);
        ChatManager.getInstance().sendChatMsgAsync(chatMessage);

        ChatManager.getInstance().updateTimeChatStatus(chatMessage);
    }

    /**
     * Uploads the audio file, then sends the message. contents.get(0) must be the audio
     * attachment. The upload is started from an AsyncTask's background work; its success callback
     * hands sendChatMessage to the pool, while a failure callback or a false return from
     * startUploadFile stores status -2, so nothing is sent unless the upload succeeds.
     */
    public void startUploadAudioMessage(final ChatMessage chatMessage) {
        StatisticUtils.recordCountEvent(null, "audio_message");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The attachment is final so both upload callbacks can capture it for logging.
                final Attachment audio = chatMessage.getContents().get(0);
                boolean result = UploadFileLoader.getInstance().startUploadFile(audio, new UploadCallBack(audio) {
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        VoipLog.d("onTaskSuccess_upload_audio" + audio.localPath);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                // Sending is posted to the pool instead of running inside the
                                // upload callback.
                                sendChatMessage(chatMessage);
                            }
                        });
                    }

                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String errorResponse, Throwable throwable) {
                        VoipLog.d("upload_audio_failed" + audio.localPath);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                chatMessage.setMsgStatus(-2);
                                ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                            }
                        });
                    }
                }, 0);
                // A false return means startUploadFile did not start the upload, so the message is
                // marked -2 here as well.
                if (!result) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            VoipLog.d("upload_audio_failed return false" + audio.localPath);
                            chatMessage.setMsgStatus(-2);
                            ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                        }
                    });
                }
                return null;
            }
        }.execute();
    }

    /**
     * Two-stage upload: contents index 0 must be the thumbnail and index 1 the video. The video
     * upload starts only from the thumbnail's success callback, and the message is sent only after
     * the video succeeds. A failure or a false start at either stage stores status -2, so a failed
     * thumbnail means the video is never uploaded.
     */
    public void startUploadVideoMessage(final ChatMessage chatMessage) {
        StatisticUtils.recordCountEvent(null, "video_message");
        AsyncTaskUtils.exe(new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                final Attachment thumbnail = chatMessage.getContents().get(0);
                final Attachment video = chatMessage.getContents().get(1);
                boolean uploadThumbResult = UploadFileLoader.getInstance().startUploadFile(thumbnail, new UploadCallBack(thumbnail) {
                    @Override
                    public void onTaskSuccess(int statusCode, Header[] headers) {
                        VoipLog.d("onTaskSuccess_upload_video_thumbnail" + thumbnail.localPath);

                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                // The second upload is started on a pool task rather than inside
                                // the thumbnail callback, and its false return is handled the same
                                // way as at the first stage.
                                boolean uploadVideoResult = UploadFileLoader.getInstance().startUploadFile(video, new UploadCallBack(video) {
                                    @Override
                                    public void onTaskSuccess(int statusCode, Header[] headers) {
                                        VoipLog.d("onTaskSuccess_upload_video" + video.localPath);
                                        ThreadPool.runOnPool(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only this point, after both uploads have
                                                // succeeded, leads to sendChatMessage.
                                                sendChatMessage(chatMessage);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String errorResponse, Throwable throwable) {
                                        VoipLog.d("upload_video_failed" + video.localPath);
                                        ThreadPool.runOnPool(new Runnable() {
                                            @Override
                                            public void run() {
                                                chatMessage.setMsgStatus(-2);
                                                ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                                            }
                                        });
                                    }

                                }, 0);
                                if (!uploadVideoResult) {
                                    ThreadPool.runOnPool(new Runnable() {
                                        @Override
                                        public void run() {
                                            chatMessage.setMsgStatus(-2);
                                            ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                                        }
                                    });

                                }
                            }
                        });
                    }

                    @Override
                    public void onTaskFailure(int statusCode, Ks3Error ks3Error, Header[] headers, String errorResponse, Throwable throwable) {
                        VoipLog.w("upload_video_thumbnail_failed" + video.localPath);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                chatMessage.setMsgStatus(-2);
                                ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                            }
                        });
                    }

                }, 0);

                // Covers the thumbnail upload not starting; the video stage is then never reached.
                if (!uploadThumbResult) {
                    ThreadPool.runOnPool(new Runnable() {
                        @Override
                        public void run() {
                            chatMessage.setMsgStatus(-2);
                            ChatMessageDao.getInstance(chatMessage.isOnline).update(chatMessage);
                        }
                    });
                }
                return null;
            }
        });
    }

    /**
     * Runs the queued packets: each MESSAGE_TYPE code selects a handler, a buddy type (U codes 0,
     * G codes 1, S_SYNC 2) and an online flag (true only for the _ON_LINE codes).
     */
    private class ChatProcessor extends CustomHandlerThread
    {
        public ChatProcessor()
        {
            super("ChatProcessor");
        }

        @Override
        protected void processMessage(Message message)
        {
            switch (message.what)
            {
                case MESSAGE_TYPE.U_PUSH:
                    processPushMsg((PacketData) message.obj, 0,false);
                    break;
                case MESSAGE_TYPE.G_PUSH:
                    processPushMsg((PacketData) message.obj, 1,false);
                    break;
                case MESSAGE_TYPE.U_SEND:
                    processSendMsgResponse((PacketData) message.obj, 0,false);
                    break;
                case MESSAGE_TYPE.G_SEND:
                    processSendMsgResponse((PacketData) message.obj, 1,false);
                    break;
                case MESSAGE_TYPE.U_RECEIVE:
                    processReceivedAck((PacketData) message.obj, 0,false);
                    break;
                case MESSAGE_TYPE.G_RECEIVE:
                    processReceivedAck((PacketData) message.obj, 1,false);
                    break;
                case MESSAGE_TYPE.U_READ:
                    processReadAck((PacketData) message.obj, 0,false);
                    break;
                case MESSAGE_TYPE.G_READ:
                    processReadAck((PacketData) message.obj, 1,false);
                    break;
                case MESSAGE_TYPE.U_SYNC:
                    processSyncUnread((PacketData) message.obj, 0,false);
                    break;
                case MESSAGE_TYPE.G_SYNC:
                    processSyncUnread((PacketData) message.obj, 1,false);
                    break;
                // System sync has no online code, so it is always processed with isOnline false
                // and its rows go through the offline DAO.
                case MESSAGE_TYPE.S_SYNC:
                    processSyncUnread((PacketData) message.obj, 2,false);
                    break;
                case MESSAGE_TYPE.U_PUSH_ON_LINE:
                    processPushMsg((PacketData) message.obj, 0,true);
                    break;
                case MESSAGE_TYPE.G_PUSH_ON_LINE:
                    processPushMsg((PacketData) message.obj, 1,true);
                    break;
                case MESSAGE_TYPE.U_SEND_ON_LINE:
                    processSendMsgResponse((PacketData) message.obj, 0,true);
                    break;
                case MESSAGE_TYPE.G_SEND_ON_LINE:
                    processSendMsgResponse((PacketData) message.obj, 1,true);
                    break;
                case MESSAGE_TYPE.U_RECEIVE_ON_LINE:
                    processReceivedAck((PacketData) message.obj, 0,true);
                    break;
                case MESSAGE_TYPE.G_RECEIVE_ON_LINE:
                    processReceivedAck((PacketData) message.obj, 1,true);
                    break;
                case MESSAGE_TYPE.U_READ_ON_LINE:
                    processReadAck((PacketData) message.obj, 0,true);
                    break;
                case MESSAGE_TYPE.G_READ_ON_LINE:
                    processReadAck((PacketData) message.obj, 1,true);
                    break;
                case MESSAGE_TYPE.U_SYNC_ON_LINE:
                    processSyncUnread((PacketData) message.obj, 0,true);
                    break;
                case MESSAGE_TYPE.G_SYNC_ON_LINE:
                    processSyncUnread((PacketData) message.obj, 1,true);
                    break;
            }
        }
    }

    /**
     * Pairs a call-log owner with its buddy type and a User, built by toCallLog and read by
     * refreshThreadList. For buddyType 0 the user is the owner whose avatar is checked; for 1 it
     * is the caller whose display name seeds a placeholder group.
     */
    private class LogEntity
    {
        public int buddyType;
        public User sender;

        public LogEntity(int buddyType, User sender)
        {
            this.buddyType = buddyType;
            this.sender = sender;
        }
    }

    /**
     * Codes carried as Message.what between processPacketData and ChatProcessor, so they must stay
     * distinct. Offline codes run from 0 to 12 and online codes from 13 to 24, with the user and
     * group variants of each command side by side.
     */
    private interface MESSAGE_TYPE
    {
        int U_PUSH = 0;
        int G_PUSH = 1;

        int U_SEND = 2;
        int G_SEND = 3;

        int U_RECEIVE = 4;
        int G_RECEIVE = 5;

        int U_READ = 6;
        int G_READ = 7;

        int U_SYNC = 8;
        int G_SYNC = 9;

        int U_PULL = 10;
        int G_PULL = 11;

        int  S_SYNC = 12;

        int U_PUSH_ON_LINE = 13;
        int G_PUSH_ON_LINE = 14;

        int U_SEND_ON_LINE = 15;
        int G_SEND_ON_LINE = 16;

        int U_RECEIVE_ON_LINE = 17;
        int G_RECEIVE_ON_LINE = 18;

        int U_READ_ON_LINE = 19;
        int G_READ_ON_LINE = 20;

        int U_SYNC_ON_LINE = 21;
        int G_SYNC_ON_LINE = 22;

        int U_PULL_ON_LINE = 23;
        int G_PULL_ON_LINE = 24;
    }

    /**
     * Shows a normal dialog for send-state types 1, 2 and 3, each with its own title string
     * resource and the same button resource, with the message text shown as given; any other type
     * only logs. Types 1 and 2 are the values this class passes to
     * VtalkEventController.onActionSendMsgState. The string is read through GlobalData.app(), so
     * the application object must exist when this runs.
     */
    public static void showSendMsgDialog(Activity act, int type, String msg) {
        VoipLog.d(TAG, "showSendMsgDialog type=" + type + ", message=" + msg);
        switch (type) {
            case 1:
                DialogUtils.showNormalDialog(act, GlobalData.app().getString(2131296925),
                        msg, 2131297177, 0, null, null);
                break;
            case 2:
                DialogUtils.showNormalDialog(act, GlobalData.app().getString(2131296851),
                        msg, 2131297177, 0, null, null);
                break;
            case 3:
                DialogUtils.showNormalDialog(act, GlobalData.app().getString(2131296876),
                        msg, 2131297177, 0, null, null);
                break;
            default:
                break;
        }

    }
}
