/*
 * Defines only string constants, with no methods and no state: relative server paths such as
 * "api/login" or "mobileCertificationForm.do", parameter and field names such as "device_uuid",
 * and short literal values such as "y", "asc" or "success". The constants fall into groups by name
 * prefix: API_FORMAT for paths, API_KEY and API_VALUE for request names and values, and JSON_KEY
 * and JSON_VALUE for response field names and the text matched against them. Each field is a
 * static final String set from a literal, which makes it a compile-time constant. Java copies such
 * values into every class that refers to them, so a changed value reaches a caller only once that
 * caller is compiled again.
 */
package net.nordalor.karaoke.network;

/**
 * Every member is static and there are no instance fields, so an instance made through the
 * implicit public constructor carries nothing and all use goes through the class name.
 */
public class NetworkDefine {

    /**
     * Shared prefix of every path below that starts with "api/". Each path value in this class is
     * relative, with no host and no leading slash, so it becomes a full address only when joined
     * to a base that supplies the scheme, the host and a trailing slash.
     */
    public static final String API_FORMAT_COMMON							= "api/";
    /**
     * Prefix of the getPayment and paymentResult paths. Those two do not start with "api/", so a
     * startsWith check against API_FORMAT_COMMON is false for them.
     */
    public static final String API_FORMAT_COMMON_PAYMENT                    = "payment/";

    /**
     * GET and POST appear only in the constant names; the strings carry no HTTP method, so the
     * method a path is sent with is chosen by whatever code makes the request.
     */
    public static final String API_FORMAT_GET_GET_BAN_SONG_INFO				= "api/getBanSongInfo";
    public static final String API_FORMAT_GET_NEW_LIST						= "api/newlist";
    public static final String API_FORMAT_GET_NOTICE_LIST					= "api/noticelist";
    public static final String API_FORMAT_GET_TOP_LIST						= "api/toplist";
    /**
     * The battle paths share no segment beyond "api/". The ruby update path is "api/updateRuby",
     * so searching the values for "battle" finds three of the four.
     */
    public static final String API_FORMAT_GET_BATTLE_NOTELIST				= "api/battleNoteList";
    public static final String API_FORMAT_GET_BATTLE_RESULT_UPLOAD			= "api/battleResultUpload";
    public static final String API_FORMAT_GET_BATTLE_UPDATERUBY				= "api/updateRuby";
    public static final String API_FORMAT_GET_BATTLE_USERINFO				= "api/getBattleUserInfo";
    /**
     * These two paths differ only in their last word. A mistyped value still compiles, because
     * every path here is a plain string.
     */
    public static final String API_FORMAT_GET_CHECK_REDUPLICATION_EMAIL		= "api/checkReduplicationEmail";
    public static final String API_FORMAT_GET_CHECK_REDUPLICATION_ID		= "api/checkReduplicationId";
    public static final String API_FORMAT_GET_LIMIT_APP_USE                 = "api/limitAppUse";
    public static final String API_FORMAT_GET_INIT_INFO                     = "api/getInitInfo";

    /**
     * Paths named for POST requests. They keep the mixed camelCase of the GET group, and all but
     * popupinfo capitalise each word after the first, so values should be copied exactly rather
     * than retyped in another case.
     */
    public static final String API_FORMAT_POST_CHANGE_CONNECTION			= "api/changeConnection";
    public static final String API_FORMAT_POST_CHANGE_DEVICE_REGIST			= "api/changeDeviceRegist";
    public static final String API_FORMAT_POST_CHANGE_PASSWORD				= "api/changePassword";
    public static final String API_FORMAT_POST_FIND_ID						= "api/findId";
    public static final String API_FORMAT_POST_FIND_PASSWORD				= "api/findPassword";
    public static final String API_FORMAT_POST_FIND_PASSWORD_PHONE          = "api/findPasswordPhone";
    public static final String API_FORMAT_POST_GET_CONNECTION				= "api/getConnection";
    public static final String API_FORMAT_POST_GET_DEVICE_REGIST			= "api/getDeviceRegist";
    public static final String API_FORMAT_POST_GET_SONG_FILE_SIZE			= "api/getSongFileSize";
    public static final String API_FORMAT_POST_GET_USER_INFO				= "api/getUserInfo";
    public static final String API_FORMAT_POST_JOIN							= "api/join";
    public static final String API_FORMAT_POST_LOGIN						= "api/login";
    public static final String API_FORMAT_POST_MODIFY_USER_INFO				= "api/modifyUserInfo";
    public static final String API_FORMAT_POST_POPUP_INFO					= "api/popupinfo";
    public static final String API_FORMAT_POST_USE_COUPON					= "api/useCoupon";
    public static final String API_FORMAT_POST_WITHDRAWAL					= "api/withdrawal";
    public static final String API_FORMAT_POST_STATISTICS_PLAY              = "api/playStatistics";
    public static final String API_FORMAT_POST_GENERATE_JOIN_CODE           = "api/generateJoinCode";
    public static final String API_FORMAT_POST_CHECK_JOIN_CODE              = "api/checkJoinCode";

    /**
     * The .do paths carry neither the "api/" nor the "payment/" prefix. The POST forms add "Post"
     * before ".do", as in mobileCertificationFormPost.do here against mobileCertificationForm.do
     * in the GET group.
     */
    public static final String API_FORMAT_POST_POINT_MEMBERSHIP_JOIN		= "mobileCertificationFormPost.do";
    public static final String API_FORMAT_POST_POINT_LIST					= "mobileMemberPointHistoryPost.do";
    public static final String API_FORMAT_POST_2C2P_PAYMENT                 = "2C2P_RedirectAPI_Request.do";
    public static final String API_FORMAT_POST_GET_PAYMENT                  = "payment/getPayment";
    public static final String API_FORMAT_POST_PAYMENT_RESULT               = "payment/paymentResult";
    /**
     * paymentlist sits with the payment paths but uses the "api/" prefix, as does allpaymentlist
     * at the end of the GET group.
     */
    public static final String API_FORMAT_POST_PAYMENTLIST                  = "api/paymentlist";

    /**
     * GET forms of the two .do POST paths above, spelled without the "Post" suffix.
     */
    public static final String API_FORMAT_GET_POINT_MEMBERSHIP_JOIN         = "mobileCertificationForm.do";
    public static final String API_FORMAT_GET_POINT_LIST					= "mobileMemberPointHistory.do";
    /**
     * applicationInstall.do is the only .do path in this class that has no POST twin.
     */
    public static final String API_FORMAT_GET_SHARE                         = "applicationInstall.do";
    public static final String API_FORMAT_GET_APP_VERSION                   = "api/appVersion";
    public static final String API_FORMAT_GET_OTT_RECORDING_FILES           = "api/getOttRecordingFiles";
    public static final String API_FORMAT_GET_ALLPAYMENTLIST                = "api/allpaymentlist";

    // API KEY
    public static final String API_KEY_ACCOUNT								= "account";
    /**
     * Several request names hold the same text as a JSON_KEY constant below, for example
     * account_type, device_uuid, email, id, nickname, number, start, payment_id and
     * payment_trans_id. The same word therefore names a field in a request and in a reply.
     */
    public static final String API_KEY_ACCOUNT_TYPE							= "account_type";
    public static final String API_KEY_AMOUNT								= "amount";
    public static final String API_KEY_CLIENT_ID							= "client_id";
    public static final String API_KEY_CODE									= "code";
    public static final String API_KEY_COMMENT								= "comment";

    /**
     * count and start sit alongside API_KEY_ORDERBY, whose API_VALUE_ORDERBY_ pair below holds the
     * lowercase "asc" and "desc".
     */
    public static final String API_KEY_COUNT								= "count";
    public static final String API_KEY_COUPON					        	= "coupon";
    public static final String API_KEY_DATE									= "date";
    public static final String API_KEY_DEVICE_UUID							= "device_uuid";
    public static final String API_KEY_DATE_OF_BIRTH						= "dateofbirth";
    public static final String API_KEY_EMAIL								= "email";
    /**
     * The text sent under this name is "enemy_count"; the constant name does not change what is
     * sent.
     */
    public static final String API_KEY_ENEMY_ACCOUNT						= "enemy_count";
    public static final String API_KEY_ENEMY_SCORE							= "enemy_score";
    public static final String API_KEY_ID									= "id";
    public static final String API_KEY_KEY									= "key";
    public static final String API_KEY_LOGIN								= "login";
    public static final String API_KEY_NICKNAME								= "nickname";
    public static final String API_KEY_NUMBER								= "number";
    public static final String API_KEY_ORDERBY								= "orderby";
    public static final String API_KEY_PACKAGE_NAME							= "package_name";
    public static final String API_KEY_PHONENUMBER							= "phonenumber";
    public static final String API_KEY_PRODUCT_ID					    	= "productid";
    public static final String API_KEY_PUSH_TOKEN							= "push_token";
    /**
     * pw and new_pw (further down) are distinct names, so a single request can carry both an
     * existing and a new password without one value replacing the other.
     */
    public static final String API_KEY_PW									= "pw";
    public static final String API_KEY_RECOMMENDERID						= "recommenderId";
    public static final String API_KEY_REMOVE_FILENAME						= "remove_filename";
    public static final String API_KEY_SCORE								= "score";
    public static final String API_KEY_SONG									= "song";
    /**
     * songNum, updateDate, updateRuby, recommenderId and updateType use camelCase while most names
     * here are snake_case. The strings are case-sensitive, so none of them may be normalised to
     * one style.
     */
    public static final String API_KEY_SONG_NUM								= "songNum";
    public static final String API_KEY_START								= "start";
    public static final String API_KEY_TYPE									= "type";
    public static final String API_KEY_UPDATE_DATE							= "updateDate";
    public static final String API_KEY_UPDATE_RUBY							= "updateRuby";
    public static final String API_KEY_VALUE								= "value";
    public static final String API_KEY_DEVICE_TYPE                          = "device_type";
    public static final String API_KEY_MODEL_NAME                           = "model_name";
    public static final String API_KEY_OS                                   = "os";
    public static final String API_KEY_UPDATE_TYPE                          = "updateType";
    /**
     * Holds "responseCode", the same text as JSON_KEY_RESPONSE_CODE below, so one word serves as a
     * request name and as a response field.
     */
    public static final String API_KEY_RESPONSE_CODE                        = "responseCode";
    public static final String API_KEY_LANG                                 = "lang";
    public static final String API_KEY_NATIONAL_CODE                        = "national_code";
    public static final String API_KEY_NEW_PW                               = "new_pw";
    public static final String API_KEY_MOVIE_TYPE                           = "movie_type";
    public static final String API_KEY_REF2                                 = "ref2";
    public static final String API_KEY_PAYMENT_TRANS_ID                     = "payment_trans_id";
    public static final String API_KEY_PAYMENT_ID                           = "payment_id";
    /**
     * The API_VALUE_DB_VERSION_ constants below hold "v1" and "v2".
     */
    public static final String API_KEY_DB_VERSION                           = "db_version";

    //API VALUE
    public static final String API_VALUE_ORDERBY_ASC						= "asc";
    public static final String API_VALUE_ORDERBY_DESC						= "desc";
    /**
     * "n" and "y" here are the same strings that many JSON_VALUE_*_Y and _N constants below hold.
     * Any two of them with equal text compare equal with equals, whatever group they come from.
     */
    public static final String API_VALUE_LOGIN_N							= "n";
    public static final String API_VALUE_LOGIN_Y							= "y";
    public static final String API_VALUE_TYPE_ADD							= "add";
    public static final String API_VALUE_TYPE_DELETE						= "delete";
    public static final String API_VALUE_TYPE_UPDATE						= "update";
    public static final String API_VALUE_TYPE_ALL							= "all";
    /**
     * Holds "national_code", the same text as API_KEY_NATIONAL_CODE, so the word can be sent both
     * as a parameter name and as a value.
     */
    public static final String API_VALUE_TYPE_NATIONAL_CODE                 = "national_code";
    /**
     * "OTT" and "Phone" keep their capitals, unlike the other request values, and equals is
     * case-sensitive, so "phone" would not match.
     */
    public static final String API_VALUE_MOVIE_TYPE_OTT                     = "OTT";
    public static final String API_VALUE_MOVIE_TYPE_PHONE                   = "Phone";
    /**
     * Compared as text, "v10" would sort before "v2" under String.compareTo. Ordering stays right
     * only while every version keeps one digit.
     */
    public static final String API_VALUE_DB_VERSION_V1                      = "v1";
    public static final String API_VALUE_DB_VERSION_V2                      = "v2";

    // JSON KEY
    public static final String JSON_KEY_ACCOUNT_TYPE                        = "account_type";
    public static final String JSON_KEY_APP_REGDATE                         = "app_regdate";
    public static final String JSON_KEY_APP_VERSION                         = "app_version";
    /**
     * The reply holds version data in two fields, a name and a code, and the minimum version the
     * same way, so min_app_version and min_app_version_code further down form a separate pair from
     * these two.
     */
    public static final String JSON_KEY_APP_VERSION_CODE                    = "app_version_code";
    /**
     * The banner keys and the popup keys further down match one for one, differing only in the
     * banner_ or popup_ prefix. For example, banner_product_id matches popup_product_id, and both
     * have start and end expiration fields.
     */
    public static final String JSON_KEY_BANNER_EVENT                        = "banner_event";
    public static final String JSON_KEY_BANNER_ID                           = "banner_id";
    public static final String JSON_KEY_BANNER_IMAGE_URL                    = "banner_image_url";
    public static final String JSON_KEY_BANNER_LINK_URL                     = "banner_link_url";
    public static final String JSON_KEY_BANNER_LIST                         = "banner_list";
    public static final String JSON_KEY_BANNER_PRODUCT_EXPIRATION_DATA_END  = "banner_product_expiration_date_end";
    public static final String JSON_KEY_BANNER_PRODUCT_EXPIRATION_DATA_START= "banner_product_expiration_date_start";
    public static final String JSON_KEY_BANNER_PRODUCT_ID                   = "banner_product_id";
    public static final String JSON_KEY_BANNER_PRODUCT_PRICE                = "banner_product_price";
    public static final String JSON_KEY_BANNER_TYPE                         = "banner_type";
    public static final String JSON_KEY_BAN_SONG_LIST						= "ban_song_list";
    public static final String JSON_KEY_BATTLE_ITEM_CODE					= "battle_item_code";
    public static final String JSON_KEY_BATTLE_ITEM_COUNT					= "battle_item_count";
    public static final String JSON_KEY_BATTLE_ITEM_DESC					= "battle_item_desc";
    public static final String JSON_KEY_BATTLE_ITEM_ID						= "battle_item_id";
    public static final String JSON_KEY_BATTLE_ITEM_IMAGE_URL				= "battle_item_iamge_url";
    public static final String JSON_KEY_BATTLE_ITEM_NAME					= "battle_item_name";
    public static final String JSON_KEY_BATTLE_ITEM_PRICE_COUNT				= "battle_item_price_count";
    public static final String JSON_KEY_BATTLE_ITEM_PRICE_TYPE				= "battle_item_price_type";
    public static final String JSON_KEY_BATTLE_SCORE						= "battle_score";
    public static final String JSON_KEY_BATTLE_SONG_NUMBER					= "battle_songNo";
    public static final String JSON_KEY_CONTENT								= "content";
    public static final String JSON_KEY_COUNT								= "count";
    public static final String JSON_KEY_DATE_OF_BIRTH						= "dateofbirth";
    public static final String JSON_KEY_DB_INFO                             = "db_info";
    public static final String JSON_KEY_DEVICE_CONNECTION					= "device_connection";
    public static final String JSON_KEY_DEVICE_REGIST_LIST					= "device_regist_list";
    public static final String JSON_KEY_DEVICE_REGIST_TOTAL					= "device_regist_total";
    public static final String JSON_KEY_DEVICE_TYPE                         = "device_type";
    public static final String JSON_KEY_DEVICE_UUID                         = "device_uuid";
    public static final String JSON_KEY_EMAIL								= "email";
    public static final String JSON_KEY_ENEMY_INFO							= "enemy_info";
    public static final String JSON_KEY_FILES                               = "files";
    public static final String JSON_KEY_FILE_LIST							= "file_list";
    public static final String JSON_KEY_FILE_NAME							= "fileName";
    public static final String JSON_KEY_FILE_PATH							= "filePath";
    public static final String JSON_KEY_FILE_SIZE							= "fileSize";
    public static final String JSON_KEY_FREE_SONG_LIST						= "free_song_list";
    public static final String JSON_KEY_ID									= "id";
    /**
     * Index_Singer and Index_Title begin with a capital, and JSON field names are matched
     * case-sensitively, so "index_singer" would be a different field.
     */
    public static final String JSON_KEY_INDEX_SINGER						= "Index_Singer";
    public static final String JSON_KEY_INDEX_TITLE							= "Index_Title";
    /**
     * IsExpire is capitalised, and so are its values "Effect" and "Expire" below, unlike most
     * fields here. A lowercase comparison string would not match.
     */
    public static final String JSON_KEY_ISEXPIRE                            = "IsExpire";
    public static final String JSON_KEY_IS_BAN								= "is_ban";
    public static final String JSON_KEY_ITEM                                = "item";
    public static final String JSON_KEY_LAST_UPDATE                         = "last_update";
    public static final String JSON_KEY_LEVEL								= "level";
    public static final String JSON_KEY_LIMIT                               = "limit";
    public static final String JSON_KEY_LOSE_COUNT							= "lose_count";
    public static final String JSON_KEY_MINIMUM_REQUEST_FEE                 = "minimum_request_fee";
    public static final String JSON_KEY_MIN_APP_VERSION                     = "min_app_version";
    public static final String JSON_KEY_MIN_APP_VERSION_CODE                = "min_app_version_code";
    public static final String JSON_KEY_MOBILE_MEMBER_CREDIT				= "mobile_member_credit";
    public static final String JSON_KEY_MOBILE_MEMBER_ID					= "mobile_member_id";
    public static final String JSON_KEY_MOBILE_MEMBER_NICKNAME				= "mobile_member_nickname";
    public static final String JSON_KEY_MOBILE_MEMBER_RUBY					= "mobile_member_ruby";
    public static final String JSON_KEY_MOBILE_MEMBER_RUBY_UDDATE			= "mobile_member_ruby_update";
    /**
     * Holds "mobile_member_id", the same text as JSON_KEY_MOBILE_MEMBER_ID four lines up, so a
     * lookup with either constant reads the same field.
     */
    public static final String JSON_KEY_MOBILE_MEMEBER_ID					= "mobile_member_id";
    public static final String JSON_KEY_MODEL_NAME                          = "model_name";
    public static final String JSON_KEY_MOVIE_INFO                          = "movie_info";
    public static final String JSON_KEY_MOVIE_NAME                          = "movie_name";
    public static final String JSON_KEY_MOVIE_OPTIONAL                      = "movie_optional";
    public static final String JSON_KEY_MOVIE_REGDATE                       = "movie_regdate";
    public static final String JSON_KEY_MOVIE_URL                           = "movie_url";
    public static final String JSON_KEY_NICKNAME							= "nickname";
    public static final String JSON_KEY_NOTICE_ID                           = "notice_id";
    public static final String JSON_KEY_NOTICE_LIST							= "notice_list";
    public static final String JSON_KEY_NOTICE_MESSAGE                      = "notice_message";
    public static final String JSON_KEY_NOTICE_REGDATE                      = "notice_regdate";
    public static final String JSON_KEY_NOTICE_TITLE                        = "notice_title";
    public static final String JSON_KEY_NUMBER								= "number";
    public static final String JSON_KEY_NUMBER_LIST							= "number_list";
    public static final String JSON_KEY_OTHER_CONNECTION					= "other_connection";
    /**
     * payment_code shares its name with JSON_VALUE_PAYMENT_CODE_SUCCESS, the "000" value further
     * down.
     */
    public static final String JSON_KEY_PAYMENT_CODE                        = "payment_code";
    public static final String JSON_KEY_PAYMENT_EXPIRE                      = "payment_expire";
    public static final String JSON_KEY_PAYMENT_EXPIRE_DATE                 = "payment_expire_date";
    public static final String JSON_KEY_PAYMENT_ID							= "payment_id";
    public static final String JSON_KEY_PAYMENT_METHOD                      = "payment_method";
    public static final String JSON_KEY_PAYMENT_NAME                        = "payment_name";
    public static final String JSON_KEY_PAYMENT_PRICE                       = "payment_price";
    public static final String JSON_KEY_PAYMENT_REDIRECT                    = "payment_redirect";
    public static final String JSON_KEY_PAYMENT_REGIST_DATE                 = "payment_regist_date";
    public static final String JSON_KEY_PAYMENT_TRANS_ID                    = "payment_trans_id";
    public static final String JSON_KEY_PAYMENT_USE_DATE                    = "payment_use_date";
    /**
     * The field read under this name is "introduction_fee".
     */
    public static final String JSON_KEY_POINT								= "introduction_fee";
    public static final String JSON_KEY_POPUP_EVENT                         = "popup_event";
    public static final String JSON_KEY_POPUP_ID                            = "popup_id";
    public static final String JSON_KEY_POPUP_IMAGE_URL                     = "popup_image_url";
    public static final String JSON_KEY_POPUP_LINK_URL                      = "popup_link_url";
    public static final String JSON_KEY_POPUP_LIST                          = "popup_list";
    public static final String JSON_KEY_POPUP_PRODUCT_EXPIRATION_DATA_END   = "popup_product_expiration_date_end";
    public static final String JSON_KEY_POPUP_PRODUCT_EXPIRATION_DATA_START = "popup_product_expiration_date_start";
    public static final String JSON_KEY_POPUP_PRODUCT_ID                    = "popup_product_id";
    public static final String JSON_KEY_POPUP_PRODUCT_PRICE                 = "popup_product_price";
    public static final String JSON_KEY_POPUP_TYPE                          = "popup_type";
    public static final String JSON_KEY_RANKING								= "ranking";
    public static final String JSON_KEY_REDUPLICATION                       = "reduplication";
    public static final String JSON_KEY_REGIST_DATE                         = "regist_date";
    public static final String JSON_KEY_REMAIN_FEE                          = "remain_fee";
    public static final String JSON_KEY_REMAIN_TIME							= "remain_time";
    /**
     * responseCode, responseData, tranId and userInfo are camelCase, unlike most snake_case keys
     * in this group, so their exact case must be kept.
     */
    public static final String JSON_KEY_RESPONSE_CODE                       = "responseCode";
    public static final String JSON_KEY_RESPONSE_DATA                       = "responseData";
    /**
     * result shares its name with the JSON_VALUE_RESULT_ group below, which runs from "success"
     * and "error" to specific error texts.
     */
    public static final String JSON_KEY_RESULT                              = "result";
    public static final String JSON_KEY_SERVER_TIME							= "server_time";
    public static final String JSON_KEY_SIGNUP_DATE							= "signup_date";
    public static final String JSON_KEY_SIZE                                = "size";
    public static final String JSON_KEY_SONG_DB_NAME						= "db_name";
    public static final String JSON_KEY_SONG_DB_REGDATE						= "db_regdate";
    public static final String JSON_KEY_SONG_DB_URL							= "db_url";
    public static final String JSON_KEY_START								= "start";
    public static final String JSON_KEY_THUMBNAIL                           = "thumbnail";
    public static final String JSON_KEY_THUMBNAIL_INFO                      = "thumbnail_info";
    public static final String JSON_KEY_THUMBNAIL_NAME                      = "thumbnail_name";
    public static final String JSON_KEY_THUMBNAIL_REGDATE                   = "thumbnail_regdate";
    public static final String JSON_KEY_THUMBNAIL_URL                       = "thumbnail_url";
    public static final String JSON_KEY_TOTAL                               = "total";
    public static final String JSON_KEY_TOTAL_COUNT							= "total_count";
    public static final String JSON_KEY_TRAN_ID                             = "tranId";
    public static final String JSON_KEY_USERINFO                            = "userInfo";
    public static final String JSON_KEY_USER_EXP							= "user_exp";
    public static final String JSON_KEY_USER_LEVEL							= "user_level";
    public static final String JSON_KEY_USER_RANKING						= "user_ranking";
    public static final String JSON_KEY_WIN_COUNT							= "win_count";
    public static final String JSON_KEY_WIN_RATIO							= "win_ratio";

    /**
     * Values matched against response fields. These literals are interned, but strings taken from
     * a parsed reply may be new objects, so matching needs equals rather than ==. For example, a
     * parsed "y" equals JSON_VALUE_BANNER_EVENT_Y as text yet may not be the same reference.
     */
    public static final String JSON_VALUE_BANNER_EVENT_Y                    = "y";
    public static final String JSON_VALUE_BANNER_EVENT_N                    = "n";
    public static final String JSON_VALUE_BANNER_TYPE_NORMAL                = "normal";
    public static final String JSON_VALUE_BANNER_TYPE_MOVIE                 = "movie";
    public static final String JSON_VALUE_BANNER_TYPE_MULTI_PROMOTION       = "multi_promotion";
    public static final String JSON_VALUE_BANNER_TYPE_SINGLE_PROMOTION      = "single_promotion";
    public static final String JSON_VALUE_BANNER_TYPE_LINK                  = "link";
    /**
     * Many y/n pairs in this group share the same two lowercase strings. A value checked against
     * one pair's "y" is equal to every other pair's "y" as well.
     */
    public static final String JSON_VALUE_DEVICE_CONNECTION_Y				= "y";
    public static final String JSON_VALUE_DEVICE_CONNECTION_N				= "n";
    /**
     * "empty" is a five-letter word, not an empty string, so isEmpty() on it is false, and a check
     * for "" does not match it.
     */
    public static final String JSON_VALUE_EMPTY                             = "empty";
    public static final String JSON_VALUE_ISEXPIRE_EFFECT                   = "Effect";
    public static final String JSON_VALUE_ISEXPIRE_EXPIRE                   = "Expire";
    public static final String JSON_VALUE_IS_BAN_Y							= "y";
    public static final String JSON_VALUE_IS_BAN_N							= "n";
    /**
     * is_ban has a third value "e" besides "y" and "n". A test for "y" alone sends "e" down the
     * same branch as "n", and a test for "n" alone does the same with "e" and "y".
     */
    public static final String JSON_VALUE_IS_BAN_E                          = "e";
    public static final String JSON_VALUE_LIMIT_Y                           = "y";
    public static final String JSON_VALUE_LIMIT_N                           = "n";
    public static final String JSON_VALUE_KEY_DATE_OF_BIRTH					= "dateofbirth";
    public static final String JSON_VALUE_KEY_EMAIL							= "email";
    /**
     * movie_optional uses uppercase "Y" and "N", unlike the lowercase y/n flags around it. equals
     * is case-sensitive, so a reply holding "y" would match neither constant.
     */
    public static final String JSON_VALUE_MOVIE_OPTIONAL_Y                  = "Y";
    public static final String JSON_VALUE_MOVIE_OPTIONAL_N                  = "N";
    public static final String JSON_VALUE_OTHER_CONNECTION_Y				= "y";
    public static final String JSON_VALUE_OTHER_CONNECTION_N				= "n";
    /**
     * Held as the three-character string "000". Parsing it to an int gives 0 and drops the zeros,
     * so the match has to be made on text.
     */
    public static final String JSON_VALUE_PAYMENT_CODE_SUCCESS              = "000";
    /**
     * Payment method values begin with a capital letter, and the text is what matches. CREDIT_CARD
     * holds "Card", and WECHAT_CARD holds "WeChat".
     */
    public static final String JSON_VALUE_PAYMENT_METHOD_FREE               = "Free";
    public static final String JSON_VALUE_PAYMENT_METHOD_CREDIT_CARD        = "Card";
    public static final String JSON_VALUE_PAYMENT_METHOD_LINE_PAY           = "Line";
    public static final String JSON_VALUE_PAYMENT_METHOD_COUPON             = "Coupon";
    public static final String JSON_VALUE_PAYMENT_METHOD_APPLE_PAY          = "Apple";
    public static final String JSON_VALUE_PAYMENT_METHOD_WECHAT_CARD        = "WeChat";
    public static final String JSON_VALUE_PAYMENT_METHOD_PROMPT_PAY         = "Prompt";
    public static final String JSON_VALUE_POPUP_EVENT_Y                     = "y";
    public static final String JSON_VALUE_POPUP_EVENT_N                     = "n";
    public static final String JSON_VALUE_POPUP_TYPE_NORMAL                 = "normal";
    public static final String JSON_VALUE_POPUP_TYPE_MOVIE                  = "movie";
    public static final String JSON_VALUE_POPUP_TYPE_MULTI_PROMOTION        = "multi_promotion";
    public static final String JSON_VALUE_POPUP_TYPE_SINGLE_PROMOTION       = "single_promotion";
    public static final String JSON_VALUE_POPUP_TYPE_LINK                   = "link";
    public static final String JSON_VALUE_REDUPLICATION_Y					= "y";
    public static final String JSON_VALUE_REDUPLICATION_N					= "n";
    /**
     * A four-digit string, compared as text. A code read from a reply as an int would first have
     * to be turned into a string, for example with Integer.toString, before equals could match it.
     */
    public static final String JSON_VALUE_RESPONSE_CODE_SUCCESS             = "7048";
    /**
     * Matching is on exact lowercase text, so "Success" or "SUCCESS" in a reply equals none of
     * these.
     */
    public static final String JSON_VALUE_RESULT_SUCCESS                    = "success";
    public static final String JSON_VALUE_RESULT_ERROR                      = "error";
    public static final String JSON_VALUE_RESULT_PARAMETER_ERROR            = "parameter_error";
    public static final String JSON_VALUE_RESULT_REGIST_ERROR               = "regist_error";
    /**
     * The longest result text here; it is still one plain lowercase string, matched exactly like
     * the shorter ones.
     */
    public static final String JSON_VALUE_RESULT_DEVICE_REGIST_COUNT_OVER_ERROR = "device_regist_count_over_error";
    public static final String JSON_VALUE_RESULT_DEVICE_ERROR               = "device_error";
    public static final String JSON_VALUE_RESULT_PUSH_ERROR                 = "push_error";
    public static final String JSON_VALUE_RESULT_SEND_ERROR                 = "send_error";
    public static final String JSON_VALUE_RESULT_ID_ERROR                   = "id_error";
    public static final String JSON_VALUE_RESULT_PW_ERROR                   = "pw_error";
    public static final String JSON_VALUE_RESULT_PAYMENT_ID_ERROR           = "payment_id_error";
    public static final String JSON_VALUE_RESULT_INVALID_SALE_DATE_ERROR    = "invalid_sale_date_error";
    public static final String JSON_VALUE_RESULT_COUPON_EXPIRE_ERROR        = "coupon_expire_error";
    public static final String JSON_VALUE_RESULT_COUPON_USE_ERROR           = "coupon_use_error";
    public static final String JSON_VALUE_RESULT_COUPON_NUMBER_ERROR        = "coupon_number_error";
    public static final String JSON_VALUE_RESULT_SEND_MESSAGE_ERROR         = "send_message_error";
    public static final String JSON_VALUE_RESULT_TIMEOUT_ERROR              = "wrong_code_error";
    public static final String JSON_VALUE_RESULT_WRONG_CODE_ERROR           = "not_generate_code_error";
    /**
     * already_used_payment has no "_error" suffix, unlike most result values around it. A test
     * such as endsWith("_error") would treat it as a non-error.
     */
    public static final String JSON_VALUE_RESULT_ALREADY_USED_PAYMENT       = "already_used_payment";
    public static final String JSON_VALUE_RESULT_NOT_GENERATE_CODE_ERROR    = "send_message_error";
    /**
     * no_email_error and email_valid_error are separate strings, so a reply carries one or the
     * other and each needs its own check.
     */
    public static final String JSON_VALUE_RESULT_NO_EMAIL_ERROR             = "no_email_error";
    public static final String JSON_VALUE_RESULT_EMAIL_VALID_ERROR          = "email_valid_error";
    /**
     * The name lacks the RESULT_ part of its neighbours, but the text ends in "_error" like most
     * of them, so a suffix test catches it.
     */
    public static final String JSON_VALUE_SONG_ERROR                        = "song_error";
}
