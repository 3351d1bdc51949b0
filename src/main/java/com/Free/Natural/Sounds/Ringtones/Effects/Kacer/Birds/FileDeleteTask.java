/*
 * Deletes one file on an AsyncTask background thread and passes File.delete's result to the
 * callback in onPostExecute, which runs on the main thread.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface Callback
	{
		void onFinished(boolean success);
	}
	
	private final Callback callback;
	
	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used.
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onFinished(success);
	}
}
