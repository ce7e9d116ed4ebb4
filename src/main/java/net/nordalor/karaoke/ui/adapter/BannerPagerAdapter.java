/*
 * Supplies one banner fragment per page for a view pager, built from a list of banner data.
 * UpdateBannerInfoList must be called before the pager asks for items, because it sets both the
 * data list and the fragment cache array that getItem indexes. Each call sizes a fresh cache, so
 * fragments cached for the old list are no longer returned. Since getItemPosition always reports
 * POSITION_NONE, the pager rebuilds every page after a data change. getItem then either creates a
 * fragment for a position or refreshes the cached one with the current data.
 */
package net.nordalor.karaoke.ui.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import net.nordalor.karaoke.data.BannerData;
import net.nordalor.karaoke.ui.fragment.BannerFragment;

/**
 * BannerPagerAdapter
 * 상단 이미지 뷰페이저를 업데이트 하기 위한 뷰페이저 어댑터
 */

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Cache indexed by page position, the same length as the banner list; an entry stays null
     * until getItem builds that page.
     */
    private Fragment[] mFragmentList;

    /**
     * Holds the caller's list object itself, not a copy, so later changes to that list show up
     * here.
     */
    private ArrayList<BannerData> mBannerDataList;
    private ArrayList<Fragment> mFragmentPageList;

    private Activity mActivity;

    public BannerPagerAdapter(Activity parentActivity, FragmentManager fm) {
        super(fm);
        mActivity = parentActivity;

        mFragmentPageList = new ArrayList<>();
    }

    /**
     * 새로운 배너 데이터 리스트로 업데이트
     *
     * @param dataList 업데이트 할 배너 데이터 리스트
     */
    public void UpdateBannerInfoList(ArrayList<BannerData> dataList) {
        mBannerDataList = dataList;
        mFragmentList = new Fragment[dataList.size()];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mFragmentPageList != null) {
            mFragmentPageList.clear();
            mFragmentPageList = null;
        }
        super.destroyItem(container, position, object);
    }

    /**
     * 데이터 변경 시 모든 페이지를 다시 그리도록 항상 POSITION_NONE을 return
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        BannerFragment bannerFragment;
        // The first request for a position creates and caches its fragment; later requests reuse
        // it and push in the current data.
        if (mFragmentList[position] == null) {
            //create a BannerFragment
            bannerFragment = BannerFragment.newInstance();
            bannerFragment.SetParentActivity(mActivity);
            bannerFragment.SetBannerData(mBannerDataList.get(position));

            mFragmentList[position] = bannerFragment;
        } else {
            bannerFragment = (BannerFragment) mFragmentList[position];
            bannerFragment.UpdateData(mBannerDataList.get(position));
        }
        return bannerFragment;
    }

    /**
     * 배너 프래그먼트 페이지 개수 return
     * 없을 시 0
     */
    @Override
    public int getCount() {
        if (mBannerDataList != null) {
            return mBannerDataList.size();
        } else {
            return 0;
        }
    }

    public ArrayList<BannerData> GetBannerDataList() {
        return mBannerDataList;
    }

    /**
     * 배너들 아이디 리스트를 return
     *
     * @return 배너 아이디 리스트
     */
    public ArrayList<String> GetBannerDataIDList() {
        // Returns null rather than an empty list when there is no data, so callers must check for
        // null.
        if (mBannerDataList != null && mBannerDataList.size() > 0) {
            ArrayList<String> idList = new ArrayList<>();
            for (int i = 0; i < mBannerDataList.size(); i++) {
                idList.add(mBannerDataList.get(i).GetID());
            }
            return idList;
        } else {
            return null;
        }
    }

    /**
     * 해당 페이지의 fragment를 return
     *
     * @param page
     *            - fragment를 얻기 위한 페이지
     * @return 해당 페이지의 fragment
     */
    public Fragment GetFragment(int page) {
        // A null result means either that no data has been set yet or that this page has not been
        // built yet; the page index is not range-checked.
        if (mFragmentList != null) {
            return mFragmentList[page];
        } else {
            return null;
        }
    }


    public BannerData GetBannerData(int page) {
        // Out-of-range pages return null; with three banners, page 3 or -1 gives null.
        if (mBannerDataList != null && page >= 0 && mBannerDataList.size() > page) {
            return mBannerDataList.get(page);
        } else {
            return null;
        }
    }

    /**
     * 데이터들을 소멸시킴(null 처리)
     */
    public void DestoryValues() {
        // This clears the list the caller passed in, since the same object is held here;
        // afterwards getCount returns 0.
        if (mBannerDataList != null) {
            mBannerDataList.clear();
            mBannerDataList = null;
        }
        if (mFragmentPageList != null) {
            mFragmentPageList.clear();
            mFragmentPageList = null;
        }
    }

    /**
     * Pages carry no titles.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

}
