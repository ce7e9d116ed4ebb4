/*
 * Runs the karaoke app's home screen. It builds the toolbar, the side drawer, a four-tab song-list
 * pager, an auto-scrolling banner pager, a promotion popup pager and a full-screen progress
 * overlay, then sends users to the other activities from menus, tabs and drawer items. Retrofit
 * calls fetch the login state and the popup and banner lists, and each response feeds a Response
 * method that updates global state or the views. mHandler runs the banner auto-scroll loop and
 * moves OTT icon updates onto its thread. mNeedShowPopup decides whether onResume asks the server
 * again. The rewarded-ad fields are shared between the tab fragments and the ad callbacks.
 */
package net.nordalor.karaoke.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import me.relex.circleindicator.CircleIndicator;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BannerData;
import net.nordalor.karaoke.data.PopupData;
import net.nordalor.karaoke.data.PopupPaymentData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.ConnectionReceiver;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.adapter.BannerPagerAdapter;
import net.nordalor.karaoke.ui.adapter.NavigationListAdapter;
import net.nordalor.karaoke.ui.adapter.PopupPagerAdapter;
import net.nordalor.karaoke.ui.dialog.ConfirmDialog;
import net.nordalor.karaoke.ui.dialog.EditTextDialog;
import net.nordalor.karaoke.ui.fragment.PopupFragment;
import net.nordalor.karaoke.ui.fragment.SongListFragment;
import net.nordalor.karaoke.ui.view.CustomViewPager;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.util.EchoAudio;
import net.nordalor.karaoke.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, PopupFragment.OnPopupFragmentListener, SongListFragment.OnListRefreshListener, SongListFragment.OnProgressListener,  View.OnClickListener, Mqtt.MqttConnectListener {
    /**
     * Log tag used by every lifecycle and result log call in this activity.
     */
    private final String TAG = "HomeActivity";

    /**
     * Message codes for mHandler; they must differ so that removeMessages(MSG_AUTO_SCROLL_BANNER)
     * cancels only the pending banner step and leaves OTT icon updates alone.
     */
    private final int MSG_AUTO_SCROLL_BANNER = 100;
    private final int MSG_UPDATE_OTT_ICON = 101;

    /**
     * Milliseconds between automatic banner steps; every place that re-arms the loop uses this
     * value, so a page change by the user restarts the full 5.5 second wait.
     */
    private final int DELAY_TIME_AUTO_SCROLL_BANNER = 5500;

    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy; the pair must
     * stay balanced or unregisterReceiver throws.
     */
    private ConnectionReceiver mConnectionReceiver;

    private Toolbar mToolBar;
    private DrawerLayout                            mDrawerLayout;
    private ActionBarDrawerToggle                   mActionBarDrawerToggle;

    private NavigationView                          mNavigationView;
    private RelativeLayout                          mNavigationHeaderLayout;
    private Button                                  mNavigationBackButton;
    private ImageView                               mNavigationLogoImageView;
    private ListView                                mNavigationListView;
    private NavigationListAdapter                   mNavigationListAdapter;

    private RelativeLayout                          mTabTopLayout;
    private RelativeLayout                          mTabNewLayout;
    private RelativeLayout                          mTabGenreLayout;
    private RelativeLayout                          mTabFavoriteLayout;

    private ImageView                               mTabTopImageView;
    private ImageView                               mTabNewImageView;
    private ImageView                               mTabGenreImageView;
    private ImageView                               mTabFavoriteImageView;

    private TextView                                mTabTopTextView;
    private TextView                                mTabNewTextView;
    private TextView                                mTabGenreTextView;
    private TextView                                mTabFavoriteTextView;

    /**
     * Holds the four song-list tabs; onDestroy calls its DestroyValues before dropping the
     * adapter.
     */
    private CustomViewPager                         mViewPager;

    private HomePagerAdapter                        mHomePagerAdapter;
    /**
     * Index 0 to 3 of the tab last chosen, kept equal to mViewPager's current item so GetFragment
     * returns the fragment on screen.
     */
    private int                                     mSelectedIndex;

    /**
     * Handler made with the no-argument constructor, so it binds to the looper of the thread that
     * creates the activity and runs both message kinds there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int iCurrentPageIndex;
            int iNextPageIndex;
            switch (msg.what) {
                case MSG_AUTO_SCROLL_BANNER: {
                    // Advances the banner one page and wraps to the first; with 3 banners at index
                    // 2 the next index is 3, which is not below getCount() of 3, so it becomes 0.
                    iCurrentPageIndex = mBannerViewPager.getCurrentItem();
                    iNextPageIndex = iCurrentPageIndex + 1;

                    if (iNextPageIndex >= mBannerPagerAdapter.getCount())
                        iNextPageIndex = 0;

                    mBannerViewPager.setCurrentItem(iNextPageIndex, true);

                    // Re-posts itself, so the auto-scroll runs as a loop. The setCurrentItem call
                    // above also triggers the scroll listeners, which remove this message, and
                    // then onPageSelected posts a new one, so one step stays pending at a time.
                    mHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, DELAY_TIME_AUTO_SCROLL_BANNER);
                } break;

                // Posted by OnConnectOTT, so the menu item changes on the handler's thread
                // whatever thread the Mqtt callback arrives on.
                case MSG_UPDATE_OTT_ICON: {
                    // The menu item exists only after onCreateOptionsMenu has run; before that the
                    // update is dropped and onCreateOptionsMenu sets the icon itself.
                    if (mOTTMenuItem == null)
                        break;
                    // A non-null OTT id counts as connected: the item then shows the remote title
                    // and the disconnect icon, otherwise the connect icon and title.
                    if (Mqtt.GetConnectOTTID() != null) {
                        mOTTMenuItem.setTitle(getString(R.string.menu_actionbar_home_ott_remote));
                        mOTTMenuItem.setIcon(R.drawable.menu_ott_remote_disconnect);
                    } else {
                        mOTTMenuItem.setIcon(R.drawable.menu_ott_remote_connect);
                        mOTTMenuItem.setTitle(getString(R.string.menu_actionbar_home_ott_connect));
                    }
                } break;
            }
        }
    };

    private RelativeLayout                          mBannerLayout;
    private BannerPagerAdapter                      mBannerPagerAdapter;
    private ViewPager                               mBannerViewPager;
    private CircleIndicator                         mBannerIndicator;
    private boolean                                 mIsTouchedBanner;

    private TextView            mPopupExpirationDateTextView;

    private RelativeLayout                          mPopupLayout;
    private PopupPagerAdapter                       mPopupPagerAdapter;
    private ViewPager                               mPopupViewPager;
    private CircleIndicator                         mPopupIndicator;
    private Button                                  mPopupNotShowButton;
    private Button                                  mPopupCloseButton;
    /**
     * True after creation and after a successful login result; RequestPopupInfo clears it, and
     * code 3000 or OnPopupClose can set it, deciding whether onResume fetches popups again.
     */
    private boolean                                 mNeedShowPopup;

    private RelativeLayout mProgressLayout;
    private ProgressCircleView mProgressCircleView;

    private Toast mCommonToast;

    private ConfirmDialog mConfirmDialog;
    /**
     * Kept so joinDialog, called on every onResume while logged out, does not stack a second
     * dialog on one still showing.
     */
    private ConfirmDialog mJoinDialog;

    private MenuItem mNoticeMenuItem;
    private MenuItem mOTTMenuItem;

    /**
     * In-flight requests; their callbacks do nothing when the field has been nulled, which is how
     * onDestroy stops late responses from touching released views.
     */
    private Call<JsonObject> mRetrofitLogin;
    private Call<JsonObject> mRetrofitPopupInfo;

    private SpeechRecognizer mRecognizer;

    private EditTextDialog mInputNumberTextDialog;

    private FrameLayout mLayoutFlb;
    private ImageView mFlbGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // The language switch is skipped for the "default" setting and otherwise happens before
        // setContentView, so the layout is inflated after it; onResume repeats it.
        String language = GlobalDefine.GetUseLanguage(this);
        if(!language.equals("default")){
            Utils.ChangeLanguage(this, language);
        }

        setContentView(R.layout.activity_home);

        mToolBar = findViewById(R.id.toolbar_activity_home);
        setSupportActionBar(mToolBar);

        boolean bCheckDeviceList = false;
        Intent intent = getIntent();
        // Read once here; together with saved login data and a logged-out state it forces the
        // saved login to be cleared further below.
        bCheckDeviceList = intent.getBooleanExtra("check_device_list", false);

        // The play list starts empty each time the home screen is created, and onDestroy clears it
        // again.
        GlobalDefine.ClearPlayList();

        mDrawerLayout = findViewById(R.id.drawer_layout_home);
        // The two zero arguments are the open and close description string ids. On opening, the
        // notice icon and the drawer list are refreshed because the notice count and login state
        // may have changed since the drawer was last open.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolBar, 0, 0) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                if (mNoticeMenuItem != null) {
                    if (GlobalDefine.GetNoticeCount(getApplicationContext()) > 0)
                        mNoticeMenuItem.setIcon(R.drawable.menu_notice_has_count);
                    else
                        mNoticeMenuItem.setIcon(R.drawable.menu_notice_no_count);
                }

                mNavigationListAdapter.notifyDataSetChanged();
            }
        };
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        // Matches the toolbar's drawer indicator to the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();

        mNavigationView = findViewById(R.id.navi_activity_home);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // ORs DISPLAY_SHOW_CUSTOM into the current options instead of replacing them, so the home
        // option set above stays on while the custom logo view below is shown.
        getSupportActionBar().setDisplayOptions(getSupportActionBar().getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Built with the action bar's themed context and set as the custom view; the margin comes
        // from a dimension resource so it scales with density.
        ImageView iv = new ImageView(getSupportActionBar().getThemedContext());
        iv.setScaleType(ImageView.ScaleType.CENTER);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        layoutParams.leftMargin = (int)getResources().getDimension(R.dimen.activity_home_actionbar_logo_margin_left);
        iv.setLayoutParams(layoutParams);
        iv.setBackgroundResource(R.drawable.logo_main);
        getSupportActionBar().setCustomView(iv);

        // With hidden features on, tapping the logo lists the server names with the saved server
        // type checked.
        if (GlobalDefine.GetFeatures().IsEnableHidden())
        {
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CharSequence[] items = GlobalDefine.GetFeatures().GetServerNameList();

                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    final int currentServerType = GlobalDefine.GetServerType(getApplicationContext());
                    builder.setSingleChoiceItems(items, currentServerType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking the server already in use only closes the dialog. Another
                            // choice clears the Retrofit client, stores the new type, logs out and
                            // restarts from IntroActivity, finishing this activity.
                            if (currentServerType != which) {
                                RetrofitClient.ClearClient();

                                GlobalDefine.SetServerType(getApplicationContext(), which);
                                GlobalDefine.GetFeatures().SetServerOptions(which);
                                GlobalDefine.SetLogout(getApplicationContext());
                                ShowToastMessage(String.format("Select %s server", items[which]));

                                final Intent intent = new Intent(HomeActivity.this, IntroActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                                // Mode -1 is the value onDestroy checks to reinitialize the
                                // content state, so the restart starts from fresh content data.
                                GlobalDefine.SetCurrentSongMode(-1);
                                finish();
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            // Applies the saved server type's options at startup, but only when hidden features
            // are on; otherwise options are left as set elsewhere.
            GlobalDefine.GetFeatures().SetServerOptions(GlobalDefine.GetServerType(this));
        }

        getSupportActionBar().setDisplayUseLogoEnabled(true);


        mNavigationHeaderLayout = findViewById(R.id.layout_activity_home_navi_header);

        // Pushes the drawer header below the status bar; when the reported height is 0 the
        // layout's own margin is kept.
        int iStatusBarHeight = 0;
        iStatusBarHeight = Utils.GetStatusBarHeight(this);
        if (iStatusBarHeight > 0)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mNavigationHeaderLayout.getLayoutParams();
            params.topMargin = iStatusBarHeight;
            mNavigationHeaderLayout.setLayoutParams(params);
        }

        mNavigationBackButton = findViewById(R.id.btn_activity_home_navi_back);
        mNavigationBackButton.setOnClickListener(this);


        mNavigationLogoImageView = findViewById(R.id.img_activity_home_navi_header_logo);

        // The header logo opens the number input dialog through onClick, and only when hidden
        // features are on; without the listener the tap does nothing.
        if (GlobalDefine.GetFeatures().IsEnableHidden())
            mNavigationLogoImageView.setOnClickListener(this);


        mNavigationListView = findViewById(R.id.listview_activity_home_navi_menu);
        mNavigationListAdapter = new NavigationListAdapter(this);
        // The adapter's items are string resource ids, which onItemClick switches on to decide the
        // destination.
        mNavigationListAdapter.UpdateTitleList(GlobalDefine.GetSideMenuList(this));
        mNavigationListView.setAdapter(mNavigationListAdapter);
        mNavigationListView.setOnItemClickListener(this);


        mTabTopLayout = findViewById(R.id.layout_activity_home_tab_top);
        mTabTopLayout.setOnClickListener(this);

        mTabTopImageView = findViewById(R.id.img_activity_home_tab_top);
        mTabTopTextView = findViewById(R.id.text_activity_home_tab_top);

        mTabNewLayout = findViewById(R.id.layout_activity_home_tab_new);
        mTabNewLayout.setOnClickListener(this);

        mTabNewImageView = findViewById(R.id.img_activity_home_tab_new);
        mTabNewTextView = findViewById(R.id.text_activity_home_tab_new);

        mTabGenreLayout = findViewById(R.id.layout_activity_home_tab_genre);
        mTabGenreLayout.setOnClickListener(this);

        mTabGenreImageView = findViewById(R.id.img_activity_home_tab_genre);
        mTabGenreTextView = findViewById(R.id.text_activity_home_tab_genre);

        mTabFavoriteLayout = findViewById(R.id.layout_activity_home_tab_favorite);
        mTabFavoriteLayout.setOnClickListener(this);

        mTabFavoriteImageView = findViewById(R.id.img_activity_home_tab_favorite);
        mTabFavoriteTextView = findViewById(R.id.text_activity_home_tab_favorite);


        mViewPager = findViewById(R.id.view_pager_activity_home);
        // Keeping 4 off-screen pages, equal to HomePagerAdapter.getCount(), stops the tabs from
        // being destroyed; destroyItem would otherwise null their slot in mFragmentPage and
        // GetFragment would return null.
        mViewPager.setOffscreenPageLimit(4); //preventing background recreation

        mProgressLayout  = findViewById(R.id.layout_full_progress);
        mProgressLayout.setVisibility(View.GONE);
        // Returning true consumes every touch, so while the overlay is visible nothing underneath
        // can be tapped or scrolled.
        mProgressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mProgressCircleView = findViewById(R.id.progress_circle_view);

        // Starts on tab 0 and paints its icon and text as checked by hand, because the tab click
        // handler that normally does this is not run at startup.
        mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mHomePagerAdapter);
        mViewPager.setCurrentItem(0);
        mSelectedIndex = 0;

        mTabTopImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_checked);
        mTabTopTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_top_text_color));

        // Local broadcasts with action "push_notice" refresh the notice icon; onDestroy
        // unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPushMessageReceiver, new IntentFilter("push_notice"));

        // A logged-in user gets a toast with the content state. A logged-out user with saved login
        // data, opened with check_device_list set, has that data cleared and is told why.
        if (GlobalDefine.IsLogined() == true) {
            ShowLoginAndContentStateToast();
        }
        else {
            if (GlobalDefine.HasSavedLoginData(this) == true && bCheckDeviceList == true) {
                GlobalDefine.SetLogout(getApplicationContext());
                GlobalDefine.ClearSavedLoginData(this);
                ShowToastMessage(R.string.toast_msg_force_logout_by_delete_regist_device);
            }
        }

        mConnectionReceiver = new ConnectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a system broadcast, so this receiver uses the activity's own
        // registerReceiver rather than the local broadcast manager.
        registerReceiver(mConnectionReceiver, filter);


        mInputNumberTextDialog = new EditTextDialog(this, 2);
        mInputNumberTextDialog.SetTitle("Input Number");
        mInputNumberTextDialog.SetInputType(InputType.TYPE_CLASS_NUMBER);
        mInputNumberTextDialog.SetPositiveButtonText(getString(R.string.dialog_btn_confirm));
        mInputNumberTextDialog.SetNegativeButtonText(getString(R.string.dialog_btn_cancel));
        // Positive click looks up the typed song number with song mode 2 and, when found, puts it
        // first in the priority play list in battle mode and starts SongPlayActivity; otherwise a
        // toast names the missing number.
        mInputNumberTextDialog.SetEditTextButtonListener(new EditTextDialog.OnEditTextButtonClickListener() {
            @Override
            public void OnPositiveClick() {
                int iSongMode = 2;

                try {
                    // throws when the input is not a number
                    Integer.parseInt(mInputNumberTextDialog.GetString());
                    SongInfo songInfo = KaraokeSongDBHelper.getInstance(getApplicationContext()).GetSong(getApplicationContext(), iSongMode, mInputNumberTextDialog.GetString());
                    if(songInfo != null) {
                        GlobalDefine.SetBattleMode(true);

                        // Index 0 puts the song at the head of the priority list, so it plays
                        // before anything already queued.
                        GlobalDefine.AddProrityPlayList(0, songInfo);

                        Intent intent = new Intent(HomeActivity.this, SongPlayActivity.class);
                        // The request code chosen here comes back in onActivityResult, where 3001
                        // and 3002 lead to the login and ticket screens.
                        intent.putExtra("change_connection", true);
                        if (GlobalDefine.GetBattleMode()) {
                            startActivityForResult(intent, 3003);
                        } else {
                            if (GlobalDefine.IsLogined()) {
                                startActivityForResult(intent, 3002);
                            } else {
                                startActivityForResult(intent, 3001);
                            }
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"Not exist songNumber : " + mInputNumberTextDialog.GetString(),Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs on both success and failure, so the next time the dialog opens it is empty.
                mInputNumberTextDialog.SetString("");
                mInputNumberTextDialog.dismiss();
            }

            @Override
            public void OnNegativeClick() {

                mInputNumberTextDialog.SetString("");
                mInputNumberTextDialog.dismiss();
            }
        });


        mBannerLayout = findViewById(R.id.layout_activity_home_banner_main);
        mBannerViewPager = findViewById(R.id.viewpager_activity_home_banner);

        // View.setOnScrollChangeListener exists from API 23; older versions listen through the
        // view tree observer instead. Either way, any scroll cancels the pending auto-scroll step,
        // and the page listeners below post a new one.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            mBannerViewPager.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if(mHandler.hasMessages(MSG_AUTO_SCROLL_BANNER)) {
                        mHandler.removeMessages(MSG_AUTO_SCROLL_BANNER);
                    }
                }
            });
        }
        else
        {
            mBannerViewPager.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (mHandler.hasMessages(MSG_AUTO_SCROLL_BANNER)) {
                        mHandler.removeMessages(MSG_AUTO_SCROLL_BANNER);
                    }
                }
            });
        }

        mBannerViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Set on every scroll event of the banner, including scrolls the auto-scroll loop
                // starts.
                mIsTouchedBanner = true;
            }

            @Override
            public void onPageSelected(int position) {
                // Removing before posting keeps one pending step, so the 5.5 second wait always
                // counts from the latest page change.
                if(mHandler.hasMessages(MSG_AUTO_SCROLL_BANNER)) {
                    mHandler.removeMessages(MSG_AUTO_SCROLL_BANNER);
                }

                mHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, DELAY_TIME_AUTO_SCROLL_BANNER);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(mHandler.hasMessages(MSG_AUTO_SCROLL_BANNER)) {
                    mHandler.removeMessages(MSG_AUTO_SCROLL_BANNER);
                }

                // Also runs when dragging starts and ends, so the user's swipe delays the next
                // automatic step rather than racing with it.
                mHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, DELAY_TIME_AUTO_SCROLL_BANNER);
            }
        });
        mBannerPagerAdapter = new BannerPagerAdapter(this, getSupportFragmentManager());
        mBannerViewPager.setAdapter(mBannerPagerAdapter);
        mBannerIndicator = findViewById(R.id.layout_activity_home_banner_indicator);
        mBannerIndicator.setViewPager(mBannerViewPager);


        mPopupLayout = findViewById(R.id.layout_activity_home_popup_main);
        mPopupViewPager = findViewById(R.id.viewpager_activity_home_popup);
        mPopupViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Picks the page that covers more than half the view: offset 0.3 at position 1
                // keeps page 1, offset 0.7 moves to page 2, clamped to the last index, so with 2
                // pages it stays at 1.
                int iRealPageIndex;
                PopupData popupData;
                if (positionOffset < 0.5f)
                    iRealPageIndex = position;
                else {
                    iRealPageIndex = position + 1;
                    if (iRealPageIndex >= mPopupPagerAdapter.getCount())
                        iRealPageIndex = mPopupPagerAdapter.getCount() - 1;
                }

                popupData = mPopupPagerAdapter.GetPopupData(iRealPageIndex);
                // Only "single_promotion" popups with payment data show a start to end date
                // through the format string; every other case empties the text so no stale date
                // remains.
                if (popupData.GetType().equals("single_promotion") == true) {
                    PopupPaymentData popupPaymentData = popupData.GetPaymentData();
                    if (popupPaymentData != null && mPopupExpirationDateTextView != null)
                        mPopupExpirationDateTextView.setText(String.format(getString(R.string.activity_home_popup_expiration_date), popupPaymentData.GetExpirationDateStartTime(), popupPaymentData.GetExpirationDateEndTime()));
                    else
                        mPopupExpirationDateTextView.setText("");
                }
                else {
                    mPopupExpirationDateTextView.setText("");
                }
            }

            @Override
            public void onPageSelected(int position) {

                // Same rule as during scrolling, applied to the page that settled.
                PopupData popupData = mPopupPagerAdapter.GetPopupData(position);
                if (popupData.GetType().equals("single_promotion") == true) {
                    PopupPaymentData popupPaymentData = popupData.GetPaymentData();
                    if (popupPaymentData != null)
                        mPopupExpirationDateTextView.setText(String.format(getString(R.string.activity_home_popup_expiration_date), popupPaymentData.GetExpirationDateStartTime(), popupPaymentData.GetExpirationDateEndTime()));
                    else
                        mPopupExpirationDateTextView.setText("");
                }
                else {
                    mPopupExpirationDateTextView.setText("");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter is created empty here; ResponsePopupInfo fills it and makes the popup layout
        // visible.
        mPopupPagerAdapter = new PopupPagerAdapter(this, getSupportFragmentManager());
        mPopupViewPager.setAdapter(mPopupPagerAdapter);
        mPopupIndicator = findViewById(R.id.layout_activity_home_popup_indicator);
        mPopupIndicator.setViewPager(mPopupViewPager);
        mPopupExpirationDateTextView = findViewById(R.id.text_activity_home_popup_expiration_date);

        mPopupNotShowButton = findViewById(R.id.btn_activity_home_popup_not_show);
        mPopupNotShowButton.setOnClickListener(this);

        mPopupCloseButton = findViewById(R.id.btn_activity_home_popup_close);
        mPopupCloseButton.setOnClickListener(this);

        // Compares the installed version code with the server's values and may open a blocking
        // update dialog.
        CheckAppUpdate();

        // Logs the standard app-activation event to the Facebook SDK each time the home screen is
        // created.
        AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_ACTIVATED_APP);

        // A notice_id extra opens that notice. A recommender_id extra opens login with the
        // recommender when logged out, and a toast asking to log out first otherwise.
        if (intent.hasExtra("notice_id")) {
            Intent noticeIntent = new Intent(this, NoticeActivity.class);
            noticeIntent.putExtra("notice_id", intent.getStringExtra("notice_id"));
            startActivity(noticeIntent);
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        } else if (intent.hasExtra("recommender_id")) {
            if (GlobalDefine.IsLogined())
            {
                ShowToastMessage(R.string.toast_msg_need_logout_for_join);
            }
            else
            {
                Intent recommenderIntent = new Intent(this, LoginActivity.class);
                recommenderIntent.putExtra("recommender_id", intent.getStringExtra("recommender_id"));
                startActivity(recommenderIntent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        }

        // Makes the first onResume fetch popups and banners.
        mNeedShowPopup = true;

        // This activity receives OnConnectOTT; onDestroy sets the listener back to null.
        Mqtt.SetMqttConnectListener(this);

        // The background movie download starts only when a network is up; onDestroy stops it and
        // clears its file list.
        if (Utils.IsConnectedNetwork(this))
            GlobalDefine.StartDownloadEssentialBackgroundMovieFile(this);

        mLayoutFlb = findViewById(R.id.layout_activity_home_floating_button);
        mFlbGame = findViewById(R.id.floating_btn_activity_home);

        mFlbGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Games need a logged-in user; otherwise a toast is shown and no activity starts.
                if (!GlobalDefine.IsLogined()) {
                    ShowToastMessage(R.string.toast_msg_need_login);
                    return;
                }

                GlobalDefine.SetCurrentSongMode(1);

                final Intent intent = new Intent(HomeActivity.this, GameActivity.class);

                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        // Battle mode is off whenever the home screen is created; only the number dialog switches
        // it on.
        GlobalDefine.SetBattleMode(false);


        // Fetches the push token first if none is stored yet, otherwise logs in with the stored
        // account.
        RequestLogin();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // Every resume while logged out offers sign-up or exit; joinDialog skips this if its
        // dialog is already showing.
        if(GlobalDefine.IsLogined() == false)
            joinDialog();

        // Restarts the banner loop on every resume so exactly one step is pending, even if one was
        // left from before.
        if (mHandler.hasMessages(MSG_AUTO_SCROLL_BANNER)) {
            mHandler.removeMessages(MSG_AUTO_SCROLL_BANNER);
        }

        mHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, DELAY_TIME_AUTO_SCROLL_BANNER);

        String language = GlobalDefine.GetUseLanguage(this);
        if(!language.equals("default")){
            Utils.ChangeLanguage(this, language);
        }

        // Refreshes the OTT and notice icons, since the connection or notice count may have
        // changed while another activity was in front; the items are null before the menu is
        // created.
        if (mOTTMenuItem != null) {
            if (Mqtt.GetConnectOTTID() != null) {
                mOTTMenuItem.setTitle(getString(R.string.menu_actionbar_home_ott_remote));
                mOTTMenuItem.setIcon(R.drawable.menu_ott_remote_disconnect);
            } else {
                mOTTMenuItem.setIcon(R.drawable.menu_ott_remote_connect);
                mOTTMenuItem.setTitle(getString(R.string.menu_actionbar_home_ott_connect));
            }
        }

        if (mNoticeMenuItem != null) {
            if (GlobalDefine.GetNoticeCount(getApplicationContext()) > 0)
                mNoticeMenuItem.setIcon(R.drawable.menu_notice_has_count);
            else
                mNoticeMenuItem.setIcon(R.drawable.menu_notice_no_count);
        }

        // Fetches popups when one is due, and also when no banners are loaded or the banner is
        // hidden. For example, with mNeedShowPopup false but an empty banner adapter, the request
        // still goes out, which retries the banner fetch.
        if (mNeedShowPopup || mBannerPagerAdapter.getCount() <= 0 || mBannerLayout.getVisibility() != View.VISIBLE)
            RequestPopupInfo((GlobalDefine.IsLogined() == true) ? "y" : "n");

        mNavigationListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");

        super.onPause();

        // Closes the drawer so it is not left open when the user returns.
        mDrawerLayout.closeDrawer(Gravity.START);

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

        // Saves a non-empty OTT id so onRestoreInstanceState can reconnect after the process is
        // recreated.
        String ottID = Mqtt.GetConnectOTTID();
        if (ottID != null && ottID.length() > 0)
            outState.putString("connectedID", ottID);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        Log.e(TAG, "onRestoreInstanceState() - Bundle");

        super.onRestoreInstanceState(savedInstanceState);

        // Creates the device UUID again before any request, since both the login and popup queries
        // send KaraokeDefine.GetDeviceUUID().
        KaraokeDefine.GenerateDeviceUUID(this);

        // Restores the saved login locally first, then asks the server to confirm it;
        // ResponseLogin logs out on an id or password error.
        if (GlobalDefine.HasSavedLoginData(this)) {
            GlobalDefine.SetLogin(this, GlobalDefine.GetSavedLoginData(this), true);

            RequestLogin(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
        }

        // Popups and banners are fetched here only if the banner is not already visible.
        if (mBannerLayout.getVisibility() != View.VISIBLE)
            RequestPopupInfo((GlobalDefine.IsLogined() == true) ? "y" : "n");

        // Replaces the pager adapter and resets the selection to tab 0, repainting tab 0 as
        // checked to match.
        mHomePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mHomePagerAdapter);
        mViewPager.setCurrentItem(0);
        mSelectedIndex = 0;

        mTabTopImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_checked);
        mTabTopTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_top_text_color));

        // A saved OTT id means a connection existed before; the listener is set before Connect so
        // OnConnectOTT reaches this activity.
        String connectedID = savedInstanceState.getString("connectedID");
        if (connectedID != null && connectedID.length() > 0) {
            Mqtt.SetMqttConnectListener(this);
            Mqtt.Connect(connectedID);
        }

    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");

        super.onDestroy();

        // Removes every pending message first, so no auto-scroll or icon update runs after the
        // views below are released.
        mHandler.removeCallbacksAndMessages(null);

        if (mToolBar != null) {
            mToolBar = null;
        }

        if(mDrawerLayout != null){
            mDrawerLayout = null;
        }

        if(mActionBarDrawerToggle != null){
            mActionBarDrawerToggle = null;
        }

        if (mNavigationView != null) {
            mNavigationView.removeAllViews();
            mNavigationView = null;
        }

        if (mNavigationHeaderLayout != null) {
            mNavigationHeaderLayout = null;
        }

        if (mNavigationBackButton != null) {
            mNavigationBackButton.setOnClickListener(null);
            mNavigationBackButton = null;
        }

        if (mNavigationLogoImageView != null) {
            mNavigationLogoImageView.setOnClickListener(null);
            mNavigationLogoImageView = null;
        }


        if (mNavigationListView != null) {
            mNavigationListView.setOnItemClickListener(null);
            mNavigationListView.setAdapter(null);
            mNavigationListView = null;
        }

        if (mNavigationListAdapter != null) {
            mNavigationListAdapter.DestoryValues();
            mNavigationListAdapter = null;
        }

        if (mViewPager != null) {
            // Both listener setters receive null; the views are then removed and the adapter
            // detached before the pager reference is dropped.
            mViewPager.addOnPageChangeListener(null);
            mViewPager.setOnPageChangeListener(null);
            mViewPager.removeAllViews();
            mViewPager.DestroyValues();
            mViewPager.setAdapter(null);
            mViewPager = null;
        }

        if (mTabTopLayout != null) {
            mTabTopLayout.setOnClickListener(null);
            mTabTopLayout = null;
        }

        if (mTabNewLayout != null) {
            mTabNewLayout.setOnClickListener(null);
            mTabNewLayout = null;
        }

        if (mTabGenreLayout != null) {
            mTabGenreLayout.setOnClickListener(null);
            mTabGenreLayout = null;
        }

        if (mTabFavoriteLayout != null) {
            mTabFavoriteLayout.setOnClickListener(null);
            mTabFavoriteLayout = null;
        }

        if (mHomePagerAdapter != null) {
            mHomePagerAdapter.DestoryValues();
            mHomePagerAdapter = null;
        }

        if (mPopupExpirationDateTextView != null)
            mPopupExpirationDateTextView = null;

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

        if (mProgressCircleView != null)
            mProgressCircleView = null;

        if (mCommonToast != null)
        {
            mCommonToast.cancel();
            mCommonToast = null;
        }

        if (mRecognizer != null) {
            mRecognizer.cancel();
            mRecognizer.setRecognitionListener(null);
            mRecognizer = null;
        }

        if (mInputNumberTextDialog != null) {
            if (mInputNumberTextDialog.isShowing())
                mInputNumberTextDialog.dismiss();
            mInputNumberTextDialog = null;
        }

        // Cancelling and nulling the requests makes their callbacks skip the Response methods,
        // which would otherwise touch released views.
        if (mRetrofitLogin != null)
        {
            mRetrofitLogin.cancel();
            mRetrofitLogin = null;
        }

        if (mRetrofitPopupInfo != null)
        {
            mRetrofitPopupInfo.cancel();
            mRetrofitPopupInfo = null;
        }

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mConnectionReceiver);

        GlobalDefine.StopDownloadEssentialBackgroundMovieFile(this);
        GlobalDefine.ClearEssentialBackgroundMovieFileList();

        Mqtt.SetMqttConnectListener(null);
        // When an OTT device is connected, the disconnect is sent and the main thread sleeps 100
        // ms before the connection is closed; an interrupted sleep is ignored.
        if (Mqtt.GetConnectOTTID() != null) {
            Mqtt.DisconnectOTT(this.getApplicationContext());
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            Mqtt.Close();
        }

        RetrofitClient.ClearClient();

        GlobalDefine.ClearPlayList();
        GlobalDefine.ClearBanSongTable();
        GlobalDefine.ClearFreeSongTable();

        // Mode -1 is set by the exit confirmation, the server switch and a denied camera
        // permission, so only those paths reinitialize the content state here.
        if (GlobalDefine.GetCurrentSongMode() == -1)
            GlobalDefine.InitializeContentStateDefine();

        Mqtt.SetContext(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushMessageReceiver);
        mNoticeMenuItem = null;
        mOTTMenuItem = null;

        // EchoAudio is torn down only if an instance exists.
        if (EchoAudio.getInstance() != null) EchoAudio.getInstance().DestroyEchoAudio(true);
    }

    @Override
    public void onBackPressed() {
        // Back closes the popup first, then the drawer, and only then asks whether to quit.
        if (mPopupLayout != null && mPopupLayout.getVisibility() == View.VISIBLE) {
            mPopupLayout.setVisibility(View.GONE);
        } else if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            try {
                final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);
                confirmDialog.SetMessage(getString(R.string.dialog_msg_finish_app));
                confirmDialog.setCancelable(false);
                confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_yes));
                confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_no));
                confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                    @Override
                    public void OnPositiveClick() {
                        // Quitting disconnects a connected OTT device with the same disconnect,
                        // wait and close sequence as onDestroy.
                        if (Mqtt.GetConnectOTTID() != null) {
                            Mqtt.DisconnectOTT(HomeActivity.this.getApplicationContext());
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }
                            Mqtt.Close();
                        }

                        confirmDialog.dismiss();

                        // Marks the exit so onDestroy reinitializes the content state;
                        // finishAffinity also finishes the activities below this one in the task.
                        GlobalDefine.SetCurrentSongMode(-1);
                        finishAffinity();
                        finish();
                    }

                    @Override
                    public void OnNegativeClick() {
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult() - requestCode : " + requestCode);

        // Request codes 3001 and 3002 come from the song number dialog; 3000 turns off the next
        // popup fetch.
        switch (requestCode) {
            case GlobalDefine.REQUEST_CODE_LOGIN: {
                if (resultCode == RESULT_OK) {
                    // A successful login makes the next onResume fetch popups again, so the
                    // logged-in set replaces the logged-out one.
                    mNeedShowPopup = true;
                    if (mPopupLayout.getVisibility() != View.VISIBLE)
                        GlobalDefine.IsLogined();
                }
            }
            break;

            case 3000:
                mNeedShowPopup = false;
                break;

            case 3001: {
                if (resultCode == RESULT_OK) {
                    // Result OK for 3001 opens the login screen.
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            }
            break;

            case 3002: {
                if (resultCode == RESULT_OK) {
                    // Result OK for 3002 opens the ticket screen with buy_ticket set.
                    Intent intent = new Intent(this, TicketActivity.class);
                    intent.putExtra("buy_ticket", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Keeps references to the OTT and notice items so onResume, the handler, the drawer and
        // the push receiver can change their icons later.
        getMenuInflater().inflate(R.menu.menu_actionbar_home, menu);

        mOTTMenuItem = menu.findItem(R.id.menu_actionbar_home_ott);
        if (mOTTMenuItem != null)
        {
            if(Mqtt.GetConnectOTTID() != null) {
                mOTTMenuItem.setTitle(getString(R.string.menu_actionbar_home_ott_remote));
                mOTTMenuItem.setIcon(R.drawable.menu_ott_remote_disconnect);
            }else{
                mOTTMenuItem.setIcon(R.drawable.menu_ott_remote_connect);
                mOTTMenuItem.setTitle(getString(R.string.menu_actionbar_home_ott_connect));
            }
        }

        mNoticeMenuItem = menu.findItem(R.id.menu_actionbar_home_notice);
        if (mNoticeMenuItem != null)
        {
            if (GlobalDefine.GetNoticeCount(getApplicationContext()) > 0)
                mNoticeMenuItem.setIcon(R.drawable.menu_notice_has_count);
            else
                mNoticeMenuItem.setIcon(R.drawable.menu_notice_no_count);
        }

        // Returning true makes the menu appear.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_actionbar_home_notice: {
                startActivity(new Intent(HomeActivity.this, NoticeActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
            break;

            case R.id.menu_actionbar_home_ott: {
                // Connected means the OTT item opens the remote control. Otherwise the QR reader
                // opens, after asking for the camera with request code 1, which
                // onRequestPermissionsResult handles.
                if(Mqtt.GetConnectOTTID() != null){
                    startActivity(new Intent(this, RemoteControlActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }else{
                    if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED){
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                    } else{
                        startActivity(new Intent(this, QRReaderActivity.class));
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    }
                }
            }
            break;

            case R.id.menu_actionbar_home_playlist: {
                // The play list screen is blocked while an OTT device is connected; a toast
                // explains why.
                if(Mqtt.GetConnectOTTID() != null){
                    ShowToastMessage(R.string.toast_msg_need_connect_ott);
                }else{
                    startActivity(new Intent(this, PlayListActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            }
            break;

            case R.id.menu_actionbar_home_search: {
                startActivity(new Intent(this, SearchSongActivity.class));
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
            break;

        }
        // Falls through to the superclass for every item, including the ones handled above, so the
        // drawer toggle still sees the home button.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_activity_home_navi_back: {
                if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
            }
            break;


            // Each tab case repaints all four icons and texts, with the chosen one checked (plain
            // color) and the rest unchecked (color state list), then moves the pager and updates
            // mSelectedIndex.
            case R.id.layout_activity_home_tab_top:
                mTabTopImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_checked);
                mTabNewImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_new_unchecked);
                mTabGenreImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_genre_unchecked);
                mTabFavoriteImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_favorite_unchecked);

                mTabTopTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_top_text_color));
                mTabNewTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_new_text_color));
                mTabGenreTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_genre_text_color));
                mTabFavoriteTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_favorite_text_color));

                mViewPager.setCurrentItem(0);
                mSelectedIndex = 0;

                // GetFragment returns null for a page not created yet, hence the check before
                // asking the list to redraw.
                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null &&
                        mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof SongListFragment)
                    mHomePagerAdapter.GetFragment(mSelectedIndex).NotifyDataSetChanged();
                break;

            case R.id.layout_activity_home_tab_new:
                mTabTopImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_unchecked);
                mTabNewImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_new_checked);
                mTabGenreImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_genre_unchecked);
                mTabFavoriteImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_favorite_unchecked);


                mTabTopTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_top_text_color));
                mTabNewTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_new_text_color));
                mTabGenreTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_genre_text_color));
                mTabFavoriteTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_favorite_text_color));

                mViewPager.setCurrentItem(1);
                mSelectedIndex = 1;

                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null &&
                        mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof SongListFragment)
                    mHomePagerAdapter.GetFragment(mSelectedIndex).NotifyDataSetChanged();
                break;

            case R.id.layout_activity_home_tab_genre:
                mTabTopImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_unchecked);
                mTabNewImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_new_unchecked);
                mTabGenreImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_genre_checked);
                mTabFavoriteImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_favorite_unchecked);


                mTabTopTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_top_text_color));
                mTabNewTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_new_text_color));
                mTabGenreTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_genre_text_color));
                mTabFavoriteTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_favorite_text_color));

                mViewPager.setCurrentItem(2);
                mSelectedIndex = 2;

                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null &&
                        mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof SongListFragment)
                    mHomePagerAdapter.GetFragment(mSelectedIndex).NotifyDataSetChanged();
                break;


            case R.id.layout_activity_home_tab_favorite:
                mTabTopImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_topsong_unchecked);
                mTabNewImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_new_unchecked);
                mTabGenreImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_genre_unchecked);
                mTabFavoriteImageView.setBackgroundResource(R.drawable.btn_home_tab_icon_favorite_checked);


                mTabTopTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_top_text_color));
                mTabNewTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_new_text_color));
                mTabGenreTextView.setTextColor(getResources().getColorStateList(R.color.activity_home_tab_unchecked_genre_text_color));
                mTabFavoriteTextView.setTextColor(getResources().getColor(R.color.activity_home_tab_checked_favorite_text_color));

                mViewPager.setCurrentItem(3);
                mSelectedIndex = 3;

                // The favorite tab reloads its list with RefreshSongList(false) instead of only
                // redrawing, so favorites changed elsewhere show up.
                if (mHomePagerAdapter.GetFragment(mSelectedIndex) != null &&
                        mHomePagerAdapter.GetFragment(mSelectedIndex) instanceof SongListFragment)
                    mHomePagerAdapter.GetFragment(mSelectedIndex).RefreshSongList(false);
                break;

            case R.id.img_activity_home_navi_header_logo: {
               if (mInputNumberTextDialog != null){
                   mInputNumberTextDialog.show();
               }
            }
            break;


            case R.id.btn_activity_home_popup_not_show: {
                // Stores the current time and the shown popup ids; ResponsePopupInfo then hides
                // those popups until 24 hours have passed since that time.
                GlobalDefine.SetPopupNotShowDate(this);
                GlobalDefine.UpdatePopupNotShowIDList(this, mPopupPagerAdapter.GetPopupDataIDList());

                mPopupLayout.setVisibility(View.GONE);
            }
            break;

            case R.id.btn_activity_home_popup_close:
                mPopupLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the camera request from the OTT menu item. An empty result array means
        // the request was interrupted, so nothing happens.
        if (requestCode == 1) {
            if (grantResults.length == 0)
                return;
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    // A denied camera permission shows a toast, sets mode -1 and finishes this
                    // activity.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        ShowToastMessage(getString(R.string.toast_msg_permission_dinied_camera));
                        GlobalDefine.SetCurrentSongMode(-1);
                        finish();
                        return;
                    }
                }
            }

            // Reached only when every camera entry was granted.
            startActivity(new Intent(this, QRReaderActivity.class));
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.listview_activity_home_navi_menu) {
            // The adapter's item is a string resource id, so each case matches the label shown for
            // that row.
            int iStringID = (int) mNavigationListAdapter.getItem(position);
            switch (iStringID) {
                case R.string.activity_home_navi_setting:
                    startActivity(new Intent(HomeActivity.this, SettingActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;

                case R.string.activity_home_navi_record:
                    startActivity(new Intent(HomeActivity.this, RecordFileListActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;

                // A logged-in user goes to My Page. Otherwise login starts with
                // REQUEST_CODE_LOGIN, whose OK result sets mNeedShowPopup in onActivityResult.
                case R.string.activity_home_navi_login:
                    if (GlobalDefine.IsLogined()) {
                        startActivity(new Intent(HomeActivity.this, MyPageActivity.class));
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), GlobalDefine.REQUEST_CODE_LOGIN);
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    }
                    break;

                case R.string.activity_home_navi_coupon:
                    if (GlobalDefine.IsLogined()) {
                        startActivity(new Intent(HomeActivity.this, CouponActivity.class));
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        ShowToastMessage(R.string.toast_msg_need_login);
                    }
                    break;

                case R.string.activity_home_navi_ticket:
                    if (GlobalDefine.IsLogined()) {
                        startActivity(new Intent(HomeActivity.this, TicketActivity.class));
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        ShowToastMessage(R.string.toast_msg_need_login);
                    }
                    break;

                case R.string.activity_home_navi_point_membership_join:
                    if (GlobalDefine.IsLogined()) {
                        try {
                            // The login id is URL-encoded as UTF-8 for a form POST body; for
                            // example an id "a b" becomes "id=a+b".
                            final String postData = "id=" + URLEncoder.encode(GlobalDefine.GetLoginID(), "UTF-8");

                            final Intent intent = new Intent(HomeActivity.this, WebViewActivity.class);
                            intent.putExtra("action_bar_title", getString(R.string.activity_home_navi_point_membership_join));
                            // The page URL is the server's API base URL with the certification
                            // form path appended, so it follows the selected server type.
                            intent.putExtra("web_page_url", GlobalDefine.GetFeatures().GetApiURL() + "mobileCertificationFormPost.do");
                            intent.putExtra("web_page_post_data", postData);
                            startActivity(intent);
                            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                        } catch(UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ShowToastMessage(R.string.toast_msg_need_login);
                    }
                    break;

                case R.string.activity_home_navi_customer_service:
                    startActivity(new Intent(HomeActivity.this, CustomerServiceActivity.class));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
            }
        }

        // The drawer closes after every click handled here, whichever list sent it.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Receives the "push_notice" local broadcast and re-reads the stored notice count to pick the
     * icon; it does nothing before the menu exists.
     */
    private BroadcastReceiver mPushMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("push_notice")) {
                if (mNoticeMenuItem != null) {
                    if (GlobalDefine.GetNoticeCount(getApplicationContext()) > 0)
                        mNoticeMenuItem.setIcon(R.drawable.menu_notice_has_count);
                    else
                        mNoticeMenuItem.setIcon(R.drawable.menu_notice_no_count);
                }
            }
        }
    };

    private void ShowToastMessage(final int iStringID) {
        ShowToastMessage(getString(iStringID));
    }

    /**
     * One shared toast: the previous message is cancelled so new ones replace it at once instead
     * of queuing behind it.
     */
    private void ShowToastMessage(final String strMessage) {
        if (mCommonToast != null)
            mCommonToast.cancel();

        mCommonToast = Toast.makeText(this, strMessage, Toast.LENGTH_LONG);
        mCommonToast.show();
    }

    /**
     * Not expired shows the ticket expiry date with time. Expired shows a stored content expiry
     * date if one is present, and otherwise the expired message; content flagged as expired also
     * gets the expired message.
     */
    private void ShowLoginAndContentStateToast() {
        if (GlobalDefine.IsLogined()) {
            if (GlobalDefine.IsExpired()==true) {
                if (GlobalDefine.GetContentExpireState(this) == true) {
                    ShowToastMessage(R.string.toast_msg_login_success_content_expired);
                } else {
                    String strExpiredDate = GlobalDefine.GetContentExpiredDate(this);
                    if(strExpiredDate != null && strExpiredDate.length() > 0){
                        ShowToastMessage(String.format(getString(R.string.toast_msg_login_success_content_not_expired), strExpiredDate));
                    }else{
                        ShowToastMessage(R.string.toast_msg_login_success_content_expired);
                    }
                }
            } else {
                ShowToastMessage(String.format(getString(R.string.toast_msg_login_success_content_not_expired), GlobalDefine.GetTicketExpiredDateWithTime()));
            }

            // The drawer list is redrawn so its login-dependent rows match the new state.
            mNavigationListAdapter.notifyDataSetChanged();
        }
    }

    private void CheckAppUpdate()
    {
        // Stays 1 if the package lookup fails, so any server version above 1 then counts as newer.
        int iAppVersionCode = 1;

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            iAppVersionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Example: installed 10, server latest 12 and minimum 11 gives the one-button dialog,
        // which cannot be cancelled. With minimum 9 the two-button dialog lets the user choose
        // later.
        if (GlobalDefine.GetServerAppVersionCode() > iAppVersionCode)
        {
            if (GlobalDefine.GetServerAppMinVersionCode() > iAppVersionCode)
            {
                try {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this, 1);

                    confirmDialog.SetMessage(getString(R.string.dialog_msg_app_version_update));
                    confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_app_update_go_store));
                    confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                        @Override
                        public void OnPositiveClick() {
                            GlobalDefine.StartMarketPage(getApplicationContext());
                        }

                        @Override
                        public void OnNegativeClick() {

                        }
                    });
                    confirmDialog.setCancelable(false);
                    confirmDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
            {
                try {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);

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
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /************************************************************************************************************************************************
     HTTP
     ************************************************************************************************************************************************/

    public void RequestLogin()
    {

        // With a push token stored, login is sent now. Otherwise only the FCM token is fetched and
        // stored in GlobalDefine.MESSAGE_TOKEN; a failed fetch is logged and nothing else happens.
        if (GlobalDefine.MESSAGE_TOKEN != null && GlobalDefine.MESSAGE_TOKEN != "")
        {
            RequestLogin(GlobalDefine.GetLoginAccountType(), GlobalDefine.GetLoginID(), GlobalDefine.GetLoginPassword());
        }
        else
        {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful())
                            {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            else
                            {
                                GlobalDefine.MESSAGE_TOKEN = task.getResult();
                            }
                        }
                    });
        }
    }

    public void RequestLogin(String accountType, String id, String password) {
        // The query carries credentials, device type, UUID, model and push token; the push token
        // is sent as it currently is in GlobalDefine.MESSAGE_TOKEN.
        HashMap<String, String> queryParams = new HashMap<String, String>();
        queryParams.put("id", id);
        queryParams.put("pw", password);
        queryParams.put("account_type", accountType);
        queryParams.put("device_type", Utils.GetDeviceType(this));
        queryParams.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        queryParams.put("model_name", Build.MODEL);
        queryParams.put("push_token", GlobalDefine.MESSAGE_TOKEN);

        mRetrofitLogin = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).Login(queryParams);
        mRetrofitLogin.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null field means onDestroy already cancelled this call, so the response is
                // dropped; a null body, as Retrofit gives for a non-success status, goes to
                // ResponseLogin as null.
                if (mRetrofitLogin != null) {
                    JsonObject body = response.body();

                    if (body != null) {
                        ResponseLogin(response.body());
                    } else {
                        ResponseLogin(null);
                    }
                }
                // Cleared after each outcome so the field only refers to a call still in flight.
                mRetrofitLogin = null;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failure, including the one Retrofit reports after cancel, is ignored once the
                // field is null.
                if (mRetrofitLogin != null) {
                    if (t != null) {
                        ResponseLogin(null);
                    }
                }
                mRetrofitLogin = null;
            }
        });
    }

    public void RequestPopupInfo(String strLogin)
    {
        HashMap<String, String> queryParams = new HashMap<>();
        // The login flag is "y" or "n" as chosen by the caller, so the server can return a
        // different popup and banner set per state.
        queryParams.put("os", "android");
        queryParams.put("id", GlobalDefine.GetLoginID());
        queryParams.put("pw", GlobalDefine.GetLoginPassword());
        queryParams.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        queryParams.put("login", strLogin);

        mRetrofitPopupInfo = RetrofitClient.GetClient(this).create(RetrofitAPIService.class).PopupInfo(queryParams);
        mRetrofitPopupInfo.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (mRetrofitPopupInfo != null)
                {
                    JsonObject body = response.body();

                    if (body != null)
                        ResponsePopupInfo(response.body());
                    else
                        ResponsePopupInfo(null);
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

        // The flag is cleared as soon as the request is sent, not when it succeeds, so a failed
        // fetch is not retried by onResume unless the banner is empty or hidden.
        mNeedShowPopup = false;
    }

    public void ResponsePopupInfo(JsonObject jsonData)
    {
        if (jsonData != null)
        {
            try {
                String strResult;
                // Popups are handled only when popup_event is "y"; any other value leaves the
                // popup layout as it was.
                if (jsonData.has("popup_event")) {
                    strResult = jsonData.get("popup_event").getAsString();
                    if (strResult != null && strResult.equals("y")) {
                        Hashtable<String, String> popupNotShowIDList = GlobalDefine.GetPopupNotShowIDList(this);
                        JsonArray jsonPopupList = jsonData.getAsJsonArray("popup_list");
                        ArrayList<PopupData> popupList = new ArrayList<>();
                        if (jsonPopupList != null && jsonPopupList.size() > 0) {
                            for (int i = 0; i < jsonPopupList.size(); i++)
                                popupList.add(new PopupData(jsonPopupList.get(i).getAsJsonObject()));
                        }
                        if (popupList.size() > 0) {
                            // 24 * 60 * 60 * 1000 is 86,400,000 ms. If the "do not show" time is
                            // older than that, every popup is shown and the stored time and ids
                            // are cleared. Otherwise stored ids are skipped: with A and B received
                            // and A stored, only B is shown.
                            if (System.currentTimeMillis() - GlobalDefine.GetPopupNotShowDate(this) > 24 * 60 * 60 * 1000) { // 하루 이상 지났으므로 Popup NotShow 리스트 초기화
                                // The off-screen limit equals the popup count so every page stays
                                // created while the user swipes.
                                mPopupViewPager.setOffscreenPageLimit(popupList.size());
                                mPopupPagerAdapter.UpdatePopupInfoList(popupList);
                                mPopupPagerAdapter.notifyDataSetChanged();
                                mPopupIndicator.setViewPager(mPopupViewPager);
                                // The indicator shows only for more than one page; INVISIBLE keeps
                                // its space in the layout.
                                if (popupList.size() > 1)
                                    mPopupIndicator.setVisibility(View.VISIBLE);
                                else
                                    mPopupIndicator.setVisibility(View.INVISIBLE);

                                GlobalDefine.ClearPopupNotShowDate(this);
                                GlobalDefine.ClearPopupNotShowIDList(this);

                                mPopupLayout.setVisibility(View.VISIBLE);
                            } else {
                                ArrayList<PopupData> notShowPopupList = new ArrayList<>();
                                for (int i = 0; i < popupList.size(); i++) {
                                    if (popupNotShowIDList.get(popupList.get(i).GetID()) == null)
                                        notShowPopupList.add(popupList.get(i));
                                }

                                if (notShowPopupList.size() > 0) {
                                    mPopupViewPager.setOffscreenPageLimit(notShowPopupList.size());
                                    mPopupPagerAdapter.UpdatePopupInfoList(notShowPopupList);
                                    mPopupPagerAdapter.notifyDataSetChanged();
                                    mPopupIndicator.setViewPager(mPopupViewPager);
                                    if (notShowPopupList.size() > 1)
                                        mPopupIndicator.setVisibility(View.VISIBLE);
                                    else
                                        mPopupIndicator.setVisibility(View.INVISIBLE);

                                    mPopupLayout.setVisibility(View.VISIBLE);
                                } else {
                                    mPopupLayout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            mPopupLayout.setVisibility(View.GONE);
                        }
                    }
                }

                // A missing banner_event hides the banner; a value other than "y" leaves it
                // unchanged. "y" with an empty list also hides it.
                if (jsonData.has("banner_event")) {
                    strResult = jsonData.get("banner_event").getAsString();
                    if (strResult != null && strResult.equals("y")) {
                        JsonArray jsonBannerList = jsonData.getAsJsonArray("banner_list");
                        ArrayList<BannerData> bannerList = new ArrayList<>();
                        if (jsonBannerList != null && jsonBannerList.size() > 0) {
                            for (int i = 0; i < jsonBannerList.size(); i++)
                                bannerList.add(new BannerData(jsonBannerList.get(i).getAsJsonObject()));
                        }

                        if (bannerList.size() > 0) {
                            if (mBannerLayout != null && mBannerLayout.getVisibility() != View.VISIBLE)
                                mBannerLayout.setVisibility(View.VISIBLE);

                            // All banner pages stay created; the pager returns to page 0 and the
                            // auto-scroll restarts with one pending step.
                            mBannerViewPager.setOffscreenPageLimit(bannerList.size());
                            mBannerPagerAdapter.UpdateBannerInfoList(bannerList);
                            mBannerPagerAdapter.notifyDataSetChanged();

                            mBannerViewPager.setCurrentItem(0, true);
                            mBannerIndicator.setViewPager(mBannerViewPager);
                            mBannerIndicator.setVisibility(View.VISIBLE);

                            if (mHandler.hasMessages(MSG_AUTO_SCROLL_BANNER)) {
                                mHandler.removeMessages(MSG_AUTO_SCROLL_BANNER);
                            }

                            mHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL_BANNER, DELAY_TIME_AUTO_SCROLL_BANNER);
                        } else
                            mBannerLayout.setVisibility(View.GONE);
                    }
                }
                else
                    mBannerLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();


                // Any parse error hides the banner, while the popup layout keeps whatever state it
                // reached before the error.
                mBannerLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            // A missing body or a failed request hides the banner.
            mBannerLayout.setVisibility(View.GONE);
        }
    }

    public void ResponseLogin(JsonObject result)
    {
        // A null result, from a network failure or missing body, keeps the user logged in from
        // saved data rather than logging out.
        if (result != null) {
            try {
                if (result.has("result")) {
                    String strResult = result.get("result").getAsString();
                    // success stores the returned content state. id_error and pw_error log out and
                    // delete the saved login; device_regist_count_over_error logs out but keeps
                    // the saved login; any other result string changes nothing.
                    if (strResult.equals("success")) {
                        GlobalDefine.UpdateContentStateDefine(this, result.get("content").getAsJsonObject());
                    } else if (strResult.equals("id_error")) {
                        GlobalDefine.SetLogout(getApplicationContext());
                        GlobalDefine.ClearSavedLoginData(this);
                    } else if (strResult.equals("pw_error")) {
                        GlobalDefine.SetLogout(getApplicationContext());
                        GlobalDefine.ClearSavedLoginData(this);
                    } else if (strResult.equals("device_regist_count_over_error")) {
                        GlobalDefine.SetLogout(getApplicationContext());
                    }
                } else {
                    // A reply without a result field, or any exception while reading it, is
                    // treated like a credential error.
                    GlobalDefine.SetLogout(getApplicationContext());
                    GlobalDefine.ClearSavedLoginData(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
                GlobalDefine.SetLogout(getApplicationContext());
                GlobalDefine.ClearSavedLoginData(this);
            }
        }
        else
        {
            GlobalDefine.SetLogin(this, GlobalDefine.GetSavedLoginData(this), true);
        }
    }

    @Override
    public void OnPopupClose(boolean bNeedShowPopup)
    {
        // Called by a popup fragment; the flag it passes decides whether the next onResume fetches
        // popups again.
        mNeedShowPopup = bNeedShowPopup;

        mPopupLayout.setVisibility(View.GONE);
    }

    public void UpdateBannerData()
    {
        String strLogin = "n";

        if (GlobalDefine.IsLogined())
            strLogin = "y";
        // Fetches only while the banner is hidden, so a visible banner is not reloaded by this
        // call.
        if (mBannerLayout != null && mBannerLayout.getVisibility() != View.VISIBLE)
            RequestPopupInfo(strLogin);
    }

    /****************************************************************************************************
     Progress
     ****************************************************************************************************/
    @Override
    public void OnListRefreshStart()
    {

    }

    @Override
    public void OnListRefreshFinish()
    {

    }

    @Override
    public void OnShowProgress()
    {
        ShowProgressLayout();
    }

    @Override
    public void OnDismissProgress()
    {
        mViewPager.getCurrentItem();

        DismissProgressLayout();
    }

    @Override
    public void OnProgressText(String strText)
    {
        SetProgressText(strText);
    }
    private void ShowProgressLayout() {
        // Shows the blocking overlay and starts the spinning circle with empty text;
        // OnProgressText can set text afterwards.
        if (mProgressLayout != null && mProgressLayout.getVisibility() != View.VISIBLE)
            mProgressLayout.setVisibility(View.VISIBLE);

        if (mProgressCircleView != null) {
            mProgressCircleView.SetMax(360);
            mProgressCircleView.SetText("");
            mProgressCircleView.StartAutoSpin();
        }
    }

    private void DismissProgressLayout() {
        // Hides the overlay and stops the spin, so touches reach the list again.
        if (mProgressLayout != null && mProgressLayout.getVisibility() != View.GONE)
            mProgressLayout.setVisibility(View.GONE);

        if (mProgressCircleView != null)
            mProgressCircleView.StopAutoSpin();
    }

    private void SetProgressText(int iStringID)
    {
        SetProgressText(getString(iStringID));
    }

    private void SetProgressText(String strText) {
        if (mProgressCircleView != null) {
            mProgressCircleView.SetText(strText);
        }
    }

    public void ShowNetworkInstablityDialog()
    {
        // Built once and reused; later calls only show it again when it is not already showing.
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
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!mConfirmDialog.isShowing())
            mConfirmDialog.show();
    }

    @Override
    public void OnConnectOTT()
    {
        // Hands the icon update to mHandler instead of touching the menu item directly.
        mHandler.sendEmptyMessage(MSG_UPDATE_OTT_ICON);
    }
    /****************************************************************************************************
     * Adapters
     ****************************************************************************************************/
    public class HomePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Tab titles come from a string array; mFragmentPage caches the fragment for each created
         * page so the activity can reach it through GetFragment.
         */
        private String[] mTabNameArray;
        private SongListFragment[] mFragmentPage;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            mTabNameArray = getResources().getStringArray(R.array.activity_home_tab_list_genre);
            mFragmentPage = new SongListFragment[mTabNameArray.length];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mFragmentPage[position] = null;
            super.destroyItem(container, position, object);
        }

        /**
         * Each position gets a new SongListFragment with its own list type, this activity as
         * progress listener and the shared ad listener; positions outside 0 to 3 return null and
         * cache nothing.
         */
        @Override
        public Fragment getItem(int position) {
            SongListFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SongListFragment(HomeActivity.this);
                    fragment.SetListType(1);
                    fragment.SetOnProgressListener(HomeActivity.this);
                    fragment.SetOnAdsListener(onAdsListener);
                    break;
                case 1:
                    fragment = new SongListFragment(HomeActivity.this);
                    fragment.SetListType(2);
                    fragment.SetOnProgressListener(HomeActivity.this);
                    fragment.SetOnAdsListener(onAdsListener);
                    break;
                case 2:
                    fragment = new SongListFragment(HomeActivity.this);
                    fragment.SetListType(100);
                    fragment.SetOnProgressListener(HomeActivity.this);
                    fragment.SetOnAdsListener(onAdsListener);
                    break;
                case 3:
                    fragment = new SongListFragment(HomeActivity.this);
                    fragment.SetListType(3);
                    fragment.SetOnProgressListener(HomeActivity.this);
                    fragment.SetOnAdsListener(onAdsListener);
                    break;
            }
            if (fragment != null)
                mFragmentPage[position] = fragment;

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabNameArray[position];
        }

        @Override
        public int getCount() {
            // Fixed at four tabs, matching the four cases in getItem and the off-screen limit set
            // in onCreate.
            return 4;
        }

        /**
         * Returns the cached fragment, or null when that page has not been created, was destroyed,
         * or DestoryValues has run.
         */
        public SongListFragment GetFragment(int position) {
            SongListFragment fragment = null;
            if (mFragmentPage != null)
                fragment = mFragmentPage[position];

            return fragment;
        }

        public void DestoryValues() {
            if (mTabNameArray != null)
                mTabNameArray = null;

            if (mFragmentPage != null)
                mFragmentPage = null;
        }
    }


    /**
     * List type of the fragment that last asked for an ad; the load and finish results go back to
     * the fragment with this type.
     */
    private int adsListType = 0;
    private SongListFragment.OnAdsListener onAdsListener = new SongListFragment.OnAdsListener() {
        @Override
        public boolean OnShowAds(int listType) {
            // An ad is shown only to the fragment type that loaded it and only once it has loaded;
            // otherwise false tells the fragment nothing was shown.
            if(adsListType == listType && mRewardedAd.isLoaded()){
                mRewardedAd.show(HomeActivity.this, adCallback);
                return true;
            }

            return false;
        }

        @Override
        public void OnLoadAds(int listType) {
            // Each load replaces the previous rewarded ad and retargets the callbacks to the new
            // list type.
            adsListType = listType;
            mRewardedAd = new RewardedAd(HomeActivity.this, GlobalDefine.GetAdsId());
            mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    };

    private RewardedAd mRewardedAd;
    private RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {

            // Tells the requesting fragment whether an ad is ready, through setAvailableShowAds.
            sendLoadedAds(true);
        }

        @Override
        public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
            sendLoadedAds(false);
        }
    };

    private RewardedAdCallback adCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
        }

        @Override
        public void onRewardedAdClosed() {
            // When the ad closes, the fragment is told it finished, but only if GlobalDefine
            // reports that ad play is available.
            if(GlobalDefine.isAvailableAdsPlay())
                sendFinishAds(true);
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            if (reward != null) {
                // The reward amount is stored as the ad play count, which isAvailableAdsPlay is
                // read against when the ad closes.
                GlobalDefine.SetAdsPlayCount((int) reward.getAmount());
            }
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            // A failure to show ends the ad flow in the fragment with a false result.
            sendFinishAds(false);
        }
    };

    private void sendLoadedAds(boolean isSuccess){
        if (mHomePagerAdapter == null)
            return;
        // Finds the first tab fragment whose list type matches adsListType and stops there.
        for(int i=0; i<mHomePagerAdapter.getCount(); i++){
            SongListFragment fragment = mHomePagerAdapter.GetFragment(i);
            if(fragment.GetListType() == adsListType){
                fragment.setAvailableShowAds(isSuccess);
                break;
            }
        }
    }

    private void sendFinishAds(boolean isSuccess){
        if (mHomePagerAdapter == null)
            return;
        for(int i=0; i<mHomePagerAdapter.getCount(); i++){
            SongListFragment fragment = mHomePagerAdapter.GetFragment(i);
            if(fragment.GetListType() == adsListType){
                fragment.finishAds(isSuccess);
                break;
            }
        }
    }

    private void joinDialog(){
        // Returns early while a join dialog is already showing, since every logged-out onResume
        // calls this.
        if (mJoinDialog != null && mJoinDialog.isShowing())
            return;
        try {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, 2);
            mJoinDialog = confirmDialog;
            confirmDialog.SetMessage(getString(R.string.dialog_msg_induce_join));
            confirmDialog.setCancelable(false);
            confirmDialog.SetPositiveButtonText(getString(R.string.dialog_btn_go_to_signup));
            confirmDialog.SetNegativeButtonText(getString(R.string.dialog_btn_exit));
            confirmDialog.SetConfirmButtonListener(new ConfirmDialog.OnConfirmButtonClickListener() {
                @Override
                public void OnPositiveClick() {
                    // Sign-up opens the login screen without a request code, so onActivityResult
                    // is not involved.
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    confirmDialog.dismiss();
                }

                @Override
                public void OnNegativeClick() {
                    confirmDialog.dismiss();

                    // Declining closes the app through finishAffinity, so a logged-out user cannot
                    // stay on the home screen.
                    finishAffinity();
                    finish();
                }
            });
            confirmDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
