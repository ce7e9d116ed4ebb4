/*
 * Binds a paged list of songs to checkable rows and keeps the checked state outside the rows, in
 * GlobalDefine's selected-song table keyed by song number. Callers append pages with
 * AddSongInfoList, and each call re-notifies the list view; SetTotalDataSize only records a count
 * and does not affect getCount. getView picks a thumbnail and a type icon for each row from the
 * song-type value and the ban check, then reads the checkbox state from the table. A row tap
 * toggles that song in the table, tells the listener and refreshes all rows so the checkboxes
 * match.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class SelectSongListAdapter extends BaseAdapter implements View.OnClickListener
{
	public interface OnSelectSongItemListener
	{
		public void OnItemClick(int songNumber);
	}

	private final String TAG = "SelectSongListAdapter";

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<SongInfo> mSongInfoList;
	private int mTotalDataSize;
	private OnSelectSongItemListener mOnSelectSongItemListener;
	
	public SelectSongListAdapter(Context context)
	{
		mContext = context;
		if(mContext != null)
			mInflater = LayoutInflater.from(mContext);
	}

	public void SetOnSelectSongItemListener(OnSelectSongItemListener listener)
	{
		mOnSelectSongItemListener = listener;
	}

	@Override
	public int getCount()
	{
		if(mSongInfoList != null)
			return mSongInfoList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position)
	{
		if(mSongInfoList != null && mSongInfoList.size() > position)
			return mSongInfoList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SelectSongListItemViewHolder viewHolder;

		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.item_select_song_list, parent, false);
			viewHolder = new SelectSongListItemViewHolder();
			viewHolder.mSelectSongListItemLayout = convertView.findViewById(R.id.layout_select_song_list_item_main);
			viewHolder.mSelectSongListItemLayout.setOnClickListener(this);
			// The holder is also tagged on the clickable layout, because onClick receives that
			// layout and needs the holder to find which song the row shows.
			viewHolder.mSelectSongListItemLayout.setTag(viewHolder);
			viewHolder.mSelectSongListItemCheckBox = convertView.findViewById(R.id.check_select_song_list_item);
			viewHolder.mSelectSongListItemThumbnailImageView = convertView.findViewById(R.id.img_select_song_list_item_thumbnail);
			viewHolder.mSelectSongListItemTitleTextView = convertView.findViewById(R.id.text_select_song_list_item_title);
			viewHolder.mSelectSongListItemSingerTextView = convertView.findViewById(R.id.text_select_song_list_item_singer);
			viewHolder.mSelectSongListItemTypeImageView = convertView.findViewById(R.id.img_select_song_list_item_type);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (SelectSongListItemViewHolder)convertView.getTag();
		}

		// Rewritten on every bind because recycled rows move to new positions; onClick reads it to
		// pick the song.
		viewHolder.mPosition = position;

		if(viewHolder != null && mSongInfoList != null && mSongInfoList.size() > position)
		{
			SongInfo songInfo = mSongInfoList.get(position);

			int copyRightCode = songInfo.GetSongTypeToInt();
            // Thumbnail choice: song-type values from 300 to 399, and any song GlobalDefine
            // reports as banned, show the YouTube thumbnail. Other songs use the singer's
            // thumbnail file if it exists, or the default image if not. For example, a value of
            // 150 that is not banned, with no file for the singer, falls through to the default
            // thumbnail.
            if (copyRightCode >= 300 && copyRightCode <= 399)
                Glide.with(mContext)
                        .load(R.drawable.youtube_thumbnail)
                        .placeholder(R.drawable.youtube_thumbnail)
                        .error(R.drawable.youtube_thumbnail)
                        .into(viewHolder.mSelectSongListItemThumbnailImageView);
            else {
                if (GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode())) {
                    Glide.with(mContext)
                            .load(R.drawable.youtube_thumbnail)
                            .placeholder(R.drawable.youtube_thumbnail)
                            .error(R.drawable.youtube_thumbnail)
                            .into(viewHolder.mSelectSongListItemThumbnailImageView);
                } else {
                    String thumbnailPath = null;
                    // get image file path for the singer
                    thumbnailPath = GlobalDefine.GetThumbnailFile(mContext, songInfo.GetSinger());
                    // The file must exist on disk; a path returned for a missing file still falls
                    // back to the default image.
                    if (songInfo != null && thumbnailPath != null && new File(thumbnailPath).exists()) {
                        Glide.with(mContext)
                                .load(thumbnailPath)
                                .placeholder(R.drawable.default_thumbnail)
                                .error(R.drawable.default_thumbnail)
                                .into(viewHolder.mSelectSongListItemThumbnailImageView);
                    } else {
                        if (GlobalDefine.IsDebugMode())
                            Log.i("KARAOKE_DEBUG", "not exist image - singer : " + songInfo.GetSinger());
                        Glide.with(mContext)
                                .load(R.drawable.default_thumbnail)
                                .into(viewHolder.mSelectSongListItemThumbnailImageView);
                    }
                }
            }

			viewHolder.mSelectSongListItemTitleTextView.setText(songInfo.GetTitle());
			viewHolder.mSelectSongListItemSingerTextView.setText(songInfo.GetSinger());

			// set song type image
			if(viewHolder.mSelectSongListItemTypeImageView != null)
			{
				// HD
				if(copyRightCode >= 100 && copyRightCode <= 199)
				{
                    if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode()))
                    {
                        viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                    }
                    else
                    {
                        viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                    }
				}
				// MV
				else if(copyRightCode >= 200 && copyRightCode <= 299)
				{
                    if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode()))
                    {
                        viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                    }
                    else
                    {
                        viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_mv);
                    }
				}
				// Youtube
				else if(copyRightCode >= 300 && copyRightCode <= 399)
				{
					// Only "N" or "n" selects the voice icon; null or any other value gives the
					// plain YouTube icon.
					if(songInfo.GetVCDMelodyYN() != null && (songInfo.GetVCDMelodyYN().equals("N") || songInfo.GetVCDMelodyYN().equals("n")))
					{
						viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
					}
					else
					{
						viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
					}
				}
				else
                {
                    // Values outside 100 to 399 reuse the HD icon unless the song is banned.
                    if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode()))
                    {
						viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                    }
                    else
                    {
                        viewHolder.mSelectSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                    }
                }
			}

			// The checkbox is set from the table on every bind, because a recycled view still
			// carries the checked state of whatever song it showed before.
			boolean checked = GlobalDefine.IsSelectedSong(mSongInfoList.get(position).GetSongNumber());
			if(GlobalDefine.IsDebugMode())
				Log.i("KARAOKE_DEBUG", "position :" + position + ", checked : " + checked);
			viewHolder.mSelectSongListItemCheckBox.setChecked(checked);
		}
		else
		{
			// Reached when the list is null or shorter than position; the row is blanked so no
			// recycled content shows.
			viewHolder.mSelectSongListItemThumbnailImageView.setBackground(null);
			viewHolder.mSelectSongListItemTitleTextView.setText("");
			viewHolder.mSelectSongListItemSingerTextView.setText("");
			viewHolder.mSelectSongListItemTypeImageView.setBackground(null);
			viewHolder.mSelectSongListItemCheckBox.setChecked(false);
		}

		return convertView;
	}

	/**
	 * Stored for callers only; nothing in this adapter reads it.
	 */
	public void SetTotalDataSize(int size)
	{
		mTotalDataSize = size;
	}

	public int GetTotalDataSize()
	{
		return mTotalDataSize;
	}

	/**
	 * Appends rather than replaces, creates the list on first use, and notifies even for a null or
	 * empty input.
	 */
	public void AddSongInfoList(ArrayList<SongInfo> songInfoList)
	{
		if(mSongInfoList == null)
			mSongInfoList = new ArrayList<SongInfo>();

		if(songInfoList != null && songInfoList.size() > 0)
		{
			for(int i = 0; i < songInfoList.size(); i++)
				mSongInfoList.add(songInfoList.get(i));
		}

		notifyDataSetChanged();
	}

	public void ClearSongInfoList()
	{
		// Setting the list to null makes getCount return 0; the next AddSongInfoList starts a
		// fresh list.
		if(mSongInfoList != null)
		{
			mSongInfoList.clear();
			mSongInfoList = null;
		}

		notifyDataSetChanged();
	}

	/**
	 * Also drops the context and the inflater; the item listener stays set.
	 */
	public void DestroyValues()
	{
		if(mSongInfoList != null)
		{
			mSongInfoList.clear();
			mSongInfoList = null;
		}

		if(mInflater != null)
			mInflater = null;
		mContext = null;
	}

	public ArrayList<SongInfo> GetSongInfoList()
	{
		return mSongInfoList;
	}

	private class SelectSongListItemViewHolder
	{
		private RelativeLayout mSelectSongListItemLayout;
		private CheckBox mSelectSongListItemCheckBox;
		private ImageView mSelectSongListItemThumbnailImageView;
		private TextView mSelectSongListItemTitleTextView;
		private TextView mSelectSongListItemSingerTextView;
		private ImageView mSelectSongListItemTypeImageView;

		public int mPosition;
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.layout_select_song_list_item_main:
			SelectSongListItemViewHolder viewHolder = (SelectSongListItemViewHolder)view.getTag();
			// mPosition was set in the last getView for this row, so it indexes the song currently
			// shown.
			int songNumber = mSongInfoList.get(viewHolder.mPosition).GetSongNumber();
			boolean selected = GlobalDefine.IsSelectedSong(songNumber);
			// Toggle: a selected song is removed from the table and an unselected one is added.
			if (selected)
			{
				GlobalDefine.DeleteSelectedDownloadSongTable(songNumber);
			}
			else
			{
				GlobalDefine.AddSelectedDownloadSongTable(songNumber, 0L);
			}

			// The listener runs after the table update, so it sees the new selection state.
			if(mOnSelectSongItemListener != null)
				mOnSelectSongItemListener.OnItemClick(songNumber);

			// Rebinds every row so the checkbox shown follows the table.
			notifyDataSetChanged();

			break;
		default:
			break;
		}
	}
}
