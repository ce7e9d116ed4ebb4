/*
 * Settings screen that shows the app version and the stored song database and thumbnail update
 * stamps, toggles score display, switches language with an app restart, and can force a fresh
 * download of the song database, the thumbnail archive or the optional background movies. Each
 * download starts from a confirm dialog whose positive button calls RequestInitInfo with a tag
 * string. The server's InitInfo JSON comes back to ResponseInitInfo, which uses that tag to build
 * a list of DownloadFileData and hands it to DownloadEssentialFile. The tag travels through the
 * mTag field. The in-flight call and the download task are held in fields so onDestroy and
 * onBackPressed can cancel them. While a request or download runs, a progress layout is shown; the
 * final callback, a cancel or an empty result dismisses it.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.DownloadFileData;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.ListDialog;
import net.nordalor.karaoke.util.Result;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Listens for clicks on its own setting rows; onClick tells them apart by view id.
 */
public class SettingActivity extends BaseActionBarActivity implements View.OnClickListener
{
    private final String TAG = "SettingActivity";

    private RelativeLayout mVersionLayout;
    private TextView mVersionTextView;
    private RelativeLayout mLatestDatabaseLayout;
    private TextView mLatestDatabaseTextView;
    private RelativeLayout mLatestThumbnailLayout;
    private TextView mLatestThumbnailTextView;
    private RelativeLayout mChangeLanguageLayout;
    private RelativeLayout mDownloadOptionalBackgroundMoviesLayout;
    private RelativeLayout mOpensourceLicenseLayout;
    private RelativeLayout mScoreLayout;
    private CheckBox mScoreCheckBox;
    private View mScoreDivider;

    /**
     * In-flight InitInfo request: it is set by RequestInitInfo and cleared by its callback or by
     * onDestroy. Both callbacks skip ResponseInitInfo when it is already null.
     */
    private Call<JsonObject> mRetrofitInitInfo;
    /**
     * Tag of the dialog that started the current request; onResponse passes it to
     * ResponseInitInfo, where it selects which JSON section is parsed and which toast follows.
     */
    private String mTag;

    /**
     * Running download started by DownloadEssentialFile; non-null means a download is in progress,
     * which onBackPressed uses to choose between cancelling it and leaving the screen.
     */
    private DownloadManager.DownloadEssentialFileTask mDownloadEssentialFileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // Runs before the lookups below because the views they find belong to the layout passed
        // here.
        Initialize(R.layout.activity_setting, R.id.toolbar_activity_setting, R.string.activity_setting_title);

        mVersionLayout = findViewById(R.id.layout_activity_setting_item_version);
        mVersionLayout.setOnClickListener(this);
        mVersionTextView = findViewById(R.id.text_activity_setting_item_version);

        mLatestDatabaseLayout = findViewById(R.id.layout_activity_setting_item_latest_database);
        // The database and thumbnail rows react to taps only in development server mode; otherwise
        // they only display the stored stamps.
        if (GlobalDefine.GetCurrentServerMode() == GlobalDefine.SERVER_TYPE_DEVELOPMENT)
        {
            mLatestDatabaseLayout.setOnClickListener(this);
        }
        mLatestDatabaseTextView = findViewById(R.id.text_activity_setting_item_latest_database);

        mLatestThumbnailLayout = findViewById(R.id.layout_activity_setting_item_latest_thumbnail);
        if (GlobalDefine.GetCurrentServerMode() == GlobalDefine.SERVER_TYPE_DEVELOPMENT)
        {
            mLatestThumbnailLayout.setOnClickListener(this);
        }
        mLatestThumbnailTextView = findViewById(R.id.text_activity_setting_item_latest_thumbnail);

        mChangeLanguageLayout = findViewById(R.id.layout_activity_setting_item_change_language);
        mChangeLanguageLayout.setOnClickListener(this);

        mDownloadOptionalBackgroundMoviesLayout = findViewById(R.id.layout_activity_setting_item_download_optional_background_movies);
        mDownloadOptionalBackgroundMoviesLayout.setOnClickListener(this);

        mOpensourceLicenseLayout = findViewById(R.id.layout_activity_setting_item_opensource_license);
        mOpensourceLicenseLayout.setOnClickListener(this);

        mScoreLayout = findViewById(R.id.layout_activity_setting_item_score);
        mScoreLayout.setOnClickListener(this);
        mScoreCheckBox = findViewById(R.id.check_activity_setting_item_score);
        mScoreDivider = findViewById(R.id.view_activity_setting_item_score_divider);

        // The score row and its divider are made visible here whatever the layout sets.
        mScoreLayout.setVisibility(View.VISIBLE);
        mScoreDivider.setVisibility(View.VISIBLE);

        // Stays null if the package lookup fails, and String.format then prints it as "null".
        String version = null;
        PackageManager pm = getPackageManager();

        try
        {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        mVersionTextView.setText(String.format(getString(R.string.activity_setting_app_version_message_detail), version));

        // Appending to "" turns a null stored date into the text "null", whose length is 4, so
        // substring(0, 8) throws and "-" is shown. A 14-character stamp such as 20230102030405
        // appears as 20230102_030405, and an empty one leaves the layout's text unchanged.
        String date = "";
        date += GlobalDefine.GetSongDBLatestUpdateDate(this);
        if (date != null && date.length() > 0)
        {
            try
            {
                mLatestDatabaseTextView.setText(date.substring(0, 8) + "_" + date.substring(8, 14));
            }
            catch (Exception e)
            {
                e.printStackTrace();

                mLatestDatabaseTextView.setText("-");
            }
        }

        // Same formatting for the thumbnail stamp: characters 0 to 7, an underscore, then
        // characters 8 to 13.
        date = "";
        date += GlobalDefine.GetThumbnailLatestUpdateDate(this);
        if (date != null && date.length() > 0)
        {
            try
            {
                mLatestThumbnailTextView.setText(date.substring(0, 8) + "_" + date.substring(8, 14));
            }
            catch (Exception e)
            {
                e.printStackTrace();

                mLatestThumbnailTextView.setText("-");
            }
        }

        // The checkbox mirrors the stored preference, and onClick keeps the two in step.
        mScoreCheckBox.setChecked(GlobalDefine.IsScoreDisplay(this));
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Detaches listeners and drops view references, then cancels any pending request and stops any
     * running download.
     */
    @Override
    protected void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        if (mVersionLayout != null)
        {
            mVersionLayout.setOnClickListener(null);
            mVersionLayout = null;
        }

        if (mVersionTextView != null)
        {
            mVersionTextView = null;
        }

        if (mLatestDatabaseLayout != null)
        {
            mLatestDatabaseLayout.setOnClickListener(null);
            mLatestDatabaseLayout = null;
        }

        if (mLatestDatabaseTextView != null)
        {
            mLatestDatabaseTextView = null;
        }

        if (mLatestThumbnailLayout != null)
        {
            mLatestThumbnailLayout.setOnClickListener(null);
            mLatestThumbnailLayout = null;
        }

        if (mLatestThumbnailTextView != null)
        {
            mLatestThumbnailTextView = null;
        }

        if (mChangeLanguageLayout != null)
        {
            mChangeLanguageLayout.setOnClickListener(null);
            mChangeLanguageLayout = null;
        }

        if (mDownloadOptionalBackgroundMoviesLayout != null)
        {
            mDownloadOptionalBackgroundMoviesLayout.setOnClickListener(null);
            mDownloadOptionalBackgroundMoviesLayout = null;
        }

        if (mOpensourceLicenseLayout != null)
        {
            mOpensourceLicenseLayout.setOnClickListener(null);
            mOpensourceLicenseLayout = null;
        }

        if (mScoreLayout != null)
        {
            mScoreLayout.setOnClickListener(null);
            mScoreLayout = null;
        }

        if (mScoreCheckBox != null)
        {
            mScoreCheckBox = null;
        }

        if (mScoreDivider != null)
        {
            mScoreDivider = null;
        }

        // Clearing the field matters as much as cancel: both callbacks check it and skip
        // ResponseInitInfo when it is null.
        if (mRetrofitInitInfo != null)
        {
            mRetrofitInitInfo.cancel();
            mRetrofitInitInfo = null;
        }

        // Stops an unfinished download started from this screen.
        if (mDownloadEssentialFileTask != null)
        {
            mDownloadEssentialFileTask.StopTask();
            mDownloadEssentialFileTask = null;
        }
    }

    /**
     * Back during a download cancels the download instead of leaving the screen. The task is
     * stopped and the progress layout removed. The essential background movie download, which
     * ResponseInitInfo stopped before starting this one, is then refreshed and restarted.
     */
    @Override
    public void onBackPressed()
    {
        if (mDownloadEssentialFileTask != null)
        {
            mDownloadEssentialFileTask.StopTask();
            mDownloadEssentialFileTask = null;
            DismissProgressLayout();
            ShowToastMessage(getString(R.string.toast_msg_cancel));
            GlobalDefine.RefreshEssentialBackgroundMovieFileList();
            GlobalDefine.StartDownloadEssentialBackgroundMovieFile(this);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Regenerates the device UUID each time saved state is restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        KaraokeDefine.GenerateDeviceUUID(this);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the id of the tapped row. The database and thumbnail cases are reachable
        // only when onCreate attached the listener in development mode.
        switch (view.getId())
        {
            case R.id.layout_activity_setting_item_version:
            {
                // Opens the version screen with the same slide animation pair used for the license
                // page.
                startActivity(new Intent(this, AppVersionActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            }
            case R.id.layout_activity_setting_item_latest_database:
            {
                ShowUpdateDialog(getString(R.string.activity_setting_latest_database_key));
                break;
            }
            case R.id.layout_activity_setting_item_latest_thumbnail:
            {
                ShowUpdateDialog(getString(R.string.activity_setting_latest_thumbnail_key));
                break;
            }
            case R.id.layout_activity_setting_item_change_language:
            {
                ShowChangeLanguageDialog();
                break;
            }
            case R.id.layout_activity_setting_item_download_optional_background_movies:
            {
                ShowDownloadOptionalMovieDialog();
                break;
            }
            case R.id.layout_activity_setting_item_opensource_license:
            {
                // The web view screen receives its title and page URL through these two extras.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("action_bar_title", getString(R.string.activity_setting_opensource_license_message));
                intent.putExtra("web_page_url", GlobalDefine.GetFeatures().GetOpenSourceLicensePageURL());
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
            }
            case R.id.layout_activity_setting_item_score:
            {
                // Both calls read the checkbox before it changes. If it is unchecked, the
                // preference is saved as true and the box is then checked, so the two stay equal.
                // Swapping these lines would store the opposite of what the box shows.
                GlobalDefine.SetScoreDisplay(this, !mScoreCheckBox.isChecked());
                mScoreCheckBox.setChecked(!mScoreCheckBox.isChecked());
                break;
            }
        }
    }

    /**
     * Asks for confirmation before forcing a song database or thumbnail re-download. The tag picks
     * the message and is passed unchanged to RequestInitInfo on yes, and a tag matching neither
     * key leaves the message unset. Exceptions while building or showing the dialog are only
     * logged.
     */
    public void ShowUpdateDialog(final String tag)
    {
        try
        {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);

            if (tag.equals(getString(R.string.activity_setting_latest_database_key)))
            {
                confirmDialog.SetMessage(getString(R.string.dialog_msg_force_update_song_db_file));
            }
            else if (tag.equals(getString(R.string.activity_setting_latest_thumbnail_key)))
            {
                confirmDialog.SetMessage(getString(R.string.dialog_msg_force_update_thumbnail_file));
            }

            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));

            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener()
            {
                @Override
                public void OnPositiveClick()
                {
                    // Starts the request before dismissing; the tag is final so this listener can
                    // capture it.
                    RequestInitInfo(tag);

                    confirmDialog.dismiss();
                }

                @Override
                public void OnNegativeClick()
                {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists the selectable languages; Korean appears only in development server mode, and the
     * single button just closes the list.
     */
    public void ShowChangeLanguageDialog()
    {
        final ListDialog listDialog = new ListDialog(this);

        listDialog.SetTitle(getString(R.string.dialog_list_title_change_language));
        listDialog.SetPositiveButtonText(getString(R.string.dialog_btn_cancel));

        ArrayList languageArrayList = new ArrayList<>();
        languageArrayList.add(getString(R.string.dialog_list_language_thai));
        languageArrayList.add(getString(R.string.dialog_list_language_english));
        if (GlobalDefine.GetCurrentServerMode() == GlobalDefine.SERVER_TYPE_DEVELOPMENT)
        {
            languageArrayList.add(getString(R.string.dialog_list_language_korean));
        }

        listDialog.SetListDialog(languageArrayList, new ListDialog.OnListItemClickListener()
        {
            @Override
            public void OnListItemClick(int position)
            {
                // Maps the tapped label back to a locale code by comparing it with the same string
                // resources used to build the list: Thai gives th, English gives en-US, Korean
                // gives ko.
                String item = (String) listDialog.GetItem(position);
                String language = GlobalDefine.GetUseLanguage(getApplicationContext());

                if (item != null && item.length() > 0)
                {
                    String selectedLanguage = "";

                    if (item.equals(getResources().getString(R.string.dialog_list_language_thai)))
                    {
                        selectedLanguage = "th";
                    }
                    else if (item.equals(getResources().getString(R.string.dialog_list_language_english)))
                    {
                        selectedLanguage = "en-US";
                    }
                    else if (item.equals(getResources().getString(R.string.dialog_list_language_korean)))
                    {
                        selectedLanguage = "ko";
                    }

                    // Only a language different from the stored one opens the restart dialog;
                    // picking the current language just closes the list. A label matching none of
                    // the three leaves selectedLanguage empty, which still differs from a stored
                    // code.
                    if (!language.equals(selectedLanguage))
                    {
                        ShowChangeLanguageAndRestartAppDialog(selectedLanguage);
                    }
                }

                // The list closes in every case, including when the restart dialog has just been
                // opened.
                listDialog.dismiss();
            }
        });

        listDialog.SetOnListButtonClickListener(new ListDialog.OnListButtonClickListener()
        {
            @Override
            public void OnPositiveClick()
            {
                listDialog.dismiss();
            }
        });

        listDialog.show();
    }

    /**
     * Confirms before fetching the list of optional background movies; yes sends the
     * optional-movies key as the request tag.
     */
    public void ShowDownloadOptionalMovieDialog()
    {
        try
        {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);

            confirmDialog.SetMessage(getString(R.string.dialog_msg_download_optional_background_movies));
            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));

            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener()
            {
                @Override
                public void OnPositiveClick()
                {
                    RequestInitInfo(getString(R.string.activity_setting_download_optional_background_movies_key));

                    confirmDialog.dismiss();
                }

                @Override
                public void OnNegativeClick()
                {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * On yes the locale is applied, saved and the application restarted, in that order, so the
     * stored value is already in place for the restart; the dialog is not dismissed on that path.
     * No just closes the dialog.
     */
    public void ShowChangeLanguageAndRestartAppDialog(String language)
    {
        try
        {
            final String locale = language;

            final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);

            confirmDialog.SetMessage(getString(R.string.dialog_request_change_language_and_restart_app));
            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));

            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener()
            {
                @Override
                public void OnPositiveClick()
                {
                    Utils.ChangeLanguage(getApplicationContext(), locale);
                    GlobalDefine.SetUseLanguage(getApplicationContext(), locale);
                    GlobalDefine.RestartApplication(getApplicationContext());
                }

                @Override
                public void OnNegativeClick()
                {
                    confirmDialog.dismiss();
                }
            });

            confirmDialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress layout and sends the InitInfo request asynchronously, routing the answer
     * to ResponseInitInfo with the tag held in mTag. Retrofit on Android delivers callbacks on the
     * main thread, so mTag, assigned just after enqueue, is already set when onResponse reads it.
     */
    public void RequestInitInfo(String tag)
    {
        ShowProgressLayout();

        mRetrofitInitInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).InitInfo("Phone", "v2");
        mRetrofitInitInfo.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                // A null field means onDestroy cancelled the call, and nothing is handled. A
                // missing body is passed on as null, which ResponseInitInfo reports as no server
                // response.
                if (mRetrofitInitInfo != null)
                {
                    JsonObject jsonObject = response.body();
                    if (jsonObject != null)
                    {
                        ResponseInitInfo(mTag, response.body());
                    }
                    else
                    {
                        ResponseInitInfo(mTag, null);
                    }
                }

                mRetrofitInitInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
                // Failure passes a null tag, so ResponseInitInfo skips parsing and shows the
                // no-response toast. A cancel from onDestroy lands here after the field was
                // cleared and is ignored.
                if (mRetrofitInitInfo != null && t != null)
                {
                    ResponseInitInfo(null, null);
                }

                mRetrofitInitInfo = null;
            }
        });

        mTag = tag;
    }

    /**
     * Turns the InitInfo JSON into a list of files to download, chosen by tag: db_info gives one
     * database file, thumbnail_info one thumbnail archive and movie_info zero or more movie files.
     * A non-empty list starts the download, and an empty list dismisses the progress layout with a
     * toast. A null tag must come with a null response, as onFailure passes, because tag.equals is
     * reached only when jsonResponse is non-null.
     */
    public void ResponseInitInfo(String tag, JsonObject jsonResponse)
    {
        ArrayList<DownloadFileData> downloadFileDataArrayList = new ArrayList<>();

        if (jsonResponse != null)
        {
            if (tag.equals(getString(R.string.activity_setting_latest_database_key)))
            {
                try
                {
                    JsonObject jsonSongFile = jsonResponse.getAsJsonObject("db_info");
                    // db_regdate is read before the server-type check, so a missing field throws
                    // into the catch even when server type 2 replaces the values below.
                    long regDate = jsonSongFile.get("db_regdate").getAsLong();
                    String url = "";
                    String name = "";

                    // With server type 2, a fixed path, name and regDate replace the server's
                    // db_url, db_name and db_regdate.
                    if (GlobalDefine.GetServerType(this) == 2)
                    {
                        url = GlobalDefine.GetFeatures().GetFileServerURL() + "SongDB/songs_200519_160600.db";
                        name = "songs_200519_160600.db";
                        regDate = 20221231235959L;
                    }
                    else
                    {
                        url = GlobalDefine.GetFeatures().GetFileServerURL() + jsonSongFile.get("db_url").getAsString();
                        name = jsonSongFile.get("db_name").getAsString();
                    }

                    // The database file goes to the database directory, and its regDate travels
                    // with it to the download manager.
                    DownloadFileData downloadFileData = new DownloadFileData(url, GlobalDefine.GetDatabaseDirectory(this), name, regDate);

                    downloadFileDataArrayList.add(downloadFileData);
                }
                catch (Exception e)
                {
                    // A parse failure leaves the list empty, so the code after these branches also
                    // shows the no-response toast.
                    e.printStackTrace();
                    DismissProgressLayout();
                }
            }
            else if (tag.equals(getString(R.string.activity_setting_latest_thumbnail_key)))
            {
                try
                {
                    JsonObject jsonThumbnailFile = jsonResponse.getAsJsonObject("thumbnail_info");
                    long regDate = jsonThumbnailFile.get("thumbnail_regdate").getAsLong();
                    String url = "";
                    String name = "";

                    // Same substitution as for the database when the server type is 2.
                    if (GlobalDefine.GetServerType(this) == 2)
                    {
                        url = GlobalDefine.GetFeatures().GetFileServerURL() + "Thumbnail/thumbnail_221231_235959.zip";
                        name = "thumbnail_221231_235959.zip";
                        regDate = 20221231235959L;
                    }
                    else
                    {
                        url = GlobalDefine.GetFeatures().GetFileServerURL() + jsonThumbnailFile.get("thumbnail_url").getAsString();
                        name = jsonThumbnailFile.get("thumbnail_name").getAsString();
                    }

                    // The thumbnail entry gets an empty directory, unlike the database and movie
                    // entries.
                    DownloadFileData downloadFileData = new DownloadFileData(url, "", name, regDate);

                    downloadFileDataArrayList.add(downloadFileData);
                }
                catch (Exception e)
                {
                    // Progress is not dismissed here; the empty-list branch below does that.
                    e.printStackTrace();
                }
            }
            else if (tag.equals(getString(R.string.activity_setting_download_optional_background_movies_key)))
            {
                try
                {
                    // Every movie_info entry is read, but only some are queued.
                    JsonArray jsonMovieArray = jsonResponse.getAsJsonArray("movie_info");
                    if (jsonMovieArray != null && jsonMovieArray.size() > 0)
                    {
                        int count = jsonMovieArray.size();

                        for (int i = 0; i < count; i++)
                        {
                            JsonObject jsonMovie = jsonMovieArray.get(i).getAsJsonObject();
                            String name = jsonMovie.get("movie_name").getAsString();
                            String url = "";
                            url = GlobalDefine.GetFeatures().GetFileServerURL() + jsonMovie.get("movie_url").getAsString();
                            long regDate = jsonMovie.get("movie_regdate").getAsLong();

                            // An entry is queued only if the movie directory has no file of that
                            // name yet and the name is non-empty and ends with dat. For example,
                            // a.dat already on disk is skipped, and b.mp4 is never queued.
                            if (!new File(GlobalDefine.GetMovieDirectory(this) + File.separator + name).exists() && (name != null && name.length() > 0) && name.endsWith("dat"))
                            {
                                downloadFileDataArrayList.add(new DownloadFileData(url, GlobalDefine.GetMovieDirectory(this), name, regDate));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // A malformed entry stops the loop, but entries queued before it are still
                    // downloaded.
                    e.printStackTrace();
                    DismissProgressLayout();
                }
            }
        }

        if (downloadFileDataArrayList.size() > 0)
        {
            // The essential background movie download is stopped before this one starts;
            // onBackPressed restarts it if the user cancels.
            GlobalDefine.StopDownloadEssentialBackgroundMovieFile(this);

            DownloadEssentialFile(tag, downloadFileDataArrayList);
        }
        else if (tag != null)
        {
            // An empty optional-movie list from a valid response means nothing needs fetching
            // (none missing, or none named with dat), so the same toast as a finished movie
            // download is shown.
            if (jsonResponse != null && tag.equals(getString(R.string.activity_setting_download_optional_background_movies_key)))
            {
                ShowToastMessage(getString(R.string.toast_msg_download_optional_background_movies));
                DismissProgressLayout();
            }
            else
            {
                ShowToastMessage(getString(R.string.dialog_msg_not_response_from_server));
                DismissProgressLayout();
            }
        }
        else
        {
            // Reached from onFailure, where the tag is null.
            ShowToastMessage(getString(R.string.dialog_msg_not_response_from_server));
            DismissProgressLayout();
        }
    }

    /**
     * Starts the download manager on the list and keeps its task so back and onDestroy can stop
     * it. The result callback refreshes the shown stamp for the database or thumbnail case and
     * shows a toast chosen by tag. Progress appears as a percentage, so 42 is shown as 42%.
     */
    private void DownloadEssentialFile(final String tag, ArrayList<DownloadFileData> downloadFileDataArrayList)
    {
        if (downloadFileDataArrayList != null && downloadFileDataArrayList.size() > 0)
        {
            mDownloadEssentialFileTask = DownloadManager.DownloadEssentialFile(this, downloadFileDataArrayList, new DownloadManager.OnDownloadEssentialFileListener()
            {
                @Override
                public void OnDownloadEssentialFileResult(Result result)
                {
                    // A null result skips the refresh and toast, but the task is still cleared and
                    // the progress layout dismissed below.
                    if (result != null)
                    {
                        if (tag.equals(getString(R.string.activity_setting_latest_database_key)))
                        {
                            // Rereads the stamp the download just stored and formats it as
                            // onCreate does.
                            String date = "";
                            date += GlobalDefine.GetSongDBLatestUpdateDate(getApplicationContext());
                            if (date != null && date.length() > 0)
                            {
                                // A stored date shorter than 14 characters is shown as "-".
                                try
                                {
                                    mLatestDatabaseTextView.setText(date.substring(0, 8) + "_" + date.substring(8, 14));
                                }
                                catch (Exception e)
                                {
                                    mLatestDatabaseTextView.setText("-");
                                }
                            }

                            ShowToastMessage(getString(R.string.toast_msg_force_update_song_db_file));
                        }
                        else if (tag.equals(getString(R.string.activity_setting_latest_thumbnail_key)))
                        {
                            // Same refresh for the thumbnail stamp.
                            String date = "";
                            date += GlobalDefine.GetThumbnailLatestUpdateDate(getApplicationContext());
                            if (date != null && date.length() > 0)
                            {
                                try
                                {
                                    mLatestThumbnailTextView.setText(date.substring(0, 8) + "_" + date.substring(8, 14));
                                }
                                catch (Exception e)
                                {
                                    mLatestThumbnailTextView.setText("-");
                                }
                            }

                            ShowToastMessage(getString(R.string.toast_msg_force_update_thumbnail_file));
                        }
                        else if (tag.equals(getString(R.string.activity_setting_download_optional_background_movies_key)))
                        {
                            ShowToastMessage(getString(R.string.toast_msg_download_optional_background_movies));
                        }
                    }

                    // Clearing the task restores normal back behaviour for the next press.
                    mDownloadEssentialFileTask = null;
                    DismissProgressLayout();
                }

                @Override
                public void OnDownloadEssentialFileProgress(int progress)
                {
                    SetProgressMessage(progress + "%");
                }
            });
        }
    }
}
