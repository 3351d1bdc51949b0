/*
 * Streams one HTTP response into a local file per queued intent on the IntentService worker
 * thread. onHandleIntent rejects an existing target unless OVERWRITE is set, then checks the
 * status code and content type. It copies the body while polling the cancelled flag that onDestroy
 * sets. Every outcome goes out through intent, broadcast or broadcastError, so receivers always
 * get the request's extras back.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED as local broadcasts, each carrying the extras of the request.
 */
public class FileDownloader extends IntentService
{
	// Set when the service is stopped; the running download polls it
	private volatile boolean cancelled;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TO_PATH"));
		
		// This is the only rejection sent without a DOWNLOADING broadcast first.
		if (target.exists() && !intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.OVERWRITE", false))
		{
			broadcastError(intent, "File already exists: " + target.getPath());
			return;
		}
		
		broadcast(intent, "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.DOWNLOADING");
		
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			
			int code = connection.getResponseCode();
			// Only 2xx codes are accepted; the target file has not been opened yet, so an early
			// return here leaves it untouched.
			if (code < 200 || code > 299)
			{
				broadcastError(intent, "HTTP " + code + " for " + fromUri);
				return;
			}
			
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are cut off and the type is lowercased: text/html; charset=UTF-8 is
			// compared as text/html. Entries in the list must be lowercase to match.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
			{
				broadcastError(intent, "Unacceptable content type " + type + " for " + fromUri);
				return;
			}
			
			// getContentLength returns -1 when the length is unknown, and then no PROGRESS
			// broadcast is sent.
			long total = connection.getContentLength();
			long progress = 0;
			long percent = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[8192];
				// cancelled is tested before each read, so no data is read after a cancel.
				for (int count; !cancelled && (count = in.read(buffer)) > 0; )
				{
					out.write(buffer, 0, count);
					progress += count;
					
					// At most one progress broadcast a percent
					if (total > 0 && progress * 100 / total > percent)
					{
						// Example: with total 200000, the first 8192 bytes give 819200 / 200000 =
						// 4, so percent becomes 4 and one broadcast goes out; percents skipped
						// between chunks are never sent.
						percent = progress * 100 / total;
						Intent progressIntent = intent(intent, "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.PROGRESS");
						progressIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.PROGRESS_BYTES", progress);
						progressIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
					}
				}
			}
			
			if (cancelled)
			{
				// The partial file is removed before CANCELLED is reported.
				target.delete();
				broadcast(intent, "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.CANCELLED");
			}
			else
			{
				broadcast(intent, "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.DOWNLOADED");
			}
		}
		catch (IOException e)
		{
			// The target file is deleted, and the error text is the exception's toString().
			target.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns after the response code or
				// content type check.
				connection.disconnect();
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// onDestroy runs on the main thread while a download may still be running on the worker.
		cancelled = true;
		super.onDestroy();
	}
	
	// A broadcast of action with the request's extras
	private static Intent intent(Intent request, String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}
	
	private void broadcast(Intent request, String action)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent(request, action));
	}
	
	private void broadcastError(Intent request, String message)
	{
		Intent intent = intent(request, "com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.FileDownloader.broadcast.ERROR");
		intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
