/*
 * Maps message types between MIME types, the protocol and local storage. Both protocol mappings
 * pass a value through unchanged when it is in one known-type set and give 0 otherwise.
 */
package com.mi.vtalk.business.common;

/**
 * Local message types: 1 text, 2 image, 3 audio, 4 video, 6 call, 12 magic emoticon. The
 * protocol carries the same numbers; a message sent without one is typed by its first body's
 * MIME type.
 */
public class MessageType {

    /** 1 for text and anything unknown. */
    public static int getMessageType(String mimeType) {
        // null and any other MIME type, such as "text/plain", fall through to 1.
        if (mimeType != null) {
            // This is a prefix match, so "image/gif" and "image/png" both give 2.
            if (mimeType.startsWith("image/")) {
                return 2;
            } else if (mimeType.startsWith("audio/")) {
                return 3;
            } else if (mimeType.startsWith("video/")) {
                return 4;
            }
        }
        return 1;
    }

    /** 0 for a protocol type this app does not know. */
    public static int getMessageTypeFromProto(int protoType) {
        return isKnown(protoType) ? protoType : 0;
    }

    /** 0 (left unset) for a type the protocol does not carry. */
    public static int getMessageTypeToProto(int msgType) {
        return isKnown(msgType) ? msgType : 0;
    }

    private static boolean isKnown(int type) {
        // 6 (call) is not in the set, so getMessageTypeFromProto(6) and getMessageTypeToProto(6)
        // both give 0.
        return type == 1 || type == 2 || type == 3 || type == 4 || type == 12;
    }
}
