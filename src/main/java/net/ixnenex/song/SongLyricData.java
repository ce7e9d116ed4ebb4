/*
 * Keeps an ordered list of notes for a scrolling note display. Each note holds its timing, pitch,
 * tempo and line-end flag together with its on-screen rectangle, fill Paint and judged score. The
 * outer object stores the scroll step offsetX and the hit-line position hitX. The inner Data class
 * is non-static, so its movement and hit tests read those shared values directly. The index-based
 * accessors return fixed defaults instead of throwing when the index is out of range.
 */
package net.ixnenex.song;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * 노트 데이터 리스트를 관리한다.
 **/

public class SongLyricData
{
    /**
     * One note, whose x starts at 0 and whose score starts at -1 until the caller sets them.
     */
    public class Data {
        private long    msNoteStart;                 //노트의 시작시점
        private long    duration;                 //노트의 duration
        private byte    note;                   //노트
        private boolean isLineEnd;              //가사중지(다음줄)
        private short   tempo;                  //템포
        private int currentIndex;
        private Paint   paint;
        private float   noteWidth;              //노트의 폭
        private float   noteHeight;              //노트의 높이
        private float   x;                      //노트의 x 위치
        private float   noteTop;                //노트의 y 위치
        private int score;

        public Data(long msNoteStart, long duration, byte note, boolean isLineEnd, short tempo) {
            this.msNoteStart = msNoteStart;
            this.duration=duration;
            this.note=note;
            this.isLineEnd=isLineEnd;
            this.tempo=tempo;
            this.score = -1; // 첫시작은 -1 로 설정하여 아직 판정되지 않은 노트임을 나타낸다.
        }


        /**
         * Moves the note left by offsetX scaled by gap/17; for example offsetX 10 and gap 34 shift
         * x by 20. Returns true once the right edge x + noteWidth is below 0, meaning the note is
         * fully past the left side.
         */
        public boolean Move(long gap)
        {
            x += offsetX * -1.0f * ((float)gap / 17.0f);

            if((x + noteWidth) < 0)
                return true;
            return false;
        }

        public void DrawOnCanvas(Canvas canvas)
        {
            // Fills the rectangle with the Paint built by setPaint, using a corner radius of 15.
            canvas.drawRoundRect(x, noteTop, x + noteWidth, noteTop + noteHeight, 15f, 15f, paint);
        }

        /**
         * The right edge x + (hitx - x) equals hitx, so the fill runs from the note's left edge to
         * the hit line with gradient 6. A new RectF and Paint are built on every call.
         */
        public void DrawHit(Canvas canvas, float hitx)
        {
            RectF rect = new RectF();
            rect.set(x, noteTop, x + (hitx-x), noteTop + noteHeight);
            canvas.drawRoundRect(rect, 15f, 15f, getPaintShader(noteTop, noteTop + noteHeight, 6));
        }

        /**
         * Exact inverse of the Move result: returns false only once the note's right edge is below
         * 0.
         */
        public boolean IsDrawing()
        {

            if(x + getNoteWidth() < 0)
                return false;
            return true;
        }

        /**
         * Inclusive at both edges; for example with x 100 and width 50, any hitX from 100 to 150
         * counts.
         */
        public boolean IsHit()
        {
            if(x <= hitX && hitX <= (x + noteWidth)) {
                return true;
            }
            return false;
        }

        /**
         * True only for an unjudged note (score -1) whose right edge is left of hitX + offsetX.
         * For example hitX 300, offsetX 10, x 250 and width 50 give 300 < 310. Once any score is
         * set, this returns false.
         */
        public boolean IsPassHitLine() {
            float fpx = x + noteWidth;

            if(score == -1 && fpx < (hitX + offsetX)) {
                return true;
            }

            return  false;
        }

        /*노트의 시작시점 닶기*/
        public long getMsNoteStart() {
            return msNoteStart;
        }

        /*노트의 시작시점 */
        public void setMsNoteStart(long msNoteStart) {
            this.msNoteStart = msNoteStart;
        }

        /*노트의 duration */
        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        /*노트 */
        public byte getNote() {
            return note;
        }

        public void setNote(byte note) {
            this.note = note;
        }

        /*가사중지 */
        public boolean getIsLineEnd() {
            return isLineEnd;
        }

        public void setIsLineEnd(boolean isLineEnd) {
            this.isLineEnd = isLineEnd;
        }

        /*템포 */
        public short getTempo() {
            return tempo;
        }

        public void setTempo(short tempo) {
            this.tempo = tempo;
        }

        /*x 좌표 */
        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getNoteTop() {
            return noteTop;
        }

        public void setNoteTop(float noteTop) {
            this.noteTop = noteTop;
        }

        public Paint getPaint() {
            return paint;
        }

        /**
         * The gradient is fixed to noteTop..noteTop + noteHeight at call time, so call this after
         * setNoteTop and setNoteHeight. Later changes to those values do not update the Paint.
         */
        public void setPaint(int index) {
            paint = getPaintShader(noteTop, noteTop + noteHeight, index);
        }

        public float getNoteWidth() {
            return noteWidth;
        }

        public void setNoteWidth(float noteWidth) {
            this.noteWidth = noteWidth;
        }

        public float getNoteHeight() {
            return noteHeight;
        }

        public void setNoteHeight(float noteHeight) {
            this.noteHeight = noteHeight;
        }

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int currentIndex) {
            this.currentIndex = currentIndex;
        }
    }

    /**
     * Package-visible list that getData() hands out directly rather than as a copy.
     */
    List<Data> data = new ArrayList<Data>();
    private float offsetX;      // 애니메이션 이동 거리
    private float hitX;         // 히트 위치

    public void addData(long msNoteStart, long duration, byte note, boolean isLineEnd, short tempo) {
        if(data != null)
            data.add(new Data(msNoteStart, duration, note, isLineEnd, tempo));
    }

    /* 리스트의 모든 원소를 삭제한다. */
    public void clearData() {
        if(data != null) data.clear();
    }

    /**
     * Unlike getData(int), this does not check the index, so an out-of-range index makes
     * ArrayList.remove throw IndexOutOfBoundsException.
     */
    public void removeData(int index) {
        if(data != null) data.remove(index);
    }

    /**
     * Returns null for a negative or too-large index. The per-field accessors below rely on this
     * and return defaults instead: 0, -1, false or 120.
     */
    public Data getData(int index) {
        if(data != null && index >= 0 && data.size() > index) {
            return data.get(index);
        }

        return null;
    }

    public List<Data> getData() {
        return data;
    }

    /*노트의 시작시점 */
    public long getMsNoteStart(int index) {
        if(getData(index) != null)
            return  getData(index).getMsNoteStart();

        return 0;
    }

    /*노트의 duration */
    public long getDuration(int index) {
        if(getData(index) != null)
            return getData(index).getDuration();
        return 0;
    }

    /*노트 */
    public byte getNote(int index) {
        if(getData(index) != null)
            return getData(index).getNote();
        return -1;
    }

    /*가사중지 */
    public boolean getIsLineEnd(int index) {
        if(getData(index) != null)
            return getData(index).getIsLineEnd();
        return false;
    }

    /*템포 */
    public short getTempo(int index) {
        if(getData(index) != null)
            return getData(index).getTempo();
        return 120;
    }

    /*count */
    public int getCount() {
        if(data != null) {
            return data.size();
        }else {
            return 0;
        }
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getHitX() {
        return hitX;
    }

    public void setHitX(float hitX) {
        this.hitX = hitX;
    }

    /**
     * 노트를 칠할 세로 그라데이션 Paint를 리턴한다.
     * @return	그라데이션 Paint
     */
    private Paint getPaintShader(float top, float bottom, int index) {
        // Each index from 0 to 6 gives a vertical gradient from a bright top color to a darker
        // bottom color, clamped outside top..bottom. Any other index returns an antialiased fill
        // Paint with no shader.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        switch (index) {
            case 0:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#fd0505"), Color.parseColor("#890303"), Shader.TileMode.CLAMP));
                break;
            case 1:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#fd8d08"), Color.parseColor("#8a4d04"), Shader.TileMode.CLAMP));
                break;
            case 2:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#fef503"), Color.parseColor("#898502"), Shader.TileMode.CLAMP));
                break;
            case 3:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#20fd03"), Color.parseColor("#149d02"), Shader.TileMode.CLAMP));
                break;
            case 4:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#03a6fa"), Color.parseColor("#025a87"), Shader.TileMode.CLAMP));
                break;
            case 5:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#ffffff"), Color.parseColor("#919194"), Shader.TileMode.CLAMP));
                break;
            case 6:
                paint.setShader(new LinearGradient(0, top, 0, bottom, Color.parseColor("#05fcf3"), Color.parseColor("#0a6e6e"), Shader.TileMode.CLAMP));
                break;
        }

        return paint;
    }

}
