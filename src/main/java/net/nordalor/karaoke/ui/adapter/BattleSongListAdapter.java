/*
 * Backs a ListView that shows either songs or battle store items from one adapter, with the mode
 * picked by SetListType. Mode 11 switches getCount, getItem, getView and onClick to the battle
 * item list, and any other value uses the song list. Callers fill the lists through the Add and
 * Update methods, each of which ends in notifyDataSetChanged so the list redraws. getView inflates
 * one of two row layouts, caches its child views in a holder kept as the row's tag, and records
 * the bound position there. onClick reads that holder back to hand the row's position and data to
 * the listener for the current mode, and mode 10 also shows a score and ranking panel on each song
 * row.
 */
package net.nordalor.karaoke.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BattleItemData;

public class BattleSongListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    private ArrayList<SongInfo> mSongInfoList;
    private ArrayList<String> mSongInfoDateList;
    /**
     * Count supplied by the caller through SetTotalDataSize; getCount ignores it and uses the list
     * sizes instead, and both Clear methods reset it to 0.
     */
    private int mTotalDataSize;
    /**
     * Display mode: 11 means battle store items, 10 means songs with the score and ranking panel,
     * and any other value means plain song rows. It defaults to 0, so a new adapter shows songs.
     */
    private int mListType;
    private BattleSongListAdapter.OnItemClickListener mOnItemClickListener;
    private BattleSongListAdapter.OnStoreItemClickListener mOnStoreItemClickListener;
    private ArrayList<BattleItemData> mBattleItemList;

    public BattleSongListAdapter(Context context){
        mContext = context;
    }

    public interface OnItemClickListener{
        void OnItemClickPlay(int position, SongInfo item);
    }

    public interface OnStoreItemClickListener{
        void OnStoreItemClickPlay(int position, BattleItemData item);
    }

    /**
     * Appends the given songs to the current list, creating the list on first use or after
     * ClearSongInfoList has nulled it; a null or empty argument still triggers a redraw.
     */
    public void AddSongInfoList(ArrayList<SongInfo> list){
        if(mSongInfoList == null){
            mSongInfoList = new ArrayList<SongInfo>();
        }

        if(list != null && list.size() > 0){
            for(int i = 0; i < list.size(); i++){
                mSongInfoList.add(list.get(i));
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Same append rule for battle items: the list is created when null, and a null or empty
     * argument only triggers a redraw.
     */
    public void AddBattleItemList(List<BattleItemData> list) {
        if(mBattleItemList == null){
            mBattleItemList = new ArrayList<BattleItemData>();
        }

        if(list != null && list.size() > 0) {
            for(int i = 0; i < list.size(); i++) {
                mBattleItemList.add(list.get(i));
            }
        }

        notifyDataSetChanged();
    }

    public void SetOnItemClickListener(BattleSongListAdapter.OnItemClickListener listener){
        mOnItemClickListener = listener;
    }
    public void SetOnStoreItemClickListener(BattleSongListAdapter.OnStoreItemClickListener listener) {
        mOnStoreItemClickListener = listener;
    }

    public ArrayList<SongInfo> GetSongInfoList(){return mSongInfoList;}
    public List<BattleItemData> GetBattleItemList(){return mBattleItemList;}

    public void SetTotalDataSize(int size){mTotalDataSize = size;}
    public int GetTotalDataSize(){return mTotalDataSize;}

    public void SetListType(int type){
        mListType = type;
    }

    /**
     * Drops the song list entirely rather than keeping an empty one, so getCount returns 0 until
     * AddSongInfoList creates a new list.
     */
    public void ClearSongInfoList(){
        if(mSongInfoList != null){
            mSongInfoList.clear();
            mSongInfoList = null;
        }
        mTotalDataSize = 0;
        notifyDataSetChanged();
    }

    public void ClearBattleItemList() {
        if(mBattleItemList != null){
            mBattleItemList.clear();
            mBattleItemList = null;
        }
        mTotalDataSize = 0;
        notifyDataSetChanged();
    }

    /**
     * Adopts the caller's list object itself as the backing list. The previous list is first
     * emptied in place unless it is the same object, so a reference obtained earlier from
     * GetSongInfoList becomes empty; passing the current list only redraws.
     */
    public void UpdateSongInfoList(ArrayList<SongInfo> list){
        if(mSongInfoList != null && mSongInfoList != list){
            mSongInfoList.clear();
            mSongInfoList = null;
        }
        mSongInfoList = list;
        notifyDataSetChanged();
    }

    /**
     * Releases both listeners, the song list and the context. getView relies on mContext, so this
     * belongs at the end of the owner's lifetime.
     */
    public void DestroyValues(){
        if(mOnItemClickListener != null){
            mOnItemClickListener = null;
        }
        if(mOnStoreItemClickListener != null) {
            mOnStoreItemClickListener = null;
        }
        if(mSongInfoList != null){
            mSongInfoList.clear();
            mSongInfoList = null;
        }
        mContext = null;
    }

    @Override
    public int getCount() {
        // Mode 11 counts battle items and every other mode counts songs; a missing list counts as
        // 0.
        if(mListType == 11) {
            if(mBattleItemList != null) {
                return mBattleItemList.size();
            }
        } else {
            if(mSongInfoList != null){
                return mSongInfoList.size();
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if(mListType == 11) {
            if(mBattleItemList != null) {
                return mBattleItemList.get(position);
            }
        } else {
            if(mSongInfoList != null){
                return mSongInfoList.get(position);
            }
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
        // Two row layouts are used: a song row for any mode but 11 and a store item row for mode
        // 11, each with its own holder class in the view tag.
        if(mListType != 11) {
            BattleSongListItemViewHolder holder = null;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_song_list_upper_game, parent, false);
                holder = new BattleSongListItemViewHolder();
                holder.mSongListItemUpperThumbnailImageView = convertView.findViewById(R.id.img_song_list_item_thumbnail);
                holder.mSongListItemUpperTitleTextView = convertView.findViewById(R.id.text_song_list_item_title);
                holder.mSongListItemUpperSingerTextView = convertView.findViewById(R.id.text_song_list_item_singer);
                holder.mSongListItemUpperTypeImageView = convertView.findViewById(R.id.img_song_list_item_type);
                holder.mSongListItemUpperDownloadPercentTextView = convertView.findViewById(R.id.text_song_list_item_download_percent);
                holder.mSongListItemRankingLayout = convertView.findViewById(R.id.item_song_list_ranking);
                holder.mSongListItemTopScoreTextView = convertView.findViewById(R.id.text_song_list_item_top_score_txt);
                holder.mSongListItemRankingTextView = convertView.findViewById(R.id.text_song_list_item_ranking_txt);
                // The row view itself is the click target, and the holder in its tag carries the
                // position that onClick needs.
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (BattleSongListItemViewHolder) convertView.getTag();
            }

            // Guards against a position beyond the song list; such rows are blanked in the else
            // branch.
            if (mSongInfoList != null && mSongInfoList.size() > position) {
                SongInfo info = mSongInfoList.get(position);
                holder.mSongListItemUpperTitleTextView.setText(info.GetTitle());
                holder.mSongListItemUpperSingerTextView.setText(info.GetSinger());
                holder.mSongListItemUpperDownloadPercentTextView.setVisibility(View.GONE);
                if (mListType == 10) {
                    // sample top score and ranking values
                    Random rnd = new Random();
                    // nextInt(19) + 80 yields 80 to 98, and nextInt(1500) + 50 yields 50 to 1549.
                    // A new Random on each bind means the numbers change every time the row is
                    // rebound, for example while scrolling.
                    int top_s = rnd.nextInt(19) + 80;
                    int rank = rnd.nextInt(1500) + 50;
                    holder.mSongListItemRankingLayout.setVisibility(View.VISIBLE);
                    holder.mSongListItemTopScoreTextView.setText(String.valueOf(top_s));
                    holder.mSongListItemRankingTextView.setText(String.valueOf(rank));
                } else {
                    holder.mSongListItemRankingLayout.setVisibility(View.GONE);
                }

                // Type codes are grouped by hundreds. Codes 100-199, 200-299 and 300-399 each get
                // their own icon below, and 300-399 also use the fixed YouTube thumbnail; for
                // example, type 250 gets icon_mv and the singer's thumbnail.
                int type = info.GetSongTypeToInt();

                if (type >= 300 && type <= 399) {
                    Glide.with(mContext)
                            .load(R.drawable.youtube_thumbnail)
                            .placeholder(R.drawable.youtube_thumbnail)
                            .error(R.drawable.youtube_thumbnail)
                            .into(holder.mSongListItemUpperThumbnailImageView);
                }
                else {
                    // 썸네일 이미지 경로 파일 존재할 때
                    String filename = GlobalDefine.GetThumbnailFile(mContext, info.GetSinger());

                    // The singer's thumbnail path is used only when it resolves to an existing
                    // file, drawn with corners rounded by 10 pixels; otherwise the default image
                    // is loaded.
                    if (info != null && filename != null && new File(filename).exists()) {
                        Glide.with(mContext)
                                .load(filename)
                                .placeholder(R.drawable.default_thumbnail)
                                .error(R.drawable.default_thumbnail)
                                .apply(RequestOptions.bitmapTransform(new RoundedCorners(10)))
                                .into(holder.mSongListItemUpperThumbnailImageView);
                    } else {
                        if (GlobalDefine.IsDebugMode()) Log.i("DEVLOG", "not exist image - singer : " + info.GetSinger());
                        Glide.with(mContext).load(R.drawable.default_thumbnail).into(holder.mSongListItemUpperThumbnailImageView);
                    }
                }
                // The type icon view is null-checked before use. Codes outside the three ranges
                // fall back to the HD icon.
                if (holder.mSongListItemUpperTypeImageView != null) {
                    if (type >= 100 && type <= 199) {
                        holder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                    }
                    else if (type >= 200 && type <= 299) {
                        holder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_mv);
                    }
                    else if (type >= 300 && type <= 399) {
                        if(info.GetVCDMelodyYN() != null) {
                            // A melody flag of N or n selects the voice icon; any other value, or
                            // a null flag, shows the plain YouTube icon.
                            if(info.GetVCDMelodyYN().equals("N") || info.GetVCDMelodyYN().equals("n")) {
                                holder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube_voice);
                            } else {
                                holder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                            }
                        } else {
                            holder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_youtube);
                        }
                    }
                    else {
                        holder.mSongListItemUpperTypeImageView.setBackgroundResource(R.drawable.icon_hd);
                    }
                }
            } else {
                // Out-of-range rows are cleared so a recycled view shows no leftover song.
                holder.mSongListItemUpperThumbnailImageView.setBackground(null);
                holder.mSongListItemUpperTitleTextView.setText("");
                holder.mSongListItemUpperSingerTextView.setText("");
                if (holder.mSongListItemUpperTypeImageView != null) {
                    holder.mSongListItemUpperTypeImageView.setBackground(null);
                }
                holder.mSongListItemUpperDownloadPercentTextView.setText("");
                holder.mSongListItemUpperDownloadPercentTextView.setVisibility(View.GONE);
            }
            // Stored after binding, so onClick reports the position this view currently shows
            // rather than the one it was first created for.
            holder.mPosition = position;
        } else {
            BattleItemViewHolder holder = null;
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_song_list_upper_game_battle_item, parent, false);
                holder = new BattleItemViewHolder();
                holder.mStoreItemThumnailImageView = convertView.findViewById(R.id.img_store_item_thumbnail);
                holder.mStoreItemName = convertView.findViewById(R.id.text_store_item_title);
                holder.mStoreItemPriceValue = convertView.findViewById(R.id.text_store_item_price_value);
                holder.mStoreItemPriceType = convertView.findViewById(R.id.img_store_item_price_type);
                convertView.setOnClickListener(this);
                convertView.setTag(holder);
            } else {
                holder = (BattleItemViewHolder) convertView.getTag();
            }

            if(mBattleItemList != null&& mBattleItemList.size() > position) {
                BattleItemData item_data = mBattleItemList.get(position);
                // The item image comes from a drawable resource id and is set directly, not
                // through Glide.
                holder.mStoreItemThumnailImageView.setImageDrawable(mContext.getDrawable(item_data.getItemImageResId()));
                holder.mStoreItemName.setText(item_data.getItemName());
                // Price type 0 shows the ruby icon and 1 the coin icon; any other value leaves the
                // icon as it was.
                if (item_data.getItemPriceType() == 0) {
                    holder.mStoreItemPriceType.setImageDrawable(mContext.getDrawable(R.drawable.icon_main_ruby));
                } else if (item_data.getItemPriceType() == 1) {
                    holder.mStoreItemPriceType.setImageDrawable(mContext.getDrawable(R.drawable.icon_store_popup_kcoin));
                }
                // A price count of 3 produces the label X 3.
                holder.mStoreItemPriceValue.setText("X " + item_data.getItemPriceCount());
            } else {
                holder.mStoreItemThumnailImageView.setImageDrawable(null);
                holder.mStoreItemName.setText(null);
                holder.mStoreItemPriceType.setImageDrawable(null);
                holder.mStoreItemPriceValue.setText(null);
            }
            holder.mPosition = position;
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The holder class is chosen by the current mode, matching the layout that getView
        // inflated for that mode.
        if(mListType == 11) {
            BattleItemViewHolder holder = (BattleItemViewHolder) v.getTag();
            if(mOnStoreItemClickListener != null) {
                // The stored position is checked against the current list size, because the list
                // may have shrunk since the row was bound; out-of-range clicks are dropped
                // silently.
                if(mBattleItemList != null && mBattleItemList.size() > holder.mPosition) {
                    mOnStoreItemClickListener.OnStoreItemClickPlay(holder.mPosition, mBattleItemList.get(holder.mPosition));
                }
            }
        } else {
            BattleSongListItemViewHolder holder = (BattleSongListItemViewHolder) v.getTag();
            if(mOnItemClickListener != null){
                // Same size check for song rows before the listener receives the position and the
                // SongInfo.
                if(mSongInfoList != null && mSongInfoList.size() > holder.mPosition){
                    mOnItemClickListener.OnItemClickPlay(holder.mPosition, mSongInfoList.get(holder.mPosition));
                }
            }
        }
    }

    /**
     * Caches the song row's child views so rebinding skips findViewById; mPosition holds the last
     * position bound.
     */
    private class BattleSongListItemViewHolder {
        private ImageView mSongListItemUpperThumbnailImageView;
        private TextView mSongListItemUpperTitleTextView;
        private TextView mSongListItemUpperSingerTextView;
        private TextView mSongListItemUpperRegDateTextView;
        private TextView mSongListItemUpperDownloadPercentTextView;
        private RelativeLayout mSongListItemUpperLayout;
        private ImageView mSongListItemUpperTypeImageView;
        private RelativeLayout mSongListItemRankingLayout;
        private TextView mSongListItemTopScoreTextView;
        private TextView mSongListItemRankingTextView;
        public int mPosition;
    }

    /**
     * Caches the store item row's child views along with the last bound position.
     */
    private class BattleItemViewHolder {
        private ImageView mStoreItemThumnailImageView;
        private TextView mStoreItemName;
        private ImageView mStoreItemPriceType;
        private TextView mStoreItemPriceValue;

        public int mPosition;
    }
}
