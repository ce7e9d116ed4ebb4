/*
 * Reacts to connectivity change broadcasts: once the device is connected, it refreshes the
 * logged-in user's info from the server and starts the essential background movie download.
 * onReceive stores the context in mContext, which the request and response handlers then use, so
 * they depend on onReceive having run first. The user info reply goes from the Retrofit callback
 * into ResponseGetUserInfo, which passes its content object to GlobalDefine.
 */
package net.nordalor.karaoke.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;

import java.util.HashMap;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConnectionReceiver extends BroadcastReceiver {
    private Context mContext;
    private Call<JsonObject> mRetrofitGetUserInfo;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (Utils.IsConnectedNetwork(context)) {
                // The user info refresh needs a login, but the download below starts on every
                // broadcast that finds the device connected.
                if (GlobalDefine.IsLogined()) {
                    RequestGetUserInfo(context, GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
                }
                GlobalDefine.StartDownloadEssentialBackgroundMovieFile(context);
            }
        }
    }

    private void RequestGetUserInfo(final Context context, String accountType, String userID, String userPwd) {
        final HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", userID);
        paramsMap.put("pw", userPwd);
        paramsMap.put("account_type", accountType);

        mRetrofitGetUserInfo = RetrofitClient.GetClient(mContext).create(RetrofitAPIService.class).GetUserInfo(paramsMap);
        mRetrofitGetUserInfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The pending call field is cleared after each reply or failure, and both
                // callbacks pass a result on only while it is still set.
                if (mRetrofitGetUserInfo != null) {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null ) {
                        ResponseGetUserInfo(jsonObject);
                    } else {
                        ResponseGetUserInfo(null);
                    }
                }
                mRetrofitGetUserInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitGetUserInfo != null && t != null) {
                    ResponseGetUserInfo(null);
                }
                mRetrofitGetUserInfo = null;
            }
        });
    }

    /**
     * A null result, from an empty body or a failure, changes nothing. Otherwise the content
     * object is passed on, and any exception from reading or applying it is printed rather than
     * thrown.
     */
    public void ResponseGetUserInfo(JsonObject result) {
        try {
            if (result != null) {
                JsonObject jsonObjectContent = result.getAsJsonObject("content");
                GlobalDefine.UpdateContentStateDefine(mContext, jsonObjectContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
