/*
 * End-to-end message tests, with a live server and one or more Peer connections. A peer sends or
 * receives through the server. The app's DAOs, notifications and screens are then polled with
 * ChatHost.await until they show the result. Screens are opened through ChatHost.launch and
 * follow, and the @After hook destroys them. Private helpers build invites and touch events, feed
 * the recorder, read streams, find list rows and format phone numbers as the app shows them.
 */
package com.mi.vtalk.chat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mi.vtalk.AppHost;
import com.mi.vtalk.WithServer;
import com.mi.vtalk.Peer;
import com.mi.vtalk.R;
import com.mi.vtalk.SignIn;
import com.mi.vtalk.business.MiVTalkMainActivity;
import com.mi.vtalk.business.activity.NotificationJumpActivity;
import com.mi.vtalk.business.activity.VideoPlayActivity;
import com.mi.vtalk.business.cache.GroupCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.CallLogDao;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.InterceptThreadDao;
import com.mi.vtalk.business.database.ThreadDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.Thread;
import com.mi.vtalk.business.fragment.MessageFeedsFragment;
import com.mi.vtalk.business.fragment.SearchLocalFragment;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.preference.VoipPreferenceUtils;
import com.mi.vtalk.proto.GroupProto;
import com.mi.vtalk.proto.MessageProto;
import com.mi.vtalk.proto.SignalProto;

import com.xiaomi.channel.common.audio.MLAudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Accounts;
import standin.FileHttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages: receiving and acknowledging, unread sync, notifications, recording and
 * sending with the upload, the chat list, search, the chat screen and opening
 * a chat from its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends WithServer {

    @After
    public void close() {
        // Destroys every activity launched in this test, so no screen's static state carries over
        // to the next test.
        ChatHost.closeAll();
    }

    /**
     * Buddy type 0 is used for one-to-one chats and 1 for group chats in these tests.
     */
    private static Thread thread(long target, int buddyType) {
        return ThreadDao.getInstance().getThreadByTarget(target, buddyType);
    }

    @Test
    public void pushedMessageIsStoredAcknowledgedAndNotified() throws Exception {
        Accounts.Account me = SignIn.as("13800000101");
        try (Peer peer = new Peer(AppHost.server(), "13800000102")) {
            // The request goes through the server, which pushes the message to the signed-in app.
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "hello"));
            assertTrue("thread of the peer with 1 unread", ChatHost.await(5000,
                    () -> thread(peer.vuid(), 0) != null && thread(peer.vuid(), 0).getUnreadCount() == 1));
            // The stored message is read back through the thread's last message, so the thread
            // must exist before this line.
            ChatMessage msg = thread(peer.vuid(), 0).getLastMsg().getMessage();
            assertEquals("hello", msg.getFirstContent().text);
            assertTrue(msg.isInbound() && msg.isUnread());
            // the app acknowledges the push, so the server keeps nothing unread for it
            assertTrue(ChatHost.await(3000, () -> ChatHost.unreadOnServer(me.vuid, "usermsg").isEmpty()));
            assertTrue(ChatHost.await(3000, () -> ChatHost.notification("138 0000 0102") != null));
            Notification n = ChatHost.notification("138 0000 0102");
            // The body text counts messages, here 1, while the title is the peer's formatted
            // number.
            assertEquals("1 new message(s)", n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void unreadMessagesAndMissedCallsSyncOnSignIn() throws Exception {
        // The account is created on the server but not signed in, so everything sent next waits
        // there until SignIn.as below.
        Accounts.Account me = AppHost.server().accounts().getOrCreate("13800000111");
        try (Peer peer = new Peer(AppHost.server(), "13800000112");
                Peer blocked = new Peer(AppHost.server(), "13800000113")) {
            // The blacklist is filled before the invites, so the blocked peer's invite is stopped
            // when the app syncs.
            me.blacklist.put(blocked.vuid(), System.currentTimeMillis());
            // while the app is signed out: a message, a call it misses and a call its blacklist stops
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "call me"));
            // The same request is sent by both peers; each arrives as the sender's own call.
            SignalProto.SignalRequest invite = invite(me.vuid);
            peer.request("voip.signal.invite", invite);
            blocked.request("voip.signal.invite", invite);
            // The single unread user message's seq is saved to compare against what the app stores
            // after sync.
            long seq = ChatHost.unreadOnServer(me.vuid, "usermsg").get(0);
            SignIn.as("13800000111");
            assertTrue("message synced", ChatHost.await(5000, () -> ChatMessageDao.getInstance(false)
                    .getMaxSeq(peer.vuid(), 0) == seq));
            // The app also keeps the synced seq as its unread watermark for buddy type 0.
            assertEquals(seq, VoipPreferenceUtils.getUnreadThreadWL(0));
            assertTrue("missed call logged", ChatHost.await(5000, () -> {
                // The call-log query selects only voip_id, and its first row must be the peer that
                // called.
                try (Cursor c = CallLogDao.getInstance().query(new String[] { "voip_id" }, null, null, null)) {
                    return c.moveToFirst() && c.getLong(0) == peer.vuid();
                }
            }));
            assertTrue("intercepted call listed", ChatHost.await(3000, () -> {
                try (Cursor c = InterceptThreadDao.getInstance().query(new String[] { "target" }, null, null, null)) {
                    // getCount() == 1 makes sure only the blocked peer, and not the normal caller,
                    // lands in the intercepted list.
                    return c.moveToFirst() && c.getLong(0) == blocked.vuid() && c.getCount() == 1;
                }
            }));
            // the system messages are acknowledged at once, the message when the chat is read
            assertTrue(ChatHost.await(3000, () -> ChatHost.unreadOnServer(me.vuid, "sysmsg").isEmpty()));
            assertEquals(Arrays.asList(seq), ChatHost.unreadOnServer(me.vuid, "usermsg"));
            // An unread count of 2: the synced message and the missed call from the same peer.
            assertTrue(ChatHost.await(3000, () -> thread(peer.vuid(), 0) != null
                    && thread(peer.vuid(), 0).getUnreadCount() == 2));
            assertTrue("missed-call notification", ChatHost.await(3000, () -> {
                for (Notification n : ChatHost.notifications()) {
                    if ("1 missed call(s)".equals(n.extras.getString(Notification.EXTRA_TEXT))
                            && "138 0000 0112".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                        return true;
                    }
                }
                return false;
            }));
            // reading the chat acknowledges the synced message too
            MiVTalkMainActivity main = openMain();
            // Opening the chat and then pressing back is what marks the message read and sends its
            // acknowledgement.
            MessageFeedsFragment.openMessageFeedsFragment(main, peer.vuid(), 0);
            assertTrue(ChatHost.await(3000, () -> ChatHost.fragment(main, MessageFeedsFragment.class) != null));
            main.onBackPressed();
            assertTrue(ChatHost.await(3000, () -> ChatHost.unreadOnServer(me.vuid, "usermsg").isEmpty()));
        }
    }

    @Test
    public void messageNotificationLeavesTheMissedCallOneTappable() throws Exception {
        Accounts.Account me = AppHost.server().accounts().getOrCreate("13800000231");
        try (Peer peer = new Peer(AppHost.server(), "13800000232")) {
            // a call the app misses while signed out, then a message of the same peer
            peer.request("voip.signal.invite", invite(me.vuid));
            SignIn.as("13800000231");
            // A one-element array holds the match, because a lambda cannot assign a local
            // variable.
            Notification[] missed = new Notification[1];
            assertTrue("missed-call notification", ChatHost.await(5000, () -> {
                for (Notification n : ChatHost.notifications()) {
                    if ("1 missed call(s)".equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                        missed[0] = n;
                    }
                }
                return missed[0] != null;
            }));
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "call me back"));
            // Two notifications must be posted: the missed-call one and a new one for the message,
            // not a replacement.
            assertTrue("message notification beside it", ChatHost.await(5000, () -> ChatHost.notifications().size() == 2));
            // The missed-call notification's PendingIntent must not be cancelled by posting the
            // message notification, so tapping it still works.
            assertFalse("missed-call notification's intent cancelled", shadowOf(missed[0].contentIntent).isCanceled());
        }
    }

    /** A peer's video call invite to this vuid. */
    private static SignalProto.SignalRequest invite(long vuid) {
        // Signal seq "s1" and mode 2 are fixed, so every invite built here is the same request.
        return SignalProto.SignalRequest.newBuilder()
                .setAction(SignalProto.SignalAction.INVITE).setToId(String.valueOf(vuid))
                .setToAccountType(SignalProto.AccountType.VUID).setSignalSeq("s1").setMode(2).build();
    }

    /** The host's microphone: what the recorder of the chat screen is taking goes into its file. */
    private static void speak(MessageFeedsFragment feeds, byte[] voice) throws Exception {
        // Reads the fragment's private recorder by reflection, so the field must already be set,
        // which happens once recording has started.
        java.lang.reflect.Field f = MessageFeedsFragment.class.getDeclaredField("mAudioRecord");
        f.setAccessible(true);
        // Writing the bytes to the recorder's own file makes them what gets uploaded in place of
        // microphone input.
        try (FileOutputStream out = new FileOutputStream(((MLAudioRecord) f.get(feeds)).getAudioPath())) {
            out.write(voice);
        }
    }

    private static boolean touch(View v, int action) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long now = android.os.SystemClock.uptimeMillis();
        // The down and event times are both now, at the view's centre in screen coordinates; the
        // same helper sends both ACTION_DOWN and ACTION_UP.
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        return v.dispatchTouchEvent(e);
    }

    @Test
    public void heldRecordButtonSendsAVoiceMessage() throws Exception {
        Accounts.Account me = SignIn.as("13800000121");
        try (Peer peer = new Peer(AppHost.server(), "13800000122")) {
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "say something"));
            assertTrue(ChatHost.await(5000, () -> thread(peer.vuid(), 0) != null));
            // the phone's part: cameras (the chat screen prepares video recording) and free storage
            for (int id = 0; id < 2; id++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                info.facing = id;
                // Camera info for ids 0 and 1 with facing set to the id gives one back and one
                // front camera, which the chat screen needs when it prepares video recording.
                ShadowCamera.addCameraInfo(id, info);
            }
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Registers stats for external storage with free and available set to half the total,
            // so the recorder finds room to write.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
            MiVTalkMainActivity main = openMain();
            MessageFeedsFragment.openMessageFeedsFragment(main, peer.vuid(), 0);
            assertTrue(ChatHost.await(3000, () -> ChatHost.fragment(main, MessageFeedsFragment.class) != null));
            MessageFeedsFragment feeds = ChatHost.fragment(main, MessageFeedsFragment.class);
            AppHost.idle(600);
            // Switches the input panel to voice before the record button is looked up; the view
            // ids are used as they stand.
            assertTrue(feeds.getView().findViewById(0x7f0701ac).performClick());
            AppHost.idle(1000);
            View record = feeds.getView().findViewById(0x7f0701a0);
            byte[] voice = "#!AMR\n0123456789".getBytes();
            // frames come with the clock, as on a device (the recording timer animates for a minute)
            ShadowChoreographer.setPaused(true);
            touch(record, MotionEvent.ACTION_DOWN);
            // 300 ms lets recording start and the recorder field get set before speak writes the
            // file.
            AppHost.idle(300);
            speak(feeds, voice);
            // The button is held for 2000 ms, which the sent message reports as a duration of 2
            // seconds.
            AppHost.idle(2000);
            touch(record, MotionEvent.ACTION_UP);

            Peer.Frame push = null;
            long end = System.currentTimeMillis() + 8000;
            // Each pass runs the looper for 50 ms, then waits 50 ms for the push, for up to 8 s in
            // total, because the upload and send need the looper to make progress.
            while (push == null && System.currentTimeMillis() < end) {
                AppHost.idle(50);
                push = peer.awaitPush("voip.usermsg.pushmsg", 50);
            }
            assertNotNull("peer got the message", push);
            MessageProto.Message got = MessageProto.PushMsg.parseFrom(push.data).getMsg();
            assertEquals(me.vuid, got.getFrom());
            // Type 3 marks a voice message, matching the msgType the recorder uses.
            assertEquals(3, got.getType());
            assertEquals(2, got.getBody(0).getDuration());
            // the url names the uploaded recording
            try (InputStream in = new URL(got.getBody(0).getUrl()).openStream()) {
                assertArrayEquals(voice, readAll(in));
            }
            // The local row gets the server's seq only once the send is acknowledged, so maxSeq
            // equals the pushed message's seq.
            assertTrue("row sent with the server's seq", ChatHost.await(3000,
                    () -> ChatMessageDao.getInstance(false).getMaxSeq(peer.vuid(), 0) == got.getSeq()));
        }
    }

    @Test
    public void videoMessageUploadsVideoAndThumbnailThenSends() throws Exception {
        Accounts.Account me = SignIn.as("13800000201");
        try (Peer peer = new Peer(AppHost.server(), "13800000202")) {
            // as MessageFeedsFragment builds a recorded video message: the video, then its thumbnail
            ChatMessage chat = new ChatMessage(false);
            chat.setTarget(peer.vuid());
            chat.setSender(me.vuid);
            chat.setMsgType(4);
            chat.setOutboundStatus(1);
            java.util.List<Attachment> atts = new java.util.ArrayList<>();
            // Each file's content is its own name, so after upload each url can be matched to its
            // file by content.
            for (String name : new String[] { "clip.mp4", "clip.jpeg" }) {
                Attachment att = new Attachment();
                att.localPath = AttachmentUtils.makeDirsIfNeeded(4) + "/" + name;
                try (FileOutputStream out = new FileOutputStream(att.localPath)) {
                    out.write(name.getBytes());
                }
                // Type 4 gives the video mime type and type 2 gives the image one, so the server
                // can tell the two bodies apart.
                att.mimeType = AttachmentUtils.getMimeType(name.endsWith("mp4") ? 4 : 2, att.localPath);
                atts.add(att);
            }
            chat.setContent(atts);
            ChatMessageDao.getInstance(false).insert(chat);
            ChatManager.getInstance().startUploadVideoMessage(chat);

            Peer.Frame push = peer.awaitPush("voip.usermsg.pushmsg", 8000);
            assertNotNull("peer got the message", push);
            MessageProto.Message got = MessageProto.PushMsg.parseFrom(push.data).getMsg();
            assertEquals(4, got.getType());
            assertEquals(2, got.getBodyCount());
            for (MessageProto.Body body : got.getBodyList()) {
                // Bodies are matched by mime type, not by order, so the test does not depend on
                // which upload finishes first.
                String name = body.getMimetype().startsWith("video/") ? "clip.mp4" : "clip.jpeg";
                try (InputStream in = new URL(body.getUrl()).openStream()) {
                    assertArrayEquals(name.getBytes(), readAll(in));
                }
            }
        }
    }

    @Test
    public void receivedVideoMessageOpensAndDownloads() throws Exception {
        Accounts.Account me = SignIn.as("13800000221");
        try (Peer peer = new Peer(AppHost.server(), "13800000222")) {
            byte[] video = "a short clip".getBytes();
            FileHttp files = AppHost.server().family(FileHttp.class);
            long cid = System.nanoTime();
            // Each FileHttp.put returns the url of the stored bytes; the video body also carries
            // its size.
            peer.request("voip.usermsg.sendmsg", MessageProto.SendMsgRequest.newBuilder().setTargetId(me.vuid).setRid(cid)
                    .setMsg(MessageProto.Message.newBuilder().setCid(cid).setType(4)
                            .addBody(MessageProto.Body.newBuilder().setMimetype("video/mp4")
                                    .setUrl(files.put(video, "video/mp4")).setSize(video.length))
                            .addBody(MessageProto.Body.newBuilder().setMimetype("image/jpeg")
                                    .setUrl(files.put(new byte[] {1, 2, 3}, "image/jpeg")))).build());
            assertTrue(ChatHost.await(5000, () -> thread(peer.vuid(), 0) != null));
            MiVTalkMainActivity main = openMain();
            ListView list = (ListView) main.findViewById(R.id.thread_list);
            assertTrue(ChatHost.await(5000, () -> row(list, peer.vuid()) != null));
            View v = row(list, peer.vuid());
            // A row tap opens the chat, where the video message shows its snapshot view.
            list.performItemClick(v, list.getPositionForView(v), 0);
            assertTrue("video shown", ChatHost.await(5000, () -> main.findViewById(R.id.iv_snapshot) != null
                    && main.findViewById(R.id.iv_snapshot).isShown()));
            main.findViewById(R.id.iv_snapshot).performClick();
            // Clicking the snapshot starts the player, and follow launches it from the main
            // activity's started intent.
            Activity player = ChatHost.follow(main);
            assertTrue(String.valueOf(player), player instanceof VideoPlayActivity);
            // downloaded into the attachments folder with the bytes the server stored
            File dir = new File(AttachmentUtils.makeDirsIfNeeded(4));
            // The folder is searched by content rather than file name, so any name the downloader
            // picks passes.
            assertTrue("video downloaded", ChatHost.await(5000, () -> {
                for (File f : dir.listFiles()) {
                    if (Arrays.equals(video, Files.readAllBytes(f.toPath()))) {
                        return true;
                    }
                }
                return false;
            }));
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int n;
        // read returns -1 at end of stream; the buffer is never empty, so a return of 0 does not
        // occur.
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void notificationOpensTheChat() throws Exception {
        Accounts.Account me = SignIn.as("13800000131");
        try (Peer peer = new Peer(AppHost.server(), "13800000132")) {
            // An empty audio file with duration 3 is enough: the chat shows the duration from the
            // message, not from the file.
            MessageProto.SendMsgRequest voice = MessageProto.SendMsgRequest.newBuilder().setTargetId(me.vuid)
                    .setMsg(MessageProto.Message.newBuilder().setCid(7).setType(3).addBody(MessageProto.Body
                            .newBuilder().setMimetype("audio/amr").setDuration(3)
                            .setUrl(AppHost.server().family(FileHttp.class).put(new byte[0], "audio/amr")))).build();
            peer.request("voip.usermsg.sendmsg", voice);
            assertTrue(ChatHost.await(5000, () -> ChatHost.notification("138 0000 0132") != null));
            Notification n = ChatHost.notification("138 0000 0132");

            // Launches the jump activity with the notification's saved intent, as if the user had
            // tapped the notification.
            Activity jump = ChatHost.launch(NotificationJumpActivity.class,
                    shadowOf(n.contentIntent).getSavedIntent());
            Activity main = ChatHost.follow(jump);
            assertNotNull(main);
            assertTrue("chat opened", ChatHost.await(5000,
                    () -> ChatHost.fragment(main, MessageFeedsFragment.class) != null));
            MessageFeedsFragment feeds = ChatHost.fragment(main, MessageFeedsFragment.class);
            // The chat opened must be the peer's, read from the fragment's arguments.
            assertEquals(peer.vuid(), feeds.getArguments().getLong("extra_target"));
            AppHost.idle(500);
            String shown = AppHost.visibleTexts(feeds.getView());
            // 3" is the voice message's duration label.
            assertTrue(shown, shown.contains("138 0000 0132") && shown.contains("3\""));
            // no notification for the chat on screen
            ((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            long seen = ChatMessageDao.getInstance(false).getMaxSeq(peer.vuid(), 0);
            // The second message keeps the same body with a new cid of 8, so the server treats it
            // as a new message.
            peer.request("voip.usermsg.sendmsg", voice.toBuilder().setMsg(voice.getMsg().toBuilder().setCid(8)).build());
            assertTrue(ChatHost.await(5000, () -> ChatMessageDao.getInstance(false).getMaxSeq(peer.vuid(), 0) > seen));
            // Idle, sleep, then idle again gives a delayed notification time to be posted before
            // the null check.
            AppHost.idle(300);
            java.lang.Thread.sleep(300);
            AppHost.idle(300);
            assertNull(ChatHost.notification("138 0000 0132"));

            // leaving the chat marks it read
            main.onBackPressed();
            // Pressing back leaves the chat, which must reset the thread's unread count to 0.
            assertTrue(ChatHost.await(3000, () -> thread(peer.vuid(), 0).getUnreadCount() == 0));
        }
    }

    /** The list row (a view whose tag is the thread or search result) of the target, or null. */
    private static View row(android.widget.ListView list, long target) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            Object tag = v.getTag();
            // && binds tighter than ||: a row matches a chat thread by target, or a search result,
            // with any other non-null tag, by the formatted number in its visible text.
            if (tag instanceof Thread && ((Thread) tag).getTarget() == target
                    || tag != null && !(tag instanceof Thread) && AppHost.visibleTexts(v).contains(phoneOf(target))) {
                return v;
            }
        }
        return null;
    }

    private static String phoneOf(long vuid) {
        // "+86" is removed and the rest split 3-4-rest, so "13800000102" becomes "138 0000 0102",
        // the form the app shows.
        String p = AppHost.server().accounts().byVuid(vuid).phone.replace("+86", "");
        return p.substring(0, 3) + " " + p.substring(3, 7) + " " + p.substring(7);
    }

    private static MiVTalkMainActivity openMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiVTalkMainActivity.class);
        // The open_from_login extra is passed on every launch, and tab 0 is selected for the chat
        // list.
        intent.putExtra("open_from_login", true);
        MiVTalkMainActivity main = ChatHost.launch(MiVTalkMainActivity.class, intent);
        main.changeCurrentTab(0);
        return main;
    }

    @Test
    public void conversationListShowsAndOpensChats() throws Exception {
        Accounts.Account me = SignIn.as("13800000141");
        try (Peer peer = new Peer(AppHost.server(), "13800000142")) {
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "one"));
            assertTrue(ChatHost.await(5000, () -> thread(peer.vuid(), 0) != null));
            MiVTalkMainActivity main = openMain();
            ListView list = (ListView) main.findViewById(R.id.thread_list);
            // The row's visible text must have the number followed by an unread count of 1, each
            // on its own line.
            assertTrue("row of the peer with 1 unread", ChatHost.await(5000, () -> row(list, peer.vuid()) != null
                    && AppHost.visibleTexts(row(list, peer.vuid())).contains(phoneOf(peer.vuid()) + "\n1\n")));
            // a new message updates the shown row
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "two"));
            // The count goes from 1 to 2 in the same shown row, so the list has to refresh on the
            // new message.
            assertTrue(ChatHost.await(5000, () -> row(list, peer.vuid()) != null
                    && AppHost.visibleTexts(row(list, peer.vuid())).contains("\n2\n")));
            View v = row(list, peer.vuid());
            list.performItemClick(v, list.getPositionForView(v), 0);
            assertTrue("chat opened", ChatHost.await(3000, () -> ChatHost.fragment(main, MessageFeedsFragment.class) != null));
            assertEquals(peer.vuid(), ChatHost.fragment(main, MessageFeedsFragment.class).getArguments().getLong("extra_target"));
        }
    }

    @Test
    public void chatDeletedFromTheListLosesItsMessages() throws Exception {
        Accounts.Account me = SignIn.as("13800000211");
        try (Peer peer = new Peer(AppHost.server(), "13800000212")) {
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "forget me"));
            assertTrue(ChatHost.await(5000, () -> thread(peer.vuid(), 0) != null));
            MiVTalkMainActivity main = openMain();
            ListView list = (ListView) main.findViewById(R.id.thread_list);
            assertTrue(ChatHost.await(5000, () -> row(list, peer.vuid()) != null));
            View v = row(list, peer.vuid());
            // The long-click listener is called directly, and must report the click handled, which
            // puts the list into selection mode.
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, v, list.getPositionForView(v), 0));
            AppHost.idle(300);
            assertTrue(main.findViewById(R.id.delete_btn).performClick());
            AppHost.idle(300);
            // Confirms the delete in the dialog; without this the thread and messages would stay.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(ChatHost.await(5000, () -> thread(peer.vuid(), 0) == null && row(list, peer.vuid()) == null));
            // A max seq of 0 means no message of the peer remains in the chat table.
            assertEquals(0, ChatMessageDao.getInstance(false).getMaxSeq(peer.vuid(), 0));
        }
    }

    @Test
    public void searchFindsTheChat() throws Exception {
        Accounts.Account me = SignIn.as("13800000151");
        try (Peer peer = new Peer(AppHost.server(), "13800000152")) {
            peer.request("voip.usermsg.sendmsg", ChatHost.text(me.vuid, "find me"));
            assertTrue(ChatHost.await(5000, () -> thread(peer.vuid(), 0) != null));
            MiVTalkMainActivity main = openMain();
            AppHost.idle(500);
            assertTrue(main.findViewById(R.id.search_tip).performClick());
            assertTrue(ChatHost.await(3000, () -> ChatHost.fragment(main, SearchLocalFragment.class) != null));
            SearchLocalFragment search = ChatHost.fragment(main, SearchLocalFragment.class);
            ((EditText) search.getView().findViewById(R.id.input)).setText("0152");
            ListView results = (ListView) search.getView().findViewById(R.id.result_list);
            assertTrue("peer's chat found", ChatHost.await(5000, () -> row(results, peer.vuid()) != null));
            View v = row(results, peer.vuid());
            results.performItemClick(v, results.getPositionForView(v), 0);
            assertTrue("chat opened", ChatHost.await(3000, () -> ChatHost.fragment(main, MessageFeedsFragment.class) != null));
            assertEquals(peer.vuid(), ChatHost.fragment(main, MessageFeedsFragment.class).getArguments().getLong("extra_target"));
        }
    }

    @Test
    public void rejectedOrUnuploadableMessagesAreMarkedFailed() throws Exception {
        Accounts.Account me = SignIn.as("13800000161");
        // the server knows no such account
        ChatMessage text = new ChatMessage(false);
        // 999999 is a target the server has no account for, so it refuses the send.
        text.setTarget(999999);
        text.setSender(me.vuid);
        Attachment body = new Attachment();
        body.text = "anyone?";
        text.setContent(body);
        ChatMessageDao.getInstance(false).insert(text);
        ChatManager.getInstance().sendChatMessage(text);
        // a recording whose file is gone is never sent
        ChatMessage voice = new ChatMessage(false);
        // Any target works for the voice message, because the missing file stops it before upload.
        voice.setTarget(me.vuid + 1);
        voice.setSender(me.vuid);
        voice.setMsgType(3);
        Attachment att = new Attachment();
        att.localPath = AttachmentUtils.makeDirsIfNeeded(3) + "/gone.amr";
        att.mimeType = "audio/amr";
        voice.setContent(att);
        ChatMessageDao.getInstance(false).insert(voice);
        ChatManager.getInstance().startUploadAudioMessage(voice);
        // Both rows are looked up again by their message id, and both must be marked as failed to
        // send.
        assertTrue(ChatHost.await(5000, () -> ChatMessageDao.getInstance(false).getMessageByCid(text.getMsgId()).isSendFailed()
                && ChatMessageDao.getInstance(false).getMessageByCid(voice.getMsgId()).isSendFailed()));
    }

    @Test
    public void groupMessageGoesToTheGroupChat() throws Exception {
        Accounts.Account me = SignIn.as("13800000171");
        try (Peer peer = new Peer(AppHost.server(), "13800000172")) {
            long third = AppHost.server().accounts().getOrCreate("13800000173").vuid;
            // The peer creates the group with this account and a third member, and the response
            // gives the group id.
            long group = GroupProto.CreateGroupResponse.parseFrom(peer.request("voip.group.create",
                    GroupProto.CreateGroupRequest.newBuilder().setGroupName("Team").setFromVuid(peer.vuid())
                            .setBgcolor(1).addToVuid(me.vuid).addToVuid(third).build())).getGroupId();
            // The group must be in the app's cache before its message arrives, or it could not be
            // shown as a group chat.
            assertTrue("group known", ChatHost.await(5000, () -> GroupCache.getInstance().getGroupByVoipIdOnlyInCache(group) != null));
            peer.request("voip.groupmsg.sendmsg", ChatHost.text(group, "hi all"));
            // The group thread uses buddy type 1 and its target is the group id.
            assertTrue(ChatHost.await(5000, () -> thread(group, 1) != null && thread(group, 1).getUnreadCount() == 1));
            assertEquals(peer.vuid(), thread(group, 1).getLastMsg().getMessage().getSender());
            assertTrue(ChatHost.await(3000, () -> ChatHost.unreadOnServer(me.vuid, "groupmsg").isEmpty()));
            assertTrue(ChatHost.await(3000, () -> ChatHost.notification("Team") != null));
            Notification n = ChatHost.notification("Team");
            // Group notifications are titled with the group's name and put the sender's number
            // before the count.
            assertEquals("138 0000 0172 1 new message(s)", n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void inCallMessagesStayOutOfTheChats() throws Exception {
        Accounts.Account me = SignIn.as("13800000181");
        try (Peer peer = new Peer(AppHost.server(), "13800000182")) {
            // as the call screen sends a typed line
            ChatMessage line = new ChatMessage(true);
            line.setTarget(peer.vuid());
            line.setSender(me.vuid);
            Attachment body = new Attachment();
            body.text = "can you hear me?";
            line.setContent(body);
            ChatMessageDao.getInstance(true).insert(line);
            ChatManager.getInstance().sendChatMessage(line);
            // An in-call message reaches the peer as pushmsgonline, not pushmsg.
            Peer.Frame push = peer.awaitPush("voip.usermsg.pushmsgonline", 5000);
            assertNotNull(push);
            assertEquals("can you hear me?", MessageProto.PushMsg.parseFrom(push.data).getMsg().getBody(0).getText());
            // A positive seq shows the server acknowledged the in-call send.
            assertTrue(ChatHost.await(3000, () -> ChatMessageDao.getInstance(true).getMessageByCid(line.getMsgId()).getSeq() > 0));

            peer.request("voip.usermsg.sendmsgonline", ChatHost.text(me.vuid, "yes"));
            // The peer's reply must get a seq higher than the first message's, which shows it was
            // stored in the in-call table.
            assertTrue(ChatHost.await(5000, () -> ChatMessageDao.getInstance(true).getMaxSeq(peer.vuid(), 0)
                    > MessageProto.PushMsg.parseFrom(push.data).getMsg().getSeq()));
            assertTrue(ChatHost.await(3000, () -> ChatHost.unreadOnServer(me.vuid, "usermsgonline").isEmpty()));
            // The in-call lines leave no chat thread, no regular message rows and no notification.
            assertEquals(null, thread(peer.vuid(), 0));
            assertEquals(0, ChatMessageDao.getInstance(false).getMaxSeq(peer.vuid(), 0));
            assertNull(ChatHost.notification("138 0000 0182"));
        }
    }
}
