/*
 * Runs one-time migration steps for installs whose stored version code is below
 * LATEST_UPDATE_VERSION. ApplicationUpdate(listener) cancels any earlier task and starts an
 * ApplicationUpdateTask on the thread pool. The task walks UPDATE_VERSION_LIST upward from the
 * stored version, running the step for each listed version. It then saves the current version code
 * and reports success to the listener on the UI thread.
 */
package net.nordalor.karaoke;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

public class ApplicationUpdate
{
    private final String TAG = "ApplicationUpdate";

	// 어플리케이션의 업데이트 버전 설정
	public static final int LATEST_UPDATE_VERSION = 4; // 최신 업데이트 버전 정보
	/**
	 * Each entry in UPDATE_VERSION_LIST needs a matching case in UpdateApp; a listed version
	 * without a case runs nothing.
	 */
	public static final int NEED_UPDATE_VERSION_0001 = 4;

	/**
	 * Keep this ascending. The task takes the first entry above the stored version and jumps to
	 * it, so a smaller entry placed after a larger one would be skipped.
	 */
	public static final int[] UPDATE_VERSION_LIST = { NEED_UPDATE_VERSION_0001 };

	// 이전 버전에서 갱신된 사항을 반영하기 위한 어플리케이션 업데이트 설정
    private ApplicationUpdateTask mAppUpdateTask;

	private Context mContext;
	
	public ApplicationUpdate(Context context)
	{
		mContext = context;
	}

	public boolean NeedUpdate(Context context)
	{
		int previousAppVersionCode = GlobalDefine.GetPreviousApplicationVersionCode(mContext);
		try
		{
			int currentAppVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return false;
	}

    // 어플리케이션 업데이트 사항에 따른 정보 설정을 위한 비동기 작업
    public static class ApplicationUpdateTask extends AsyncTask<Void, Void, Void>
    {
        private final String TAG = "AppUpdateTask";

        private Context mContext;

        /**
         * Stays false unless the whole update loop finishes without an exception.
         */
        private boolean mIsSuccess;

        private OnApplicationUpdateListener mListener;

        public ApplicationUpdateTask(Context context, OnApplicationUpdateListener listener)
        {
            mContext = context;
            mListener = listener;

            mIsSuccess = false;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void ... params)
        {
            try
            {
                // 이전 버전의 정보를 얻고 업데이트 할 버전이 해당 업데이트 버전보다 낮은 경우
                int previousAppVersionCode = GlobalDefine.GetPreviousApplicationVersionCode(mContext);
                // Example: stored version 1, so the first entry above 1 is 4; UpdateApp(4) runs,
                // previous becomes 4, and the loop ends. If no entry exceeds the stored version,
                // next stays LATEST_UPDATE_VERSION, which also ends the loop.
                while(previousAppVersionCode < LATEST_UPDATE_VERSION)
                {
                    int nextAppVersionCode = LATEST_UPDATE_VERSION;
                    for(int index = 0; index < UPDATE_VERSION_LIST.length; index++)
                    {
                        if(UPDATE_VERSION_LIST[index] > previousAppVersionCode)
                        {
                            // 업데이트 실행
                            UpdateApp(UPDATE_VERSION_LIST[index]);
                            nextAppVersionCode = UPDATE_VERSION_LIST[index];
                            break;
                        }
                    }

                    // 이전 버전 정보 갱신
                    previousAppVersionCode = nextAppVersionCode;
                }

                // An exception skips this line and leaves success false, yet the current version
                // code below is still saved.
                mIsSuccess = true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // 현재 어플리케이션 버전 정보 갱신
            GlobalDefine.SetCurrentApplicationVersionCode(mContext);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // Runs on the UI thread and is not called after cancel, since AsyncTask then calls
            // onCancelled instead.
            if(mListener != null) mListener.OnFinishApplicationUpdate(mIsSuccess);
        }

        public void StopTask()
        {
            // cancel(true) may interrupt the worker thread, but doInBackground never checks
            // isCancelled, so a step under way can still finish.
            if(getStatus() != Status.FINISHED) cancel(true);
        }

        // 어플리케이션 버전 업데이트
        private void UpdateApp(int versionCode)
        {
            switch(versionCode)
            {
                // Case labels must be compile-time constants, which is why the version codes are
                // static final ints.
                case NEED_UPDATE_VERSION_0001:
                    UpdateAppVersion0001();
                    break;
            }
        }

        private void UpdateAppVersion0001()
        {
            Log.i(TAG, "UpdateAppVersion0001");
        }
    }

	// 어플리케이션의 업데이트 적용 작업 요청
	public void ApplicationUpdate(OnApplicationUpdateListener listener)
	{
        // Only one task is kept at a time: an earlier one is cancelled before the new one replaces
        // it.
        if(mAppUpdateTask != null)
        {
            mAppUpdateTask.StopTask();
            mAppUpdateTask = null;
        }

        mAppUpdateTask = new ApplicationUpdateTask(mContext, listener);
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it on
        // the default serial executor.
        mAppUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// 어플리케이션의 업데이트 작업 종료를 알리는 리스너
    public interface OnApplicationUpdateListener
    {
        public void OnFinishApplicationUpdate(boolean isSuccess);
    }
}
