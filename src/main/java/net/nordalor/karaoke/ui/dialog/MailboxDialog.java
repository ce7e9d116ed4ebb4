/*
 * Presents a three-tab mailbox dialog whose content is filled from fixed sample data built in
 * code. The constructor inflates the layout, makes the window background transparent and runs
 * InitializeDialog, which binds the views, attaches both adapters and loads the message list once.
 * Selecting a tab goes through changeView, which refills the matching adapter and swaps between
 * two content layouts: tab 0 shows the message list, while tabs 1 and 2 share one grid whose
 * adapter is told which tab is current. Touches outside and the back key are ignored, and within
 * the dialog only the two cancel buttons call dismiss.
 */
package net.nordalor.karaoke.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.FriendsInfoData;
import net.nordalor.karaoke.data.MessageBoxItemData;
import net.nordalor.karaoke.ui.adapter.FriendsInfoListAdapter;
import net.nordalor.karaoke.ui.adapter.MessageboxListAdapter;

public class MailboxDialog extends Dialog implements View.OnClickListener {

    private final String TAG = "MailboxDialog";
    private Context mContext;

    // Tab1 & Tab2
    private RelativeLayout mLayoutTab1, mLayoutTab2;
    private Button mBtnCancel;
    private Button mBtnCancelRuby, mBtnSendRuby;
    private TabLayout mTabLayout;
    private TabItem mTabItem1, mTabItem2, mTabItem3;

    // Tab1
    private MessageboxListAdapter mMessageBoxAdapter;
    private ListView mLvMessageBox;

    // Tab2
    private FriendsInfoListAdapter mFriendsInfoAdapter;
    private GridView mGvFriendsInfo;

    private MailBoxListener listener;

    public MailboxDialog(@NonNull Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_mailbox);
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        InitializeDialog();
    }

    private void InitializeDialog() {
        Log.i(TAG, "InitializeDialog");

        // 1, 2번 탭
        mLayoutTab1 = findViewById(R.id.layout_dialog_mailbox_tab1);
        mLayoutTab2 = findViewById(R.id.layout_dialog_mailbox_tab2);
        mBtnCancel = findViewById(R.id.btn_dialog_mailbox_cancel);
        mBtnCancelRuby = findViewById(R.id.btn_dialog_mailbox_ruby_send_cacncel);
        mBtnSendRuby = findViewById(R.id.btn_dialog_mailbox_ruby_send);
        mBtnCancel.setOnClickListener(this);
        mBtnCancelRuby.setOnClickListener(this);
        mBtnSendRuby.setOnClickListener(this);

        // 1번 탭
        mLvMessageBox = findViewById(R.id.lv_messagebox);

        //2번 탭
        mGvFriendsInfo = findViewById(R.id.gv_send_ruby);

        // Both adapters are created empty and attached before any data arrives; later loads go
        // through UpdateMessageBoxData and UpdateFriendsData on these same instances, so the views
        // keep the same adapter.
        mMessageBoxAdapter = new MessageboxListAdapter(getContext());
        mFriendsInfoAdapter = new FriendsInfoListAdapter(getContext());

        mLvMessageBox.setAdapter(mMessageBoxAdapter);
        mGvFriendsInfo.setAdapter(mFriendsInfoAdapter);

        mTabLayout = findViewById(R.id.tablayout);
        mTabItem1 = findViewById(R.id.tabItem1);
        mTabItem2 = findViewById(R.id.tabItem2);
        mTabItem3 = findViewById(R.id.tabItem3);

        // Fills the message list before any tab event, because the listener added below fires only
        // on later selection changes.
        RequestMessageBoxData();

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                changeView(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting the current tab does not reload its data.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Indexes outside 0 to 2 match no case and leave the view unchanged. Each switch reloads its
     * data, so a tab's content is rebuilt on every visit.
     */
    private void changeView(int index) {
        switch (index) {
            case 0: {
                RequestMessageBoxData();
                mLayoutTab1.setVisibility(View.VISIBLE);
                mLayoutTab2.setVisibility(View.GONE);
                break;
            }
            case 1:
            case 2: {
                RequestFriensInfoData();
                // Tabs 1 and 2 share mLayoutTab2 and the same adapter; the index passed here is
                // the only thing that differs between them.
                mFriendsInfoAdapter.setmCurrentTab(index);
                mLayoutTab1.setVisibility(View.GONE);
                mLayoutTab2.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public void ShowDialog(int type) {
        show();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Left empty so the back key does not close the dialog.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_mailbox_cancel:
                MailboxDialog.this.dismiss();
                break;
            case R.id.btn_dialog_mailbox_ruby_send_cacncel:
                MailboxDialog.this.dismiss();
                break;
            case R.id.btn_dialog_mailbox_ruby_send:
                if (mTabLayout.getSelectedTabPosition() == 1) {
                } else {

                }
                break;
            default:
                break;
        }
    }

    private void RequestMessageBoxData() {
        // The first item passes a literal 0 as its type while the second uses
        // MessageBoxItemData.MESSAGE_TYPE_MOVIE; the texts come from string resources, so they
        // follow the device locale.
        MessageBoxItemData mb1 = new MessageBoxItemData(0, R.drawable.img_messagebox_ruby,
                mContext.getResources().getString(R.string.mailbox_dialog_item_ruby_title),
                mContext.getResources().getString(R.string.mailbox_dialog_item_ruby_contents),
                mContext.getResources().getString(R.string.mailbox_dialog_item_ruby_btn)
        );
        MessageBoxItemData mb2 = new MessageBoxItemData(MessageBoxItemData.MESSAGE_TYPE_MOVIE, R.drawable.img_messagebox_video,
                mContext.getResources().getString(R.string.mailbox_dialog_item_movie_title),
                mContext.getResources().getString(R.string.mailbox_dialog_item_movie_contents),
                mContext.getResources().getString(R.string.mailbox_dialog_item_movie_btn)
        );
        // A new list is built on every call and handed whole to the adapter.
        ArrayList<MessageBoxItemData> temp = new ArrayList<MessageBoxItemData>();
        temp.add(mb1);
        temp.add(mb2);
        mMessageBoxAdapter.UpdateMessageBoxData(temp);
    }

    private void RequestFriensInfoData() {
        // Six fixed entries, each with a null first argument, a name and a number; the same list
        // is supplied for both tab 1 and tab 2.
        FriendsInfoData fi1 = new FriendsInfoData(null, "twice", 2);
        FriendsInfoData fi2 = new FriendsInfoData(null, "feel special", 5);
        FriendsInfoData fi3 = new FriendsInfoData(null, "IU", 3);
        FriendsInfoData fi4 = new FriendsInfoData(null, "BTS", 9);
        FriendsInfoData fi5 = new FriendsInfoData(null, "mamamo", 1);
        FriendsInfoData fi6 = new FriendsInfoData(null, "rain", 6);
        ArrayList<FriendsInfoData> temp = new ArrayList<FriendsInfoData>();
        temp.add(fi1);
        temp.add(fi2);
        temp.add(fi3);
        temp.add(fi4);
        temp.add(fi5);
        temp.add(fi6);
        mFriendsInfoAdapter.UpdateFriendsData(temp);
    }

    public interface MailBoxListener {
    }

    public void SetRubyStoreListener(MailBoxListener listener) {
        this.listener = listener;
    }
}
