package net.nordalor.karaoke.network.retrofit;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface RetrofitAPIService {
	//맨처음 들어갈때 api 요청
	@GET("api/getInitInfo")
	Call<JsonObject> InitInfo(@Query("movie_type") String movie_type, @Query("db_version") String db_version);

	// 사용자 정보 요청 (POST)
	@FormUrlEncoded
	@POST("api/getUserInfo")
	Call<JsonObject> GetUserInfo(@FieldMap HashMap<String, String> params);

	//tv app 최근 버전 확인
	@GET("api/appVersion")
	Call<JsonObject> AppVersion(@Query("os") String os, @Query("package_name") String package_name);

	/**
	 * 앱 사용제한 API 콜
	 */
	@GET("api/limitAppUse")
	Call<JsonObject> LimitAppUse(@Query("os") String os, @Query("package_name") String package_name);

	//전체 공지사항 리스트
	@GET("api/noticelist")
	Call<JsonObject> NoticeList(@Query("start") int start, @Query("count") int count, @Query("orderby") String orderby);

	// 노래파일 사이즈 가져오기 (POST)
	@FormUrlEncoded
	@POST("api/getSongFileSize")
	Call<JsonObject> GetSongFileSize(@FieldMap HashMap<String, String> params);

	// 최신 노래 리스트
	@GET("api/newlist")
	Call<JsonObject> NewList(@Query("start") int start, @Query("count") int count);

	//재생통계 POST
	@FormUrlEncoded
	@POST("api/playStatistics")
	Call<JsonObject> StatisticsPlay(@FieldMap HashMap<String, String> params);

	// 팝업 정보 (POST)
	@FormUrlEncoded
	@POST("api/popupinfo")
	Call<JsonObject> PopupInfo(@FieldMap HashMap<String, String> params);

	// 결제 리스트 (POST)
	@FormUrlEncoded
	@POST("api/paymentlist")
	Call<JsonObject> PaymentList(@FieldMap HashMap<String, String> params);

	// 전체(결제 완료 영역) 결제 리스트 (GET)
	@GET("api/allpaymentlist")
	Call<JsonObject> GetAllPaymentList();

	// 탑 리스트
	@GET("api/toplist")
	Call<JsonObject> TopList(@Query("start") int start, @Query("count") int count, @Query("type") String type);

	//자체앱 로그인 api post
	@FormUrlEncoded
	@POST("api/login")
	Call<JsonObject> Login(@FieldMap HashMap<String, String> params);

	//자체앱 회원가입  POST
	@FormUrlEncoded
	@POST("api/join")
	Call<JsonObject> Join(@FieldMap HashMap<String, String> params);

	//이메일 중복 체크 GET
	@GET("api/checkReduplicationEmail")
	Call<JsonObject> CheckReduplicationEmail(@Query("email") String email);

	//비밀번호 변경 POST
	@FormUrlEncoded
	@POST("api/changePassword")
	Call<JsonObject> ChangePassword(@FieldMap HashMap<String, String> params);

	//비밀번호 찾기 - 휴대폰 인증 POST
	@FormUrlEncoded
	@POST("api/findPasswordPhone")
	Call<JsonObject> FindPasswordPhone(@FieldMap HashMap<String, String> params);

	//회원가입 - 사용자ID  중복 체크 GET
	@GET("api/checkReduplicationId")
	Call<JsonObject> CheckReduplicationId(@Query("id") String id);

	//회원탈퇴 - 회원 탈퇴 POST
	@FormUrlEncoded
	@POST("api/withdrawal")
	Call<JsonObject> WithDrawal(@FieldMap HashMap<String, String> params);

	//회원 정보 수정 POST
	@FormUrlEncoded
	@POST("api/modifyUserInfo")
	Call<JsonObject> ModifyUserInfo(@FieldMap HashMap<String, String> params);

	//참여 코드 확인 POST
	@FormUrlEncoded
	@POST("api/checkJoinCode")
	Call<JsonObject> CheckJoinCode(@FieldMap HashMap<String, String> params);

	//연결 정보 조회 POST
	@FormUrlEncoded
	@POST("api/getConnection")
	Call<JsonObject> GetConnection(@FieldMap HashMap<String, String> params);

	//연결 정보 변경 POST
	@FormUrlEncoded
	@POST("api/changeConnection")
	Call<JsonObject> ChangeConnection(@FieldMap HashMap<String, String> params);

	//기기 등록 정보 조회 POST
	@FormUrlEncoded
	@POST("api/getDeviceRegist")
	Call<JsonObject> GetDeviceRegist(@FieldMap HashMap<String, String> params);

	//기기 등록 정보 변경 POST
	@FormUrlEncoded
	@POST("api/changeDeviceRegist")
	Call<JsonObject> ChangeDeviceRegist(@FieldMap HashMap<String, String> params);

	//참여 코드 생성 POST
	@FormUrlEncoded
	@POST("api/generateJoinCode")
	Call<JsonObject> GenerateJoinCode(@FieldMap HashMap<String, String> params);

	//금지곡 정보 받아오기 GET
	@GET("api/getBanSongInfo")
	Call<JsonObject> GetBanSongInfo(@Query("song") String song);

	//OTT 녹음 파일 리스트 받아오기 GET
	@GET("api/getOttRecordingFiles")
	Call<JsonObject> OttRecordingFiles(@Query("start") int start, @Query("count") int count, @Query("client_id") String client_id, @Query("device_uuid") String device_uuid, @Query("remove_filename") String remove_filename);

	//결제 - 결제 정보 생성 POST
	@FormUrlEncoded
	@POST("payment/getPayment")
	Call<JsonObject> GetPayment(@FieldMap HashMap<String, String> params);

	//결제 - 결제 결과 및 이력 전송 POST
	@FormUrlEncoded
	@POST("payment/paymentResult")
	Call<JsonObject> PaymentResult(@FieldMap HashMap<String, String> params);

	//결제 - 쿠폰 사용 POST
	@FormUrlEncoded
	@POST("api/useCoupon")
	Call<JsonObject> UseCoupon(@FieldMap HashMap<String, String> params);

	//루비 업데이트
	@GET("api/updateRuby")
	Call<JsonObject> BattleUpdateRuby(@Query("os") String os,
									  @Query("account") String account
									, @Query("updateRuby") String updateRuby
			                    		, @Query("updateType") String updateType
									, @Query("updateDate") String updateDate);
	//배틀 유저정보 가져오기
	@GET("api/getBattleUserInfo")
	Call<JsonObject> GetBattleUserInfo(@Query("os") String os, @Query("account") String account);

	//배틀 결과 업로드
	@FormUrlEncoded
	@POST("api/battleResultUpload")
	Call<JsonObject> BattleResultUpload(@FieldMap HashMap<String, String> params);

	//배틀곡 노트 리스트 가져오기
	@GET("api/battleNoteList")
	Call<JsonObject> GetBattleNoteList(@Query("songNum") String songNum);
}
