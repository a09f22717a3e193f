package com.mivorio.dev341420.app698346;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread; the listener hears on the main thread whether all are gone. */
class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
	interface Listener {
		void onFinished(boolean allDeleted);
	}

	private final Listener listener;

	DeleteFilesTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean allDeleted = true;
		for (String path : paths) {
			File file = new File(path);
			allDeleted &= !file.exists() || file.delete();
		}
		return allDeleted;
	}

	@Override
	protected void onPostExecute(Boolean allDeleted) {
		if (listener != null) {
			listener.onFinished(allDeleted);
		}
	}
}
