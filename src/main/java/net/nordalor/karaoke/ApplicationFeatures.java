package net.nordalor.karaoke;

import android.content.Context;
import android.util.Log;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.KaraokeFeatures;

// 어플리케이션의 모드에 따른 기능 설정
// Production, Staging, Development 모드로 설정된다.
public class ApplicationFeatures
{
    private final String TAG = "ApplicationFeatures";

	// 서버 타입
	private int mCurrentServerType = -1;

    // Facebook App Event 사용 설정
    public static final boolean FEATURE_FACEBOOK_APP_EVENT = true;

    // 테스트 버전 표시 설정
    public static final boolean FEATURE_USE_TEST_VERSION_INFO = false;

    // VoiceSpeaker 설정
    public static final boolean FEATURE_USE_VOICE_SPEAKER_TO_CONNECT_HEADSET = true;

    // 녹화 저장 기능 설정
    public static final boolean FEATURE_SUPPORT_RECORD_CAMERA = true;

    // 간주부분 Skip 기능 메뉴 설정
    public static final boolean FEATURE_USE_SKIP_INTERLUDE = false;

    // 앱 사용 제한 기능
    public static final boolean FEATURE_LIMIT_APP_USE = true;

    // Social Account 설정
    public static final boolean FEATURE_USE_SOCIAL_ACCOUNT_GOOGLE = false;

    // WeChat Pay 결제 기능 설정
    public static final boolean FEATURE_USE_WECHAT_PAY = false;

    // 휴대폰 번호로 회원 인증 기능 설정
    public static final boolean FEATURE_USE_MOBILE_PHONE_ACTIVATE = true;

    // 티켓 정보 저장 및 사용 기능
    public static final boolean FEATURE_SAVE_N_USE_TICKET_INFORMATION = false;

    // 노래 파일 다운로드 기능 설정
    public static final boolean FEATURE_MULTI_DOWNLOAD_SONG_FILE = false;

    public static final int STORAGE_INTERNAL_DATA = 0;  // 내부 스토리지의 데이터 디렉토리
    public static final int STORAGE_INTERNAL = 1;   // 내부 스토리지의 루트 디렉토리
    public static final int STORAGE_EXTERNAL = 2; // 외부 스토리지(SDCard)

	public static int FEATURE_USE_STORAGE = STORAGE_INTERNAL; // 파일이 저장될 스토리지 설정

    public static String FEATURE_DATE_FORMAT = "yyyy-MM-dd";

    // Https 사용 설정
    public static boolean FEAUTRE_USE_HTTPS;

    // MQTT QR 값 Postfix
    public static final String MQTT_QR_POSTFIX = "appServiceInstallCheck.do?";

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 서버관련 멤버변수(Production, Staging, Development 모드에서 사용될 변수 정의)
	public static final int BY_NONE = 0;
    public static final int BY_RAW_FILE = 1;
    public static final int BY_SERVER_API = 2;

    public static final int BY_STORAGE_DB_FILE = 0;
    public static final int BY_SERVER_DB_FILE = 1;
    public static final int BY_SERVER_FILE = 2;

	private final String PRODUCTION_NAME = "Production(태국)";

	// System properties karaoke.server.url / karaoke.mqtt.url point the app at another server (e.g. a local stand-in)
	private final String PRODUCTION_URL = System.getProperty("karaoke.server.url", "http://www.karaoke-service.example/");
	private final String PRODUCTION_API_URL = PRODUCTION_URL + "smartktvthai/";
	private final String PRODUCTION_FILE_SERVER_URL = PRODUCTION_URL + "ktv/";
	private final String PRODUCTION_SONG_FILE_LEGACY_SERVER_URL = PRODUCTION_FILE_SERVER_URL + "Song/";
	private final String PRODUCTION_SONG_FILE_SERVER_URL = PRODUCTION_SONG_FILE_LEGACY_SERVER_URL + "v2/";
    private final String PRODUCTION_MQTT_SERVER_URL = System.getProperty("karaoke.mqtt.url", "tcp://karaoke-service.example:1883");
    private final String PRODUCTION_MQTT_RECORD_FILE_URL = PRODUCTION_FILE_SERVER_URL;
    private final String PRODUCTION_MQTT_QR_PREFIX = PRODUCTION_API_URL + "appServiceInstallCheck.do?";
    private final int PRODUCTION_DOWNLOAD_AVERAGE_SPEED = 10 * 1024 * 1024;

	private final String STAGING_NAME = "Staging(회사)";

	private final String STAGING_URL = "http://203.0.113.10:9200/";
	private final String STAGING_API_URL = STAGING_URL + "smartktvthai/";
	private final String STAGING_FILE_SERVER_URL = STAGING_URL + "ktv/";
	private final String STAGING_SONG_FILE_LEGACY_SERVER_URL = STAGING_FILE_SERVER_URL + "Song/";
    private final String STAGING_SONG_FILE_SERVER_URL = STAGING_SONG_FILE_LEGACY_SERVER_URL + "v2/";
    private final String STAGING_MQTT_SERVER_URL = "tcp://203.0.113.10:1883";
    private final String STAGING_MQTT_RECORD_FILE_URL = STAGING_FILE_SERVER_URL;
    private final String STAGING_MQTT_QR_PREFIX = STAGING_API_URL + "appServiceInstallCheck.do?";
    private final int STAGING_DOWNLOAD_AVERAGE_SPEED = 5 * 1024 * 1024;

	private final String DEVELOPMENT_NAME = "Development(회사)";

	private final String DEVELOPMENT_URL = "http://203.0.113.10:9200/";
	private final String DEVELOPMENT_API_URL = DEVELOPMENT_URL + "smartktvthai/";
	private final String DEVELOPMENT_FILE_SERVER_URL = DEVELOPMENT_URL + "ktv/";
	private final String DEVELOPMENT_SONG_FILE_LEGACY_SERVER_URL = DEVELOPMENT_FILE_SERVER_URL + "Song/";
    private final String DEVELOPMENT_SONG_FILE_SERVER_URL = DEVELOPMENT_SONG_FILE_LEGACY_SERVER_URL + "v2/";
    private final String DEVELOPMENT_MQTT_SERVER_URL = "tcp://203.0.113.10:1883";
    private final String DEVELOPMENT_MQTT_RECORD_FILE_URL = DEVELOPMENT_FILE_SERVER_URL;
    private final String DEVELOPMENT_MQTT_QR_PREFIX = DEVELOPMENT_API_URL + "appServiceInstallCheck.do?";
    private final int DEVELOPMENT_DOWNLOAD_AVERAGE_SPEED = 6 * 1024 * 1024;

	private String mServerName; // 서버 이름

	private String mApiURL; // API 사용을 위한 플랫폼 서버 주소
	private String mFileServerURL; // 파일 사용을 위한 파일 서버 주소
    private String mSongFileServerURL; // 노래 연주, 다운로드를 위한 파일 서버 주소
    private String mSongFileLegacyServerURL; // 이전 버전의 노래 연주, 다운로드를 위한 파일 서버 주소
    private String mMqttServerURL; // MQTT 프로토콜 사용을 위한 서버 주소
    private String mMqttRecordFileServerURL; // MQTT 녹음 메시지에 사용될 파일 서버 주소
    private String mRootDirectoryName = "EZ-OK";

	private String mHomePageURL; // 홈 페이지 URL
	private int mDownloadAverageSpeed;
	private String mMqttQRPrefix;
	private boolean mEnableHidden;
    private String mTermsOfUsePageURL;
    private String mPrivacyPolicyPageURL;
    private String mOpenSourceLicensePageURL;
    private String mFAQNHelpPageURL;
    private String mManualFileName;
    private String mDefaultLocale = "th"; // 기본 로케일

    private String mNoticeDetailPageURL;

    // 필수 정보 파일 사용(BY_STORAGE_DB_FILE: 로컬 저장 디비 사용, BY_SERVER_DB_FILE: 서버 디비 기반 파일, BY_SERVER_FILE: 서버 파일기반)
    public static int FEATURE_USE_ESSENTIAL_FILE;

    // 요청 노래 정보를 얻기위한 방식 - BY_NONE: 노래 정보에 대한 업데이트 하지 않음. BY_RAW_FILE: 로컬 파일로 부터 로딩, BY_SERVER_API: 서버 API로 부터 가져오기
    public static int FEATURE_REQUEST_SONG_INFO;

    //////////////////////////////////////////////////////////////////////////////////////////////////
	// 서버 이름 목록
    private CharSequence mServerNameList[] = new CharSequence[3];
	
	// 생성자
	public ApplicationFeatures(Context context)
	{
		int serverType;

		//-------------------------------------------------------------------------------------------------------------
		// 기본 기능 설정
		FEATURE_USE_STORAGE = STORAGE_INTERNAL;
		FEATURE_USE_ESSENTIAL_FILE = BY_SERVER_FILE;
		FEATURE_REQUEST_SONG_INFO = BY_RAW_FILE;
		FEATURE_DATE_FORMAT = "dd-MM-yyyy";

		//-------------------------------------------------------------------------------------------------------------
		// SubKaraoke 관련 설정
		KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION = "tbo"; // 실제 자원 파일의 확장자는 tbo로 사용한다.(암호화된 파일 사용시 사용)
		KaraokeFeatures.FEATURE_USE_CHORUS_SWITCH = true;
		KaraokeFeatures.FEATURE_USE_VCD_VOLUME = false;
		KaraokeFeatures.FEATURE_CONTROL_MIDI_KEY = true; // MIDI Controll 사용 여부
		KaraokeFeatures.FEATURE_CONTROL_KEY_WITH_MOVIE = true; // 동영상 키 변경 기능 설정
		KaraokeFeatures.FEATURE_LYRICS_PARSE_BY_JAVA = true; // 가사를 Java에서 바로 Parsing 할것인지 여부 설정
		KaraokeFeatures.FEATURE_USE_VERSION2_FILES = false; // Version2 파일 사용 설정
		KaraokeFeatures.FEATURE_USE_SOUND_TOUCH_TO_PLAY = true; // 반주와 녹음 Key를 변경할 것인지 설정

		// 녹음 채널 설정
		KaraokeDefine.SetRecordChannel(KaraokeDefine.RECORD_CHANNEL_TYPE_MONO);

		//-------------------------------------------------------------------------------------------------------------
		// 1. 서버 타입 설정(Production, Staging 모드에서는 고정된 서버 타입만 사용하도록 한다.)
		switch(GlobalDefine.GetCurrentServerMode())
		{
			case 0:
				KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION = new String[] { "txt", "xtf" };
				mEnableHidden = false;

				// 이전 설정 정보가 바뀐 경우를 대비해서 product 모드에서 기본 타입으로 설정
				GlobalDefine.SetServerType(context, 0);
                serverType = 0;
				break;
			case 1:
                KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION = new String[] { "txt", "xtf" };
				mEnableHidden = false;

                // 이전 설정 정보가 바뀐 경우를 대비해서 staging모드에서 기본 타입으로 설정
                GlobalDefine.SetServerType(context, 1);
                serverType = 1;
				break;
			default:
				KaraokeFeatures.FEATURE_SUPPORT_LYRICS_FILE_EXTENSION = new String[] { "txt", "xtf", "c2t", "dat", "tbl" };
				mEnableHidden = true;
				serverType = GlobalDefine.GetServerType(context);
				break;
		}

		//-------------------------------------------------------------------------------------------------------------
		// 2. 서버 변수 초기화
		SetServerOptions(serverType);

        //-------------------------------------------------------------------------------------------------------------
        // 3. 서버 이름 목록 설정
        mServerNameList[0] = PRODUCTION_NAME;
        mServerNameList[1] = STAGING_NAME;
        mServerNameList[2] = DEVELOPMENT_NAME;
	}

    // 서버 이름 목록 얻기
    public CharSequence[] GetServerNameList()
    {
        return mServerNameList;
    }

	// 설정된 서버 타입에 따른 변수 설정
	public void SetServerOptions(int serverType)
	{
		Log.d(TAG, "SetServerOptions()");

		// 현재 서버 타입과 변경 요청된 서버 타입이 바뀐 경우에만 서버 정보를 설정한다.
		if(mCurrentServerType != serverType)
		{
			mCurrentServerType = serverType;

			// 서버 정보 설정
	        switch(serverType)
	        {
	            case 0:
	                mServerName = PRODUCTION_NAME;

	                mApiURL = PRODUCTION_API_URL;
	                mFileServerURL = PRODUCTION_FILE_SERVER_URL;
	                mSongFileServerURL = PRODUCTION_SONG_FILE_SERVER_URL;
	                mSongFileLegacyServerURL = PRODUCTION_SONG_FILE_LEGACY_SERVER_URL;
	                mMqttServerURL = PRODUCTION_MQTT_SERVER_URL;
	                mMqttRecordFileServerURL = PRODUCTION_MQTT_RECORD_FILE_URL;

	                mHomePageURL = PRODUCTION_URL;
	                mDownloadAverageSpeed = PRODUCTION_DOWNLOAD_AVERAGE_SPEED;

	                mMqttQRPrefix = PRODUCTION_MQTT_QR_PREFIX;

					FEAUTRE_USE_HTTPS = false; // Https 사용 설정

	                break;
	            case 1:
	                mServerName = STAGING_NAME;

	                mApiURL = STAGING_API_URL;
	                mFileServerURL = STAGING_FILE_SERVER_URL;
	                mSongFileServerURL = STAGING_SONG_FILE_SERVER_URL;
	                mSongFileLegacyServerURL = STAGING_SONG_FILE_LEGACY_SERVER_URL;
	                mMqttServerURL = STAGING_MQTT_SERVER_URL;
	                mMqttRecordFileServerURL = STAGING_MQTT_RECORD_FILE_URL;

	                mHomePageURL = STAGING_URL;
	                mDownloadAverageSpeed = STAGING_DOWNLOAD_AVERAGE_SPEED;

	                mMqttQRPrefix = STAGING_MQTT_QR_PREFIX;

					FEAUTRE_USE_HTTPS = false; // Https 사용 설정

	                break;
	            default:
	                mServerName = DEVELOPMENT_NAME;

	                mApiURL = DEVELOPMENT_API_URL;
	                mFileServerURL = DEVELOPMENT_FILE_SERVER_URL;
	                mSongFileServerURL = DEVELOPMENT_SONG_FILE_SERVER_URL;
	                mSongFileLegacyServerURL = DEVELOPMENT_SONG_FILE_LEGACY_SERVER_URL;
	                mMqttServerURL = DEVELOPMENT_MQTT_SERVER_URL;
	                mMqttRecordFileServerURL = DEVELOPMENT_MQTT_RECORD_FILE_URL;

	                mHomePageURL = DEVELOPMENT_URL;
	                mDownloadAverageSpeed = DEVELOPMENT_DOWNLOAD_AVERAGE_SPEED;

	                mMqttQRPrefix = DEVELOPMENT_MQTT_QR_PREFIX;

					FEAUTRE_USE_HTTPS = false; // Https 사용 설정

	                break;
	        }
		}

        // 홈페이지 정보 설정
        mTermsOfUsePageURL = mHomePageURL + "smartktvthai/userTerms.do";
        mPrivacyPolicyPageURL = mHomePageURL + "smartktvthai/privacyPolicy.do";
        mOpenSourceLicensePageURL = "file:///android_asset/license.html";
        mFAQNHelpPageURL = "https://www.karaoke-help.example/android";
        mManualFileName = "manual.pdf";

        // 공지사항 상세보기 URL 설정
        mNoticeDetailPageURL = mApiURL + "noticedetail.do?id="; // 뒤에 추가 정보 필요 ?id=

        // 서버 타입 저장
        KaraokeDefine.SetServerType(serverType);
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// 일반 UI 관련

	// 서버 이름 얻기
	public String GetServerName()
	{
		return mServerName;
	}

	// API 서버 URL 얻기
	public String GetApiURL()
	{
		return mApiURL;
	}

	// FILE 서버 URL 얻기
	public String GetFileServerURL()
	{
        return mFileServerURL;
	}

    // 노래 정보 및 악보 서버 URL 얻기
    public String GetSongFileServerURL()
    {
        return mSongFileServerURL;
    }

    // 이전 버전의 노래 정보 및 악보 서버 URL 얻기
    public String GetSongFileLegacyServerURL()
    {
        return mSongFileLegacyServerURL;
    }

	// MQTT 서버 URL 얻기
	public String GetMqttServerURL()
	{
		return mMqttServerURL;
	}

	// MQTT 전송 녹음파일 정보 서버 URL 얻기
	public String GetMqttRecordFileServerURL()
    {
        return mMqttRecordFileServerURL;
    }

	// 루트 디렉터리 위치 얻기
	public String GetRootDirectoryName()
	{
		return mRootDirectoryName;
	}

	// 홈페이지 URL 얻기
    public String GetHomePageURL()
    {
        return mHomePageURL;
    }

    // 다운로드 속도 얻기
    public int GetDownloadAverageSpeed()
    {
        return mDownloadAverageSpeed;
    }

    // MQTT QR 값 Prefix 얻기
    public String GetMqttQRPrefix()
	{
		return mMqttQRPrefix;
	}

	// 비공개 메뉴를 사용할 것인지 설정한다.
	public boolean IsEnableHidden()
	{
		return mEnableHidden;
	}

	// 이용 약관 페이지 URL 얻기
    public String GetTermsOfUsePageURL()
    {
        return mTermsOfUsePageURL;
    }

    // 개인 정보 취급 방침 페이지 URL 얻기
    public String GetPrivacyPolicyPageURL()
    {
        return mPrivacyPolicyPageURL;
    }

    // 오픈소스 라이센스 페이지 URL 얻기
    public String GetOpenSourceLicensePageURL()
    {
        return mOpenSourceLicensePageURL;
    }

    // FAQ , 사용방법 페이지 URL 얻기
    public String GetFAQNHelpPageURL()
    {
        return mFAQNHelpPageURL;
    }

    public String GetManualFileName()
    {
        return mManualFileName;
    }

    // 기본 로케일 얻기
    public String GetDefaultLocale()
    {
        return mDefaultLocale;
    }

    // 공지사항 상세 페이지 URL 얻기
    public String GetNoticeDetailPageURL(String noticeIdx)
    {
        return  mNoticeDetailPageURL + noticeIdx;
    }
}
