/*
 * Binds a list of SongInfo rows to an animated expandable list in which every group has exactly
 * one child: the group row shows thumbnail, title, singer and type icon, and the child row holds
 * the action buttons. Rows live in mSongInfoList, and mSongInfoDateList and mRecordFilePathList
 * are read at the same index for list types 6 and 7, so those lists must stay index-aligned with
 * the song list. mListType is read on every bind to pick layouts and visible buttons, and
 * mExpandIndex is pushed into the base adapter's groupInfo entries by UpdateGroupInfo whenever it
 * changes. Taps on child buttons reach onClick, which finds the row by the position stored in the
 * view holder and forwards it to the registered OnItemClickListener. UpdateSongInfoList,
 * AddSongInfoList, DeleteSongInfo and ClearSongInfoList change the rows, and each of them ends in
 * notifyDataSetChanged.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.ApplicationFeatures;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadSongManager;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.view.AnimatedExpandableListView;
import net.nordalor.karaoke.util.Result;

/**
 * The adapter is itself the click listener for every child button, so the single onClick below
 * serves all rows and tells them apart by the view holder in each button's tag.
 */
public class SongListAdapter 
		extends AnimatedExpandableListView.AnimatedExpandableListAdapter 
		implements View.OnClickListener, DownloadSongManager.OnDownloadSongManagerListener
{
	private final String TAG = "SongListAdapter";
	/**
	 * Used for inflating, Glide loads, the thumbnail file lookup and the favorites database;
	 * DestroyValues sets it to null, so rows must not be bound after that.
	 */
	private Context mContext;
	
	/**
	 * Created only when the constructor receives a non-null context; both view-building methods
	 * inflate through it.
	 */
	private LayoutInflater mInflater;
	/**
	 * One group per entry; null is reported by getGroupCount as zero groups. After
	 * UpdateSongInfoList this is the caller's own list object, not a copy.
	 */
	private ArrayList<SongInfo> mSongInfoList;
	/**
	 * Record file path per row, read at the song list's index by list types 6 and 7 and by the
	 * record-related clicks; for type 7 an empty or null entry disables the listen, delete and
	 * share buttons.
	 */
	private ArrayList<String> mRecordFilePathList;
	/**
	 * Date string per row, shown in the group row for types 6 and 7, passed to
	 * OnItemClickRecordPlay, and reformatted by GetRecordFileDate.
	 */
	private ArrayList<String> mSongInfoDateList;
	/**
	 * Only stored and returned; getGroupCount uses the list size, not this value.
	 * ClearSongInfoList resets it to 0.
	 */
	private int mTotalDataSize; // 리스트 전체 사이즈
	/**
	 * -1 means no row is expanded. The constructor, both UpdateSongInfoList variants, the
	 * three-list AddSongInfoList and ClearSongInfoList reset it to -1, while the one-list
	 * AddSongInfoList keeps it, so appending rows leaves the open row open. Writing the field
	 * directly skips UpdateGroupInfo.
	 */
	public int mExpandIndex; // 현재 확장 시킨 아이템 
	/**
	 * The code branches on 3, 4, 6 and 7; every other value, including the default 0 when
	 * SetListType was never called, takes the general branches.
	 */
	private int mListType;
	/**
	 * May be null, in which case onClick drops every tap.
	 */
	private OnItemClickListener mOnItemClickListener;

	/**
	 * Prefer this to writing mExpandIndex directly, because it also syncs the expanding flags in
	 * the base adapter's groupInfo.
	 */
	public void SetExpandItemIndex(int index) {
		mExpandIndex = index;
		UpdateGroupInfo();
	}
	
	public int GetExpandItemIndex() {
		return mExpandIndex;
	}
	
	/**
	 * getRealChildView tags every child button with its row's lower view holder and refreshes the
	 * holder's mPosition on each bind, so a recycled child reports the row it currently shows.
	 * Each case checks only that the position is inside mSongInfoList; the record cases also read
	 * the date and path lists at that position and so need those lists to be at least as long.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_song_list_item_add_favorite:
			SongListItemLowerViewHolder addfavoritePosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > addfavoritePosition.mPosition) {
					mOnItemClickListener.OnItemClickAddFavorite(addfavoritePosition.mPosition, mSongInfoList.get(addfavoritePosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_cancel:
			SongListItemLowerViewHolder cancelPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > cancelPosition.mPosition) {
					mOnItemClickListener.OnItemClickCancel(cancelPosition.mPosition, mSongInfoList.get(cancelPosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_delete_reservation:
			SongListItemLowerViewHolder deleteReservationPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > deleteReservationPosition.mPosition) {
					mOnItemClickListener.OnItemClickDelete(deleteReservationPosition.mPosition, mSongInfoList.get(deleteReservationPosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_play:
			SongListItemLowerViewHolder playPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > playPosition.mPosition) {
					// Only the play callback receives the result of Clone() instead of the
					// SongInfo object held in the list.
					mOnItemClickListener.OnItemClickPlay(playPosition.mPosition, mSongInfoList.get(playPosition.mPosition).Clone());
				}
			}
			break;
		case R.id.layout_song_list_item_priority_reservation:
			SongListItemLowerViewHolder priorityReservationPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > priorityReservationPosition.mPosition) {
					mOnItemClickListener.OnItemClickPriorityReservation(priorityReservationPosition.mPosition, mSongInfoList.get(priorityReservationPosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_record_camera:
			SongListItemLowerViewHolder recordCameraPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > recordCameraPosition.mPosition) {
					mOnItemClickListener.OnItemClickRecordCamera(recordCameraPosition.mPosition, mSongInfoList.get(recordCameraPosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_record_file_delete:
			SongListItemLowerViewHolder recordDeletePosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > recordDeletePosition.mPosition) {
					mOnItemClickListener.OnItemClickRecordFileDelete(recordDeletePosition.mPosition, mSongInfoList.get(recordDeletePosition.mPosition), mRecordFilePathList.get(recordDeletePosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_record_file_listen:
			SongListItemLowerViewHolder recordPlayPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > recordPlayPosition.mPosition) {
					// Passes the row's raw stored date string and record path, taken from the
					// parallel lists at the same position.
					mOnItemClickListener.OnItemClickRecordPlay(recordPlayPosition.mPosition, mSongInfoList.get(recordPlayPosition.mPosition), mSongInfoDateList.get(recordPlayPosition.mPosition), mRecordFilePathList.get(recordPlayPosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_reservation:
			SongListItemLowerViewHolder reservationPosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > reservationPosition.mPosition) {
					mOnItemClickListener.OnItemClickReservation(reservationPosition.mPosition, mSongInfoList.get(reservationPosition.mPosition));
				}
			}
			break;
		case R.id.layout_song_list_item_share:
			SongListItemLowerViewHolder sharePosition = (SongListItemLowerViewHolder) v.getTag();
			if(mOnItemClickListener != null) {
				if(mSongInfoList != null && mSongInfoList.size() > sharePosition.mPosition) {
					mOnItemClickListener.OnItemClickShare(sharePosition.mPosition, mSongInfoList.get(sharePosition.mPosition), mRecordFilePathList.get(sharePosition.mPosition));
				}
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Holds the group row's views, found once per inflated view and recovered from the view's tag
	 * on reuse; mPosition is the group it last bound.
	 */
	private class SongListItemUpperViewHolder {
		public int mPosition;
		private RelativeLayout mSongListItemUpperLayout;
		private ImageView mSongListItemUpperThumbnailImageView;
		private ImageView mSongListItemUpperDownloadImageView;
		private TextView mSongListItemUpperTitleTextView;
		private TextView mSongListItemUpperSingerTextView;
		private ImageView mSongListItemUpperTypeImageView;
		private TextView mSongListItemUpperDownloadPercentTextView;
		private TextView mSongListItemUpperRegDateTextView;
	}

	/**
	 * Holds the child row's action buttons; the holder is also the tag of each button, which is
	 * how onClick learns the row position.
	 */
	private class SongListItemLowerViewHolder {
		public int mPosition;
		private LinearLayout mSongListItemLowerLayout;
		private RelativeLayout mSongListItemLowerPlayLayout;
		private RelativeLayout mSongListItemLowerPriorityReservationLayout;
		private RelativeLayout mSongListItemLowerReservationLayout;
		private RelativeLayout mSongListItemLowerAddFavoriteLayout;
		private ImageView mSongListItemLowerAddFavoriteImageView;
		private RelativeLayout mSongListItemLowerCancelLayout;
		private RelativeLayout mSongListItemLowerDeleteReservationLayout;
		private RelativeLayout mSongListItemLowerRecordCameraLayout;
		private RelativeLayout mSongListItemLowerRecordFileListenLayout;
		private RelativeLayout mSongListItemLowerRecordFileDeleteLayout;
		private RelativeLayout mSongListItemLowerShareLayout;
	}

	/**
	 * A null context leaves mInflater unset. UpdateGroupInfo runs here with mExpandIndex at -1, so
	 * any groupInfo entries the base adapter already holds are marked not expanding.
	 */
	public SongListAdapter(Context context) {
		mContext = context;
		mExpandIndex = -1;
		UpdateGroupInfo();

		if (mContext != null) {
			mInflater = LayoutInflater.from(mContext);
		}
	}

	/**
	 * Children carry no data object; the child row is built from the group's SongInfo instead.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Every group has exactly one child, the action bar shown when the row is expanded.
	 */
	@Override
	public int getRealChildrenCount(int groupPosition) {
		return 1;
	}

	/**
	 * Ids are plain positions from getGroupId and getChildId, so an id follows the position rather
	 * than the song, and after DeleteSongInfo the ids of later rows shift down.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns null for a null list or an out-of-range position instead of throwing.
		if(mSongInfoList != null && mSongInfoList.size() > groupPosition) {
			return mSongInfoList.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		if(mSongInfoList != null) {
			return mSongInfoList.size();
		}
		return 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Inflates one of two upper layouts and caches its views in a holder; the holder is set as the
	 * tag of both the view and its main layout, and reuse reads it back from the view's tag.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		SongListItemUpperViewHolder viewHolder;
		View view = convertView;

		if (view == null) {
			// Types 6 and 7 share the record upper layout and every other type uses the song
			// layout; a reused view keeps whichever layout it was first inflated with.
			if(mListType == 6 || mListType == 7) {
				view = mInflater.inflate(R.layout.item_record_song_list_upper, parent, false);
			} else {
				view = mInflater.inflate(R.layout.item_song_list_upper, parent, false);
			}
			viewHolder = new SongListItemUpperViewHolder();
			viewHolder.mSongListItemUpperLayout = view.findViewById(R.id.layout_song_list_item_upper_main);
			viewHolder.mSongListItemUpperLayout.setTag(viewHolder);
			viewHolder.mSongListItemUpperThumbnailImageView = view.findViewById(R.id.img_song_list_item_thumbnail);
			viewHolder.mSongListItemUpperDownloadImageView = view.findViewById(R.id.img_song_list_item_download);
			viewHolder.mSongListItemUpperTitleTextView = view.findViewById(R.id.text_song_list_item_title);
			viewHolder.mSongListItemUpperSingerTextView = view.findViewById(R.id.text_song_list_item_singer);
			viewHolder.mSongListItemUpperTypeImageView = view.findViewById(R.id.img_song_list_item_type);
			viewHolder.mSongListItemUpperDownloadPercentTextView = view.findViewById(R.id.text_song_list_item_download_percent);
			viewHolder.mSongListItemUpperRegDateTextView = view.findViewById(R.id.text_song_list_item_regdate);
			view.setTag(viewHolder);
		} else {
			viewHolder = (SongListItemUpperViewHolder) view.getTag();
		}

		viewHolder.mPosition = groupPosition;

		// Both conditions must hold, so a group that the list view reports expanded but that is
		// not mExpandIndex keeps the normal background.
		if (isExpanded && groupPosition == mExpandIndex) {
			view.setBackgroundResource(R.drawable.item_song_list_upper_expanded);
		} else {
			view.setBackgroundResource(R.drawable.item_song_list_upper_normal);
		}
				

		if (viewHolder != null) 
		{
			if(mSongInfoList != null) 
			{
				// A position past the end of the list blanks the row's views instead of reading a
				// missing entry.
				if(mSongInfoList.size() <= groupPosition) 
				{
					viewHolder.mSongListItemUpperThumbnailImageView.setBackground(null);
					viewHolder.mSongListItemUpperTitleTextView.setText("");
					viewHolder.mSongListItemUpperSingerTextView.setText("");
					if (viewHolder.mSongListItemUpperTypeImageView != null) {
						viewHolder.mSongListItemUpperTypeImageView.setBackground(null);
					}
					viewHolder.mSongListItemUpperDownloadPercentTextView.setText("");
					viewHolder.mSongListItemUpperDownloadPercentTextView.setVisibility(View.GONE);
				} 
				else 
				{
					SongInfo songInfo = mSongInfoList.get(groupPosition);
					int songtype = songInfo.GetSongTypeToInt();

					// 썸네일 이미지 넣기
					if (songtype >= 300 && songtype <= 399) {
						Glide.with(mContext).load(R.drawable.youtube_thumbnail).placeholder(R.drawable.youtube_thumbnail).error(R.drawable.youtube_thumbnail).into(viewHolder.mSongListItemUpperThumbnailImageView);
					}else if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode())){
						Glide.with(mContext).load(R.drawable.youtube_thumbnail).placeholder(R.drawable.youtube_thumbnail).error(R.drawable.youtube_thumbnail).into(viewHolder.mSongListItemUpperThumbnailImageView);
					} else {
						String thumbImageFilePath = GlobalDefine.GetThumbnailFile(mContext, songInfo.GetSinger());
						if(songInfo==null || thumbImageFilePath == null || !new File(thumbImageFilePath).exists()) 
						{
							if(GlobalDefine.IsDebugMode()) {
								Log.i("DEV_A", "not exist image - singer : " + songInfo.GetSinger());
							}
							Glide.with(mContext).load(R.drawable.default_thumbnail).into(viewHolder.mSongListItemUpperThumbnailImageView);
						} 
						else 
						{
							// For type 6, a record path ending in "dav" loads a bitmap from the
							// record file itself; other type 6 paths and all other types load the
							// singer's thumbnail file.
							if(mListType == 6) {
								if(mRecordFilePathList.get(groupPosition).endsWith("dav")) {
									Glide.with(mContext).asBitmap().load(mRecordFilePathList.get(groupPosition)).placeholder(R.drawable.default_thumbnail).error(R.drawable.default_thumbnail).into(viewHolder.mSongListItemUpperThumbnailImageView);
								} else {
									Glide.with(mContext).load(thumbImageFilePath).placeholder(R.drawable.default_thumbnail).error(R.drawable.default_thumbnail).into(viewHolder.mSongListItemUpperThumbnailImageView);
								}
							} else {
								if(GlobalDefine.IsDebugMode()) {
									Log.e("DEV_B", "copyright code : " + songInfo.GetCopyRightCode());
								}
								Glide.with(mContext).load(thumbImageFilePath).placeholder(R.drawable.default_thumbnail).error(R.drawable.default_thumbnail).into(viewHolder.mSongListItemUpperThumbnailImageView);
							}
						}
					}

					viewHolder.mSongListItemUpperTitleTextView.setText(songInfo.GetTitle());
					viewHolder.mSongListItemUpperSingerTextView.setText(songInfo.GetSinger());

					if (viewHolder.mSongListItemUpperTypeImageView != null) {
						if (songtype >= 100 && songtype <= 199) {
							if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode())) {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
							} else {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_hd);
							}
						} else if (songtype >= 200 && songtype <= 299) {
							// mv
							if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode())) {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
							} else {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_mv);
							}
						} else if (songtype >= 300 && songtype <= 399) {
							// 유튜브
							if(songInfo.GetVCDMelodyYN() != null) {
								// Only an explicit "N" or "n" selects icon_youtube_voice; null or
								// any other value gives icon_youtube.
								if(songInfo.GetVCDMelodyYN().equals("N") || songInfo.GetVCDMelodyYN().equals("n")) {
									viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
								} else {
									viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
								}
							} else {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
							}
						} else {
							// Types outside 100 to 399, for example 0 or 450, get the same icons
							// as the 100 to 199 range.
							if(GlobalDefine.IsCopyRightBanSong(songInfo.GetCopyRightCode())) {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
							} else {
								viewHolder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_hd);
							}
						}
					}
					
					// Types 6 and 7 show the row's stored date converted through ConverDateFormat.
					// Type 6 always shows the icon and picks icon_record_video or
					// icon_record_audio by the "dav" ending, while type 7 shows it only when
					// IsExistRecordFile finds no file on disk for the row.
					if (mListType == 6) {
						viewHolder.mSongListItemUpperRegDateTextView.setText(GlobalDefine.ConverDateFormat("yyyy-MM-dd", mSongInfoDateList.get(groupPosition), ApplicationFeatures.FEATURE_DATE_FORMAT));
						if (viewHolder.mSongListItemUpperDownloadImageView != null) {
							viewHolder.mSongListItemUpperDownloadImageView.setVisibility(View.VISIBLE);
							if(mRecordFilePathList.get(groupPosition).endsWith("dav")) {
								viewHolder.mSongListItemUpperDownloadImageView.setBackgroundResource(R.drawable.icon_record_video);
							} else {
								viewHolder.mSongListItemUpperDownloadImageView.setBackgroundResource(R.drawable.icon_record_audio);
							}
						}
					} else if(mListType == 7) {
						viewHolder.mSongListItemUpperRegDateTextView.setText(GlobalDefine.ConverDateFormat("yyyy-MM-dd", mSongInfoDateList.get(groupPosition), ApplicationFeatures.FEATURE_DATE_FORMAT));
						if (viewHolder.mSongListItemUpperDownloadImageView != null) {
							if(IsExistRecordFile(groupPosition)) {
								viewHolder.mSongListItemUpperDownloadImageView.setVisibility(View.GONE);
							} else {
								viewHolder.mSongListItemUpperDownloadImageView.setVisibility(View.VISIBLE);
							}
						}
					}

					// Reset to hidden on every bind so a recycled view never carries another row's
					// progress text.
					if (viewHolder.mSongListItemUpperDownloadPercentTextView != null) {
						viewHolder.mSongListItemUpperDownloadPercentTextView.setVisibility(View.GONE);
					}
				}
			} 
			else 
			{
				// A null list blanks the row the same way as an out-of-range position.
				viewHolder.mSongListItemUpperThumbnailImageView.setBackground(null);
				viewHolder.mSongListItemUpperTitleTextView.setText("");
				viewHolder.mSongListItemUpperSingerTextView.setText("");
				if (viewHolder.mSongListItemUpperTypeImageView != null) {
					viewHolder.mSongListItemUpperTypeImageView.setBackground(null);
				}
				viewHolder.mSongListItemUpperDownloadPercentTextView.setText("");
				viewHolder.mSongListItemUpperDownloadPercentTextView.setVisibility(View.GONE);
			}
			viewHolder.mPosition = groupPosition;
		}
		return view;
	}

	/**
	 * pos is compared with the song number of the row the view currently shows, not with a list
	 * position, so a recycled view that now shows another song is left alone. Any exception, such
	 * as from a null list or a stale holder position, is caught and printed instead of
	 * propagating.
	 */
	public void SetProgressGroupView(View view, int pos, int progress) {
		try {
			if(view != null && view.getTag() instanceof SongListItemUpperViewHolder) {
				SongListItemUpperViewHolder viewHolder = (SongListItemUpperViewHolder)view.getTag();
				if(mSongInfoList.get(viewHolder.mPosition).GetSongNumber() == pos) {
					viewHolder.mSongListItemUpperDownloadPercentTextView.setText(progress + "%");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hides the percent text under the same song-number match as SetProgressGroupView.
	 */
	public void FinishDownloadGroupView(View view, int pos) {
		try {
			if(view != null && view.getTag() instanceof SongListItemUpperViewHolder) {
				SongListItemUpperViewHolder viewHolder = (SongListItemUpperViewHolder)view.getTag();
				if(mSongInfoList.get(viewHolder.mPosition).GetSongNumber() == pos) {
					viewHolder.mSongListItemUpperDownloadPercentTextView.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the single action row under a group. Each button is wired only if findViewById found
	 * it in the inflated layout, getting this adapter as its click listener and the shared holder
	 * as its tag.
	 */
	@Override
	public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		SongListItemLowerViewHolder viewHolder;
		View view = convertView;
		
		if (view == null) {
			if (mListType == 6 || mListType == 7) {
				view = mInflater.inflate(R.layout.item_record_song_list_lower, parent, false);
			} else {
				view = mInflater.inflate(R.layout.item_song_list_lower, parent, false);
			}
			viewHolder = new SongListItemLowerViewHolder();

			if (view != null) {
				viewHolder.mSongListItemLowerLayout = view.findViewById(R.id.layout_song_list_item_lower_main);

				viewHolder.mSongListItemLowerPlayLayout = view.findViewById(R.id.layout_song_list_item_play);
				if(viewHolder.mSongListItemLowerPlayLayout != null) {
					viewHolder.mSongListItemLowerPlayLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerPlayLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerPriorityReservationLayout = view.findViewById(R.id.layout_song_list_item_priority_reservation);
				if(viewHolder.mSongListItemLowerPriorityReservationLayout != null) {
					viewHolder.mSongListItemLowerPriorityReservationLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerPriorityReservationLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerReservationLayout = view.findViewById(R.id.layout_song_list_item_reservation);
				if(viewHolder.mSongListItemLowerReservationLayout != null) {
					viewHolder.mSongListItemLowerReservationLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerReservationLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerAddFavoriteLayout = view.findViewById(R.id.layout_song_list_item_add_favorite);
				if(viewHolder.mSongListItemLowerAddFavoriteLayout != null) {
					viewHolder.mSongListItemLowerAddFavoriteLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerAddFavoriteLayout.setTag(viewHolder);
				}
				// The favorite image gets the holder as tag but no click listener; the favorite
				// tap is handled through layout_song_list_item_add_favorite.
				viewHolder.mSongListItemLowerAddFavoriteImageView = view.findViewById(R.id.img_song_list_item_add_favorite);
				if(viewHolder.mSongListItemLowerAddFavoriteImageView != null) {
					viewHolder.mSongListItemLowerAddFavoriteImageView.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerCancelLayout = view.findViewById(R.id.layout_song_list_item_cancel);
				if(viewHolder.mSongListItemLowerCancelLayout != null) {
					viewHolder.mSongListItemLowerCancelLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerCancelLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerDeleteReservationLayout = view.findViewById(R.id.layout_song_list_item_delete_reservation);
				if(viewHolder.mSongListItemLowerDeleteReservationLayout != null) {
					viewHolder.mSongListItemLowerDeleteReservationLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerDeleteReservationLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerRecordCameraLayout = view.findViewById(R.id.layout_song_list_item_record_camera);
				if(viewHolder.mSongListItemLowerRecordCameraLayout != null) {
					viewHolder.mSongListItemLowerRecordCameraLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerRecordCameraLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerRecordFileListenLayout = view.findViewById(R.id.layout_song_list_item_record_file_listen);
				if(viewHolder.mSongListItemLowerRecordFileListenLayout != null) {
					viewHolder.mSongListItemLowerRecordFileListenLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerRecordFileListenLayout.setTag(viewHolder);
				}
				
				viewHolder.mSongListItemLowerRecordFileDeleteLayout = view.findViewById(R.id.layout_song_list_item_record_file_delete);
				if(viewHolder.mSongListItemLowerRecordFileDeleteLayout != null) {
					viewHolder.mSongListItemLowerRecordFileDeleteLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerRecordFileDeleteLayout.setTag(viewHolder);
				}

				viewHolder.mSongListItemLowerShareLayout = view.findViewById(R.id.layout_song_list_item_share);
				if(viewHolder.mSongListItemLowerShareLayout != null) {
					viewHolder.mSongListItemLowerShareLayout.setOnClickListener(this);
					viewHolder.mSongListItemLowerShareLayout.setTag(viewHolder);
				}
				
				view.setTag(viewHolder);
			}
		} else {
			viewHolder = (SongListItemLowerViewHolder) view.getTag();
		}

		// 리스트 종류
		if(mListType == 3) {
			// Type 3 shows priority reservation, reservation and delete reservation, and hides add
			// favorite and cancel.
			viewHolder.mSongListItemLowerPriorityReservationLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerReservationLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerAddFavoriteLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerCancelLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerDeleteReservationLayout.setVisibility(View.VISIBLE);
		} else if (mListType == 4) {
			// Type 4 shows priority reservation, add favorite and cancel, and hides reservation
			// and delete reservation.
			viewHolder.mSongListItemLowerPriorityReservationLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerReservationLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerAddFavoriteLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerCancelLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerDeleteReservationLayout.setVisibility(View.GONE);
		} else if(mListType == 6) {
			// Type 6 hides play and both reservation buttons and shows listen, delete and share
			// for the record file.
			viewHolder.mSongListItemLowerPlayLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerPriorityReservationLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerReservationLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerRecordFileListenLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerRecordFileDeleteLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerShareLayout.setVisibility(View.VISIBLE);
		} else if(mListType == 7) {
			viewHolder.mSongListItemLowerPlayLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerPriorityReservationLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerReservationLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerRecordFileListenLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerRecordFileDeleteLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerShareLayout.setVisibility(View.VISIBLE);
			
			// Type 7 keeps the record buttons visible but disables them when the row has no record
			// path, that is a null or empty entry.
			String recordPath = mRecordFilePathList.get(groupPosition);
			if(recordPath != null && recordPath.length() > 0) {
				viewHolder.mSongListItemLowerRecordFileListenLayout.setEnabled(true);
				viewHolder.mSongListItemLowerRecordFileDeleteLayout.setEnabled(true);
				viewHolder.mSongListItemLowerShareLayout.setEnabled(true);
			} else {
				viewHolder.mSongListItemLowerRecordFileListenLayout.setEnabled(false);
				viewHolder.mSongListItemLowerRecordFileDeleteLayout.setEnabled(false);
				viewHolder.mSongListItemLowerShareLayout.setEnabled(false);
			}
		} else {
			// Every other type, including the default 0, shows priority reservation, reservation
			// and add favorite.
			viewHolder.mSongListItemLowerPriorityReservationLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerReservationLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerAddFavoriteLayout.setVisibility(View.VISIBLE);
			viewHolder.mSongListItemLowerCancelLayout.setVisibility(View.GONE);
			viewHolder.mSongListItemLowerDeleteReservationLayout.setVisibility(View.GONE);
		}

		// 녹화 버튼 표시 설정
		if(viewHolder.mSongListItemLowerRecordCameraLayout != null){
			// The record camera button is hidden whenever Mqtt.IsConnected() returns true;
			// otherwise it is hidden only for type 4 and shown for all other types.
			if (Mqtt.IsConnected()) {
				viewHolder.mSongListItemLowerRecordCameraLayout.setVisibility(View.GONE);
			} else {
				if (mListType == 4) {
					viewHolder.mSongListItemLowerRecordCameraLayout.setVisibility(View.GONE);
				} else {
					viewHolder.mSongListItemLowerRecordCameraLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		// Refreshes the shared holder's position so every button of a recycled child reports this
		// group to onClick.
		viewHolder.mPosition = groupPosition;
		SongInfo songInfo = mSongInfoList.get(groupPosition);

		// 관심곡 체크박스 처리
		if(mListType != 6 && mListType != 7 ){
			// For non-record types the favorite state is read from the database by song number on
			// each bind, so the check mark follows changes made elsewhere once the row is redrawn.
			KaraokeSongDBHelper db = KaraokeSongDBHelper.getInstance(mContext);
			if(db.HasFavoriteSong(mContext, songInfo.GetSongNumber())) {
				viewHolder.mSongListItemLowerAddFavoriteImageView.setBackgroundResource(R.drawable.song_list_item_add_favorite_checked);
			} else {
				viewHolder.mSongListItemLowerAddFavoriteImageView.setBackgroundResource(R.drawable.song_list_item_add_favorite_unchecked);
			}
		}

		return view;
	}

	/**
	 * Each callback gets the row position and its SongInfo; the record callbacks also get the
	 * row's entries from the parallel date and path lists.
	 */
	public interface OnItemClickListener {
		void OnItemClickPlay(int position, SongInfo songInfo);
		void OnItemClickReservation(int position, SongInfo songInfo);
		void OnItemClickPriorityReservation(int position, SongInfo songInfo);
		void OnItemClickAddFavorite(int position, SongInfo songInfo);
		void OnItemClickCancel(int position, SongInfo songInfo);
		void OnItemClickDelete(int position, SongInfo songInfo);
		void OnItemClickRecordCamera(int position, SongInfo songInfo);
		void OnItemClickRecordFileDelete(int position, SongInfo songInfo, String recordFilePath);
		void OnItemClickRecordPlay(int position, SongInfo songInfo, String songInfoDate, String recordFilePath);
		void OnItemClickShare(int position, SongInfo songInfo, String recordFilePath);
	}

	public void SetOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	/**
	 * Read on every bind, so rows already on screen change only when they are redrawn.
	 */
	public void SetListType(int type) {
		mListType = type;
	}

	/**
	 * Stored for callers only; no count inside the adapter uses it.
	 */
	public void SetTotalDataSize(int totalDataSize) {
		mTotalDataSize = totalDataSize;
	}

	public int GetTotalDataSize() {
		return mTotalDataSize;
	}

	/**
	 * Appends to the current song list without touching mExpandIndex or the date and path lists,
	 * so it fits list types that never read those lists; a null or empty argument still triggers a
	 * refresh.
	 */
	public void AddSongInfoList(ArrayList<SongInfo> songInfoList) {
		if(mSongInfoList == null) {
			mSongInfoList = new ArrayList<SongInfo>();
		}
		
		if(songInfoList != null && songInfoList.size() > 0) {
			for(int i=0;i<songInfoList.size();i++){
				mSongInfoList.add(songInfoList.get(i));
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Resets the expanded row, then appends each of the three lists separately; callers must pass
	 * lists of equal length so index i of each still refers to the same row. A null or empty
	 * argument appends nothing to its list.
	 */
	public void AddSongInfoList(ArrayList<SongInfo> songInfoList, ArrayList<String> songInfoDateList, ArrayList<String> recordFilePathList) {
		mExpandIndex = -1;
		UpdateGroupInfo();
		
		if(mSongInfoList == null) {
			mSongInfoList = new ArrayList<SongInfo>();
		}
		if(mSongInfoDateList == null) {
			mSongInfoDateList = new ArrayList<String>();
		}
		if(mRecordFilePathList == null) {
			mRecordFilePathList = new ArrayList<String>();
		}
		
		if(songInfoList != null && songInfoList.size() > 0) {
			for(int i=0;i<songInfoList.size();i++){
				mSongInfoList.add(songInfoList.get(i));
			}
		}
		
		if(songInfoDateList != null && songInfoDateList.size() > 0) {
			for(int i=0;i<songInfoDateList.size();i++){
				mSongInfoDateList.add(songInfoDateList.get(i));
			}
		}

		if(recordFilePathList != null && recordFilePathList.size() > 0) {
			for(int i=0;i<recordFilePathList.size();i++){
				mRecordFilePathList.add(recordFilePathList.get(i));
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Keeps the caller's list object itself, not a copy. The old list is cleared first, so passing
	 * back the object from GetSongInfoList would leave the adapter with an empty list.
	 */
	public void UpdateSongInfoList(ArrayList<SongInfo> songInfoList) {
		if(mSongInfoList != null) {
			mSongInfoList.clear();
			mSongInfoList = null;
		}
		
		mExpandIndex = -1;
		UpdateGroupInfo();
		
		mSongInfoList = songInfoList;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Adopts the caller's three list objects; the old song and date lists are cleared first, so
	 * passing back the objects already held would empty them.
	 */
	public void UpdateSongInfoList(ArrayList<SongInfo> songInfoList, ArrayList<String> songInfoDateList,  ArrayList<String> recordFilePathList) {
		if(mSongInfoList != null) {
			mSongInfoList.clear();
			mSongInfoList = null;
		}
		
		if(mSongInfoDateList != null) {
			mSongInfoDateList.clear();
			mSongInfoDateList = null;
		}
		
		mExpandIndex = -1;
		UpdateGroupInfo();
		
		mSongInfoList = songInfoList;
		mSongInfoDateList = songInfoDateList;
		mRecordFilePathList = recordFilePathList;
		
		notifyDataSetChanged();
	}

	/**
	 * The song list is dropped, and the date and path lists are released with it so they stay
	 * aligned.
	 */
	public void ClearSongInfoList() {
		if(mSongInfoList != null) {
			mSongInfoList.clear();
			mSongInfoList = null;
		}
		mSongInfoDateList = null;
		mRecordFilePathList = null;
		
		mTotalDataSize = 0;
		
		mExpandIndex = -1;
		UpdateGroupInfo();
		
		notifyDataSetChanged();
	}

	/**
	 * Builds a new list of song numbers in row order; with no rows it is empty rather than null.
	 */
	public ArrayList<Integer> GetSongNumberList() {
		ArrayList<Integer> songNumList = new ArrayList<Integer>();
		
		if(mSongInfoList != null) {
			if(mSongInfoList.size() > 0) {
				for(int i=0;i<mSongInfoList.size();i++){
					songNumList.add(mSongInfoList.get(i).GetSongNumber());
				}
			}
		}
		
		return songNumList;
	}
	
	/**
	 * Returns the held list itself, so a caller's changes alter the adapter's rows without any
	 * notifyDataSetChanged.
	 */
	public ArrayList<SongInfo> GetSongInfoList() {
		return mSongInfoList;
	}
	
	/**
	 * Walks the base adapter's groupInfo and sets expanding true only on the entry at
	 * mExpandIndex; with -1 every entry becomes false, and null entries are skipped.
	 */
	private void UpdateGroupInfo() {
		if(groupInfo != null && groupInfo.size() > 0) {
			for (int i = 0; i < groupInfo.size(); i++) {
				AnimatedExpandableListView.GroupInfo info = groupInfo.get(i);
				
				if(info != null) {
					if (i == mExpandIndex) {
						info.expanding = true;
					} else {
						info.expanding = false;
					}
				}
			}
		}
	}

	/**
	 * Removes the index from each list that is long enough to hold it, keeping lists that all held
	 * the row aligned; later rows and their ids shift down by one.
	 */
	public void DeleteSongInfo(int position) {
		if (mSongInfoList != null && mSongInfoList.size() > position) {
			mSongInfoList.remove(position);
		}
		
		if (mSongInfoDateList != null && mSongInfoDateList.size() > position) {
			mSongInfoDateList.remove(position);
		}
		
		if (mRecordFilePathList != null && mRecordFilePathList.size() > position) {
			mRecordFilePathList.remove(position);
		}
		notifyDataSetChanged();
	}

	/**
	 * Drops the listener, the song list, the inflater and the context; no method restores the
	 * context or inflater, so the adapter cannot bind rows after this.
	 */
	public void DestroyValues() {
		if (mOnItemClickListener != null) {
			mOnItemClickListener = null;
		}

		if (mSongInfoList != null) {
			mSongInfoList.clear();
			mSongInfoList = null;
		}
		
		if (mInflater != null) {
			mInflater = null;
		}

		mContext = null;
	}
	
	/**
	 * True only when the index lies inside the path list, the path is non-empty and a file exists
	 * there on disk; type 7 group rows use it to hide the download icon.
	 */
	public boolean IsExistRecordFile(int index) {
		if (mRecordFilePathList != null && mRecordFilePathList.size() > index) {
			String recordFilePath = mRecordFilePathList.get(index);
			if (recordFilePath != null && recordFilePath.length() > 0) {
				File recordFile = new File(recordFilePath);
				if(new File(recordFilePath).exists()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Turns the row's stored date into a file-name form by removing dashes and colons and turning
	 * spaces into underscores, so "AB-CD EF:GH" becomes "ABCD_EFGH". An index outside the date
	 * list gives an empty string.
	 */
	public String GetRecordFileDate(int index) {
		String date = "";
		if (mSongInfoDateList != null && mSongInfoDateList.size() > index) {
			date = mSongInfoDateList.get(index);
			date = date.replace("-", "");
			date = date.replace(":", "");
			date = date.replace(" ", "_");
		}
		return date;
	}
	
	/**
	 * Replaces the path already stored at index; ArrayList.set does not grow the list, so the
	 * index must already exist, and the row is not redrawn until the list is notified.
	 */
	public void UpdateRecordFilePath(int index, String path) {
		mRecordFilePathList.set(index, path);
	}
	
	/**
	 * Writes into the SongInfo object held at that index, which is the same object the caller
	 * passed in, and triggers no redraw.
	 */
	public void UpdateRecordFileSize(int index, long size) {
		mSongInfoList.get(index).SetRecordFileSize(size);
	}

	@Override
	public void OnDownloadSongProgress(int songNumber, int progress) {

	}

	@Override
	public void OnDownloadSongStart(int songNumber) {

	}

	@Override
	public void OnDownloadSongFinish(int songNumber) {

	}

	@Override
	public void OnDownloadSongError(int songNumber, Result result) {

	}
}
