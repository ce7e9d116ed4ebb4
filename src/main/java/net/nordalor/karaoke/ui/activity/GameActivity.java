/*
 * Runs the game home screen: a pager of four song-list tabs, a header showing nickname, level,
 * ruby and kcoin counts, store, mailbox and setting dialogs, a popup carousel fed by the server,
 * and rewarded ads when rubies run out. Counts and item stocks live in GlobalDefine; this activity
 * reads them, changes them on purchases and refreshes the labels. Rubies refill one per 30 minutes
 * up to 5 through a RubyRemainTimer. The timer's leftover and the leave time are saved on leaving,
 * so GetRemainTime can credit the time spent away. Fragments and dialogs reach back through the
 * listener interfaces it implements.
 */
package net.nordalor.karaoke.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import me.relex.circleindicator.CircleIndicator;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BannerData;
import net.nordalor.karaoke.data.BattleItemData;
import net.nordalor.karaoke.data.PopupData;
import net.nordalor.karaoke.data.PopupPaymentData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.ConnectionReceiver;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.adapter.PopupPagerAdapter;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.EditTextDialog;
import net.nordalor.karaoke.ui.dialog.HaveItemDialog;
import net.nordalor.karaoke.ui.dialog.ItemStoreDialog;
import net.nordalor.karaoke.ui.dialog.KcoinStoreDialog;
import net.nordalor.karaoke.ui.dialog.LackDialog;
import net.nordalor.karaoke.ui.dialog.MailboxDialog;
import net.nordalor.karaoke.ui.dialog.RubyStoreDialog;
import net.nordalor.karaoke.ui.dialog.SettingDialog;
import net.nordalor.karaoke.ui.fragment.BattleSongListFragment;
import net.nordalor.karaoke.ui.fragment.PopupFragment;
import net.nordalor.karaoke.ui.view.CustomViewPager;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Each listener method below either re-reads a count from GlobalDefine into a header label, opens
 * another dialog, or drives the progress overlay, ruby countdown or rewarded ad that the tab
 * fragments and store dialogs ask for.
 */
public class GameActivity extends AppCompatActivity implements PopupFragment.OnPopupFragmentListener, BattleSongListFragment.OnListRefreshListener, BattleSongListFragment.OnProgressListener, View.OnClickListener, RubyStoreDialog.RubyStoreListener, KcoinStoreDialog.KcoinStoreListener, ItemStoreDialog.ItemStoreListener, SettingDialog.SettingDialogListener, MailboxDialog.MailBoxListener, LackDialog.LackDialogListener, BattleSongListFragment.OnStartBattleListener,  BattleSongListFragment.OnBattleItemListener,  BattleSongListFragment.OnLackListener{

    private final String TAG = "GameActivity";
    private Toolbar mToolBar;
    private RelativeLayout mLootLayout;
    private CustomViewPager mViewPager;

    private RelativeLayout mTabBattleLayout;
    private ImageView mTabBattleImageView;
    private TextView mTabBattleTextView;

    private RelativeLayout mTabSingleLayout;
    private ImageView mTabSingleImageView;
    private TextView mTabSingleTextView;

    private RelativeLayout mTabRankingLayout;
    private ImageView mTabRankingImageView;
    private TextView mTabRankingTextView;

    private RelativeLayout mTabStoreLayout;
    private ImageView mTabStoreImageView;
    private TextView mTabStoreTextView;

    private HomePagerAdapter mHomePagerAdapter;

    private ViewPager mPopupViewPager;
    private CircleIndicator mPopupIndicator;
    private PopupPagerAdapter mPopupPagerAdapter;
    private TextView mPopupExpirationDateTextView;
    /**
     * Gates RequestPopupInfo in onResume. RequestPopupInfo clears it as soon as it queues the
     * request. A RESULT_OK for request 2000 or OnPopupClose(true) sets it again, and request 3000
     * clears it.
     */
    private boolean mNeedShowPopup = true;
    private RelativeLayout mPopupLayout;
    private Button mPopupNotShowButton;
    private Button mPopupCloseButton;

    private RelativeLayout mProgressLayout;
    private ProgressCircleView mProgressCircleView;

    private Toast mCommonToast;
    private SpeechRecognizer mRecognizer;
    private ConfirmDialog mConfirmDialog;
    private EditTextDialog mInputNumberTextDialog;

    /**
     * Each Retrofit call field is non-null only while its request is in flight. Each callback
     * tests its field, then nulls it. onDestroy cancels and nulls the login and popup calls, so
     * callbacks arriving after that skip their handlers.
     */
    private Call<JsonObject> mRetrofitLogin;
    private Call<JsonObject> mRetrofitPopupInfo;
    private Call<JsonObject> mRetrofitBattleUserInfo;

    private ConnectionReceiver mConnectionReceiver;
    /**
     * Index of the tab last chosen. It is set together with the pager position in onClick,
     * onCreate and onRestoreInstanceState, and is used to fetch the matching fragment.
     */
    private int mSelectedIndex;

    private ImageView mFlbEZOK;

    private TextView mTvNickName;
    private TextView mTvMyLevel;
    private TextView mTvRubyCount;
    private TextView mTvKcoinCount;
    private TextView mTvRubyRemainTIme;
    private ImageView mIvRubyplus;
    private ImageView mIvKcoinPlus;
    private ImageView mIvSearch;
    private ImageView mIvMailbox;
    private ImageView mIvItem;
    private RelativeLayout mLayoutRubyStore;
    private RelativeLayout mLayoutKcoinStore;
    private RelativeLayout mLayoutSettingInfo;
    /**
     * Refill period for one ruby: 1000*60*30 = 1,800,000 ms, which is 30 minutes. It is also the
     * length of the fresh countdown that starts whenever the count drops from full.
     */
    private final int RUBY_REMAIN_DOWN_TIMER_START_TIME = 1000*60*30;
    /**
     * Only one countdown exists at a time, because initRemainTimer cancels the old one before
     * building a new one. The field is null after the floating button or onDestroy cancels it, and
     * onResume uses that null to rebuild the timer from the saved values.
     */
    private RubyRemainTimer mRubyRemainTimer;
    /**
     * Milliseconds left in the current countdown, refreshed on every one-second tick. It is saved
     * with the leave time so the next GetRemainTime can subtract the time spent away.
     */
    private long mRubyRemainTime;

    private ItemStoreDialog mItemStoreDialog;
    private RubyStoreDialog mRubyStoreDialog;
    private KcoinStoreDialog mKcoinStoreDialog;
    private SettingDialog mSettingDialog;
    private MailboxDialog mMailboxDialog;
    private LackDialog mLackDialog;
    private HaveItemDialog mHaveItemDialog;
    /**
     * Created and loaded in OnLackOfRuby. OnShowAds relies on it existing whenever
     * isAvailableAdsPlay is false.
     */
    private RewardedAd mRewardedAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // The stored language is applied before setContentView so the layout inflates with that
        // locale. The value "default" keeps the system locale.
        String defaultLanguage = GlobalDefine.GetUseLanguage(this);
        if (!defaultLanguage.equals("default")) {
            Utils.ChangeLanguage(this, defaultLanguage);
        }

        setContentView(R.layout.activity_game);

        Intent intent = getIntent();
        // Acted on only when no session is active but saved credentials remain; in that case the
        // user is logged out and the saved data erased.
        boolean forceLogout = intent.getBooleanExtra("check_device_list", false);

        // Starts from an empty global play list; onDestroy clears it again on the way out.
        GlobalDefine.ClearPlayList();
        mLootLayout = findViewById(R.id.root_layout_game);

        mTabBattleLayout = findViewById(R.id.layout_activity_game_tab_battle);
        mTabBattleLayout.setOnClickListener(this);
        mTabBattleImageView = findViewById(R.id.img_activity_game_tab_battle);
        mTabBattleTextView = findViewById(R.id.text_activity_game_tab_battle);

        mTabSingleLayout = findViewById(R.id.layout_activity_game_tab_single);
        mTabSingleLayout.setOnClickListener(this);
        mTabSingleImageView = findViewById(R.id.img_activity_game_tab_single);
        mTabSingleTextView = findViewById(R.id.text_activity_game_tab_single);

        mTabRankingLayout = findViewById(R.id.layout_activity_game_tab_ranking);
        mTabRankingLayout.setOnClickListener(this);
        mTabRankingImageView = findViewById(R.id.img_activity_game_tab_ranking);
        mTabRankingTextView = findViewById(R.id.text_activity_game_tab_ranking);

        mTabStoreLayout = findViewById(R.id.layout_activity_game_tab_store);
        mTabStoreLayout.setOnClickListener(this);
        mTabStoreImageView = findViewById(R.id.img_activity_game_tab_store);
        mTabStoreTextView = findViewById(R.id.text_activity_game_tab_store);

        mViewPager = findViewById(R.id.view_pager_activity_home);
        // With four pages and a limit of 4, every tab fragment stays alive, so HomePagerAdapter's
        // slot array stays filled once each page is built. sendFinishAds relies on that to reach
        // any tab.
        mViewPager.setOffscreenPageLimit(4);

        mProgressLayout = findViewById(R.id.layout_full_progress);
        mProgressLayout.setVisibility(View.GONE);
        // Returning true consumes every touch, so nothing beneath the full-screen progress layer
        // can be tapped while it is visible.
        mProgressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mProgressCircleView = findViewById(R.id.progress_circle_view);

        // Tab 0 starts selected. Its checked drawable and text colour are set by hand here,
        // because onClick does not run at start.
        mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mHomePagerAdapter);
        mViewPager.setCurrentItem(0);
        mSelectedIndex = 0;

        mTabBattleImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_checked);
        mTabBattleTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_top_text_color));

        // A live session gets a status toast. Without one, saved credentials plus the force flag
        // trigger a logout, erase the saved data and show an explanatory toast.
        if (GlobalDefine.IsLogined() == true) {
            ShowLoginAndContentStateToast();
        }
        else {
            if (GlobalDefine.HasSavedLoginData(this) == true && forceLogout == true) {
                GlobalDefine.SetLogout(getApplicationContext());
                GlobalDefine.ClearSavedLoginData(this);
                ShowToastMessage(R.string.toast_msg_force_logout_by_delete_regist_device);
            }
        }

        // Listens for connectivity changes for the activity's whole life. onDestroy unregisters
        // it, so the two calls must stay paired.
        mConnectionReceiver = new ConnectionReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectionReceiver, intentFilter);

        // Song-number dialog. The positive button looks the typed number up in the local song
        // database and opens SongPlayActivity with that song queued first.
        mInputNumberTextDialog = new EditTextDialog(this, 2);
        mInputNumberTextDialog.SetTitle("Input Number");
        mInputNumberTextDialog.SetInputType(InputType.TYPE_CLASS_NUMBER);
        mInputNumberTextDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
        mInputNumberTextDialog.SetNegativeButtonText(getString(R.string.dialog_btn_cancel));
        mInputNumberTextDialog.SetEditTextButtonListener(new EditTextDialog.OnEditTextButtonClickListener() {
            @Override
            public void OnPositiveClick() {

                try {
                    // throws if the input is not a number
                    Integer.parseInt(mInputNumberTextDialog.GetString());
                    // A number with no matching song shows a long toast naming it. A match is
                    // placed at the front of the play list with AddProrityPlayList(0, ...).
                    SongInfo songInfo = KaraokeSongDBHelper.getInstance(getApplicationContext()).GetSong(getApplicationContext(), 2, mInputNumberTextDialog.GetString());
                    if (songInfo != null) {
                        GlobalDefine.AddProrityPlayList(0, songInfo);
                        Intent tempIntent = new Intent(GameActivity.this, SongPlayActivity.class);
                        tempIntent.putExtra("change_connection", true);
                        // The request code carries the login state, so onActivityResult can route
                        // a RESULT_OK. 3002 (logged in) opens TicketActivity to buy a ticket, and
                        // 3001 (logged out) opens LoginActivity.
                        if (GlobalDefine.IsLogined() == true) {
                            GameActivity.this.startActivityForResult(tempIntent, 3002);
                        }
                        else {
                            GameActivity.this.startActivityForResult(tempIntent, 3001);
                        }
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Not exist songNumber : " + mInputNumberTextDialog.GetString(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after a success, a missing song and a caught exception alike, so the
                // typed text is always cleared before the dialog closes.
                mInputNumberTextDialog.SetString("");
                mInputNumberTextDialog.dismiss();
            }

            @Override
            public void OnNegativeClick() {
                mInputNumberTextDialog.SetString("");
                mInputNumberTextDialog.dismiss();
            }

        });

        mPopupLayout = findViewById(R.id.layout_activity_home_popup_main);

        mPopupViewPager = findViewById(R.id.viewpager_activity_home_popup);
        mPopupViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Picks the page covering more than half the view. Below an offset of 0.5 the
                // current position stays; otherwise the next page is used, clamped to the last
                // one. Example with 3 pages: position 1 at 0.7 gives 2; position 2 at 0.6 gives 3,
                // which is not below 3, so it stays 2.
                if (positionOffset < 0.5) {
                } else {
                    if(position + 1 < mPopupPagerAdapter.getCount()) {
                        position = position + 1;
                    }
                    else {
                        position = mPopupPagerAdapter.getCount() - 1;
                    }
                }

                PopupData popupData = mPopupPagerAdapter.GetPopupData(position);
                // Only "single_promotion" popups that carry payment data show a validity range,
                // formatted from its start and end times into the expiration string. Every other
                // page blanks the label.
                if (popupData.GetType().equals("single_promotion")) {
                    PopupPaymentData paymentData = popupData.GetPaymentData();
                    if (paymentData != null && mPopupExpirationDateTextView != null) {
                        mPopupExpirationDateTextView.setText(String.format(getString(R.string.activity_home_popup_expiration_date), paymentData.GetExpirationDateStartTime(), paymentData.GetExpirationDateEndTime()));
                    } else {
                        mPopupExpirationDateTextView.setText("");
                    }
                } else {
                    mPopupExpirationDateTextView.setText("");
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Same label rule as onPageScrolled, applied once a page has settled.
                PopupData popupData = mPopupPagerAdapter.GetPopupData(position);
                if (popupData.GetType().equals("single_promotion")) {
                    PopupPaymentData paymentData = popupData.GetPaymentData();
                    if (paymentData != null) {
                        mPopupExpirationDateTextView.setText(String.format(getString(R.string.activity_home_popup_expiration_date), paymentData.GetExpirationDateStartTime(), paymentData.GetExpirationDateEndTime()));
                    } else {
                        mPopupExpirationDateTextView.setText("");
                    }
                } else {
                    mPopupExpirationDateTextView.setText("");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The page listener above reads mPopupPagerAdapter only when events fire, which happens
        // after this adapter is attached.
        mPopupPagerAdapter = new PopupPagerAdapter(this,getSupportFragmentManager());
        mPopupViewPager.setAdapter(mPopupPagerAdapter);
        mPopupIndicator = findViewById(R.id.layout_activity_home_popup_indicator);
        mPopupIndicator.setViewPager(mPopupViewPager);

        mPopupExpirationDateTextView = findViewById(R.id.text_activity_home_popup_expiration_date);

        mPopupNotShowButton = findViewById(R.id.btn_activity_home_popup_not_show);
        mPopupNotShowButton.setOnClickListener(this);

        mPopupCloseButton = findViewById(R.id.btn_activity_home_popup_close);
        mPopupCloseButton.setOnClickListener(this);

        // Compares the installed version with the server version values held in GlobalDefine and
        // may put a store dialog over the screen.
        CheckAppUpdate();

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("fb_mobile_activate_app");

        // A notice id opens NoticeActivity. A recommender id is checked only when there is no
        // notice id. It opens LoginActivity with that id, or, with a session active, asks the user
        // to log out first.
        if (intent.hasExtra("notice_id")) {
            Intent newIntent = new Intent(this, NoticeActivity.class);
            newIntent.putExtra("notice_id", intent.getStringExtra("notice_id"));
            startActivity(newIntent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
        else if (intent.hasExtra("recommender_id")) {
            if (GlobalDefine.IsLogined() == true) {
                ShowToastMessage(R.string.toast_msg_need_logout_for_join);
            }
            else {
                Intent newIntent = new Intent(this, LoginActivity.class);
                newIntent.putExtra("recommender_id", intent.getStringExtra("recommender_id"));
                startActivity(newIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        }
        // The popup request itself is sent from onResume, which runs after onCreate.
        mNeedShowPopup = true;

        // Background movie downloads start only with a network. onDestroy stops them and clears
        // their list.
        if (Utils.IsConnectedNetwork(this) == true) {
            GlobalDefine.StartDownloadEssentialBackgroundMovieFile(this);
        }


        mFlbEZOK = findViewById(R.id.layout_activity_game_floating_button);

        mFlbEZOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for HomeActivity sets song mode 0 and saves the leave time and the
                // countdown leftover. The timer is then cancelled and nulled, which makes onResume
                // rebuild it from those saved values.
                GlobalDefine.SetCurrentSongMode(0);
                Intent intent = new Intent(GameActivity.this, HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                GlobalDefine.SetFinishAppTime(getApplicationContext(), System.currentTimeMillis());
                GlobalDefine.SetRubyRemainTime(getApplicationContext(), mRubyRemainTime);
                if(GlobalDefine.IsDebugMode() == true) Log.e("","남은 시간 : "+Utils.ConvertTimeString((int) (mRubyRemainTime/1000)));

                if (mRubyRemainTimer != null) {
                    mRubyRemainTimer.cancel();
                    mRubyRemainTimer = null;
                }
            }
        });

        mTvNickName = findViewById(R.id.text_activity_game_profile_nickname);
        mTvKcoinCount = findViewById(R.id.text_game_myinfo_kcoin);
        mTvMyLevel = findViewById(R.id.text_activity_game_my_level);
        mTvRubyCount = findViewById(R.id.text_game_myinfo_heart_count);
        mTvRubyRemainTIme = findViewById(R.id.text_game_myinfo_heart_remain_time);
        mLayoutSettingInfo = findViewById(R.id.layout_activity_game_info_setting);
        mLayoutRubyStore = findViewById(R.id.layout_activity_game_ruby);
        mLayoutKcoinStore = findViewById(R.id.layout_activity_game_kcoin);

        mIvSearch = findViewById(R.id.img_activity_game_search);
        mIvMailbox = findViewById(R.id.img_activity_game_mailbox);
        mIvItem = findViewById(R.id.img_activity_game_item);

        // Each dialog is built once here and reused on every tap. The activity registers itself as
        // the listener for purchase, reset, mailbox and lack events.
        mRubyStoreDialog = new RubyStoreDialog(this);
        mRubyStoreDialog.SetRubyStoreListener(this);
        mKcoinStoreDialog = new KcoinStoreDialog(this);
        mKcoinStoreDialog.SetKcoinStoreListener(this);
        mSettingDialog = new SettingDialog(this);
        mSettingDialog.SetSettingDialogListener(this);
        mMailboxDialog = new MailboxDialog(this);
        mMailboxDialog.SetRubyStoreListener(this);
        mLackDialog = new LackDialog(this);
        mLackDialog.SetLackDialogListener(this);
        mHaveItemDialog = new HaveItemDialog(this);

        mIvItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHaveItemDialog.show();
            }
        });

        mLayoutRubyStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRubyStoreDialog.show();
            }
        });

        mLayoutKcoinStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mKcoinStoreDialog.show();
            }
        });


        mLayoutSettingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingDialog.show();
            }
        });

        mIvMailbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMailboxDialog.show();
            }
        });

        // With no login ID the fixed name "KaraokeKing" is shown. Account type "ezok" shows the
        // login ID, and any other type shows the nickname.
        if ("".equals(GlobalDefine.GetLoginID())) {
            mTvNickName.setText("KaraokeKing");
        } else {
            if (!GlobalDefine.GetLoginAccountType().equals("ezok")) {
                mTvNickName.setText(GlobalDefine.GetLoginNickName());
            } else {
                mTvNickName.setText(GlobalDefine.GetLoginID());
            }
        }

        // When both stored counts read -1, ResetGamePoint seeds 5 rubies, 1,000,000 kcoin and 5 of
        // each of the eight battle items.
        if (GlobalDefine.GetRubyCnt(this) == -1 && GlobalDefine.GetKcoinCnt(this) == -1) {
            ResetGamePoint();
        }
        // Reset before the timer logic, so it holds 0 until a tick updates it; a full count never
        // ticks.
        mRubyRemainTime = 0;

        // At the cap the timer is created but not started, and the label stays "MAX". Below the
        // cap, GetRemainTime credits rubies earned while away and builds the timer. The second
        // check skips start when that credit filled the count, since the timer left behind is then
        // an unstarted one from CheckRubyCount.
        if (GlobalDefine.GetRubyCnt(this) >= 5) {
            mTvRubyRemainTIme.setText("MAX");
            initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
        } else {
            GetRemainTime();
            if(GlobalDefine.GetRubyCnt(getApplicationContext()) < 5) mRubyRemainTimer.start();
        }

        mTvKcoinCount.setText(String.valueOf(GlobalDefine.GetKcoinCnt(this)));
        mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(this)));

        // Sets the global battle-mode flag on every creation.
        GlobalDefine.SetBattleMode(true);

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // The language is applied again on every resume as well as in onCreate.
        String defaultLanguage = GlobalDefine.GetUseLanguage(this);
        Log.e("YD", "onResume defaultLanguage:" + defaultLanguage);

        if (!defaultLanguage.equals("default")) {
            Utils.ChangeLanguage(this, defaultLanguage);
        }

        // Popups are requested only while mNeedShowPopup is true. The login flag sent is "y" or
        // "n".
        if (mNeedShowPopup == true) {
            RequestPopupInfo(GlobalDefine.IsLogined() ? "y" : "n");
        }
        // A countdown already running keeps going untouched. One cancelled by the floating button
        // is rebuilt from the saved leave time and leftover.
        if (GlobalDefine.GetRubyCnt(this) >= 5) {
            mTvRubyRemainTIme.setText("MAX");
            initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
        } else if (mRubyRemainTimer == null) {
            GetRemainTime();
            if(GlobalDefine.GetRubyCnt(getApplicationContext()) < 5) mRubyRemainTimer.start();
        }

        // Both counts are re-read from GlobalDefine so changes made while the activity was paused
        // show up.
        mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(this)));
        mTvKcoinCount.setText(String.valueOf(GlobalDefine.GetKcoinCnt(this)));
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        // Stores the MQTT connected id only when one exists and is non-empty.
        String id = Mqtt.GetConnectOTTID();
        if (id != null && id.length() > 0) {
            outState.putString("connectedID", id);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e(TAG, "onRestoreInstanceState() - Bundle");
        super.onRestoreInstanceState(savedInstanceState);

        // After a restore, the device UUID is regenerated and saved credentials are applied
        // locally at once. RequestLogin then re-checks them, and its ResponseLogin can still log
        // the user out.
        KaraokeDefine.GenerateDeviceUUID(this);

        if (GlobalDefine.HasSavedLoginData(this) == true) {
            GlobalDefine.SetLogin(this, GlobalDefine.GetSavedLoginData(this), true);
            RequestLogin(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
        }

        // The pager gets a new adapter and returns to tab 0 with its checked look, matching the
        // state onCreate leaves.
        mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mHomePagerAdapter);
        mViewPager.setCurrentItem(0);
        mSelectedIndex = 0;

        mTabBattleImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_checked);
        mTabBattleTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_top_text_color));

        savedInstanceState.getString("connectedID");
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        if (mToolBar != null) {
            mToolBar = null;
        }

        if (mLootLayout != null) {
            mLootLayout = null;
        }

        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(null);
            mViewPager.setOnPageChangeListener(null);
            mViewPager.removeAllViews();
            mViewPager.DestroyValues();
            mViewPager.setAdapter(null);
            mViewPager = null;
        }

        if (mTabBattleLayout != null) {
            mTabBattleLayout.setOnClickListener(null);
            mTabBattleLayout = null;
        }

        if (mTabSingleLayout != null) {
            mTabSingleLayout.setOnClickListener(null);
            mTabSingleLayout = null;
        }

        if (mTabRankingLayout != null) {
            mTabRankingLayout.setOnClickListener(null);
            mTabRankingLayout = null;
        }

        if (mTabStoreLayout != null) {
            mTabStoreLayout.setOnClickListener(null);
            mTabStoreLayout = null;
        }

        // DestoryValues empties the adapter's arrays, so any later GetFragment returns null.
        // sendFinishAds stops early once this field is null.
        if (mHomePagerAdapter != null) {
            mHomePagerAdapter.DestoryValues();
            mHomePagerAdapter = null;
        }

        if (mPopupExpirationDateTextView != null) {
            mPopupExpirationDateTextView = null;
        }

        if (mPopupNotShowButton != null) {
            mPopupNotShowButton.setOnClickListener(null);
            mPopupNotShowButton = null;
        }

        if (mPopupCloseButton != null) {
            mPopupCloseButton.setOnClickListener(null);
            mPopupCloseButton = null;
        }

        if (mProgressLayout != null) {
            mProgressLayout.setOnTouchListener(null);
            mProgressLayout = null;
        }

        if (mProgressCircleView != null) {
            mProgressCircleView = null;
        }

        if (mCommonToast != null) {
            mCommonToast.cancel();
            mCommonToast = null;
        }

        if (mRecognizer != null) {
            mRecognizer.cancel();
            mRecognizer.setRecognitionListener(null);
            mRecognizer = null;
        }

        if (mInputNumberTextDialog != null) {
            if (mInputNumberTextDialog.isShowing() == true) {
                mInputNumberTextDialog.dismiss();
            }

            mInputNumberTextDialog = null;
        }

        // Cancelling and nulling the in-flight calls makes their callbacks skip ResponseLogin and
        // ResponsePopupInfo.
        if (mRetrofitLogin != null) {
            mRetrofitLogin.cancel();
            mRetrofitLogin = null;
        }

        if (mRetrofitPopupInfo != null) {
            mRetrofitPopupInfo.cancel();
            mRetrofitPopupInfo = null;
        }

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mConnectionReceiver);
        GlobalDefine.StopDownloadEssentialBackgroundMovieFile(this);
        GlobalDefine.ClearEssentialBackgroundMovieFileList();

        // The connect listener is cleared first. An open OTT link is disconnected, this thread
        // waits 100 ms, and then the link is closed: the same sequence the exit dialog in
        // onBackPressed uses.
        Mqtt.SetMqttConnectListener(null);
        if (Mqtt.GetConnectOTTID() != null) {
            Mqtt.DisconnectOTT(getApplicationContext());
            try {
                Thread.sleep(100);
            }
            catch (Exception ex) {}
            Mqtt.Close();
        }

        RetrofitClient.ClearClient();

        GlobalDefine.ClearPlayList();
        GlobalDefine.ClearBanSongTable();
        GlobalDefine.ClearFreeSongTable();

        // Content state is reinitialised only when the current song mode is not 0.
        if (GlobalDefine.GetCurrentSongMode() != 0) {
            GlobalDefine.InitializeContentStateDefine();
        }

        Mqtt.SetContext(null);

        if (EchoAudio.getInstance() != null) {
            EchoAudio.getInstance().DestroyEchoAudio(true);
        }

        // The timer is cancelled before saving, so mRubyRemainTime keeps the value of the last
        // tick. That value and the current time are what GetRemainTime reads on the next start.
        if (mRubyRemainTimer != null) {
            mRubyRemainTimer.cancel();
            mRubyRemainTimer = null;
        }

        GlobalDefine.SetFinishAppTime(getApplicationContext(), System.currentTimeMillis());
        GlobalDefine.SetRubyRemainTime(getApplicationContext(), mRubyRemainTime);
        if(GlobalDefine.IsDebugMode() == true) Log.e("","남은 시간 : "+Utils.ConvertTimeString((int) (mRubyRemainTime/1000)));
    }

    @Override
    public void onBackPressed() {
        // A visible popup is closed by back without asking whether to exit.
        if (mPopupLayout != null && mPopupLayout.getVisibility() == View.VISIBLE) {
            mPopupLayout.setVisibility(View.GONE);
            return;
        }

        try {
            // The exit confirmation cannot be dismissed by tapping outside. Yes disconnects MQTT
            // as onDestroy does, sets song mode -1 and calls finishAffinity so the activities
            // below this one in the task close too. No only closes the dialog.
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);
            confirmDialog.SetMessage(getString(R.string.dialog_msg_finish_app));
            confirmDialog.setCancelable(false);
            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                @Override
                public void OnPositiveClick() {
                    if (Mqtt.GetConnectOTTID() != null) {
                        Mqtt.DisconnectOTT(getApplicationContext());
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {}
                        Mqtt.Close();
                    }
                    confirmDialog.dismiss();
                    GlobalDefine.SetCurrentSongMode(-1);
                    GameActivity.this.finishAffinity();
                    GameActivity.this.finish();
                }

                @Override
                public void OnNegativeClick() {
                    confirmDialog.dismiss();
                }
            });
            confirmDialog.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult() - requestCode : " + requestCode);

        // 2000 with RESULT_OK re-arms the popup for the next onResume. 3000 suppresses it whatever
        // the result. 3001 and 3002 come from the song-number dialog and act only on RESULT_OK.
        switch (requestCode) {
            case 2000:
                if (resultCode == RESULT_OK) {
                    mNeedShowPopup = true;

                    if (mPopupLayout.getVisibility() != View.VISIBLE) {
                        GlobalDefine.IsLogined();
                    }
                }
                break;
            case 3000:
                mNeedShowPopup = false;
                break;
            case 3001:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, LoginActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
            case 3002:
                if (resultCode == RESULT_OK) {

                    Intent intent = new Intent(this, TicketActivity.class);
                    intent.putExtra("buy_ticket", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Each tab case sets its own icon and text to checked and the other three to unchecked,
        // moves the pager and records mSelectedIndex. Tabs 0 to 2 redraw their fragment's list,
        // while the store tab reloads it with RefreshSongList(false). A page whose fragment is not
        // alive gets null from GetFragment and is skipped.
        switch (view.getId()) {
            case R.id.layout_activity_game_tab_battle:
                mTabBattleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_battle_checked);
                mTabSingleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_single_unchecked);
                mTabRankingImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_ranking_unchecked);
                mTabStoreImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_store_unchecked);
                mTabBattleTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_top_text_color));
                mTabSingleTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_new_text_color));
                mTabRankingTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_genre_text_color));
                mTabStoreTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_favorite_text_color));
                mViewPager.setCurrentItem(0);
                mSelectedIndex = 0;

                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null && mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof BattleSongListFragment) {
                    BattleSongListFragment tempFragment = (BattleSongListFragment) mHomePagerAdapter.GetFragment(mSelectedIndex);
                    tempFragment.NotifyDataSetChanged();
                }
                break;
            case R.id.layout_activity_game_tab_single:
                mTabBattleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_battle_unchecked);
                mTabSingleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_single_checked);
                mTabRankingImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_ranking_unchecked);
                mTabStoreImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_store_unchecked);
                mTabBattleTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_top_text_color));
                mTabSingleTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_new_text_color));
                mTabRankingTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_genre_text_color));
                mTabStoreTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_favorite_text_color));
                mViewPager.setCurrentItem(1);
                mSelectedIndex = 1;

                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null && mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof BattleSongListFragment) {
                    BattleSongListFragment tempFragment = (BattleSongListFragment) mHomePagerAdapter.GetFragment(mSelectedIndex);
                    tempFragment.NotifyDataSetChanged();
                }
                break;
            case R.id.layout_activity_game_tab_ranking:
                mTabBattleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_battle_unchecked);
                mTabSingleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_single_unchecked);
                mTabRankingImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_ranking_checked);
                mTabStoreImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_store_unchecked);
                mTabBattleTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_top_text_color));
                mTabSingleTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_new_text_color));
                mTabRankingTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_genre_text_color));
                mTabStoreTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_favorite_text_color));
                mViewPager.setCurrentItem(2);
                mSelectedIndex = 2;

                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null && mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof BattleSongListFragment) {
                    BattleSongListFragment tempFragment = (BattleSongListFragment) mHomePagerAdapter.GetFragment(mSelectedIndex);
                    tempFragment.NotifyDataSetChanged();
                }
                break;
            case R.id.layout_activity_game_tab_store:
                mTabBattleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_battle_unchecked);
                mTabSingleImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_single_unchecked);
                mTabRankingImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_ranking_unchecked);
                mTabStoreImageView.setBackgroundResource(R.drawable.btn_game_tab_icon_store_checked);
                mTabBattleTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_top_text_color));
                mTabSingleTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_new_text_color));
                mTabRankingTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_genre_text_color));
                mTabStoreTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_favorite_text_color));
                mViewPager.setCurrentItem(3);
                mSelectedIndex = 3;

                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null && mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof BattleSongListFragment) {
                    BattleSongListFragment tempFragment = (BattleSongListFragment) mHomePagerAdapter.GetFragment(mSelectedIndex);
                    tempFragment.RefreshSongList(false);
                }
                break;
            case R.id.btn_activity_home_popup_close:
                mPopupLayout.setVisibility(View.GONE);
                break;
            // Records the current time and the popup IDs now shown. ResponsePopupInfo hides those
            // IDs until 24 hours after this time.
            case R.id.btn_activity_home_popup_not_show:
                GlobalDefine.SetPopupNotShowDate(this);

                GlobalDefine.UpdatePopupNotShowIDList(this, mPopupPagerAdapter.GetPopupDataIDList());

                mPopupLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request 1 opens QRReaderActivity unless the camera's result is nonzero, meaning not
        // granted. A denial shows a toast, sets song mode -1 and finishes this activity, stopping
        // at the first denied camera entry. An empty permission array still opens the reader.
        switch (requestCode) {

            case 1:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals("android.permission.CAMERA") && grantResults[i] != 0) {
                        ShowToastMessage(getString(R.string.toast_msg_permission_dinied_camera));
                        GlobalDefine.SetCurrentSongMode(-1);
                        finish();
                        return;
                    }
                }

                Intent newIntent = new Intent(this, QRReaderActivity.class);
                startActivity(newIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                break;
        }
    }

    private void ShowToastMessage(int string) {
        ShowToastMessage(getString(string));
    }

    /**
     * The previous toast is cancelled, so rapid messages replace one another instead of queueing.
     */
    private void ShowToastMessage(String string) {
        if (mCommonToast != null) {
            mCommonToast.cancel();
        }

        mCommonToast = Toast.makeText(this, string, Toast.LENGTH_LONG);
        mCommonToast.show();
    }

    /**
     * Acts only with a session. Not expired: shows the ticket expiry with time. Expired with
     * content expired: shows the expired message. Expired with content still valid: shows the
     * content expiry date if it is non-empty, otherwise the expired message.
     */
    private void ShowLoginAndContentStateToast() {
        if (GlobalDefine.IsLogined() == true) {
            if (GlobalDefine.IsExpired() == true) {
                if (GlobalDefine.GetContentExpireState(this) == true) {
                    ShowToastMessage(R.string.toast_msg_login_success_content_expired);
                }
                else {
                    String date = GlobalDefine.GetContentExpiredDate(this);
                    if (date != null && date.length() > 0) {
                        ShowToastMessage(String.format(getString(R.string.toast_msg_login_success_content_not_expired), date));
                    }
                    else {
                        ShowToastMessage(R.string.toast_msg_login_success_content_expired);
                    }
                }
            }
            else {
                ShowToastMessage(String.format(getString(R.string.toast_msg_login_success_content_not_expired), GlobalDefine.GetTicketExpiredDateWithTime()));
            }
        }
    }

    private void CheckAppUpdate() {
        int versionCode;
        // If the package lookup fails, version 1 is assumed, so any server version above 1
        // prompts.
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            versionCode = 1;
        }
        // Example: installed 10, server 12. A minimum of 11 gives the forced dialog, and a minimum
        // of 9 gives the optional one. A server version of 10 or lower shows nothing.
        if (GlobalDefine.GetServerAppVersionCode() > versionCode) {
            if (GlobalDefine.GetServerAppMinVersionCode() > versionCode) {
                // Forced update: one button, not cancelable. The positive click opens the store
                // without dismissing, so the dialog is still there on return.
                try {
                    ConfirmDialog confirmDialog = new ConfirmDialog(GameActivity.this, 1);
                    confirmDialog.SetMessage(getString(R.string.dialog_msg_app_version_update));
                    confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_app_update_go_store));
                    confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnPositiveClick() {
                            GlobalDefine.StartMarketPage(getApplicationContext());
                        }

                        @Override
                        public void OnNegativeClick() {}
                    });
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                // Optional update: both buttons dismiss the dialog, and "later" does nothing else.
                try {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(GameActivity.this, 2);
                    confirmDialog.SetMessage(getString(R.string.dialog_msg_app_version_update));
                    confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_app_update_go_store));
                    confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_app_update_later));
                    confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnPositiveClick() {
                            confirmDialog.dismiss();
                            GlobalDefine.StartMarketPage(getApplicationContext());
                        }

                        @Override
                        public void OnNegativeClick() {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends credentials with device type, UUID, model name and push token. Retrofit's enqueue
     * delivers the reply or failure on the main thread, and each is handed to ResponseLogin.
     */
    public void RequestLogin(final String accountType, final String id, final String pw) {
        HashMap<String, String> querys = new HashMap<>();
        querys.put("id", id);
        querys.put("pw", pw);
        querys.put("account_type", accountType);
        querys.put("device_type", Utils.GetDeviceType(this));
        querys.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        querys.put("model_name", Build.MODEL);
        querys.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitLogin = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).Login(querys);
        mRetrofitLogin.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null field means onDestroy cancelled the call, so the result is dropped. An
                // empty body is passed on as null, the same as no answer.
                if (mRetrofitLogin != null) {
                    if (response.body() != null) {
                        ResponseLogin(response.body());
                    }
                    else {
                        ResponseLogin(null);
                    }
                }

                mRetrofitLogin = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure becomes ResponseLogin(null), which keeps the saved login in place.
                if (mRetrofitLogin != null) {
                    if (t != null) {
                        ResponseLogin(null);
                    }
                }

                mRetrofitLogin = null;
            }
        });
    }

    /**
     * Sends OS, login ID, password, device UUID and the "y"/"n" login flag. The reply reaches
     * ResponsePopupInfo unless onDestroy has nulled the call.
     */
    public void RequestPopupInfo(final String login) {
        HashMap<String, String> querys = new HashMap<>();
        querys.put("os", "android");
        querys.put("id", GlobalDefine.GetLoginID());
        querys.put("pw", GlobalDefine.GetLoginPassword());
        querys.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        querys.put("login", login);

        mRetrofitPopupInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).PopupInfo(querys);
        mRetrofitPopupInfo.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitPopupInfo != null) {
                    if (response.body() != null) {
                        ResponsePopupInfo(response.body());
                    }
                    else {
                        ResponsePopupInfo(null);
                    }
                }

                mRetrofitPopupInfo = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (mRetrofitPopupInfo != null) {
                    if (t != null) {
                        ResponsePopupInfo(null);
                    }
                }

                mRetrofitPopupInfo = null;
            }
        });

        // Cleared as soon as the request is queued, not on reply, so repeated resumes don't send
        // it again even if this request fails.
        mNeedShowPopup = false;
    }

    /**
     * A null object, a missing "popup_event" or a value other than "y" leaves the popup untouched.
     * A "y" with an empty list hides it. Any exception while reading is printed and leaves the
     * layout as it was.
     */
    public void ResponsePopupInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.has("popup_event")) {
                    String isEvent = jsonObject.get("popup_event").getAsString();
                    if (isEvent != null) {
                        if (isEvent.equals("y") == true) {

                            Hashtable<String, String> popupIDList = GlobalDefine.GetPopupNotShowIDList(this);
                            JsonArray array = jsonObject.getAsJsonArray("popup_list");
                            ArrayList<PopupData> popupDataList = new ArrayList<PopupData>();
                            if (array != null && array.size() > 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    popupDataList.add(new PopupData(array.get(i).getAsJsonObject()));
                                }
                            }

                            if (popupDataList.size() > 0) {
                                // If more than 24 hours (86,400,000 ms) have passed since the last
                                // "not show" press, every popup is shown and the stored date and
                                // IDs are cleared. Otherwise only popups whose ID is absent from
                                // the stored list appear, and the layout hides when none remain.
                                // Example: a press 3 hours ago is 10,800,000 ms, so the filter
                                // applies.
                                if (System.currentTimeMillis() - GlobalDefine.GetPopupNotShowDate(this) > 1000 * 60 * 60 * 24) {
                                    // The offscreen limit equals the page count so every popup
                                    // page stays alive while swiping. The indicator is rebound
                                    // after the data change and shown only for two or more pages.
                                    mPopupViewPager.setOffscreenPageLimit(popupDataList.size());

                                    mPopupPagerAdapter.UpdatePopupInfoList(popupDataList);
                                    mPopupPagerAdapter.notifyDataSetChanged();
                                    mPopupIndicator.setViewPager(mPopupViewPager);

                                    if (popupDataList.size() > 1) {
                                        mPopupIndicator.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        mPopupIndicator.setVisibility(View.INVISIBLE);
                                    }

                                    GlobalDefine.ClearPopupNotShowDate(this);
                                    GlobalDefine.ClearPopupNotShowIDList(this);
                                    mPopupLayout.setVisibility(View.VISIBLE);
                                }
                                else {
                                    ArrayList<PopupData> filterPopupDataList = new ArrayList<PopupData>();
                                    for (int i = 0; i < popupDataList.size(); i++) {
                                        // A null lookup means this popup's ID was never stored by
                                        // the "not show" button.
                                        if (popupIDList.get(popupDataList.get(i).GetID()) == null) {
                                            filterPopupDataList.add(popupDataList.get(i));
                                        }
                                    }
                                    if (filterPopupDataList.size() > 0) {

                                        mPopupViewPager.setOffscreenPageLimit(filterPopupDataList.size());
                                        mPopupPagerAdapter.UpdatePopupInfoList(filterPopupDataList);
                                        mPopupPagerAdapter.notifyDataSetChanged();
                                        mPopupIndicator.setViewPager(mPopupViewPager);

                                        if (filterPopupDataList.size() > 1) {
                                            mPopupIndicator.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            mPopupIndicator.setVisibility(View.INVISIBLE);
                                        }
                                        mPopupLayout.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        mPopupLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                            else
                            {
                                mPopupLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                if (jsonObject.has("banner_event")) {
                    String isEvent = jsonObject.get("banner_event").getAsString();
                    if (isEvent != null) {
                        if (isEvent.equals("y") == true) {
                            JsonArray array = jsonObject.getAsJsonArray("banner_list");
                            ArrayList<BannerData> bannerDataList = new ArrayList<BannerData>();
                            if (array != null && array.size() > 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    bannerDataList.add(new BannerData(array.get(i).getAsJsonObject()));
                                }
                            }
                            // TODO 배너 이벤트 업데이트 코드
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Null means no usable reply, so the saved login is reapplied and the user stays logged in.
     * "success" updates the content state. "id_error" and "pw_error" log out and erase the saved
     * credentials. "device_regist_count_over_error" logs out but keeps them. Any other result
     * changes nothing. A missing result key, or an exception while reading, logs out and erases.
     */
    public void ResponseLogin(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.has("result") == true) {
                    String result = jsonObject.get("result").getAsString();
                    if (result.equals("success") == true) {
                        JsonObject contentState = jsonObject.get("content").getAsJsonObject();
                        GlobalDefine.UpdateContentStateDefine(this, contentState);
                    }
                    else if (result.equals("id_error") == true) {
                        GlobalDefine.SetLogout(getApplicationContext());
                        GlobalDefine.ClearSavedLoginData(this);
                    }
                    else if (result.equals("pw_error") == true) {
                        GlobalDefine.SetLogout(getApplicationContext());
                        GlobalDefine.ClearSavedLoginData(this);
                    }
                    else if (result.equals("device_regist_count_over_error") == true) {
                        GlobalDefine.SetLogout(getApplicationContext());
                    }
                }
                else {
                    GlobalDefine.SetLogout(getApplicationContext());
                    GlobalDefine.ClearSavedLoginData(this);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                GlobalDefine.SetLogout(getApplicationContext());
                GlobalDefine.ClearSavedLoginData(this);
            }
        }
        else {
            GlobalDefine.SetLogin(this, GlobalDefine.GetSavedLoginData(this), true);
        }
    }

    /**
     * Progress callbacks come from the tab 0 and tab 3 fragments, the two that register this
     * activity as their progress listener.
     */
    @Override
    public void OnShowProgress() {
        ShowProgressLayout();
    }

    @Override
    public void OnDismissProgress() {
        mViewPager.getCurrentItem();
        DismissProgressLayout();
    }

    @Override
    public void OnProgressText(String text) {
        SetProgressText(text);
    }

    /**
     * A popup fragment decides whether the next resume requests popups again, and the popup layer
     * is hidden at once.
     */
    @Override
    public void OnPopupClose(boolean showPopup) {
        mNeedShowPopup = showPopup;
        mPopupLayout.setVisibility(View.GONE);
    }

    @Override
    public void OnSuccessPaymentKcoin() {
        mTvKcoinCount.setText(String.valueOf(GlobalDefine.GetKcoinCnt(this)));
    }
    /**
     * Purchase callbacks from the store dialogs only refresh labels from GlobalDefine. The ruby
     * one also switches the timer label to MAX through CheckRubyCount when the purchase filled the
     * count.
     */
    @Override
    public void OnSuccessPaymentRuby() {
        mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(this)));
        mTvKcoinCount.setText(String.valueOf(GlobalDefine.GetKcoinCnt(this)));
        CheckRubyCount();
    }
    /**
     * A failed ruby purchase opens the lack dialog as type 1, which OnMoveToStore maps to the
     * kcoin store.
     */
    @Override
    public void OnFailPaymentRuby() {
        mLackDialog.SetLackOfType(1);
        mLackDialog.show();
    }
    /**
     * Reset from the setting dialog: both labels are re-read and the ruby cap is rechecked.
     */
    @Override
    public void onReset() {
        mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(getApplicationContext())));
        mTvKcoinCount.setText(String.valueOf(GlobalDefine.GetKcoinCnt(getApplicationContext())));
        CheckRubyCount();
    }

    /**
     * Type 0 shows the ruby store again, dismissing it first so it comes to the front. Type 1
     * closes the item and ruby stores and opens the kcoin store. Other values do nothing.
     */
    @Override
    public void OnMoveToStore(int typeLack) {

        if(typeLack == 0){
            if(mRubyStoreDialog.isShowing() == true){
                mRubyStoreDialog.dismiss();
            }
            if (mRubyStoreDialog != null) {
                mRubyStoreDialog.show();
            }
        }else if(typeLack == 1){
            if(mItemStoreDialog != null && mItemStoreDialog.isShowing() == true){
                mItemStoreDialog.dismiss();
            }
            if(mRubyStoreDialog.isShowing() == true){
                mRubyStoreDialog.dismiss();
            }
            if (mKcoinStoreDialog != null) {
                mKcoinStoreDialog.show();
            }
        }
    }

    /**
     * Shows the touch-blocking overlay and starts the circle spinning with a maximum of 360 and
     * empty text. DismissProgressLayout hides the overlay and stops the spin. Both skip fields
     * that onDestroy has nulled.
     */
    private void ShowProgressLayout() {
        if (mProgressLayout != null) {
            if (mProgressLayout.getVisibility() != View.VISIBLE) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        }

        if (mProgressCircleView != null) {
            mProgressCircleView.SetMax(360);
            mProgressCircleView.SetText("");
            mProgressCircleView.StartAutoSpin();
        }
    }

    private void DismissProgressLayout() {
        if (mProgressLayout != null) {
            if (mProgressLayout.getVisibility() != View.GONE) {
                mProgressLayout.setVisibility(View.GONE);
            }
        }

        if (mProgressCircleView != null) {
            mProgressCircleView.StopAutoSpin();
        }
    }

    private void SetProgressText(int stringID) {
        SetProgressText(getString(stringID));
    }

    private void SetProgressText(String str) {
        if (mProgressCircleView != null) {
            mProgressCircleView.SetText(str);
        }
    }

    /**
     * The dialog is built once and reused, and show is skipped while it is already up, so repeated
     * network warnings never stack.
     */
    public void ShowNetworkInstablityDialog() {
        if (mConfirmDialog == null) {
            try {
                mConfirmDialog = new ConfirmDialog(this, 1);
                mConfirmDialog.SetMessage(getString(R.string.dialog_msg_network_instability));
                mConfirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
                mConfirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                    @Override
                    public void OnPositiveClick() {
                        mConfirmDialog.dismiss();
                    }

                    @Override
                    public void OnNegativeClick() {
                        mConfirmDialog.dismiss();
                    }
                });
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (mConfirmDialog.isShowing() != true) {
            mConfirmDialog.show();
        }
    }

    @Override
    public void OnListRefreshStart() {
    }

    @Override
    public void OnListRefreshFinish() {
    }

    @Override
    public void onEventNotify(boolean isSuccess) {
    }

    /**
     * Runs only with a session. On a response, the progress overlay is hidden and the body is
     * handed to ResponseGetBattleUserInfo. Failures are ignored.
     */
    private void RequestGetBattleUserInfo() {
        if (GlobalDefine.IsLogined() == true) {
            mRetrofitBattleUserInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).GetBattleUserInfo("android", GlobalDefine.GetLoginID());
            mRetrofitBattleUserInfo.enqueue(new retrofit2.Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (mRetrofitBattleUserInfo != null) {
                        DismissProgressLayout();

                        if (response.body() != null) {
                            ResponseGetBattleUserInfo(response.body());
                        } else {
                            ResponseGetBattleUserInfo(null);
                        }
                    }
                    mRetrofitBattleUserInfo = null;
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        }
    }

    /**
     * On "success", userInfo.user_level goes into the level label with a leading space. Missing
     * fields throw and are printed, leaving the label unchanged.
     */
    private void ResponseGetBattleUserInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            try {
                String result = jsonObject.get("result").getAsString();

                if (result.equals("success") == true) {
                    JsonObject userInfo = jsonObject.get("userInfo").getAsJsonObject();
                    String levelStr = userInfo.get("user_level").getAsString();
                    if (levelStr != null) {
                        mTvMyLevel.setText(" "+levelStr);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            if (GlobalDefine.IsDebugMode() == true) {
                Log.e("kjw333", "ResponseGetBattleUserInfo]] jsonObject is null");
            }
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Runs when a 30-minute countdown ends and adds one ruby. Example: 3 becomes 4 and a new
     * countdown starts; 4 becomes 5, the label shows MAX and the timer is cancelled instead of
     * restarted.
     */
    private void OnFinishCountDownTime() {
        GlobalDefine.SetRubyCnt(this, GlobalDefine.GetRubyCnt(this) + 1);
        mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(this)));
        if (GlobalDefine.GetRubyCnt(this) >= 5) {
            mTvRubyRemainTIme.setText("MAX");
            mRubyRemainTimer.cancel();
        } else {
            initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
            mRubyRemainTimer.start();
        }
    }

    /**
     * CountDownTimer with one-second ticks. Each tick stores the remaining milliseconds and shows
     * them as whole seconds through Utils.ConvertTimeString, and the finish hands over to
     * OnFinishCountDownTime.
     */
    public class RubyRemainTimer extends CountDownTimer {
        public RubyRemainTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mRubyRemainTime = millisUntilFinished;
            mTvRubyRemainTIme.setText(Utils.ConvertTimeString((int) (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            OnFinishCountDownTime();
        }
    }

    /**
     * Builds the four tab fragments on demand and keeps the live ones in a slot array, so the
     * activity can reach a fragment by position.
     */
    public class HomePagerAdapter extends FragmentStatePagerAdapter {
        private String[] mTabNameArray;
        private BattleSongListFragment[] mFragmentPage;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);

            mTabNameArray = getResources().getStringArray(R.array.activity_game_tab_list_genre);
            // Slots are sized from the tab name array while getCount returns 4, so that array
            // needs at least four entries.
            mFragmentPage = new BattleSongListFragment[mTabNameArray.length];
        }

        @Override
        public Fragment getItem(int position) {

            BattleSongListFragment item = null;

            // List types 8 to 11 go to positions 0 to 3. Positions 0 to 2 report battle starts and
            // ruby shortages, positions 0 and 3 report progress, and position 3 reports item taps
            // instead of battle events.
            switch (position) {
                case 0:
                    item = new BattleSongListFragment(GameActivity.this);
                    item.SetListType(8);
                    item.SetOnProgressListener(GameActivity.this);

                    item.SetOnStartBattleListener(GameActivity.this);
                    item.SetOnLackListener(GameActivity.this);
                    break;
                case 1:
                    item = new BattleSongListFragment(GameActivity.this);
                    item.SetListType(9);

                    item.SetOnStartBattleListener(GameActivity.this);
                    item.SetOnLackListener(GameActivity.this);
                    break;
                case 2:
                    item = new BattleSongListFragment(GameActivity.this);
                    item.SetListType(10);
                    item.SetOnStartBattleListener(GameActivity.this);
                    item.SetOnLackListener(GameActivity.this);
                    break;
                case 3:
                    item = new BattleSongListFragment(GameActivity.this);
                    item.SetListType(11);
                    item.SetOnProgressListener(GameActivity.this);
                    item.SetOnBattleItemListener(GameActivity.this);
                    break;
                default:
                    break;
            }

            if (item != null) {
                mFragmentPage[position] = (BattleSongListFragment)item;
            }

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clearing the slot when a page is destroyed makes GetFragment return null for it
            // until getItem builds it again.
            mFragmentPage[position] = null;
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabNameArray[position];
        }

        @Override
        public int getCount() {
            return 4;
        }

        /**
         * Returns null after DestoryValues or for a page not currently alive. A position outside
         * the array throws.
         */
        public BattleSongListFragment GetFragment(int position) {
            if (mFragmentPage != null) {
                return mFragmentPage[position];
            }
            else {
                return null;
            }
        }

        public void DestoryValues() {
            if (mTabNameArray != null) {
                mTabNameArray = null;
            }

            if (mFragmentPage != null) {
                mFragmentPage = null;
            }
        }
    }

    /**
     * Only an exact count of 5 starts a fresh countdown here. Below 5 a countdown is already
     * running, and above 5 the count stays at or over the cap.
     */
    @Override
    public void OnStartBattle() {
        if (GlobalDefine.GetRubyCnt(getApplicationContext()) == 5) {
            initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
            mRubyRemainTimer.start();
        }
    }

    /**
     * A new item store dialog is built on each tap with the item's current stock, and this
     * activity is registered as its ItemStoreListener. The purchase methods below update it
     * through mItemStoreDialog.
     */
    @Override
    public void OnBattleItem(BattleItemData data) {
        mItemStoreDialog = new ItemStoreDialog(this, data, getItemCount(data.getItemCode()));
        mItemStoreDialog.SetItemStoreListener(this);
        mItemStoreDialog.show();

    }

    /**
     * Acts only when no ruby is left. The tab mode is kept in adsListType for sendFinishAds, which
     * compares it with each fragment's list type. When isAvailableAdsPlay is false, a rewarded ad
     * is created and loaded, and a successful load hides the dialog's progress. When it is true,
     * the progress is hidden at once.
     */
    @Override
    public void OnLackOfRuby(int tabMode) {
        if (GlobalDefine.GetRubyCnt(getApplicationContext()) < 1) {
            adsListType = tabMode;
            mLackDialog.SetLackOfType(0);
            if (GlobalDefine.isAvailableAdsPlay() == false ) {

                mRewardedAd = new RewardedAd(this, GlobalDefine.GetAdsId());

                mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);


            } else mLackDialog.setInvisibleProgress();


            mLackDialog.show();
        }
    }

    /**
     * Price type 0 charges rubies and 1 charges kcoin. Other values do nothing.
     */
    @Override
    public void requestBuyItem(BattleItemData data) {
        if (data.getItemPriceType() == 0) {
            ChargeOfItemForRuby(data);
        } else if (data.getItemPriceType() == 1) {
            ChargeOfItemForKcoin(data);
        }
    }


    /**
     * Ruby twin of ChargeOfItemForKcoin: without enough rubies the lack dialog opens on the ruby
     * variant (type 0). Spending that takes a full count (5 or more) below 5 starts the refill
     * countdown, as OnStartBattle does.
     */
    private void ChargeOfItemForRuby(final BattleItemData data){

        if (GlobalDefine.GetRubyCnt(this) < data.getItemPriceCount()) {
            mLackDialog.SetLackOfType(0);
            mLackDialog.show();
        } else {
            // The count is read before subtracting, so the check sees the pre-purchase value.
            // Example: 5 rubies and a price of 2 leave 3 and start the countdown; 7 rubies and a
            // price of 1 leave 6 and start nothing.
            if (GlobalDefine.GetRubyCnt(this) >= 5 && GlobalDefine.GetRubyCnt(this) - data.getItemPriceCount() < 5) {
                initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
                mRubyRemainTimer.start();
            }
            GlobalDefine.SetRubyCnt(this, GlobalDefine.GetRubyCnt(this) - data.getItemPriceCount());
            mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(this)));

            // Each purchase adds one to the item's stock. This relies on mItemStoreDialog having
            // been built by OnBattleItem, and it updates that dialog with the new count.
            int origenCount = getItemCount(data.getItemCode());
            setItemCount(data.getItemCode(), origenCount+1);
            mItemStoreDialog.setItemCount(getItemCount(data.getItemCode()));
        }
    }

    private void ChargeOfItemForKcoin(final BattleItemData data) {

        // Without enough kcoin the lack dialog opens as type 1. Otherwise kcoin drop by the price
        // and the item stock rises by one; no ruby timer is involved.
        if (GlobalDefine.GetKcoinCnt(this) < data.getItemPriceCount()) {
            mLackDialog.SetLackOfType(1);
            mLackDialog.show();
        } else {
            GlobalDefine.SetKcoinCnt(this, GlobalDefine.GetKcoinCnt(this) - data.getItemPriceCount());
            mTvKcoinCount.setText(String.valueOf(GlobalDefine.GetKcoinCnt(this)));

            int origenCount = getItemCount(data.getItemCode());
            setItemCount(data.getItemCode(), origenCount+1);
            mItemStoreDialog.setItemCount(getItemCount(data.getItemCode()));
        }
    }

    /**
     * Maps item codes 0 to 7 to their stored stock. Any other code yields 0.
     */
    public int getItemCount(int itemCode){
        int cnt = 0;

        switch (itemCode) {
            case 0:
                cnt = GlobalDefine.GetBattleItemStarCnt(this);
                break;

            case 1:
                cnt = GlobalDefine.GetBattleItemRemoveCnt(this);
                break;
            case 2:
                cnt = GlobalDefine.GetBattleItemShieldCnt(this);
                break;
            case 3:
                cnt = GlobalDefine.GetBattleItemDoubleCnt(this);
                break;
            case 4:
                cnt = GlobalDefine.GetBattleItemUfoCnt(this);
                break;
            case 5:
                cnt = GlobalDefine.GetBattleItemSoundoffCnt(this);
                break;
            case 6:
                cnt = GlobalDefine.GetBattleItemEraserCnt(this);
                break;
            case 7:
                cnt = GlobalDefine.GetBattleItemLockCnt(this);
                break;
        }
        return cnt;
    }


    /**
     * Uses the same code mapping as getItemCount. Other codes are ignored.
     */
    public void setItemCount(int itemCode, int cnt){
        switch (itemCode) {
            case 0:
                 GlobalDefine.SetBattleItemStarCnt(this,cnt);
                break;

            case 1:
                GlobalDefine.SetBattleItemRemoveCnt(this,cnt);
                break;
            case 2:
                 GlobalDefine.SetBattleItemShieldCnt(this,cnt) ;
                break;
            case 3:
                GlobalDefine.SetBattleItemDoubleCnt(this, cnt) ;
                break;
            case 4:
                GlobalDefine.SetBattleItemUfoCnt(this, cnt) ;
                break;
            case 5:
                GlobalDefine.SetBattleItemSoundoffCnt(this, cnt) ;
                break;
            case 6:
                GlobalDefine.SetBattleItemEraserCnt(this, cnt) ;
                break;
            case 7:
                GlobalDefine.SetBattleItemLockCnt(this, cnt) ;
                break;
        }
    }

    /**
     * At 5 or more, the label shows MAX and an unstarted 30-minute timer replaces any running one,
     * which halts the countdown. Below 5 nothing changes.
     */
    private void CheckRubyCount(){
        if (GlobalDefine.GetRubyCnt(this) >= 5) {
            mTvRubyRemainTIme.setText("MAX");
            initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
            mTvRubyCount.setText(String.valueOf(GlobalDefine.GetRubyCnt(this)));
        }
    }

    /**
     * Seeds the starting stock, then calls CheckRubyCount so the fresh 5 rubies show MAX with an
     * idle timer.
     */
    private void ResetGamePoint(){
        GlobalDefine.SetRubyCnt(getApplicationContext(),5);
        GlobalDefine.SetKcoinCnt(getApplicationContext(), 1000000);
        GlobalDefine.SetBattleItemStarCnt(getApplicationContext(), 5);
        GlobalDefine.SetBattleItemLockCnt(getApplicationContext(), 5) ;
        GlobalDefine.SetBattleItemUfoCnt(getApplicationContext(), 5) ;
        GlobalDefine.SetBattleItemShieldCnt(getApplicationContext(),5);
        GlobalDefine.SetBattleItemRemoveCnt(getApplicationContext(), 5);
        GlobalDefine.SetBattleItemDoubleCnt(getApplicationContext(), 5);
        GlobalDefine.SetBattleItemEraserCnt(getApplicationContext(),5) ;
        GlobalDefine.SetBattleItemSoundoffCnt(getApplicationContext(),5);
        CheckRubyCount();
    }

    /**
     * Credits rubies refilled while the app was away and leaves an unstarted timer for the rest of
     * the current period; callers start it. With 5 or more rubies it returns without touching the
     * timer.
     */
    private void GetRemainTime() {
        if(GlobalDefine.GetRubyCnt(getApplicationContext()) >= 5) {
            return;
        }

        //종료한 시간 체크
        long finishAppTime = GlobalDefine.GetFinishAppTime(getApplicationContext());
        long nowTime = System.currentTimeMillis();
        long prevRemainTime = GlobalDefine.GetRubyRemainTime(getApplicationContext());
        // How long the app was away, measured from the time saved by the floating button or
        // onDestroy.
        long outTime = nowTime - finishAppTime;


        // A zero or negative gap, such as after the clock is set back, ignores the saved values
        // and begins a full 30-minute period.
        if(outTime > 0) {
            if(outTime > prevRemainTime) {
                //종료한시간에 따른 루비개수 체크
                int rubyCnt = ((int) ((outTime-prevRemainTime) / RUBY_REMAIN_DOWN_TIMER_START_TIME)) + 1;
                // The new leftover is the unfinished part of the current period. In that example
                // it is 1,800,000 − (1,800,000 mod 1,800,000) = 1,800,000, a full 30 minutes.
                prevRemainTime = RUBY_REMAIN_DOWN_TIMER_START_TIME - ((outTime - prevRemainTime) % RUBY_REMAIN_DOWN_TIMER_START_TIME);

                if(GlobalDefine.IsDebugMode()) Log.e("kjw333","추가된 루비 개수 : " + rubyCnt);

                // Reaching the cap stores exactly 5 and returns through CheckRubyCount, which
                // leaves an unstarted timer, so callers skip start.
                if((GlobalDefine.GetRubyCnt(getApplicationContext())+rubyCnt) >= 5) {
                    GlobalDefine.SetRubyCnt(getApplicationContext(), 5);
                    CheckRubyCount();
                    return;
                } else {
                    GlobalDefine.SetRubyCnt(getApplicationContext(), GlobalDefine.GetRubyCnt(getApplicationContext()) + rubyCnt);
                    if(GlobalDefine.IsDebugMode()) {
                        Log.e("kjw333", "측정된 루비 개수 : " + GlobalDefine.GetRubyCnt(getApplicationContext()));
                        Log.e("kjw333", "남은 시간 : " + Utils.ConvertTimeString((int) (prevRemainTime/1000)));
                    }
                }
            } else {
                // Away less than the leftover: with 10 min left and 4 min away, 6 min remain and
                // no ruby is added.
                prevRemainTime = prevRemainTime - outTime;
            }
            initRemainTimer(prevRemainTime);
            mTvRubyRemainTIme.setText(Utils.ConvertTimeString((int) (prevRemainTime / 1000)));
        } else {
            initRemainTimer(RUBY_REMAIN_DOWN_TIMER_START_TIME);
        }

    }
    /**
     * The old timer is cancelled first so two countdowns never run at once. The new one is left
     * unstarted for the caller.
     */
    private void initRemainTimer(long remainTime) {
        if(GlobalDefine.IsDebugMode()) Log.e("kjw333", "time : " + Utils.ConvertTimeString((int) (remainTime/1000)));
        if (mRubyRemainTimer != null) {
            mRubyRemainTimer.cancel();
            mRubyRemainTimer = null;
        }
        mRubyRemainTimer = new RubyRemainTimer(remainTime, 1000);
    }

    ///////// Ads - Reward
    private int adsListType = 0;
    /**
     * A successful load calls sendLoadedAds(true), which hides the lack dialog's progress so the
     * ad can be offered. A failed load leaves the progress showing.
     */
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // Ad successfully loaded.
            sendLoadedAds(true);
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError adError) {
            // Ad failed to load.
            sendLoadedAds(false);

        }
    };

    private void sendLoadedAds(boolean pass) {
        if(pass == true){
            mLackDialog.setInvisibleProgress();
        }
    }


    /**
     * Earning a reward records its amount with SetAdsPlayCount. Closing the ad continues play only
     * if isAvailableAdsPlay reports true at that moment. A failed show still calls sendFinishAds.
     */
    private RewardedAdCallback adCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            // Ad opened.
        }

        @Override
        public void onRewardedAdClosed() {
            // Ad closed.
            if (GlobalDefine.isAvailableAdsPlay() == true)
                sendFinishAds(true);
        }

        @Override
        public void onUserEarnedReward(RewardItem reward) {
            // User earned reward.
            if(reward != null) {
                GlobalDefine.SetAdsPlayCount(reward.getAmount());
            }
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            // Ad failed to display.
            sendFinishAds(false);
        }
    };

    /**
     * Returns at once once onDestroy has nulled the adapter. Otherwise scans the four slots for
     * the first fragment whose list type equals adsListType and calls its processPlay.
     */
    private void sendFinishAds(boolean pass){
        if (mHomePagerAdapter == null)
            return;

        for(int i=0; i < mHomePagerAdapter.getCount(); i++) {
            BattleSongListFragment fragment = mHomePagerAdapter.GetFragment(i);
            if(fragment.GetListType() == adsListType){
                fragment.processPlay();
                break;
            }
        }
    }

    /**
     * When isAvailableAdsPlay is false, the loaded ad is shown with adCallback; an ad not yet
     * loaded makes the call do nothing. When it is true, play continues at once through
     * sendFinishAds.
     */
    @Override
    public void OnShowAds() {
        if(GlobalDefine.isAvailableAdsPlay() == false) {
            if (mRewardedAd.isLoaded()) {
                mRewardedAd.show(this, adCallback);
            }
        } else {
            sendFinishAds(true);
        }
    }

}
