package net.nordalor.karaoke.ui.activity.base;

import androidx.fragment.app.FragmentTransaction;

import net.nordalor.karaoke.ui.fragment.SongListFragment;

/**
 * BaseSongListActionBarActivity
 * 액션바 아래에 SongListFragment 하나를 보여주는 액티비티들이 상속받는 베이스 액티비티
 * The fragment's progress requests drive the progress layout of BaseActionBarActivity.
 */
public class BaseSongListActionBarActivity extends BaseActionBarActivity
		implements SongListFragment.OnListRefreshListener, SongListFragment.OnProgressListener {

	protected SongListFragment mSongListFragment;

	/**
	 * 액티비티 초기 설정
	 *
	 * @param layoutResID       레이아웃 리소스 아이디
	 * @param toolBarResID      ToolBar 리소스 아이디
	 * @param titleResID        title 텍스트 리소스 아이디
	 * @param containerResID    SongListFragment가 들어갈 레이아웃 리소스 아이디
	 * @param listType          SongListFragment 리스트 타입
	 */
	protected void Initialize(int layoutResID, int toolBarResID, int titleResID, int containerResID, int listType) {
		Initialize(layoutResID, toolBarResID, titleResID);

		mSongListFragment = SongListFragment.newInstance(this, 0, listType);
		mSongListFragment.SetOnListRefreshListener(this);
		mSongListFragment.SetOnProgressListener(this);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(containerResID, mSongListFragment);
		ft.commit();
	}

	@Override
	public void OnListRefreshStart() {

	}

	@Override
	public void OnListRefreshFinish() {

	}

	@Override
	public void OnShowProgress() {
		ShowProgressLayout();
	}

	@Override
	public void OnDismissProgress() {
		DismissProgressLayout();
	}

	@Override
	public void OnProgressText(String message) {
		SetProgressMessage(message);
	}
}
