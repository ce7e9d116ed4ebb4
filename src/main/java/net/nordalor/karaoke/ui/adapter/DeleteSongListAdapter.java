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
import java.util.ArrayList;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;

public class DeleteSongListAdapter extends BaseAdapter implements View.OnClickListener {
    private final String TAG = "DeleteSongListAdapter";
    private Context mContext = null;
    private ArrayList<SongInfo> mSongInfoList;
    /**
     * Created only when the constructor receives a non-null context; getView inflates every row
     * with it.
     */
    private LayoutInflater mInflater = null;
    private OnDeleteSongItemListener mOnDeleteSongItemListener;
    /**
     * Stored for callers only; getCount uses the list size instead.
     */
    private int mTotalDataSize;

    public DeleteSongListAdapter(Context ctx){
        mContext = ctx;
        if(mContext != null){
            mInflater = LayoutInflater.from(ctx);
        }
    }

    public void SetOnDeleteSongItemListener(OnDeleteSongItemListener listener){
        mOnDeleteSongItemListener = listener;
    }

    @Override
    public int getCount() {
        if (mSongInfoList != null) {
            return mSongInfoList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (mSongInfoList != null && mSongInfoList.size() > position) {
            return mSongInfoList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeleteSongListItemViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_delete_song_list, parent, false);
            holder = new DeleteSongListItemViewHolder();
            holder.mDeleteSongListItemLayout = convertView.findViewById(R.id.layout_delete_song_list_item_main);
            holder.mDeleteSongListItemThumbnailImageView = convertView.findViewById(R.id.img_delete_song_list_item_thumbnail);
            holder.mDeleteSongListItemTitleTextView = convertView.findViewById(R.id.text_delete_song_list_item_title);
            holder.mDeleteSongListItemSingerTextView = convertView.findViewById(R.id.text_delete_song_list_item_singer);
            holder.mDeleteSongListItemTypeImageView = convertView.findViewById(R.id.img_delete_song_list_item_type);
            holder.mDeleteSongListItemDeleteButton = convertView.findViewById(R.id.btn_delete_song_list_item_delete);
            // The holder is attached to the button as well as the row, because onClick receives
            // the button and reads the position from the button's tag.
            holder.mDeleteSongListItemDeleteButton.setTag(holder);
            holder.mDeleteSongListItemDeleteButton.setOnClickListener(this);
            convertView.setTag(holder);
        }else{
            holder = (DeleteSongListItemViewHolder) convertView.getTag();
        }
        // Set on every bind, so the button on a recycled row deletes the song the row currently
        // shows.
        holder.mPosition = position;
        if (holder != null) {
            if (mSongInfoList != null && mSongInfoList.size() > position) {
                SongInfo song_info = mSongInfoList.get(position);
                int type = song_info.GetSongTypeToInt();
                if (type >= 300 && type <= 399) {
                    Glide.with(mContext)
                            .load(R.drawable.youtube_thumbnail)
                            .placeholder(R.drawable.youtube_thumbnail)
                            .error(R.drawable.youtube_thumbnail)
                            .into(holder.mDeleteSongListItemThumbnailImageView);
                }
                else {
                    if (GlobalDefine.IsCopyRightBanSong(song_info.GetCopyRightCode())) {
                        Glide.with(mContext)
                                .load(R.drawable.youtube_thumbnail)
                                .placeholder(R.drawable.youtube_thumbnail)
                                .error(R.drawable.youtube_thumbnail)
                                .into(holder.mDeleteSongListItemThumbnailImageView);
                    }
                    else {
                        // 썸네일 이미지 경로 파일 존재할 때
                        String filename = GlobalDefine.GetThumbnailFile(mContext, song_info.GetSinger());
                        // The file must exist on disk; a missing file falls back to the default
                        // thumbnail and is logged in debug mode.
                        if (song_info != null && filename != null && new File(filename).exists()) {
                            Glide.with(mContext)
                                    .load(filename)
                                    .placeholder(R.drawable.default_thumbnail)
                                    .error(R.drawable.default_thumbnail)
                                    .into(holder.mDeleteSongListItemThumbnailImageView);
                        } else {
                            if (GlobalDefine.IsDebugMode())
                                Log.i("DEVLOG", "not exist image - singer : " + song_info.GetSinger());
                            Glide.with(mContext).load(R.drawable.default_thumbnail).into(holder.mDeleteSongListItemThumbnailImageView);
                        }
                    }
                }
                holder.mDeleteSongListItemTitleTextView.setText(song_info.GetTitle());
                holder.mDeleteSongListItemSingerTextView.setText(song_info.GetSinger());
                if (holder.mDeleteSongListItemTypeImageView != null) {
                    if (type >= 100 && type <= 199) {
                        if (GlobalDefine.IsCopyRightBanSong(song_info.GetCopyRightCode())) {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                        }
                        else {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                        }
                    }
                    else if (type >= 200 && type <= 299) {
                        if (GlobalDefine.IsCopyRightBanSong(song_info.GetCopyRightCode())) {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                        }
                        else {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_mv);
                        }
                    }
                    else if (type >= 300 && type <= 399) {
                        if(song_info.GetVCDMelodyYN() != null) {
                            if(song_info.GetVCDMelodyYN().equals("N") || song_info.GetVCDMelodyYN().equals("n")) {
                                holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                            } else {
                                holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                            }
                        } else {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                        }
                    }
                    else {
                        if (GlobalDefine.IsCopyRightBanSong(song_info.GetCopyRightCode())) {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                        }
                        else {
                            holder.mDeleteSongListItemTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                        }
                    }
                }
            } else {
                // Rows past the end of the list are blanked and their delete button is disabled.
                holder.mDeleteSongListItemThumbnailImageView.setBackground(null);
                holder.mDeleteSongListItemTitleTextView.setText("");
                holder.mDeleteSongListItemSingerTextView.setText("");
                holder.mDeleteSongListItemTypeImageView.setBackground(null);
                holder.mDeleteSongListItemDeleteButton.setEnabled(false);
            }
        }

        return convertView;
    }

    public void SetTotalDataSize(int size){mTotalDataSize = size;}
    public int GetTotalDataSize(){return mTotalDataSize;}


    /**
     * Appends to the current list, creating it when null; a null or empty argument only triggers a
     * redraw.
     */
    public void AddSongInfoList(ArrayList<SongInfo> list) {
        if (mSongInfoList == null) {
            mSongInfoList = new ArrayList<SongInfo>();
        }

        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                mSongInfoList.add(list.get(i));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Nulls the list, so getCount returns 0 until the next AddSongInfoList.
     */
    public void ClearSongInfoList() {
        if (mSongInfoList != null) {
            mSongInfoList.clear();
            mSongInfoList = null;
        }
        notifyDataSetChanged();
    }


    /**
     * Drops the list, the inflater and the context. getView relies on the inflater and the
     * context, so this belongs at the end of the owner's lifetime.
     */
    public void DestroyValues(){
        if (mSongInfoList != null) {
            mSongInfoList.clear();
            mSongInfoList = null;
        }
        if(mInflater != null){
            mInflater = null;
        }
        mContext = null;
    }

    public ArrayList<SongInfo> GetSongInfoList(){
        return mSongInfoList;
    }

    /**
     * Called with no arguments after a row has been removed; the owner can read the shortened list
     * through GetSongInfoList.
     */
    public interface OnDeleteSongItemListener{
        void OnItemClickDelete();
    }

    @Override
    public void onClick(View v) {
        // Only the delete button is handled, since the row view itself gets no click listener.
        if (v.getId() == R.id.btn_delete_song_list_item_delete) {
            DeleteSongListItemViewHolder holder = (DeleteSongListItemViewHolder) v.getTag();
            // The song number serves as the key into the GlobalDefine selection table.
            int unique_id = mSongInfoList.get(holder.mPosition).GetSongNumber();


            // Toggles membership: a song already in the table is removed from it, and any other
            // song is added with its number passed as both arguments.
            if (GlobalDefine.IsSelectedSong(unique_id)) {
                GlobalDefine.DeleteSelectedDownloadSongTable(unique_id);
            } else {
                GlobalDefine.AddSelectedDownloadSongTable(unique_id, unique_id);
            }

            // Removal happens before the listener call, so the listener sees the list without this
            // song. The redraw then rebinds later rows one position lower; for example, deleting
            // row 2 of 5 leaves 4 rows, and the former row 3 is bound as row 2.
            mSongInfoList.remove(holder.mPosition);

            if(mOnDeleteSongItemListener != null){
                mOnDeleteSongItemListener.OnItemClickDelete();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the row's child views and the last bound position, and is shared by the row tag and
     * the delete button tag.
     */
    private class DeleteSongListItemViewHolder{
        private RelativeLayout mDeleteSongListItemLayout;
        private ImageView mDeleteSongListItemThumbnailImageView;
        private TextView mDeleteSongListItemTitleTextView;
        private TextView mDeleteSongListItemSingerTextView;
        private ImageView mDeleteSongListItemTypeImageView;
        private Button mDeleteSongListItemDeleteButton;

        public int mPosition;
    }

}
