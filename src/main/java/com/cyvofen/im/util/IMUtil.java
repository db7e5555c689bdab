package com.cyvofen.im.util;

public class IMUtil {

    /**
     * The conversation id of two users: the same whichever of them sends.
     */
    public static String generateUniqueId(String senderId, String receiverId) {
        if (senderId.compareTo(receiverId) <= 0) {
            return senderId + "_" + receiverId;
        }
        return receiverId + "_" + senderId;
    }

    /**
     * In the patient app the other side of a chat is always a doctor.
     */
    public static String getReceiverType(String receiverId) {
        return "doctor";
    }
}
