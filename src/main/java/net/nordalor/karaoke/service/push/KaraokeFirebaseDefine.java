/*
 * Constants shared by push handling: notification topic names, keys read from a message's data
 * map, and the action of the local broadcast sent for a notice.
 */
package net.nordalor.karaoke.service.push;

public class KaraokeFirebaseDefine {
    public final static String SUBSCRIBE_TO_TOPIC_NOTICE = "notice_android";
    public final static String SUBSCRIBE_TO_TOPIC_NOTICE_TEST = "noticetest2_android";

    public static final String JSON_KEY_TAG = "tag";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_BODY = "body";
    /**
     * A non-empty value under this key is what marks a message as a notice.
     */
    public static final String JSON_KEY_NOTICE_ID = "notice_id";
    public static final String JSON_KEY_NOTICE_TITLE = "notice_title";
    public static final String JSON_KEY_CONTENT = "content";

    /* notice */
    public static final String INTENT_NAME_PUSH_NOTICE = "push_notice";
}
