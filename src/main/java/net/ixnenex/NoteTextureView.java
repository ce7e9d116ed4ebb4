/*
 * Scrolls the pitch notes of a lyric track across a TextureView, from the right edge toward a pass
 * line, and colours them by score. Callers first set the geometry with SetNotePassLineX,
 * SetNoteArea, SetNoteHeight and SetNotePassLineLayoutParams. They then load notes with
 * SetNoteList, which places each note vertically by its pitch. On each frame, MoveAndDrawNote
 * moves notes that are due from the loaded data into an on-screen list, then moves and draws them
 * and drops any that leave the screen. DrawFilCurrentNote writes scores into that same list, so
 * drawing, clearing and score updates all lock on the surface holder.
 */
package net.ixnenex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Collections;

import net.ixnenex.song.SongLyricData;

public class NoteTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private Context mContext;

    private int passLineMarginLeft; //经过线的左边距
    private int mNoteAreaTop; //绘制歌词的区域
    private int mNoteAreaBottom;
    /**
     * Index of the next note in songNoteData that has not yet been added to the on-screen list;
     * SetNoteList resets it to 0.
     */
    private int mCurrentFillNoteIndex; //绘制的索引
    private Point mDisplaySize; //屏幕大小
    private float dpToPixel; //长度单位转换
    private Rect mNoteArea; //绘制歌词的区域
    private float noteOffsetX; //x轴上的偏移量
    private float mNotePassLineX; //经过线的位置
    private float noteStartX; //起始的位置 X
    private float mNoteHeight; //音符绘制高度

    private boolean isShowPassLine; //是否显示经过线
    private boolean isComboVisible; //表示连击是否可见

    private int combo; //连击数

    private Bitmap mBitmapPassLineOff; //经过线 的图片
    private Bitmap mBitmapPassLineOn;
    private ArrayList<Integer> mMaxMinList=new ArrayList<>(); //用于控制歌词音高的上下浮动
    private SongLyricData songNoteData; //音符数据

    private long currentTime; //当前时间

    /**
     * Also serves as the lock shared by drawing, clearing and score updates.
     */
    private ISurfaceHolder mSurfaceHolder;
    /**
     * Notes currently on screen, in the order they were added.
     */
    private ArrayList<SongLyricData.Data> songLyricsDataList; //歌词绘制

    public final static int NOTE_SCORE_MISS = 0; //音高分数
    public final static int NOTE_SCORE_GOOD = 1;
    public final static int NOTE_SCORE_NICE = 2;
    public final static int NOTE_SCORE_GREAT = 3;
    public final static int NOTE_SCORE_PERFECT = 4;
    public final static int NOTE_SCORE_DEFAULT = 5;
    public final static int NOTE_SCORE_HIT = 6;

    public final static int MOVING_TIME = 5000; //歌词一从屏幕到达经过线的时间

    public NoteTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        this.setSurfaceTextureListener(this);
        mSurfaceHolder = new TextureViewHolder(this);
        mDisplaySize = KaraokeDefine.GetDisplaySize(mContext);
        dpToPixel = KaraokeDefine.GetdpToPixel(context, 1);
        songNoteData = new SongLyricData();
        songLyricsDataList = new ArrayList<>();
        mNoteHeight = 0;
        // New notes start at the right edge of the display.
        noteStartX = mDisplaySize.x;
        mNoteArea = new Rect();
        isShowPassLine = false;
        combo = 0;
        currentTime = 0;
    }

    /**
     * @param songNoteLyric 声音数据的传递
     */
    public void SetNoteList(SongLyricData songNoteLyric) {
        if (songNoteData != null && songNoteData.getCount() != 0) {
            songNoteData.clearData(); //都清空
        }

        if (songLyricsDataList != null && songLyricsDataList.size() != 0) {
            songLyricsDataList.clear();
        }
        if (mMaxMinList != null && mMaxMinList.size() != 0) {
            mMaxMinList.clear();
        }

        currentTime = 0; //重新开始
        mCurrentFillNoteIndex = 0;
        songNoteData = songNoteLyric; //重新接受数据
        // The offset and hit X come from fields, so SetNotePassLineX must run before this method.
        songNoteData.setOffsetX(noteOffsetX);
        songNoteData.setHitX(mNotePassLineX);

        for (int i = 0; i < songNoteLyric.getCount(); i++) { //歌词总数
            mMaxMinList.add((int) songNoteLyric.getNote(i));
        }

        // Needs at least one note, because Collections.min throws NoSuchElementException on an
        // empty list.
        int min = Collections.min(mMaxMinList); //进行比较
        int max = Collections.max(mMaxMinList);
        int diff = max - min; //区别

        for (int i = 0; i < songNoteLyric.getCount(); i++) { //进行数据赋值
            float top;
            float percent = 0;

            // A note at the lowest pitch gets percent 0 directly. So when every note has the same
            // pitch, diff is 0 but is never divided by.
            if (songNoteLyric.getNote(i) == min) {
                percent = 0;
            } else {
                // percent runs from 0 for the lowest pitch to 1 for the highest; pitches 60, 64
                // and 72 give 0, 0.333 and 1.
                percent = ((songNoteLyric.getNote(i) - min) / (float) diff);
            }

            float maxTop = mNoteAreaBottom - (int) mNoteHeight - 10 * dpToPixel;
            float minTop = mNoteAreaTop;
            // A higher pitch gives a smaller top. With bottom 400, height 20 and 1 dp = 1 px,
            // maxTop is 370, the lowest note gets 375 and the highest gets the area top plus 5.
            // Both the area top and the area bottom affect this value.
            top = maxTop - (maxTop - minTop) * percent + (5 * dpToPixel); //控制歌词的位置

            songNoteLyric.getData(i).setX(noteStartX);
            songNoteLyric.getData(i).setNoteTop(top);
            songNoteLyric.getData(i).setNoteHeight(mNoteHeight);
            // Width is one dp per 10 units of duration, so a duration of 500 gives 50 dp.
            songNoteLyric.getData(i).setNoteWidth((songNoteLyric.getData(i).getDuration() / 10.f * dpToPixel));
            songNoteLyric.getData(i).setPaint(NOTE_SCORE_DEFAULT);
        }
    }


    /**
     * @param startTime      //开始时候的时间
     * @param refreshTimeStamp      //刷新的间隔
     */
    public void MoveAndDrawNote(long startTime, long refreshTimeStamp) {
        if (mSurfaceHolder == null) return;
        Canvas canvas = mSurfaceHolder.lockCanvas(); //锁定画布

        try {
            if (canvas == null) {
                Thread.sleep(1);
            }

            // Clears the previous frame before the notes are redrawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //清屏

            synchronized (mSurfaceHolder) { //同步执行绘图
                // startTime must come from System.nanoTime; the difference is converted to
                // milliseconds.
                currentTime = (System.nanoTime() - startTime) / 1000 / 1000; //记录已经播放的时间

                // Adds at most one note per frame.
                checkAndAddNote(currentTime); //加入即将出现的音符

                // Walking backward lets remove(i) drop a note without skipping the one after it.
                for (int i = songLyricsDataList.size() - 1; i >= 0; i--) { //进行每一个段歌词的绘制
                    // When Move returns true, the note is removed before it is drawn.
                    boolean isOutSide = songLyricsDataList.get(i).Move(refreshTimeStamp); //进行移动

                    if (isOutSide) { //移动出屏幕的直接移除
                        songLyricsDataList.remove(i);
                        continue;
                    }
                    songLyricsDataList.get(i).DrawOnCanvas(canvas); //绘图

                    if (songLyricsDataList.get(i).IsDrawing()) {
                        if (songLyricsDataList.get(i).IsHit()) { //是否打击过的声音
                            songLyricsDataList.get(i).DrawHit(canvas, mNotePassLineX);
                            // The lit pass line image is drawn once for each hit note, on top of
                            // the notes drawn so far.
                            canvas.drawBitmap(mBitmapPassLineOn, passLineMarginLeft, 0, null);
                        }

                        if (songLyricsDataList.get(i).IsPassHitLine()) { //是否打过线
                            songLyricsDataList.get(i).setPaint(NOTE_SCORE_HIT);
                        }
                    }

                }

                // The unlit pass line is drawn last, over all the notes.
                if (isShowPassLine) { //是否展示经过线
                    canvas.drawBitmap(mBitmapPassLineOff, passLineMarginLeft, 0, null);
                }
            }
        } catch (Exception e) {
            // 本帧绘制失败时忽略
        } finally {
            if (canvas != null) { //一定要去解锁,完全解锁
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * @param currentTime 当前已播放的时间（毫秒）
     */
    private void checkAndAddNote(long currentTime) {
        if (mCurrentFillNoteIndex > songNoteData.getCount() - 1) return; //到了播放到了最后面
        SongLyricData.Data data = songNoteData.getData(mCurrentFillNoteIndex);
        data.setCurrentIndex(mCurrentFillNoteIndex);

        // A note enters MOVING_TIME ms before its start time, so one starting at 8000 ms is added
        // once currentTime exceeds 3000.
        if (currentTime > data.getMsNoteStart() - MOVING_TIME) { //移动到界面上
            songLyricsDataList.add(data);
            mCurrentFillNoteIndex++;
        }
    }

    /**
     * @param scrollIndex 声音对应的索引值
     * @param score       声音对应的分值
     */
    public void DrawFilCurrentNote(int scrollIndex, int score) {
        // Locks the same holder as the drawing loop, so scores do not change in the middle of a
        // frame.
        synchronized (mSurfaceHolder) {
            for (SongLyricData.Data data : songLyricsDataList) { //分值的下发
                // Only notes already on screen are matched; a note not yet added, or already
                // removed, keeps its old score.
                if (data.getCurrentIndex() == scrollIndex) {
                    data.setScore(score);
                    data.setPaint(score);
                }
            }
            // 分数达到 NICE 及以上时连击可见
            isComboVisible = (score >= 2);
        }
    }

    /**
     * @param notePassLineLeftMargin 画面移动的像素点
     */
    public void SetNotePassLineX(float notePassLineLeftMargin) {
        mNotePassLineX = notePassLineLeftMargin;
        // Per-step shift based on the distance from the right edge to the pass line; with a width
        // of 1080 and the pass line at 200 it is 880 * 17 / 5000 = 2.992 px.
        noteOffsetX = ((mDisplaySize.x - mNotePassLineX) * 17 / MOVING_TIME); //字符移动时候的增量
    }


    public void SetNoteArea(float noteAreaTop, float noteAreaBottom) { //设置绘制区域
        mNoteAreaTop = (int) noteAreaTop;
        mNoteAreaBottom = (int) noteAreaBottom;
        // SetNoteList reads these values, so the area must be set before notes are loaded.
        mNoteArea = new Rect(0, mNoteAreaTop, mDisplaySize.x, mNoteAreaBottom); //要绘制的大小
    }

    public void SetNoteHeight(float noteHeight) {
        // Truncated to whole pixels, so a height of 20.7 becomes 20.
        mNoteHeight = (int) noteHeight; //音符的高度
    }

    public void SetNotePassLineLayoutParams(Bitmap bitmapOff, Bitmap bitmapOn,
                                            float passLineLeft, float WidthLinePass, float HeightLinePass) {
        // Crops the top-left WidthLinePass by HeightLinePass region of each source; each source
        // must be at least that large, or createBitmap throws IllegalArgumentException.
        mBitmapPassLineOff = Bitmap.createBitmap(bitmapOff, 0, 0, (int) WidthLinePass, (int) HeightLinePass);
        mBitmapPassLineOn = Bitmap.createBitmap(bitmapOn, 0, 0, (int) WidthLinePass, (int) HeightLinePass);
        passLineMarginLeft = (int) passLineLeft;
    }

    public void ShowPassLine(boolean show) {
        isShowPassLine = show;
        // Wipes the surface at once instead of waiting for the next frame.
        ClearSurfaceView(); //去清除
    }

    public void ClearSurfaceView() {
        if (mSurfaceHolder != null) {
            Canvas canvas = mSurfaceHolder.lockCanvas();
            // With no canvas there is nothing to clear and nothing to unlock.
            if (canvas == null) {
                return;
            }

            try {
                synchronized (mSurfaceHolder) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }
            } finally {
                if (canvas != null) {
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true means the framework releases the SurfaceTexture when it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
