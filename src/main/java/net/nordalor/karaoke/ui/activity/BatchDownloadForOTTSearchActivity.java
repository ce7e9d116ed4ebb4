/*
 * Hosts two song-list tabs for batch downloading, each a SelectSongListFragment set up with a list
 * type number. The activity links a TabLayout to a CustomViewPager fed by the inner
 * SelectSongPagerAdapter. The adapter takes tab titles from a string array and records each
 * fragment it creates, so GetFragment can return it by position. Selecting the second tab hides
 * the soft keyboard. onDestroy detaches the listeners and clears the pager before emptying the
 * adapter's arrays.
 */
package net.nordalor.karaoke.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.base.BaseActionBarActivity;
import net.nordalor.karaoke.ui.fragment.SelectSongListFragment;
import net.nordalor.karaoke.ui.view.CustomViewPager;
import net.nordalor.karaoke.util.Utils;

public class BatchDownloadForOTTSearchActivity extends BaseActionBarActivity {

    private CustomViewPager mViewPager;
    private TabLayout mTabLayout;
    private SelectSongPagerAdapter mSelectSongPagerAdapter;
    private final String TAG = "BatchDownloadSActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        Initialize(R.layout.activity_batch_download_for_ott_search, R.id.toolbar_batch_download_for_ott_serach, R.string.activity_batch_download_for_ott_search_title);

        mTabLayout = findViewById(R.id.tab_activity_batch_download_for_ott_search);
        mViewPager = findViewById(R.id.view_pager_activity_activity_batch_download_for_ott_search);
        // A limit of 2 is more than the two pages need, so both stay alive and neither fragment is
        // destroyed by swiping.
        mViewPager.setOffscreenPageLimit(2);
        // Linking before the adapter is set works, because TabLayout fills its tabs from the
        // adapter's titles once setAdapter runs.
        mTabLayout.setupWithViewPager(mViewPager);

        mSelectSongPagerAdapter = new SelectSongPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSelectSongPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        // Only switching to the second tab hides the keyboard; reselecting a tab
                        // or returning to the first leaves it as it is.
                        Utils.HideKeyboard(BatchDownloadForOTTSearchActivity.this);
                        break;
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        if (mTabLayout != null) {
            mTabLayout.addOnTabSelectedListener(null);
            mTabLayout = null;
        }

        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(null);
            mViewPager.setOnPageChangeListener(null);
            mViewPager.removeAllViews();
            mViewPager.DestroyValues();
            mViewPager.setAdapter(null);
            mViewPager = null;
        }

        // The adapter's arrays are cleared only after the pager has dropped the adapter, so the
        // pager no longer asks it for titles or pages.
        if (mSelectSongPagerAdapter != null) {
            mSelectSongPagerAdapter.DestoryValues();
            mSelectSongPagerAdapter = null;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        KaraokeDefine.GenerateDeviceUUID(this);
    }

    // 선곡 리스트 Pager
    public class SelectSongPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * This array must hold at least two entries. getCount is fixed at 2, and getPageTitle and
         * getItem both index by position.
         */
        private String[] mTabNameArray;
        /**
         * Holds the live fragment at each position. A slot is null before its page is created and
         * after destroyItem.
         */
        private Fragment[] mFragmentPage;

        public SelectSongPagerAdapter(FragmentManager fm) {
            super(fm);
            mTabNameArray = getResources().getStringArray(R.array.activity_batch_download_for_ott_search);
            mFragmentPage = new Fragment[mTabNameArray.length];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Clearing the slot before the superclass removes the fragment keeps GetFragment from
            // returning a fragment the pager has released.
            mFragmentPage[position] = null;
            super.destroyItem(container, position, object);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0: {
                    SelectSongListFragment even = new SelectSongListFragment(BatchDownloadForOTTSearchActivity.this);
                    // Position 0 gets list type 5 and position 1 gets list type 3;
                    // SelectSongListFragment reads these numbers.
                    even.SetListType(5);
                    fragment = even;
                    break;
                }
                case 1: {
                    SelectSongListFragment even = new SelectSongListFragment(BatchDownloadForOTTSearchActivity.this);
                    even.SetListType(3);
                    fragment = even;
                    break;
                }
            }

            // A position past 1 leaves fragment null and the slot untouched; getCount keeps the
            // pager from asking for one.
            if (fragment != null) {
                mFragmentPage[position] = fragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mTabNameArray[position];
        }

        /**
         * Returns null for a page not yet created, a page already destroyed, or any position once
         * DestoryValues has run.
         */
        public Fragment GetFragment(int position) {
            Fragment fragment = null;
            if (mFragmentPage != null) {
                fragment = mFragmentPage[position];
            }
            return fragment;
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
}
