package net.nordalor.karaoke.ui.activity.base;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.ui.view.ProgressCircleView;
import net.nordalor.karaoke.util.Utils;

/**
 * BaseActionBarActivity
 * actionbar를 사용하는 액티비티들이 상속받는 베이스 액티비티 Child Activity에서 Override해서 사용
 */
@SuppressWarnings("unused")
public class BaseActionBarActivity extends AppCompatActivity {

	protected DrawerLayout mDrawerLayout;
	protected Toolbar mToolBar;
	protected ActionBarDrawerToggle mActionBarDrawerToggle;

	protected RelativeLayout mProgressLayout;
	protected TextView mProgressCircleViewMessageTextView;
	protected ProgressCircleView mProgressCircleView;

	protected KaraokeSongDBHelper mKaraokeSongDBHelper;

	protected Toast mCommonToast;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//언어 설정
		String perfGetLang = GlobalDefine.GetUseLanguage(this);
		// "default" means the stored setting leaves the system locale alone. Any other value
		// overrides the locale for this screen.
		if (!perfGetLang.equals("default")) {
			Utils.ChangeLanguage(this, perfGetLang);
		}
	}

	@Override
	protected void onResume() {
		// The language is applied again on every resume, before super.onResume(). A language
		// picked while this screen was in the background then takes effect on return.
		String perfGetLang = GlobalDefine.GetUseLanguage(this);
		if (!perfGetLang.equals("default")) {
			Utils.ChangeLanguage(this, perfGetLang);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops view references so they do not outlive the activity. The progress overlay's touch
		// listener is cleared first.
		super.onDestroy();
		if (mProgressLayout != null) {
			mProgressLayout.setOnTouchListener(null);
			mProgressLayout = null;
		}
		if (mProgressCircleView != null) {
			mProgressCircleView = null;
		}
		if (mProgressCircleViewMessageTextView != null) {
			mProgressCircleViewMessageTextView = null;
		}
		if (mToolBar != null) {
			mToolBar = null;
		}
		if (mDrawerLayout != null) {
			mDrawerLayout = null;
		}
		if (mActionBarDrawerToggle != null) {
			mActionBarDrawerToggle = null;
		}
		// A toast still showing from this screen is cancelled so it does not remain on screen
		// after the screen closes.
		if (mCommonToast != null) {
			mCommonToast.cancel();
			mCommonToast = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			// The Up arrow enabled in Initialize is routed through onBackPressed(), so it behaves
			// the same as the back key, including any subclass override.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Must come right after finish() for the slide-out to replace the default transition.
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}

	public void finishWithOutAnimation() {
		super.finish();
		// Zero for both resources turns off the transition animation.
		overridePendingTransition(0, 0);
	}

	/**
	 * Both ids must be valid string resources, because getString() throws for an unknown id.
	 */
	protected void Initialize(int layoutResID, int toolBarResID, int actionbarTextResID, int actionbarSubTextResID) {
		Initialize(layoutResID, toolBarResID, getString(actionbarTextResID), getString(actionbarSubTextResID));
	}

	/**
	 * 액티비티 초기 설정
	 *
	 * @param layoutResID       레이아웃 리소스 아이디
	 * @param toolBarResID      ToolBar 리소스 아이디
	 * @param actionbarText     title 텍스트
	 * @param actionbarSubText  sub title 텍스트
	 */
	protected void Initialize(int layoutResID, int toolBarResID, String actionbarText, String actionbarSubText) {

		// Must run first. Every findViewById() below looks up views in this layout.
		setContentView(layoutResID);

		mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

		mToolBar = findViewById(toolBarResID);
		// A toolbar is optional. Without one, the theme's own action bar, if any, receives the
		// title.
		if (mToolBar != null) {
			setSupportActionBar(mToolBar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Zero elevation removes the action bar shadow.
			actionBar.setElevation(0.0f);
			//Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(actionbarText);
			actionBar.setSubtitle(actionbarSubText);
		}

		// The full-screen progress overlay is optional in the layout. Every progress method checks
		// for null.
		mProgressLayout = findViewById(R.id.layout_full_progress);
		if (mProgressLayout != null) {
			//default: gone
			mProgressLayout.setVisibility(View.GONE);
			//touch 이벤트는 소모해버림 
			mProgressLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming every touch blocks the views underneath while the overlay is
					// showing.
					return true;
				}
			});
		}

		mProgressCircleView = findViewById(R.id.progress_circle_view);
		mProgressCircleViewMessageTextView = findViewById(R.id.text_progress_circle_view_message);
	}




	/**
	 * Same setup as the four-argument version but without a subtitle. Keep the two in step.
	 */
	protected void Initialize(int layoutResID, int toolBarResID, int actionbarTextResID) {
		Initialize(layoutResID, toolBarResID, getString(actionbarTextResID));
	}

	/**
	 * 액티비티 초기 설정
	 *
	 * @param layoutResID        레이아웃 리소스 아이디
	 * @param toolBarResID       ToolBar 리소스 아이디
	 * @param actionbarText      title 텍스트
	 */
	protected void Initialize(int layoutResID, int toolBarResID, String actionbarText) {
		setContentView(layoutResID);

		mKaraokeSongDBHelper = KaraokeSongDBHelper.getInstance(this);

		mToolBar = findViewById(toolBarResID);
		if (mToolBar != null) {
			setSupportActionBar(mToolBar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setElevation(0.0f);
			//Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(actionbarText);
		}

		mProgressLayout = findViewById(R.id.layout_full_progress);
		if (mProgressLayout != null) {
			//default: gone
			mProgressLayout.setVisibility(View.GONE);
			//touch 이벤트는 소모해버림 
			mProgressLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}

		mProgressCircleView = findViewById(R.id.progress_circle_view);
		mProgressCircleViewMessageTextView = findViewById(R.id.text_progress_circle_view_message);
	}

	/**
	 * progress layout을 show
	 */
	protected void ShowProgressLayout() {
		if (mProgressLayout != null && mProgressLayout.getVisibility() != View.VISIBLE) {
			mProgressLayout.setVisibility(View.VISIBLE);
		}
		if (mProgressCircleView != null) {
			// Clears text left over from the previous time the overlay was shown.
			mProgressCircleView.SetText("");
			mProgressCircleView.SetMax(360);

			// The spin started here keeps running until DismissProgressLayout() stops it.
			mProgressCircleView.StartAutoSpin();
			SetProgressMessage("");
		}
	}

	/**
	 * progress layout을 dismiss
	 */
	protected void DismissProgressLayout() {
		if (mProgressLayout != null && mProgressLayout.getVisibility() != View.GONE) {
			mProgressLayout.setVisibility(View.GONE);
		}
		if (mProgressCircleView != null) {
			mProgressCircleView.StopAutoSpin();
		}
	}

	/**
	 * progress layout이 show 되어 있는 상태인지 여부
	 *
	 * @return true - 진행 다이얼로그 show, false - 진행 다이얼로그 dismiss
	 */
	protected boolean IsShowingProgressLayout() {
		return mProgressLayout != null && mProgressLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * progress 다이얼로그의 메시지 텍스트 뷰를 show
	 */
	protected void ShowProgressMessage() {
		if (mProgressCircleViewMessageTextView != null && mProgressCircleViewMessageTextView.getVisibility() != View.VISIBLE)
			mProgressCircleViewMessageTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * progress 다이얼로그의 메시지 텍스트 뷰를 dismiss
	 */
	protected void DismissProgressMessage() {
		if (mProgressCircleViewMessageTextView != null && mProgressCircleViewMessageTextView.getVisibility() != View.GONE) {
			mProgressCircleViewMessageTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * progress 다이얼로그 메시지 텍스트 설정
	 *
	 * @param stringID
	 *            설정 할 메시지 텍스트 리소스 아이디
	 */
	protected void SetProgressMessage(int stringID) {
		SetProgressMessage(getString(stringID));
	}

	/**
	 * progress 다이얼로그 메시지 텍스트 설정
	 *
	 * @param string
	 *            설정 할 메시지 텍스트 String
	 */
	protected void SetProgressMessage(String string) {
		// Text goes to the separate message view when the layout has one, otherwise into the
		// circle view, never both.
		if (mProgressCircleViewMessageTextView != null) {
			mProgressCircleViewMessageTextView.setText(string);
		} else if (mProgressCircleView != null) {
			mProgressCircleView.SetText(string);
		}
	}

	/**
	 * 메시지로 toast를 show
	 *
	 * @param string
	 *            메시지 텍스트 리소스 아이디
	 */
	protected void ShowToastMessage(int string) {
		ShowToastMessage(getString(string));
	}

	/**
	 * 메시지로 toast를 show
	 *
	 * @param string
	 *            메시지 텍스트
	 */
	protected void ShowToastMessage(String string) {
		if (mCommonToast != null) {
			// Cancelling the previous toast makes rapid calls replace the message instead of
			// queueing them.
			mCommonToast.cancel();
		}
		mCommonToast = Toast.makeText(this, string, Toast.LENGTH_LONG);
		mCommonToast.show();
	}
}
