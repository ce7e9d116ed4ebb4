/*
 * Holds the key strings for stored settings: a store name, a server type key, unprefixed COMMON
 * keys, and three blocks of per-environment keys. Each PRODUCTION_, STAGING_ and DEVELOPMENT_ key
 * is the text of a COMMON key with production_, staging_ or development_ put in front, so one
 * suffix yields three separate keys that keep the environments' values apart. For example,
 * production_ plus login_id gives production_login_id. Because every field here is a compile-time
 * constant, the text is copied into calling code, and changing a value changes the key itself, so
 * anything saved under the old text is no longer found.
 */
package net.nordalor.karaoke;

/*********************************************************************************
 * Preference Key Define
 *********************************************************************************/
public class PreferenceDefine {
    /**
     * This key carries no environment prefix, so its text stays the same whichever prefix the
     * other keys use.
     */
    public  final static String SERVER_TYPE = "server_type";

    /**
     * Each prefix ends with an underscore, so prefix plus suffix reads as one snake_case key. A
     * new environment would need its own distinct prefix and a full copy of the 32 keys below.
     */
    public  final static String PREFIX_PRODUCTION = "production_";
    public  final static String PREFIX_STAGING = "staging_";
    public  final static String PREFIX_DEVELOPMENT = "development_";

    /**
     * Not built from a prefix, so the same text serves all three environments.
     */
    public  final static String PREFERENCE_APPLICATION = "preference_ez_ok";


    /**
     * COMMON keys carry no prefix. Each of the 32 has a twin with the same suffix text in the
     * production, staging and development blocks, so adding or renaming one means editing four
     * places.
     */
    public  final static String COMMON_FINISH_APP_TIME = "finish_app_time";
    public  final static String COMMON_KCOIN_COUNT = "kcoin_count";

    /**
     * Account details are kept as one key per field; the prefixed blocks repeat this group field
     * for field.
     */
    public  final static String COMMON_LOGIN_STATE = "login_state";
    public  final static String COMMON_LOGIN_ACCOUNT_TYPE = "login_account_type";
    public  final static String COMMON_LOGIN_ID = "login_id";
    public  final static String COMMON_LOGIN_PASSWORD = "login_password";
    public  final static String COMMON_LOGIN_EMAIL = "login_email";
    public  final static String COMMON_LOGIN_PHONE_NUMBER = "login_phone_number";
    public  final static String COMMON_LOGIN_NICKNAME = "login_nickname";
    public  final static String COMMON_LOGIN_THUMBNAIL_PATH = "login_thumbnail_path";
    /**
     * The prefixed twins of these three content-state keys are the same text after production_,
     * staging_ or development_.
     */
    public  final static String COMMON_CONTENT_STATE_PLAY_COUNT = "content_state_play_count";
    public  final static String COMMON_CONTENT_STATE_IS_EXPIRE = "content_state_is_expire";
    public  final static String COMMON_CONTENT_STATE_EXPIRED_DATE = "content_state_expired_date";
    public  final static String COMMON_SONG_DB_LATEST_UPDATE_DATE = "song_db_latest_update_date";
    public  final static String COMMON_THUMBNAIL_LATEST_UPDATE_DATE = "thumbnail_latest_update_date";

    /**
     * These two share the popup_not_show_ start, so a search on that text finds both in every
     * block.
     */
    public  final static String COMMON_POPUP_NOT_SHOW_ID_LIST = "popup_not_show_id_list";
    public  final static String COMMON_POPUP_NOT_SHOW_DATE = "popup_not_show_date";

    /**
     * The production, staging and development versions note that 0 means score and 1 means slot
     * machine.
     */
    public  final static String COMMON_SCORE_DISPLAY = "score_display";
    /**
     * Eight battle item keys are split here into a group of four and a group of four below; all
     * eight recur in every prefixed block.
     */
    public  final static String COMMON_BATTLE_ITEM_VALUE_SHIELD = "battle_item_value_shield"; // for Slot machine
    public  final static String COMMON_BATTLE_ITEM_VALUE_UFO = "battle_item_value_ufo"; // for Slot machine
    public  final static String COMMON_BATTLE_ITEM_VALUE_REMOVE = "battle_item_value_remove"; // for Slot machine
    public  final static String COMMON_BATTLE_ITEM_VALUE_ERASER = "battle_item_value_eraser"; // for Slot machine

    public  final static String COMMON_BATTLE_ITEM_VALUE_DOUBLE = "battle_item_value_double"; // for Slot machine
    public  final static String COMMON_BATTLE_ITEM_VALUE_LOCK = "battle_item_value_lock"; // for Slot machine
    public  final static String COMMON_BATTLE_ITEM_VALUE_STAR = "battle_item_value_star"; // for Slot machine
    public  final static String COMMON_BATTLE_ITEM_VALUE_SOUNDOFF = "battle_item_value_soundoff"; // for Slot machine

    /**
     * The production twin is production_use_language, which is the last key of its block.
     */
    public  final static String COMMON_USE_LANGUAGE = "use_language";

    /**
     * The text is the full phrase previous_application_version_code in every block, not a
     * shortened form.
     */
    public  final static String COMMON_PREVIOUS_APPLICATION_VERSION_CODE = "previous_application_version_code";

    // for Ruby
    public  final static String COMMON_RUBY_COUNT = "ruby_count";
    public  final static String COMMON_REMAIN_RUBY_TIME = "remain_ruby_time";
    public  final static String COMMON_NOTICE_COUNT = "notice_count";
    /**
     * Last of the 32 COMMON keys; the prefixed blocks below cover the same 32 suffixes.
     */
    public  final static String COMMON_BATTLE_EVENT_ALARM = "battle_event_alarm";

    // for Service Environment production, staging, development
    public  final static String PRODUCTION_THUMBNAIL_LATEST_UPDATE_DATE = PREFIX_PRODUCTION + "thumbnail_latest_update_date";
    public  final static String PRODUCTION_SONG_DB_LATEST_UPDATE_DATE = PREFIX_PRODUCTION + "song_db_latest_update_date";
    public  final static String PRODUCTION_REMAIN_RUBY_TIME = PREFIX_PRODUCTION + "remain_ruby_time";
    public  final static String PRODUCTION_LOGIN_STATE = PREFIX_PRODUCTION +  "login_state";
    public  final static String PRODUCTION_LOGIN_ACCOUNT_TYPE = PREFIX_PRODUCTION +  "login_account_type";
    public  final static String PRODUCTION_RUBY_CNT = PREFIX_PRODUCTION +  "ruby_count";
    /**
     * PRODUCTION_KCOIN_CNT holds production_kcoin_count, pairing by text with COMMON_KCOIN_COUNT
     * despite the shorter name.
     */
    public  final static String PRODUCTION_KCOIN_CNT = PREFIX_PRODUCTION +  "kcoin_count";
    public  final static String PRODUCTION_FINISH_APP_TIME = PREFIX_PRODUCTION +  "finish_app_time";
    public  final static String PRODUCTION_PREVIOUS_APPLICATION_VERSION_CODE = PREFIX_PRODUCTION +  "previous_application_version_code";
    public  final static String PRODUCTION_LOGIN_ID = PREFIX_PRODUCTION +  "login_id"; // mail
    public  final static String PRODUCTION_LOGIN_PASSWORD = PREFIX_PRODUCTION +  "login_password";
    public  final static String PRODUCTION_LOGIN_EMAIL = PREFIX_PRODUCTION +  "login_email";
    public  final static String PRODUCTION_LOGIN_PHONE_NUMBER = PREFIX_PRODUCTION +  "login_phone_number";

    public  final static String PRODUCTION_LOGIN_NICKNAME = PREFIX_PRODUCTION +  "login_nickname";
    public  final static String PRODUCTION_LOGIN_THUMBNAIL_PATH = PREFIX_PRODUCTION +  "login_thumbnail_path"; // full path
    /**
     * Content-state keys keep the content_state_ start after the prefix, for example
     * production_content_state_is_expire.
     */
    public  final static String PRODUCTION_CONTENT_STATE_PLAY_COUNT = PREFIX_PRODUCTION +  "content_state_play_count";
    public  final static String PRODUCTION_CONTENT_STATE_IS_EXPIRE = PREFIX_PRODUCTION +  "content_state_is_expire";
    public  final static String PRODUCTION_CONTENT_STATE_EXPIRED_DATE = PREFIX_PRODUCTION +  "content_state_expired_date";

    /**
     * The four battle items here and the four further down make up the same eight suffixes as the
     * COMMON battle keys.
     */
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_SHIELD = PREFIX_PRODUCTION +  "battle_item_value_shield"; // for Slot machine
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_UFO = PREFIX_PRODUCTION +  "battle_item_value_ufo"; 	  	  // for Slot machine
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_REMOVE = PREFIX_PRODUCTION +  "battle_item_value_remove"; 	  // for Slot machine
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_ERASER = PREFIX_PRODUCTION +  "battle_item_value_eraser"; 	  // for Slot machine

    public  final static String PRODUCTION_SCORE_DISPLAY = PREFIX_PRODUCTION +  "score_display"; // 0 : score, 1 : slot machine

    /**
     * Notice and alarm keys sit between the two battle item groups here, but their position has no
     * effect; only the text matters.
     */
    public  final static String PRODUCTION_NOTICE_COUNT = PREFIX_PRODUCTION +  "notice_count";
    public  final static String PRODUCTION_BATTLE_EVENT_ALARM = PREFIX_PRODUCTION +  "battle_event_alarm";
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_DOUBLE = PREFIX_PRODUCTION +  "battle_item_value_double"; // for Slot machine
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_LOCK = PREFIX_PRODUCTION +  "battle_item_value_lock"; 	  	  // for Slot machine
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_STAR = PREFIX_PRODUCTION +  "battle_item_value_star"; 	  // for Slot machine
    public  final static String PRODUCTION_BATTLE_ITEM_VALUE_SOUNDOFF = PREFIX_PRODUCTION +  "battle_item_value_soundoff"; // for Slot machine

    /**
     * These become production_popup_not_show_id_list and production_popup_not_show_date.
     */
    public  final static String PRODUCTION_POPUP_NOT_SHOW_ID_LIST = PREFIX_PRODUCTION +  "popup_not_show_id_list";
    public  final static String PRODUCTION_POPUP_NOT_SHOW_DATE = PREFIX_PRODUCTION +  "popup_not_show_date";

    /**
     * Ends the production block of 32 keys.
     */
    public  final static String PRODUCTION_USE_LANGUAGE = PREFIX_PRODUCTION + "use_language";

    /**
     * Same 32 suffixes as the production block, in a slightly different order, with staging_ in
     * front, for example staging_login_state.
     */
    public  final static String STAGING_THUMBNAIL_LATEST_UPDATE_DATE = PREFIX_STAGING + "thumbnail_latest_update_date";
    public  final static String STAGING_SONG_DB_LATEST_UPDATE_DATE = PREFIX_STAGING + "song_db_latest_update_date";
    public  final static String STAGING_REMAIN_RUBY_TIME = PREFIX_STAGING + "remain_ruby_time";
    public  final static String STAGING_LOGIN_STATE = PREFIX_STAGING + "login_state";
    public  final static String STAGING_LOGIN_ACCOUNT_TYPE = PREFIX_STAGING + "login_account_type";
    /**
     * STAGING_RUBY_CNT and STAGING_KCOIN_CNT hold staging_ruby_count and staging_kcoin_count.
     */
    public  final static String STAGING_RUBY_CNT = PREFIX_STAGING + "ruby_count";
    public  final static String STAGING_KCOIN_CNT = PREFIX_STAGING + "kcoin_count";
    public  final static String STAGING_FINISH_APP_TIME = PREFIX_STAGING + "finish_app_time";
    public  final static String STAGING_PREVIOUS_APPLICATION_VERSION_CODE = PREFIX_STAGING + "previous_application_version_code";
    public  final static String STAGING_LOGIN_ID = PREFIX_STAGING + "login_id"; // mail
    public  final static String STAGING_LOGIN_PASSWORD = PREFIX_STAGING + "login_password";
    public  final static String STAGING_LOGIN_EMAIL = PREFIX_STAGING + "login_email";
    public  final static String STAGING_LOGIN_PHONE_NUMBER = PREFIX_STAGING + "login_phone_number";
    public  final static String STAGING_LOGIN_NICKNAME = PREFIX_STAGING + "login_nickname";
    public  final static String STAGING_LOGIN_THUMBNAIL_PATH = PREFIX_STAGING +  "login_thumbnail_path";
    public  final static String STAGING_CONTENT_STATE_PLAY_COUNT = PREFIX_STAGING +  "content_state_play_count";
    /**
     * The text is staging_content_state_is_expire, distinct from the production and development
     * twins only by its prefix.
     */
    public  final static String STAGING_CONTENT_STATE_IS_EXPIRE = PREFIX_STAGING +  "content_state_is_expire";
    public  final static String STAGING_CONTENT_STATE_EXPIRED_DATE = PREFIX_STAGING +  "content_state_expired_date";
    public  final static String STAGING_BATTLE_ITEM_VALUE_SHIELD = PREFIX_STAGING + "battle_item_value_shield";
    public  final static String STAGING_BATTLE_ITEM_VALUE_UFO = PREFIX_STAGING + "battle_item_value_ufo";
    public  final static String STAGING_BATTLE_ITEM_VALUE_REMOVE = PREFIX_STAGING + "battle_item_value_remove";
    public  final static String STAGING_BATTLE_ITEM_VALUE_ERASER = PREFIX_STAGING + "battle_item_value_eraser";
    /**
     * Same note as the production twin; the stored key text is staging_score_display.
     */
    public  final static String STAGING_SCORE_DISPLAY = PREFIX_STAGING + "score_display"; // 0 : score, 1 : slot machine
    public  final static String STAGING_BATTLE_EVENT_ALARM = PREFIX_STAGING + "battle_event_alarm";
    public  final static String STAGING_BATTLE_ITEM_VALUE_DOUBLE = PREFIX_STAGING + "battle_item_value_double";
    public  final static String STAGING_BATTLE_ITEM_VALUE_LOCK = PREFIX_STAGING + "battle_item_value_lock";
    public  final static String STAGING_BATTLE_ITEM_VALUE_STAR = PREFIX_STAGING + "battle_item_value_star";
    public  final static String STAGING_BATTLE_ITEM_VALUE_SOUNDOFF = PREFIX_STAGING + "battle_item_value_soundoff";
    /**
     * The notice key follows the battle items here, while production lists it before them; the
     * order does not affect the keys.
     */
    public  final static String STAGING_NOTICE_COUNT = PREFIX_STAGING + "notice_count";
    public  final static String STAGING_POPUP_NOT_SHOW_ID_LIST = PREFIX_STAGING + "popup_not_show_id_list";
    public  final static String STAGING_POPUP_NOT_SHOW_DATE = PREFIX_STAGING + "popup_not_show_date";
    /**
     * Ends the staging block of 32 keys.
     */
    public  final static String STAGING_USE_LANGUAGE = PREFIX_STAGING + "use_language";

    /**
     * The development block repeats the same 32 suffixes with development_ in front, for example
     * development_thumbnail_latest_update_date.
     */
    public  final static String DEVELOPMENT_THUMBNAIL_LATEST_UPDATE_DATE = PREFIX_DEVELOPMENT + "thumbnail_latest_update_date";
    public  final static String DEVELOPMENT_SONG_DB_LATEST_UPDATE_DATE = PREFIX_DEVELOPMENT + "song_db_latest_update_date";
    public  final static String DEVELOPMENT_REMAIN_RUBY_TIME =  PREFIX_DEVELOPMENT +"remain_ruby_time";
    public  final static String DEVELOPMENT_LOGIN_STATE =  PREFIX_DEVELOPMENT +"login_state";
    public  final static String DEVELOPMENT_LOGIN_ACCOUNT_TYPE =  PREFIX_DEVELOPMENT +"login_account_type";
    /**
     * These hold development_ruby_count and development_kcoin_count.
     */
    public  final static String DEVELOPMENT_RUBY_CNT =  PREFIX_DEVELOPMENT +"ruby_count";
    public  final static String DEVELOPMENT_KCOIN_CNT =  PREFIX_DEVELOPMENT +"kcoin_count";
    public  final static String DEVELOPMENT_FINISH_APP_TIME =  PREFIX_DEVELOPMENT +"finish_app_time";
    public  final static String DEVELOPMENT_PREVIOUS_APPLICATION_VERSION_CODE =  PREFIX_DEVELOPMENT +"previous_application_version_code";
    public  final static String DEVELOPMENT_LOGIN_ID =  PREFIX_DEVELOPMENT +"login_id"; // mail
    public  final static String DEVELOPMENT_LOGIN_PASSWORD =  PREFIX_DEVELOPMENT +"login_password";
    public  final static String DEVELOPMENT_LOGIN_EMAIL =  PREFIX_DEVELOPMENT +"login_email";
    public  final static String DEVELOPMENT_LOGIN_PHONE_NUMBER =  PREFIX_DEVELOPMENT +"login_phone_number";
    public  final static String DEVELOPMENT_LOGIN_NICKNAME =  PREFIX_DEVELOPMENT +"login_nickname";
    public  final static String DEVELOPMENT_LOGIN_THUMBNAIL_PATH =  PREFIX_DEVELOPMENT +"login_thumbnail_path";
    public  final static String DEVELOPMENT_CONTENT_STATE_PLAY_COUNT =  PREFIX_DEVELOPMENT +"content_state_play_count";
    /**
     * The text is development_content_state_is_expire; only the prefix tells it apart from the
     * other two environments.
     */
    public  final static String DEVELOPMENT_CONTENT_STATE_IS_EXPIRE =  PREFIX_DEVELOPMENT +"content_state_is_expire";
    public  final static String DEVELOPMENT_CONTENT_STATE_EXPIRED_DATE =  PREFIX_DEVELOPMENT +"content_state_expired_date";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_SHIELD =  PREFIX_DEVELOPMENT +"battle_item_value_shield";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_UFO =  PREFIX_DEVELOPMENT +"battle_item_value_ufo";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_REMOVE =  PREFIX_DEVELOPMENT +"battle_item_value_remove";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_ERASER =  PREFIX_DEVELOPMENT +"battle_item_value_eraser";
    /**
     * The stored key text is development_score_display.
     */
    public  final static String DEVELOPMENT_SCORE_DISPLAY =  PREFIX_DEVELOPMENT +"score_display"; // 0 : score, 1 : slot machine
    public  final static String DEVELOPMENT_BATTLE_EVENT_ALARM =  PREFIX_DEVELOPMENT +"battle_event_alarm";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_DOUBLE =  PREFIX_DEVELOPMENT +"battle_item_value_double";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_LOCK =  PREFIX_DEVELOPMENT +"battle_item_value_lock";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_STAR =  PREFIX_DEVELOPMENT +"battle_item_value_star";
    public  final static String DEVELOPMENT_BATTLE_ITEM_VALUE_SOUNDOFF =  PREFIX_DEVELOPMENT +"battle_item_value_soundoff";
    public  final static String DEVELOPMENT_NOTICE_COUNT =  PREFIX_DEVELOPMENT +"notice_count";
    public  final static String DEVELOPMENT_POPUP_NOT_SHOW_ID_LIST =  PREFIX_DEVELOPMENT +"popup_not_show_id_list";
    public  final static String DEVELOPMENT_POPUP_NOT_SHOW_DATE =  PREFIX_DEVELOPMENT +"popup_not_show_date";
    /**
     * Last development key. A suffix added to only some blocks would exist only for those
     * environments' prefixes.
     */
    public  final static String DEVELOPMENT_USE_LANGUAGE =  PREFIX_DEVELOPMENT +"use_language";

}
