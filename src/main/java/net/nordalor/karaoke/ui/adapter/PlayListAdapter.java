/*
 * Shows the shared play queue held by GlobalDefine as list rows, so the adapter keeps no list of
 * its own. Each row gets a thumbnail loaded with Glide, the title and singer, a song-type icon and
 * a cancel button. The adapter is also its own click listener. Taps on the row body or on the
 * cancel button become a position that is passed to the OnItemClickListener set by the owner. That
 * listener also reports whether the song at position 0 is playing. Position 0 is treated as the
 * current song: row taps there are ignored, and its cancel button is disabled while it plays.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.PlaySongData;

public class PlayListAdapter extends BaseAdapter implements View.OnClickListener {
    private final String TAG = "PlayListAdapter";

    private Context mContext = null;
    private LayoutInflater mInflater = null;

    /**
     * Implemented by the owning screen. IsCurrentSongPlay is asked only when row 0 is bound, to
     * decide whether its cancel button is enabled.
     */
    public static interface OnItemClickListener {
        void OnItemClick(int position, PlaySongData tempData);
        void OnItemClickDelete(int position, PlaySongData tempData);
        boolean IsCurrentSongPlay();
    }

    private OnItemClickListener mOnItemClickListener = null;

    public PlayListAdapter(Context context) {
        Log.i(TAG, "PlayListAdapter()");

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * After this call, clicks are ignored because the listener is null. getView must not run
     * again, since it needs the inflater and context.
     */
    public void DestroyValues() {
        if (mOnItemClickListener != null) {
            mOnItemClickListener = null;
        }
        if (mInflater != null) {
            mInflater = null;
        }
        if (mContext != null) {
            mContext = null;
        }
    }

    public void SetOnItemClickListener(OnItemClickListener itemClickListener) {
        mOnItemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the global queue, so whoever changes the queue must
        // call notifyDataSetChanged for the list to redraw.
        return GlobalDefine.GetPlayListSize();
    }

    @Override
    public Object getItem(int position) {
        return GlobalDefine.GetPlaySongData(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayListViewHolder holder = null;

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        if (convertView == null) {
            // Inflate a new view and setup the view holder for future use
            convertView = mInflater.inflate(R.layout.item_playlist, parent, false);

            holder = new PlayListViewHolder();

            holder.mPlayListMainLayout = convertView.findViewById(R.id.layout_item_playlist_main);
            // Both the row body and the cancel button route to this adapter's onClick, which tells
            // them apart by view id.
            holder.mPlayListMainLayout.setOnClickListener(this);
            // onClick reads the current row position from the holder
            holder.mPlayListMainLayout.setTag(holder);

            holder.mPlayListThubmailImageView = convertView.findViewById(R.id.img_item_playlist_thumbnail);
            holder.mPlayListTitleTextView = convertView.findViewById(R.id.text_item_playlist_title);
            holder.mPlayListSingerTextView = convertView.findViewById(R.id.text_item_playlist_singer);
            holder.mPlayListTypeImageView = convertView.findViewById(R.id.img_item_playlist_type);
            holder.mPlayListCancelButton = convertView.findViewById(R.id.btn_item_playlist_cancel);
            holder.mPlayListCancelButton.setOnClickListener(this);

            convertView.setTag(holder);
        } else {
            holder = (PlayListViewHolder) convertView.getTag();
        }

        holder.mPosition = position;

        if (holder != null) {
            // The cancel button carries the row position as an Integer tag. The tag is rewritten
            // on each bind because recycled rows move to new positions.
            holder.mPlayListCancelButton.setTag(Integer.valueOf(position));

            PlaySongData tempData = GlobalDefine.GetPlaySongData(position);

            if (tempData != null && tempData.GetSongInfo() != null) {
                int type = tempData.GetSongInfo().GetSongTypeToInt();

                if (type >= 300 && type <= 399) {
                    Glide.with(mContext)
                            .load(R.drawable.youtube_thumbnail)
                            .placeholder(R.drawable.youtube_thumbnail)
                            .error(R.drawable.youtube_thumbnail)
                            .into(holder.mPlayListThubmailImageView);
                } else if (GlobalDefine.IsCopyRightBanSong(tempData.GetSongInfo().GetCopyRightCode())) {
                    Glide.with(mContext)
                            .load(R.drawable.youtube_thumbnail)
                            .placeholder(R.drawable.youtube_thumbnail)
                            .error(R.drawable.youtube_thumbnail)
                            .into(holder.mPlayListThubmailImageView);
                } else {
                    String thumbnail_path = GlobalDefine.GetThumbnailFile(mContext, tempData.GetSongInfo().GetSinger());

                    if (tempData == null || thumbnail_path == null || !new File(thumbnail_path).exists()) {
                        if (GlobalDefine.IsDebugMode()) {
                            Log.i("JDOE", "not exist image - singer : " + tempData.GetSongInfo().GetSinger());
                        }

                        Glide.with(mContext).load(R.drawable.default_thumbnail).into(holder.mPlayListThubmailImageView);
                    } else {
                        Glide.with(mContext)
                                .load(thumbnail_path)
                                .placeholder(R.drawable.default_thumbnail)
                                .error(R.drawable.default_thumbnail)
                                .into(holder.mPlayListThubmailImageView);
                    }
                }
            } else {
                Glide.with(mContext).load(R.drawable.default_thumbnail).into(holder.mPlayListThubmailImageView);
            }

            // Row 0's cancel button is disabled while the listener reports that song playing, or
            // whenever no listener is set. Every other row's button is always enabled.
            if (position == 0) {
                if (mOnItemClickListener != null) {
                    if (mOnItemClickListener.IsCurrentSongPlay()) {
                        holder.mPlayListCancelButton.setEnabled(false);
                    } else {
                        holder.mPlayListCancelButton.setEnabled(true);
                    }
                } else {
                    holder.mPlayListCancelButton.setEnabled(false);

                }
            } else {
                holder.mPlayListCancelButton.setEnabled(true);
            }

            // Rows without song data show an empty title and singer and skip the type icon below.
            if (tempData == null || tempData.GetSongInfo() == null) {
                holder.mPlayListTitleTextView.setText("");
                holder.mPlayListSingerTextView.setText("");
                return convertView;
            }

            holder.mPlayListTitleTextView.setText(tempData.GetSongInfo().GetTitle());
            holder.mPlayListSingerTextView.setText(tempData.GetSongInfo().GetSinger());

            int type = tempData.GetSongInfo().GetSongTypeToInt();

            if (type >= 100 && type <= 199) {
                if (GlobalDefine.IsCopyRightBanSong(tempData.GetSongInfo().GetCopyRightCode())) {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                } else {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                }
            } else if (type >= 200 && type <= 299) {
                if (GlobalDefine.IsCopyRightBanSong(tempData.GetSongInfo().GetCopyRightCode())) {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                } else {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_mv);
                }
            } else if (type >= 300 && type <= 399) {
                if (tempData.GetSongInfo().GetVCDMelodyYN() != null) {
                    if (tempData.GetSongInfo().GetVCDMelodyYN().equals("N") || tempData.GetSongInfo().GetVCDMelodyYN().equals("n")) {
                        holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                    } else {
                        holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                    }
                } else {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                }
            } else {
                if (GlobalDefine.IsCopyRightBanSong(tempData.GetSongInfo().GetCopyRightCode())) {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                } else {
                    holder.mPlayListTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                }
            }
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.layout_item_playlist_main: {
                PlayListViewHolder holder = (PlayListViewHolder) v.getTag();
                // The position comes from the holder, which getView updates on every bind, so it
                // matches the entry the row shows now.
                int position = holder.mPosition;

                // Row 0 is never sent as an item click. The position is checked against the live
                // queue size in case the queue shrank after the row was drawn.
                if (mOnItemClickListener != null && position > 0) {
                    if (GlobalDefine.GetPlayListSize() > 0 && GlobalDefine.GetPlayListSize() > position)
                        mOnItemClickListener.OnItemClick(position, GlobalDefine.GetPlaySongData(position));
                }

                break;
            }

            case R.id.btn_item_playlist_cancel: {
                // Unlike row taps, position 0 is passed on here; whether it can be tapped is
                // decided by the button's enabled state.
                int position = (Integer) v.getTag();

                if (mOnItemClickListener != null) {
                    if (GlobalDefine.GetPlayListSize() > 0 && GlobalDefine.GetPlayListSize() > position)
                        mOnItemClickListener.OnItemClickDelete(position, GlobalDefine.GetPlaySongData(position));
                }

                break;
            }
        }
    }

    /**
     * One holder per inflated row. It is stored both as the row's tag and as the main layout's
     * tag, so onClick can read the current position.
     */
    private class PlayListViewHolder {
        public RelativeLayout mPlayListMainLayout;
        public ImageView mPlayListThubmailImageView;
        public TextView mPlayListTitleTextView;
        public TextView mPlayListSingerTextView;
        public ImageView mPlayListTypeImageView;
        public Button mPlayListCancelButton;

        public int mPosition;
    }
}
