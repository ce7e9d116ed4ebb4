// Stand-in for FFmpegAndroid (hiteshsondhi88), whose bundled binary is built for Android: it hands each run
// on to this machine's ffmpeg (Debian's; the system property "karaoke.ffmpeg" may name another) with the
// same arguments, one run at a time, and reports onStart, onProgress (each output line), onSuccess or
// onFailure (by the exit code, with the whole output) and onFinish on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Process mProcess;

    /**
     * The context is ignored here; the real library keeps it to locate the binary it copies into
     * the app's files directory.
     */
    public static FFmpeg getInstance(Context context) {
        if (sInstance == null) sInstance = new FFmpeg();
        return sInstance;
    }

    private static String Binary() {
        return System.getProperty("karaoke.ffmpeg", "ffmpeg");
    }

    /**
     * Here the binary is looked up on PATH, or checked at its absolute path, instead of being
     * copied from the app's assets. The success callbacks are then posted together.
     */
    public void loadBinary(final FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        boolean found = false;
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            found |= new File(Binary()).isAbsolute() ? new File(Binary()).canExecute() : new File(dir, Binary()).canExecute();
        }
        if (!found) throw new FFmpegNotSupportedException("No ffmpeg on this machine");
        mHandler.post(() -> {
            handler.onStart();
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public boolean isFFmpegCommandRunning() {
        return mProcess != null;
    }

    public void execute(String[] cmd, final FFmpegExecuteResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (mProcess != null) throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        List<String> command = new ArrayList<>();
        command.add(Binary());
        command.addAll(Arrays.asList(cmd));
        try {
            mProcess = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
        } catch (Exception e) {
            mHandler.post(() -> {
                handler.onStart();
                handler.onFailure(e.toString());
                handler.onFinish();
            });
            return;
        }
        mHandler.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int exit = -1;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(mProcess.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mHandler.post(() -> handler.onProgress(progress));
                }
                exit = mProcess.waitFor();
            } catch (Exception e) {
                output.append(e);
            }
            mProcess = null;
            final boolean success = exit == 0;
            mHandler.post(() -> {
                if (success) handler.onSuccess(output.toString());
                else handler.onFailure(output.toString());
                handler.onFinish();
            });
        }).start();
    }
}
