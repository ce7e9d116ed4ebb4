/*
 * Watches a wired headset being plugged in or out by polling AudioSystem every 100 ms on a pooled
 * AsyncTask thread. onPreExecute reports the current state once on the main thread. doInBackground
 * then compares each poll with the last seen state in mIsConnectedHeadSet and calls the listener
 * only when it changes. StopTask ends polling by cancelling with interruption and by setting
 * mIsCanceled.
 */
package net.ixnenex.voice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.ixnenex.audio.AudioSystem;

public class HeadSetConnectReceiver {
    private static final String TAG = "HeadSetConnectReceiver";

    //Listener
    public interface OnHeadSetConnectListener {
        public void OnConnectHeadSet();

        public void OnDisconnectHeadSet();
    }

    public static HeadSetConnectReceiverTask CheckHeadSetConnect(final Context context
                                                                , final HeadSetConnectReceiver.OnHeadSetConnectListener onHeadSetConnectListener
                                                                ) {
        HeadSetConnectReceiverTask task =
                new HeadSetConnectReceiverTask(context, onHeadSetConnectListener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public static class HeadSetConnectReceiverTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private HeadSetConnectReceiver.OnHeadSetConnectListener mListener;
        private AudioSystem mAudioSystem;
        private boolean mIsCanceled;
        private boolean mIsConnectedHeadSet;
        public HeadSetConnectReceiverTask(final Context context
                                        , final HeadSetConnectReceiver.OnHeadSetConnectListener onHeadSetConnectListener
                                        ) {
            mContext = context;
            mListener = onHeadSetConnectListener;
            mAudioSystem = new AudioSystem();
            // This reading is what IsConnectedHeadSet returns until onPreExecute reads the state
            // again.
            mIsConnectedHeadSet = mAudioSystem.IsConnectedHeadSet();
            mIsCanceled = false;
        }
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute()");
            super.onPreExecute();
            boolean isConnected = mAudioSystem.IsConnectedHeadSet();
            mIsConnectedHeadSet = isConnected;
            // The first report fires whichever the state is, so a listener always learns the
            // starting state before any change events.
            if(mListener != null) {
                if (isConnected) {
                    mListener.OnConnectHeadSet();
                    mIsConnectedHeadSet = true;
                }else {
                    mListener.OnDisconnectHeadSet();
                    mIsConnectedHeadSet = false;
                }
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                while (mIsCanceled == false) {
                    boolean isConnected = mAudioSystem.IsConnectedHeadSet();
                    if(isConnected != mIsConnectedHeadSet) {
                        mIsConnectedHeadSet = isConnected;
                        // These change callbacks run on the background thread, unlike the first
                        // report, so a listener that touches views has to post to the main thread.
                        if(mListener != null) {
                            if (isConnected) {
                                mListener.OnConnectHeadSet();
                            }else {
                                mListener.OnDisconnectHeadSet();
                            }
                        }
                    }
                    // cancel(true) interrupts this sleep, which throws InterruptedException; the
                    // catch below then ends the loop with a log line.
                    Thread.sleep(100); //100ms
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to record data: " + e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
        }
        public void StopTask() {
            Log.d(TAG, "StopTask()");
            if(getStatus() != AsyncTask.Status.FINISHED) {
                cancel(true);
            }
            // The flag alone also stops the loop at its next check, at most about one 100 ms poll
            // later.
            mIsCanceled = true;
        }

        /**
         * Returns the last state recorded by the constructor, onPreExecute or the polling loop.
         */
        public boolean IsConnectedHeadSet() {
            return mIsConnectedHeadSet;
        }
    }
}
