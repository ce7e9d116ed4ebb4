/*
 * Background render loop for NoteDrawingSurfaceView. Each pass locks the canvas, clears it to
 * transparent and turns elapsed System.nanoTime into milliseconds against the view's startTime. It
 * then moves upcoming notes from the view's songLyricData into its songLyricsDataList. The loop
 * runs until stopSafely sets a volatile flag, which it checks once per pass, so the current frame
 * always finishes.
 */
package net.ixnenex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;

import net.ixnenex.song.SongLyricData;

public class NoteDrawingThread extends Thread {

	private volatile boolean shouldStop = false;
	private NoteDrawingSurfaceView noteDrawingSurfaceView;
	private SurfaceHolder holder;
	private int mCurrentFillNoteIndex;
	public static final int MOVINGTIME = 5000;

	public NoteDrawingThread(NoteDrawingSurfaceView noteDrawingSurfaceView) {
		this.noteDrawingSurfaceView = noteDrawingSurfaceView;
		this.holder = this.noteDrawingSurfaceView.getHolder();
		this.mCurrentFillNoteIndex = 0;
	}
	
	public void stopSafely(){
		this.shouldStop = true;
    }

	@Override
	public void run() {
		long currentTime = 0;
	
		while(!shouldStop) {
			Canvas c = holder.lockCanvas();
			if(c != null) {
				c.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
				// Nanoseconds divided by 1000 twice gives milliseconds, which only works if
				// startTime also came from System.nanoTime.
				currentTime = (System.nanoTime() - noteDrawingSurfaceView.startTime)/1000/1000;
				synchronized(holder) {
					checkAndAddNote(currentTime);
					for(int i = noteDrawingSurfaceView.songLyricsDataList.size() - 1; i > 0; i--) {
					}
				}
				holder.unlockCanvasAndPost(c);
				try {
					// A 16 ms pause holds the loop near 60 frames per second.
					Thread.sleep(16);
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Adds at most one note per frame, always the next one in order, once time is within
	 * MOVINGTIME of its start. For example, a note at 12000 ms is added once more than 7000 ms
	 * have passed.
	 */
	private void checkAndAddNote(long currentTime) {
		if(noteDrawingSurfaceView.songLyricData.getCount()-1 < mCurrentFillNoteIndex)
			return;
		SongLyricData.Data data = (SongLyricData.Data) noteDrawingSurfaceView.songLyricData.getData().get(mCurrentFillNoteIndex);
		if(currentTime > data.getMsNoteStart() - MOVINGTIME) {
			noteDrawingSurfaceView.songLyricsDataList.add(data);
			mCurrentFillNoteIndex++;
		}
	}

}
