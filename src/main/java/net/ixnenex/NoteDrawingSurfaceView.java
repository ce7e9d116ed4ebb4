/*
 * Hosts a translucent surface drawn above other views, plus a NoteDrawingThread that reads this
 * view's public fields on each frame. Callers should set songLyricData through updateNoteList and
 * a System.nanoTime base through setTime before StartThread, because the thread reads both on its
 * first pass. surfaceDestroyed then stops the thread and waits for it to end.
 */
package net.ixnenex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import net.ixnenex.song.SongLyricData;

public class NoteDrawingSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	private SurfaceHolder mHolder;
	public NoteDrawingThread thread;
	public SongLyricData songLyricData;
	public ArrayList<SongLyricData.Data> songLyricsDataList;
	public long startTime;

	public NoteDrawingSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		// Putting the surface on top with a translucent format lets notes overlay the content
		// below without hiding it.
		setZOrderOnTop(true);
		
		songLyricsDataList = new ArrayList<SongLyricData.Data>();
	}

	public void updateNoteList(SongLyricData songLyricData) {
		this.songLyricData = songLyricData;		
	}
	
	public void setTime(long startTime) {
		this.startTime = startTime;
	}

	public void StartThread() {
		thread = new NoteDrawingThread(this);
		thread.start();
	}
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Keeps calling join until it returns. An interrupt is only logged, so the method does not
		// return while the thread still runs, and it expects StartThread to have run.
		boolean retry = true;
		thread.stopSafely();
		while(retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
