/*
 * Feeds popup pages to a view pager, one PopupFragment per PopupData entry. UpdatePopupInfoList
 * must run before the pager asks for pages, because it sizes the fragment cache that getItem
 * indexes by position. getItem builds each fragment once. On later calls it pushes the current
 * data into the cached fragment. getItemPosition reports every page as changed, so a data-set
 * change makes the pager rebind all pages.
 */
package net.nordalor.karaoke.ui.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import net.nordalor.karaoke.data.PopupData;
import net.nordalor.karaoke.ui.fragment.PopupFragment;

public class PopupPagerAdapter extends FragmentStatePagerAdapter
{
	private Activity mActivity;
	private Fragment[] mFragmentList;
	private ArrayList<PopupData> mPopupDataList;
	private ArrayList<Fragment> mFragmentPageList;

	public PopupPagerAdapter(Activity activity, FragmentManager fm)
	{
		super(fm);
		mActivity = activity;
		mFragmentPageList = new ArrayList<Fragment>();
	}

	/**
	 * Stores the caller's list itself, not a copy, and replaces the fragment cache with an empty
	 * array of the new size, so every page is rebuilt on its next getItem.
	 */
	public void UpdatePopupInfoList(ArrayList<PopupData> popupDataList)
	{
		mPopupDataList = popupDataList;
		mFragmentList  = new Fragment[popupDataList.size()];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if(mFragmentPageList != null)
		{
			mFragmentPageList.clear();
			mFragmentPageList = null;
		}

		super.destroyItem(container, position, object);
	}

	@Override
	public Fragment getItem(int position)
	{
		PopupFragment fragment;

		if(mFragmentList[position] == null)
		{
			fragment = PopupFragment.newInstance();
			fragment.SetParentActivity(mActivity);
			fragment.SetPopupData(mPopupDataList.get(position));
			// The activity must implement OnPopupFragmentListener, or this cast throws
			// ClassCastException.
			fragment.SetOnPopupFragmentListener((PopupFragment.OnPopupFragmentListener)mActivity);
			mFragmentList[position] = fragment;
		}
		else
		{
			fragment = (PopupFragment)mFragmentList[position];
			fragment.UpdateData(mPopupDataList.get(position));
		}

		return fragment;
	}

	@Override
	public int getCount()
	{
		if(mPopupDataList != null)
			return mPopupDataList.size();
		else
			return 0;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return null;
	}

	@Override
	public int getItemPosition(Object object)
	{
		return POSITION_NONE;
	}

	public ArrayList<PopupData> GetPopupDataList()
	{
		return mPopupDataList;
	}

	public ArrayList<String> GetPopupDataIDList()
	{
		// Returns null, not an empty list, when the data list is null or empty.
		if(mPopupDataList != null && mPopupDataList.size() > 0)
		{
			ArrayList<String> idList = new ArrayList<String>();
			for(int i = 0; i < mPopupDataList.size(); i++)
			{
				idList.add(mPopupDataList.get(i).GetID());
			}

			return idList;
		}

		return null;
	}

	public Fragment GetFragment(int position)
	{
		if(mFragmentList != null)
		{
			return mFragmentList[position];
		}

		return null;
	}

	public PopupData GetPopupData(int position)
	{
		if(mPopupDataList != null && position >= 0 && mPopupDataList.size() > position)
		{
			return mPopupDataList.get(position);
		}

		return null;
	}

	public void DestoryValues()
	{
		// The adapter keeps the caller's reference, so clear() also empties the list that was
		// passed to UpdatePopupInfoList; getCount then reports 0.
		if(mPopupDataList != null)
		{
			mPopupDataList.clear();
			mPopupDataList = null;
		}

		if(mFragmentPageList != null)
		{
			mFragmentPageList.clear();
			mFragmentPageList = null;
		}
	}
}
