/*
 * Runs a file deletion on an AsyncTask worker thread and reports the result to a listener on the
 * main thread.
 */
package com.syvavio.marshmello_wallpaper_songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() in the background and tells the listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteListener {
		void onDeleted(boolean success);
	}

	private final FileDeleteListener listener;

	public FileDeleter(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override // AsyncTask
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. delete() returns false when the file is missing.
		return new File(paths[0]).delete();
	}

	@Override // AsyncTask
	protected void onPostExecute(Boolean success) {
		// The listener must not be null.
		listener.onDeleted(success);
	}
}
