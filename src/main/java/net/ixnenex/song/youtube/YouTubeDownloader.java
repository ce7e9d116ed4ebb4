package net.ixnenex.song.youtube;

import org.schabi.newpipe.extractor.downloader.Downloader;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The HTTP client that NewPipe fetches YouTube streams through (one for the app, built with OkHttp).
 */
public class YouTubeDownloader extends Downloader
{
	private static YouTubeDownloader mInstance;

	private final OkHttpClient mClient;

	private YouTubeDownloader(OkHttpClient.Builder builder)
	{
		mClient = builder.readTimeout(30, TimeUnit.SECONDS).build();
	}

	/**
	 * @param builder - OkHttp client settings, or null for the defaults
	 * @return the one downloader of the app
	 */
	public static YouTubeDownloader init(OkHttpClient.Builder builder)
	{
		if (mInstance == null)
		{
			mInstance = new YouTubeDownloader(builder != null ? builder : new OkHttpClient.Builder());
		}
		return mInstance;
	}

	@Override
	public int head(String url) throws IOException
	{
		Request request = new Request.Builder().url(url).head().build();
		try (Response response = mClient.newCall(request).execute())
		{
			return response.code();
		}
	}
}
