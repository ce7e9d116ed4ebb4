/*
 * Downloads a URL into a local file and reports progress as whole percents plus an integer result
 * code; GetFileLengthFromURL separately reads a URL's Content-Length. DownloadFileAsync runs the
 * blocking six-argument DownloadFile on a new thread and passes its result to the listener's
 * OnComplete. The shorter DownloadFile overloads call it with cache-busting off and, for the
 * four-argument form, no listener. Each pass of DownloadFile opens the target file and asks the
 * server for bytes from the file's current end with a Range header. It then appends the response
 * body while checking for thread interrupts and listener cancellation, and repeats the pass until
 * the download ends, fails hard or runs out of retries.
 */
package net.nordalor.karaoke.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.nordalor.karaoke.util.Utils;

public class FileDownloader
{
    private static final String TAG = "FileDownloader";

    /**
     * Caps the passes of the outer loop in DownloadFile: errors raise retry by one, while
     * completion and listener cancellation set retry straight to this value so the loop ends.
     */
    private static final int RETRY_COUNT = 10;
    /**
     * Size of the read buffer, 1 MiB, allocated anew on every pass that reaches the read loop.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 1024;
    /**
     * 300 * 1000 ms is five minutes to establish the connection; the read timeout below is ten
     * minutes of waiting for data.
     */
    private static final int CONNECTION_TIMEOUT = 300 * 1000; // millisecond
    private static final int WAIT_RESPONSE_TIMEOUT = 600 * 1000; // millisecond

    /**
     * Formats to an open-ended range such as "bytes=4000-", meaning from offset 4000 to the end of
     * the resource.
     */
    private static final String HEADER_FORMAT_RANGE = "bytes=%s-";
    private static final String HEADER_RANGE = "Range";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";

    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";

    private static final String FILE_ACCESS_MODE_RW = "rw";

    /**
     * Callbacks run on the downloading thread: OnProgress gets values from 0 to 100, IsCanceled is
     * polled after each read, and OnComplete is called only by DownloadFileAsync.
     */
    public interface OnDownloadListener
    {
        void OnProgress(int progress);

        void OnComplete(int resultCode);

        boolean IsCanceled();
    }

    /**
     * Same as the six-argument form with the cache-busting query turned off.
     */
    public static Thread DownloadFileAsync(final Context context, final String fileUrl, final String saveFile, final boolean enableContinue, final OnDownloadListener listener)
    {
        return DownloadFileAsync(context, fileUrl, saveFile, enableContinue, false, listener);
    }

    /**
     * The thread is already started when returned; interrupting it cancels the download with
     * result -2, and with a null listener the result is simply dropped.
     */
    public static Thread DownloadFileAsync(final Context context, final String fileUrl, final String saveFile, final boolean enableContinue , final boolean enableNoCache , final OnDownloadListener listener)
    {
        final Thread downloadFileThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Blocks this worker thread until the download finishes, so OnComplete always
                // follows every OnProgress call.
                int resultCode = DownloadFile(context, fileUrl, saveFile, enableContinue, enableNoCache , listener);

                if (listener != null)
                {
                    listener.OnComplete(resultCode);
                }
            }
        });

        downloadFileThread.start();

        return downloadFileThread;
    }

    /**
     * Synchronous and without progress callbacks; called on the main thread it returns 2 at once.
     */
    public static int DownloadFile(Context context, String fileUrl, String saveFile, boolean enableContinue)
    {
        return DownloadFile(context, fileUrl, saveFile, enableContinue, false, null);
    }

    public static int DownloadFile(Context context, String fileUrl, String saveFile, boolean enableContinue, boolean enableNotCache)
    {
        return DownloadFile(context, fileUrl, saveFile, enableContinue, enableNotCache,null);
    }

    /**
     * Result codes, going by the log messages: -1 complete, -2 canceled, 1 null URL or path, 2
     * called on the main thread, 3 insufficient space, 6 malformed URL, 7 no network, 8 I/O or
     * invalid length after retries.
     */
    public static int DownloadFile(Context context, String fileUrl, String saveFile, boolean enableContinue , boolean enableNotCache , OnDownloadListener listener)
    {
        int resultCode = 0;

        String requestURL = "";

        int retry = 0;
        File file = null;

        // create the target directory, or drop the old file when not resuming
        file = new File(saveFile);
        // A freshly created directory cannot hold the old file, so deleting a stale file only
        // matters when the directory already exists and resuming is off; the next pass then starts
        // from an empty file.
        if (file.getParentFile().exists() == false)
        {
            file.getParentFile().mkdirs();
        } else
        {
            if (enableContinue == false && file.exists() == true)
            {
                file.delete();
            }
        }

        // A pass that ends its read loop early without raising retry, such as a stream that closes
        // before the total is reached, simply loops again and resumes from the new file length.
        while (retry < RETRY_COUNT)
        {
            Log.i(TAG, "DownloadFile(), url : " + fileUrl);

            if (fileUrl != null && saveFile != null)
            {
                if (enableNotCache == true)
                {
                    // Appending the current time in milliseconds makes each request URL differ, so
                    // intermediate caches cannot answer with an older copy.
                    requestURL = fileUrl + "?" + System.currentTimeMillis();
                } else
                {
                    requestURL = fileUrl;
                }

                if (Utils.IsConnectedNetwork(context) == true)
                {
                    // Network I/O is refused on the main thread, ending with result 2 and no
                    // retry.
                    if (Utils.IsMainThread() == true)
                    {
                        Log.e(TAG, "ERROR :: illegal state");
                        resultCode = 2;
                        break;
                    }

                    if (Thread.currentThread().isInterrupted() == false)
                    {
                        HttpURLConnection connection = null;
                        RandomAccessFile outputFile = null;
                        BufferedInputStream input = null;

                        try
                        {
                            // Mode "rw" creates the file when missing; the file pointer starts at
                            // 0, so the seek below is what makes writes append.
                            outputFile = new RandomAccessFile(file, FILE_ACCESS_MODE_RW);

                            long existFileSize = outputFile.length();
                            if (existFileSize > 0)
                            {
                                Log.d(TAG, "exist file size : " + existFileSize);
                                outputFile.seek(existFileSize);
                            }

                            if (Thread.currentThread().isInterrupted() == true)
                            {
                                Log.e(TAG, "cancel download");
                                resultCode = -2;
                                continue;
                            }

                            if (requestURL.startsWith(PROTOCOL_HTTPS) == true)
                            {
                                // Both branches yield an HttpURLConnection; the HTTPS cast only
                                // ensures the https scheme gets the TLS connection type.
                                HttpsURLConnection httpsConnection = (HttpsURLConnection) new URL(requestURL).openConnection();
                                connection = httpsConnection;
                            } else
                            {
                                connection = (HttpURLConnection) new URL(requestURL).openConnection();
                            }

                            connection.setConnectTimeout(CONNECTION_TIMEOUT);
                            connection.setReadTimeout(WAIT_RESPONSE_TIMEOUT);

                            // resume from the end of the existing file
                            connection.setRequestProperty(HEADER_RANGE, String.format(HEADER_FORMAT_RANGE, String.valueOf(existFileSize)));

                            // Sends the request and waits for the status line, so both timeouts
                            // apply here.
                            int httpStatusCode = connection.getResponseCode();

                            long serverFileSize = 0;

                            // getContentLengthLong exists only from API 24; on older systems a
                            // missing header gives -1, and a non-numeric one throws
                            // NumberFormatException, caught below as result 8 with a retry.
                            if (Build.VERSION.SDK_INT >= 24)
                            {
                                serverFileSize = connection.getContentLengthLong();
                            } else
                            {
                                String serverFileSizeString = connection.getHeaderField(HEADER_CONTENT_LENGTH);
                                serverFileSize = (serverFileSizeString != null ? Long.parseLong(serverFileSizeString) : -1);
                            }

                            Log.e(TAG, "code : " + httpStatusCode);
                            Log.e(TAG, "file length : " + serverFileSize);

                            // When the server sends the whole file and the local size already
                            // equals its length, nothing is read.
                            // Progress is reported as 100 and the result is -1.
                            if (httpStatusCode == HttpURLConnection.HTTP_OK && existFileSize == serverFileSize)
                            {
                                resultCode = -1;

                                if (listener != null)
                                {
                                    listener.OnProgress(100);
                                }

                                break;
                            }

                            // A missing or zero length counts as a failed pass; after ten such
                            // passes the method returns 8.
                            if (serverFileSize <= 0)
                            {
                                Log.e(TAG, "ERROR :: invalid download file length : " + serverFileSize);
                                resultCode = 8;
                                retry++;
                                continue;
                            }

                            // When the server ignores the range and sends the whole file, writing
                            // restarts at offset 0, so the total then equals the server length.
                            if (httpStatusCode == HttpURLConnection.HTTP_OK && existFileSize > 0)
                            {
                                outputFile.setLength(0);
                                outputFile.seek(0);
                                existFileSize = 0;
                            }

                            // Example: 4000 bytes on disk and a 206 response of 6000 bytes give a
                            // total of 10000, and progress starts at 40.
                            long totalFileSize = existFileSize + serverFileSize;

                            if (Thread.currentThread().isInterrupted() == true)
                            {
                                Log.e(TAG, "cancel download");
                                resultCode = -2;
                                continue;
                            }

                            // Only the bytes still to come are compared with the free space
                            // reported for the file; a shortfall ends at once with 3 and no retry.
                            if (serverFileSize > Utils.GetAvailableSpaceSize(file))
                            {
                                Log.e(TAG, "ERROR :: insufficient space");
                                resultCode = 3;
                                break;
                            }

                            int oldProgress = 0;

                            long downloadedSize = 0l;

                            if (existFileSize > 0)
                            {
                                oldProgress = GetProgressValue(existFileSize, totalFileSize);
                            }

                            if (listener != null)
                            {
                                listener.OnProgress(oldProgress);
                            }

                            int readLen = 0;
                            byte[] buffer = new byte[MAX_BUFFER_SIZE];
                            boolean isFinishDownload = false;
                            // For an error status getInputStream throws IOException, which the
                            // outer catch turns into result 8 and another pass.
                            input = new BufferedInputStream(connection.getInputStream());
                            while (isFinishDownload == false)
                            {
                                try
                                {
                                    // Blocks for up to the read timeout; a timeout is an
                                    // IOException, so it skips the inner catch and ends the pass
                                    // through the outer one.
                                    readLen = input.read(buffer);

                                    // End of stream stops the read loop without touching
                                    // resultCode or retry.
                                    if (readLen == -1)
                                    {
                                        isFinishDownload = true;
                                    } else if (Thread.currentThread().isInterrupted() == false)
                                    {
                                        if (readLen > 0)
                                        {
                                            outputFile.write(buffer, 0, readLen);
                                            downloadedSize += readLen;
                                        }

                                        long saveFileSize = downloadedSize + existFileSize;

                                        // Progress is reported only when the truncated percent
                                        // changes, so a 1 MiB read within the same percent
                                        // produces no callback.
                                        if (oldProgress != GetProgressValue(saveFileSize, totalFileSize))
                                        {
                                            oldProgress = GetProgressValue(saveFileSize, totalFileSize);

                                            if (listener != null)
                                            {
                                                listener.OnProgress(oldProgress);
                                            }
                                        }

                                        // Setting retry to RETRY_COUNT keeps the outer loop from
                                        // starting another pass, so -2 is returned.
                                        if (listener != null && listener.IsCanceled() == true)
                                        {
                                            Log.e(TAG, "cancel download");
                                            isFinishDownload = true;
                                            resultCode = -2;
                                            retry = RETRY_COUNT;
                                        }

                                        // Checked after the cancel test, so a pass that both
                                        // finishes and is canceled on the same read returns -1.
                                        if (saveFileSize == totalFileSize)
                                        {
                                            retry = RETRY_COUNT;
                                            resultCode = -1;
                                            break;
                                        }
                                    } else
                                    {
                                        Log.e(TAG, "cancel download");
                                        isFinishDownload = true;
                                        resultCode = -2;
                                    }
                                } catch (ProtocolException e)
                                {
                                    Log.e(TAG, "ERROR :: ProtocolException : ");
                                    e.printStackTrace();

                                    retry++;
                                    if (retry < RETRY_COUNT)
                                    {
                                        resultCode = 8;
                                    }
                                    isFinishDownload = true;
                                }
                            }
                        } catch (MalformedURLException e)
                        {
                            Log.e(TAG, "ERROR :: MalformedURLException");
                            resultCode = 6;
                            retry++;
                            e.printStackTrace();
                        } catch (IOException e)
                        {
                            Log.e(TAG, "ERROR :: IOException");
                            resultCode = 8;
                            retry++;
                            e.printStackTrace();
                        } catch (Exception e)
                        {
                            Log.e(TAG, "ERROR :: Exception");
                            resultCode = 8;
                            retry++;
                            e.printStackTrace();
                        } finally
                        {
                            try
                            {
                                if (input != null)
                                {
                                    input.close();
                                }

                                if (connection != null)
                                {
                                    connection.disconnect();
                                }

                                if (outputFile != null)
                                {
                                    outputFile.close();
                                }

                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    } else
                    {
                        Log.e(TAG, "cancel download");
                        resultCode = -2;
                        break;
                    }
                } else
                {
                    Log.e(TAG, "ERROR :: network disconnected");
                    resultCode = 7;
                    break;
                }
            } else
            {
                Log.e(TAG, "ERROR - param error, url : " + fileUrl + ", filePath : " + saveFile);
                resultCode = 1;
                break;
            }
        }

        // Stays 0 only if no path assigned a code, for example a ProtocolException on the final
        // retry with nothing set before it.
        return resultCode;
    }

    /**
     * Sends no Range header, so it reports the full resource length; the result is 0 for null
     * arguments, no network, the main thread, a missing header or any caught exception.
     */
    public static long GetFileLengthFromURL(Context context, String fileUrl, boolean enableNotCache)
    {
        long fileSize = 0;

        String requestURL = "";

        if (context != null && fileUrl != null)
        {
            if (Utils.IsConnectedNetwork(context))
            {
                if (Utils.IsMainThread() == false)
                {
                    URL url = null;
                    HttpURLConnection connection = null;
                    try
                    {
                        if (enableNotCache == true)
                        {
                            requestURL = fileUrl + "?" + System.currentTimeMillis();
                        } else
                        {
                            requestURL = fileUrl;
                        }

                        // Cache-busting here works as in DownloadFile, by appending the current
                        // time as a query.
                        url = new URL(requestURL);

                        connection = (HttpURLConnection) url.openConnection();

                        connection.setConnectTimeout(CONNECTION_TIMEOUT);
                        connection.setReadTimeout(WAIT_RESPONSE_TIMEOUT);

                        // Reading a header field opens the connection and performs the request
                        // implicitly.
                        String fileSizeString = connection.getHeaderField(HEADER_CONTENT_LENGTH);
                        fileSize = (fileSizeString != null ? Long.parseLong(fileSizeString) : 0);

                        connection.disconnect();
                    } catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    } catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    Log.e(TAG, "ERROR :: illegal state");
                }
            } else
            {
                Log.e(TAG, "ERROR :: disconnected network.");
            }
        } else
        {
            Log.e(TAG, "ERROR :: param is null");
        }

        return fileSize;
    }

    /**
     * Truncating integer percent: 4000 of 10000 gives 40 and 9999 of 10000 gives 99; DownloadFile
     * only calls it after the server length has been checked to be above 0, so maxValue is
     * positive.
     */
    private static int GetProgressValue(long currentValue, long maxValue)
    {
        return (int) ((currentValue * 100) / maxValue);
    }
}
