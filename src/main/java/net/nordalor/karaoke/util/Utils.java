package net.nordalor.karaoke.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.ixnenex.KaraokeDefine;

/**
 * Static helpers shared by the screens: network state, system UI, locale, files and formatting.
 * Encryption, device type, display size, dp conversion and file copy are those of KaraokeDefine.
 */
public class Utils
{
	private static final String TAG = "Utils";

	private static final int SIZE_READ_BUFFER = 8192;

	/**
	 * @param context
	 * @return true if the active network is connected
	 */
	public static boolean IsConnectedNetwork(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
		{
			return false;
		}

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Hides the status and navigation bars (immersive full screen). They come back for a moment on
	 * a swipe from the edge.
	 * @param activity
	 */
	public static void HideSoftKey(Activity activity)
	{
		View decorView = activity.getWindow().getDecorView();
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Hides the input method of the focused view (or of the window if nothing has focus).
	 * @param activity
	 */
	public static void HideKeyboard(Activity activity)
	{
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if (view == null)
		{
			view = activity.getWindow().getDecorView();
		}

		if (inputMethodManager != null)
		{
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Applies a language tag ("th", "ko", "en-US") to the resources of the context. Views inflated
	 * afterwards use it.
	 * @param context
	 * @param language - language tag
	 */
	@SuppressWarnings("deprecation")
	public static void ChangeLanguage(Context context, String language)
	{
		Locale locale = Locale.forLanguageTag(language);
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/**
	 * @param context
	 * @return Device type (Tablet, Phone, SetTop)
	 */
	public static String GetDeviceType(Context context)
	{
		return KaraokeDefine.GetDeviceType(context);
	}

	public static Point GetDisplaySize(Context context)
	{
		return KaraokeDefine.GetDisplaySize(context);
	}

	public static float GetdpToPixel(Context context, float DP)
	{
		return KaraokeDefine.GetdpToPixel(context, DP);
	}

	/**
	 * @param context
	 * @return status bar height in pixels, 0 if the system defines none
	 */
	public static int GetStatusBarHeight(Context context)
	{
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		return (resourceId > 0) ? resources.getDimensionPixelSize(resourceId) : 0;
	}

	/**
	 * Encryption String
	 * @return encrypted String(Base64 encoded), null on failure or null input
	 */
	public static String EncryptionString(String encodingKey, String inputString)
	{
		return KaraokeDefine.EncryptionString(encodingKey, inputString);
	}

	/**
	 * Decryption String
	 * @return decrypted String, null on failure or null input
	 */
	public static String DecryptionString(String decodingKey, String encryptedString)
	{
		return KaraokeDefine.DecryptionString(decodingKey, encryptedString);
	}

	/**
	 * Copy file, overwriting the destination
	 * @return true if copied
	 */
	public static boolean CopyFile(String sourcePath, String destinationPath)
	{
		return KaraokeDefine.CopyFile(sourcePath, destinationPath);
	}

	/**
	 * Deletes a file, or a directory with everything below it (the directory itself too).
	 * @param path
	 */
	public static void DeleteDirectoryRecursive(String path)
	{
		if (path == null)
		{
			return;
		}

		DeleteRecursive(new File(path));
	}

	private static void DeleteRecursive(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				DeleteRecursive(child);
			}
		}

		file.delete();
	}

	/**
	 * Returns a sorted copy of the list.
	 * @param files
	 * @param sortBy - 0: file name, 1: last modified time
	 * @param order - 0: ascending, 1: descending
	 * @return sorted files
	 */
	public static File[] SortFileList(File[] files, int sortBy, final int order)
	{
		File[] sortedFiles = Arrays.copyOf(files, files.length);

		Comparator<File> comparator;
		if (sortBy == 1)
		{
			comparator = new Comparator<File>()
			{
				@Override
				public int compare(File file1, File file2)
				{
					return Long.compare(file1.lastModified(), file2.lastModified());
				}
			};
		}
		else
		{
			comparator = new Comparator<File>()
			{
				@Override
				public int compare(File file1, File file2)
				{
					return file1.getName().compareTo(file2.getName());
				}
			};
		}

		if (order == 1)
		{
			comparator = Collections.reverseOrder(comparator);
		}

		Arrays.sort(sortedFiles, comparator);
		return sortedFiles;
	}

	/**
	 * @param file - a file or directory; the nearest existing parent is measured if it doesn't exist
	 * @return bytes available to the application on the volume
	 */
	public static long GetAvailableSpaceSize(File file)
	{
		File target = file.getAbsoluteFile();
		while (target != null && target.exists() == false)
		{
			target = target.getParentFile();
		}

		if (target == null)
		{
			return 0;
		}

		StatFs statFs = new StatFs(target.getPath());
		return statFs.getAvailableBytes();
	}

	/**
	 * @param size - bytes
	 * @return size with unit, e.g. "512 B", "1.5 KB", "12.3 MB"
	 */
	public static String CalcuateStorageUnit(long size)
	{
		if (size < 1024)
		{
			return size + " B";
		}

		String[] units = new String[]{"KB", "MB", "GB", "TB"};
		double value = size / 1024.0;
		int unitIndex = 0;
		while (value >= 1024 && unitIndex < units.length - 1)
		{
			value /= 1024;
			unitIndex++;
		}

		return String.format(Locale.US, "%.1f %s", value, units[unitIndex]);
	}

	/**
	 * @param seconds
	 * @return "mm:ss", or "h:mm:ss" from one hour on
	 */
	public static String ConvertTimeString(int seconds)
	{
		int hour = seconds / 3600;
		int minute = (seconds % 3600) / 60;
		int second = seconds % 60;

		if (hour > 0)
		{
			return String.format(Locale.US, "%d:%02d:%02d", hour, minute, second);
		}
		return String.format(Locale.US, "%02d:%02d", minute, second);
	}

	/**
	 * @param milliSecond
	 * @return "mm:ss", or "h:mm:ss" from one hour on
	 */
	public static String ConvertTimeStringToMilliSecondTime(int milliSecond)
	{
		return ConvertTimeString(milliSecond / 1000);
	}

	/**
	 * @param number
	 * @return number with thousands separators, e.g. "1,234"
	 */
	public static String AddNumberComma(int number)
	{
		return String.format(Locale.US, "%,d", number);
	}

	/**
	 * @param email
	 * @return true if the text is an e-mail address
	 */
	public static boolean IssEmailFormat(String email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean IsMainThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * @param context
	 * @return class name of this package's launcher activity, null if there is none
	 */
	public static String getLauncherClassName(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(context.getPackageName());

		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		if (resolveInfoList != null && resolveInfoList.size() > 0)
		{
			return resolveInfoList.get(0).activityInfo.name;
		}
		return null;
	}

	/**
	 * Downloads and decodes an image. Must not run on the main thread.
	 * @param imageURL
	 * @return bitmap, null on error
	 */
	public static Bitmap GetBitmapFromURL(String imageURL)
	{
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try
		{
			connection = (HttpURLConnection) new URL(imageURL).openConnection();
			connection.setDoInput(true);
			connection.connect();

			inputStream = connection.getInputStream();
			return BitmapFactory.decodeStream(inputStream);
		}
		catch (Exception e)
		{
			Log.e(TAG, "GetBitmapFromURL() : " + e);
			return null;
		}
		finally
		{
			CloseQuietly(inputStream);
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * Unpacks a zip archive into a directory, keeping the archive's folders.
	 * @param zipFile
	 * @param destinationDirectory
	 * @param filter - entries whose name it refuses are skipped; null unpacks all
	 * @return true if every entry was written
	 */
	public static boolean UncompressZipFile(File zipFile, File destinationDirectory, FilenameFilter filter)
	{
		ZipInputStream zipInputStream = null;
		try
		{
			zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
			String destinationPath = destinationDirectory.getCanonicalPath() + File.separator;

			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null)
			{
				File target = new File(destinationDirectory, entry.getName());
				if (target.getCanonicalPath().startsWith(destinationPath) == false)
				{
					throw new IOException("Entry outside destination directory: " + entry.getName());
				}
				if (filter != null && filter.accept(target.getParentFile(), target.getName()) == false)
				{
					continue;
				}

				if (entry.isDirectory())
				{
					target.mkdirs();
				}
				else
				{
					target.getParentFile().mkdirs();
					WriteStream(zipInputStream, target);
				}
				zipInputStream.closeEntry();
			}
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			CloseQuietly(zipInputStream);
		}
	}

	/**
	 * Copies a raw resource to a file.
	 * @param context
	 * @param rawResourceID - R.raw id
	 * @param destinationPath
	 * @param onCopied - run after a successful copy; may be null
	 * @return true if copied
	 */
	public static boolean CopyFromRawFileToStorage(Context context, int rawResourceID, String destinationPath, Runnable onCopied)
	{
		InputStream inputStream = null;
		try
		{
			File destination = new File(destinationPath);
			destination.getParentFile().mkdirs();

			inputStream = context.getResources().openRawResource(rawResourceID);
			WriteStream(inputStream, destination);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			new File(destinationPath).delete();
			return false;
		}
		finally
		{
			CloseQuietly(inputStream);
		}

		if (onCopied != null)
		{
			onCopied.run();
		}
		return true;
	}

	/**
	 * Copies a database shipped in assets to its place, unless it is already there.
	 * @param context
	 * @param assetName - file name in assets
	 * @param destinationPath - database file path
	 * @return true if the database is in place
	 */
	public static boolean CopyDB(Context context, String assetName, String destinationPath)
	{
		File destination = new File(destinationPath);
		if (destination.exists())
		{
			return true;
		}

		InputStream inputStream = null;
		try
		{
			destination.getParentFile().mkdirs();

			inputStream = context.getAssets().open(assetName);
			WriteStream(inputStream, destination);
			return true;
		}
		catch (IOException e)
		{
			Log.e(TAG, "CopyDB() : " + e);
			destination.delete();
			return false;
		}
		finally
		{
			CloseQuietly(inputStream);
		}
	}

	private static void WriteStream(InputStream inputStream, File destination) throws IOException
	{
		OutputStream outputStream = new FileOutputStream(destination);
		try
		{
			byte[] buffer = new byte[SIZE_READ_BUFFER];
			int count;
			while ((count = inputStream.read(buffer)) != -1)
			{
				outputStream.write(buffer, 0, count);
			}
		}
		finally
		{
			outputStream.close();
		}
	}

	private static void CloseQuietly(InputStream inputStream)
	{
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
