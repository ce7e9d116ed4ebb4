/*
 * Shows a paged song list loaded through KaraokeSongDBHelper: type 3 loads a fixed list as soon as
 * the view is built, and type 5 runs a search driven by the text typed in the search bar. Every
 * load goes through RequestSongData, which asks for 20 songs starting at the adapter's current row
 * count and sets mIsLoadingSongDataList so that only one task runs at a time. OnSongListResult
 * appends each page, records the total, and clears both the flag and the task. Scrolling to the
 * last loaded row asks for the next page while fewer rows than the total are loaded. A new keyword
 * or a refresh stops the running task, empties the adapter and starts again from offset 0.
 */
package net.nordalor.karaoke.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.ui.adapter.SelectSongListAdapter;

public class SelectSongListFragment extends Fragment implements AbsListView.OnScrollListener, KaraokeSongDBHelper.OnSongListListener, TextWatcher {

  private final String TAG = "SelectSongListFragment";

  private View mRootView;

  // 액티비티
  private Activity mActivity;

  // 리스트 타입.(5:검색 화면)
  private int mListType = 0;

  // 검색 곡 리스트인 경우 검색어를 기억하고 있는다.
  private String mSearchKeyword;

  // 레이아웃 : 검색 화면 바
  private LinearLayout mSearchBarLayout;

  // 이미지 : 돋보기 아이콘
  private ImageView mSearchIconImageView;

  // 텍스트 뷰 : 검색어 입력창
  private EditText mSearchKeywordEditText;

  // 텍스트 뷰 : 리스트가 비었을 때 에러 텍스트
  private TextView mEmptyListTextView;

  // 리스트 뷰 : 곡 리스트
  private ListView mSelectSongListView;

  // 어댑터 : 곡 리스트 어댑터
  private SelectSongListAdapter mSelectSongListAdapter;

  // 토스트 : 공통 토스트
  private Toast mCommonToast;

  // 태스크 : 곡 정보를 가져온다.
  private KaraokeSongDBHelper.SongListTask mSongListTask;

  // 현재 리스트 업데이트 여부를 판단한다.
  private boolean mIsLoadingSongDataList;

  /**
   * 생성자
   */
  public SelectSongListFragment() {
    super();

    mListType = 0;
  }

  /**
   * 생성자
   */
  public SelectSongListFragment(Activity activity) {
    super();
    mActivity = activity;
    mListType = 0;
  }

  /**
   * 프래그먼트를 생성한다.
   * @param listType 리스트 타입. (5:검색 화면)
   */
  public static SelectSongListFragment newInstance(Activity activiy, int menuType, int listType) {
    SelectSongListFragment selectSongFragment = new SelectSongListFragment(activiy);
    // Goes through SetListType rather than setting the field directly, so the type is also written
    // into the arguments bundle.
    selectSongFragment.SetListType(listType);

    return selectSongFragment;
  }

  /**
   * 리스트의 타입을 설정한다.
   * @param listType 리스트 타입. (5:검색 화면)
   */
  public void SetListType(int listType) {
    mListType = listType;
    // The type is stored under "listType" so that onCreate can read it back when the system
    // recreates the fragment through the no-argument constructor, which on its own would leave the
    // type at 0.
    Bundle args = new Bundle();
    args.putInt("listType", listType);
    setArguments(args);
  }

  /**
   * 리스트의 검색어를 설정한다.
   *
   * @param keyword 검색어
   */
  public void SetSearchKeyword(String keyword) {
    mSearchKeyword = keyword;

    // A running task for the old keyword is stopped first, so a late result cannot be appended to
    // the new keyword's list.
    if (mSongListTask != null) {
      mSongListTask.StopTask();
      mSongListTask = null;
    }
    // The flag is reset because the stopped task will not clear it, and a flag still set to true
    // would make RequestSongData drop the new request.
    mIsLoadingSongDataList = false;

    // 리스트 데이터를 지운다.
    mSelectSongListAdapter.ClearSongInfoList();

    // 새로운 데이터를 요청한다.
    if (keyword != null && keyword.length() > 0) {
      RequestSongData(false, keyword);

    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // A value in the arguments wins over the field; if the key is missing, the current mListType
      // is kept as the default.
      mListType = getArguments().getInt("listType", mListType);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView(), " + mListType);
    mRootView = inflater.inflate(R.layout.fragment_select_song_list, container, false);

    mSearchBarLayout = mRootView.findViewById(R.id.layout_fragment_select_song_search_bar);
    // Only the search list (type 5) shows the search bar; type 3 and every other type hide it.
    if (mListType == 5) // 검색 화면
    {
      mSearchBarLayout.setVisibility(View.VISIBLE);

    } else if (mListType == 3) {
      mSearchBarLayout.setVisibility(View.GONE);

    } else {
      mSearchBarLayout.setVisibility(View.GONE);
    }

    mSearchIconImageView = mRootView.findViewById(R.id.img_fragment_select_song_list_search_bar_icon);
    mSearchKeywordEditText = mRootView.findViewById(R.id.edit_fragment_select_song_list_search_bar);
    mSearchKeywordEditText.addTextChangedListener(this);
    // The magnifier icon is hidden while the box has focus or holds text, and shows only when the
    // box is unfocused and empty.
    mSearchKeywordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          mSearchIconImageView.setVisibility(View.GONE);
        } else {
          if (mSearchKeywordEditText.getText().toString().length() > 0) {
            mSearchIconImageView.setVisibility(View.GONE);
          } else {
            mSearchIconImageView.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    mEmptyListTextView = mRootView.findViewById(R.id.text_fragment_select_song_list_empty_list);
    // The empty-list message stays hidden until OnSongListResult reports a zero total with no rows
    // loaded.
    mEmptyListTextView.setVisibility(View.GONE);

    // 리스트 뷰를 설정한다.
    mSelectSongListView = mRootView.findViewById(R.id.listview_fragment_select_song_list);
    mSelectSongListView.setFastScrollEnabled(false);
    mSelectSongListView.setScrollingCacheEnabled(true); // 스크롤 캐시를 설정한다.
    // The fragment is its own scroll listener, and onScroll drives the loading of later pages.
    mSelectSongListView.setOnScrollListener(this);

    // 리스트 어댑터를 설정한다.
    mSelectSongListAdapter = new SelectSongListAdapter(getActivity());
    mSelectSongListView.setAdapter(mSelectSongListAdapter);

    // 리스트 타입 3인 경우에는 바로 호출하여 리스트를 가져온다.
    if (mListType == 3) {
      // Type 3 needs no input, so it loads at once; type 5 waits until text is typed.
      RefreshSongList();
    }

    return mRootView;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (mRootView != null) {
      mRootView = null;
    }

    if (mSearchBarLayout != null) {
      mSearchBarLayout = null;
    }

    if (mSearchKeywordEditText != null) {
      // The watcher is removed before the reference is dropped, so later edits no longer reach
      // this fragment.
      mSearchKeywordEditText.removeTextChangedListener(this);
      mSearchKeywordEditText = null;
    }

    // 텍스트 뷰 : 리스트가 비었을 때 에러 텍스트
    if (mEmptyListTextView != null) {
      mEmptyListTextView = null;
    }

    if (mSelectSongListView != null) {
      mSelectSongListView = null;
    }

    if (mSelectSongListAdapter != null) {
      mSelectSongListAdapter.DestroyValues();
      mSelectSongListAdapter = null;
    }

    // 태스크 : 곡 정보를 가져온다.
    if (mSongListTask != null) {
      // The task is stopped so that it does not deliver a result to a fragment whose views are
      // already released.
      mSongListTask.StopTask();
      mSongListTask = null;
    }

    if (mCommonToast != null) {
      mCommonToast.cancel();
      mCommonToast = null;
    }
  }


  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Each edit hides the empty message first. Non-empty text restarts the search from scratch
    // through SetSearchKeyword. Empty text clears the keyword and hides the list, and the adapter
    // rows stay until the next keyword clears them.
    mEmptyListTextView.setVisibility(View.GONE);

    if (s != null && s.toString() != null && s.toString().length() > 0) {
      SetSearchKeyword(s.toString());
    } else {
      mSearchKeyword = null;
      mSelectSongListView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // 리스트를 새로운 데이터로 업데이트 한다.
    if (mSelectSongListAdapter != null) {
      ArrayList<SongInfo> songInfoList = mSelectSongListAdapter.GetSongInfoList();
      if (songInfoList != null && songInfoList.size() > 0) {
        int listSize = songInfoList.size();
        // Example: with 20 rows loaded, first visible 12 and 8 visible, 20 <= 20 holds; if the
        // total is 45, the next page is requested from offset 20. Repeated scroll events during
        // that load are dropped by the loading flag.
        if (listSize <= (firstVisibleItem + visibleItemCount) && listSize < mSelectSongListAdapter.GetTotalDataSize()) {
          // When a keyword is present, the next page continues the same search.
          if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
            RequestSongData(false, mSearchKeyword);
          } else {
            RequestSongData(false);
          }
        }
      }
    }
  }

  @Override
  public void OnSongListResult(boolean isSuccess, int totalCount, boolean isSongNew, boolean isSongKPop, ArrayList<SongInfo> selectSongInfoList, ArrayList<String> genreNameList, ArrayList<String> genreHexColorList)
  {
    if (isSuccess && mSelectSongListAdapter != null)
    {
      // A positive total sets the size used by onScroll and appends the page. A zero total shows
      // the empty message only when no rows are loaded yet. A failed result leaves the views as
      // they are.
      if (totalCount > 0) {
        mSelectSongListView.setVisibility(View.VISIBLE);
        mEmptyListTextView.setVisibility(View.GONE);
        mSelectSongListAdapter.SetTotalDataSize(totalCount);
        mSelectSongListAdapter.AddSongInfoList(selectSongInfoList);
      } else if (mSelectSongListAdapter.getCount() <= 0) {
        mSelectSongListView.setVisibility(View.GONE);
        mEmptyListTextView.setVisibility(View.VISIBLE);
      }
    }

    // These are cleared whatever the outcome, so the next page or refresh can start.
    mIsLoadingSongDataList = false;
    mSongListTask = null;
  }

  /**
   * 리스트를 초기화 한 후에 새로 불러와서 화면을 업데이트 한다.
   */
  public void RefreshSongList() {
    // The no-argument form asks for the loading progress to be shown.
    RefreshSongList(true);
  }

  public void RefreshSongList(boolean showDataLoadingProgress) {
    if (mSongListTask != null) {
      mSongListTask.StopTask();
      mSongListTask = null;
    }

    mIsLoadingSongDataList = false;

    // 리스트 데이터를 초기화 한다.
    mSelectSongListAdapter.ClearSongInfoList();

    if (mListType == 5) // 검색 화면
    {
      // On the search screen with no keyword, a refresh only empties the list.
      if (mSearchKeyword != null && mSearchKeyword.length() > 0) {
        RequestSongData(showDataLoadingProgress, mSearchKeyword);
      }

    } else {
      RequestSongData(showDataLoadingProgress);
    }
  }

  /**
   * 현재 리스트 타입에 요청된 노래 리스트를 가져온다.
   */
  private void RequestSongData(boolean showDataLoadingProgress) {
    // The list types that take no keyword pass an empty string.
    RequestSongData(showDataLoadingProgress, "");
  }

  /**
   * 현재 리스트 타입에 요청된 노래 리스트를 가져온다.
   *
   * @param showDataLoadingProgress 로딩 프로그레스바를 표시할 것인지 여부
   * @param searchKeyword           검색어를 전달한다.
   */
  private void RequestSongData(boolean showDataLoadingProgress, String searchKeyword) {
    // The empty message is hidden and the list shown before the busy check, so even a request that
    // is dropped makes the list visible.
    if (mEmptyListTextView != null && mEmptyListTextView.getVisibility() != View.GONE) {
      mEmptyListTextView.setVisibility(View.GONE);
    }

    if (mSelectSongListView != null && mSelectSongListView.getVisibility() != View.VISIBLE) {
      mSelectSongListView.setVisibility(View.VISIBLE);
    }

    // 현재 로딩중이면 패스
    if (mIsLoadingSongDataList) {
      return;
    } else {
      mIsLoadingSongDataList = true;
    }

    // The offset is the number of rows already loaded, e.g. 0 after a clear and 20 after one full
    // page.
    int listSize = 0;
    ArrayList<SongInfo> songInfoList = mSelectSongListAdapter.GetSongInfoList();
    if (songInfoList != null && songInfoList.size() > 0) {
      listSize = songInfoList.size();
    } else {
      listSize = 0;
    }

    switch (mListType) {
      case 3:
        // Both cases ask for 20 rows from listSize. Type 3 passes 6 and no keyword, and type 5
        // passes 7 with the search text; for any other type no task is started.
        mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), listSize, 20, 6, "", "", false, false, false, this);
        break;

      case 5:
        mSongListTask = KaraokeSongDBHelper.SongList(getActivity(), listSize, 20, 7, searchKeyword, "", false, false, false, this);
        break;
    } // end of switch (mListType)
  }

}
