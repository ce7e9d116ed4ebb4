/*
 * A song-information view that inflates its own layout, then shows the title and singer of
 * whatever SongInfo the parent class is given. The parent keeps the song in mSongInfo, and this
 * subclass copies its fields into two outline text views. DestoryValues drops those view
 * references, so later updates skip the views.
 */
package net.nordalor.karaoke.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import net.ixnenex.song.SongInfo;
import net.ixnenex.view.SongInfoParentLayout;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.util.Utils;

public class SongInfoLayout extends SongInfoParentLayout
{
	public interface OnSongInfoListener extends SongInfoParentLayout.OnSongInfoParentListener
	{
		boolean OnRequestSupportVocal();
	}

	private OnSongInfoListener mOnSongInfoListener;


	private OutlineTextView mSongTitleTextView;
	private OutlineTextView mSingerTextView;
	
	// Constructor
	public SongInfoLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// A stored language other than "default" is applied before inflate, so any locale change
		// made here is already in effect when the layout's resources are read.
		final String lang = GlobalDefine.GetUseLanguage(context);
		if (! lang.equals("default")) {
			Utils.ChangeLanguage(context, lang);
		}
		
		inflate(getContext(), R.layout.layout_song_info, this);
		
		mSongTitleTextView = findViewById(R.id.text_song_info_title);
		mSingerTextView = findViewById(R.id.text_song_info_value_singer);
	}

	//
	// Methods
	//
	@Override
	public void SetSongInfo(SongInfo songinfo)
	{
		super.SetSongInfo(songinfo);
		
		// Reads the field set by the parent call. On a null song both views keep their previous
		// text.
		if(mSongInfo != null)
		{
			if(mSongTitleTextView != null)
				mSongTitleTextView.setText(mSongInfo.GetTitle());
			
			if(mSingerTextView != null)
				mSingerTextView.setText(mSongInfo.GetSinger());
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	public void DestoryValues() {
		super.DestoryValues();
		
		// After this, SetSongInfo still runs, but its null checks skip both views.
		if(mSongTitleTextView != null)
			mSongTitleTextView = null;
		
		if(mSingerTextView != null)
			mSingerTextView = null;
	}

	public void SetOnSongInfoListener(OnSongInfoListener listener)
	{
		super.SetOnSongInfoParentListener(listener);
		mOnSongInfoListener = listener;
	}

}
