// Stand-in for the media engine's native event payloads (io.galtalio.voiceengine): each struct
// reads its fields from an event's bytes, little-endian; a string is a 16-bit length and UTF-8.
package io.galtalio.voiceengine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class MediaNativeReq {
    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data != null ? data : new byte[0]).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String readString(ByteBuffer buf) {
        byte[] bytes = new byte[buf.getShort() & 0xffff];
        buf.get(bytes);
        return new String(bytes, Charset.forName("UTF-8"));
    }

    public static class MediaCallParameters {
        public String codec;

        public void unmarshall(byte[] data) {
            codec = readString(wrap(data));
        }
    }

    public static class PMediaResJoinMedia {
        public boolean firstSuccess;
        public String channel;
        public int uid;
        public int elapsed;

        public void unmarshall(byte[] data) {
            ByteBuffer buf = wrap(data);
            firstSuccess = buf.get() != 0;
            channel = readString(buf);
            uid = buf.getInt();
            elapsed = buf.getInt();
        }
    }

    public static class PFirstLocalVideoFrame {
        public int width;
        public int height;
        public int elapsed;

        public void unmarshall(byte[] data) {
            ByteBuffer buf = wrap(data);
            width = buf.getInt();
            height = buf.getInt();
            elapsed = buf.getInt();
        }
    }

    public static class PFirstRemoteVideoFrame {
        public int view;
        public int uid;
        public int width;
        public int height;
        public int elapsed;

        public void unmarshall(byte[] data) {
            ByteBuffer buf = wrap(data);
            view = buf.getInt();
            uid = buf.getInt();
            width = buf.getInt();
            height = buf.getInt();
            elapsed = buf.getInt();
        }
    }

    public static class PRemoteVideoStat {
        public int uid;
        public int frameCount;
        public int delay;
        public int receivedBytes;
        public int width;
        public int height;

        public void unmarshall(byte[] data) {
            ByteBuffer buf = wrap(data);
            uid = buf.getInt();
            frameCount = buf.getInt();
            delay = buf.getInt();
            receivedBytes = buf.getInt();
            width = buf.getInt();
            height = buf.getInt();
        }
    }

    public static class PLocalVideoStat {
        public int sentBytes;
        public int sentFrames;
        public int sentQP;
        public int sentRtt;
        public int sentLoss;

        public void unmarshall(byte[] data) {
            ByteBuffer buf = wrap(data);
            sentBytes = buf.getInt();
            sentFrames = buf.getInt();
            sentQP = buf.getInt();
            sentRtt = buf.getInt();
            sentLoss = buf.getInt();
        }
    }

    public static class PMediaResTransportQuality {
        public boolean isAudio;
        public int peer_uid;
        public short delay;
        public short jitter;
        public short lost;

        public void unmarshall(byte[] data) {
            ByteBuffer buf = wrap(data);
            isAudio = buf.get() != 0;
            peer_uid = buf.getInt();
            delay = buf.getShort();
            jitter = buf.getShort();
            lost = buf.getShort();
        }
    }
}
