package philosophy.quotes.dubapps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells on the UI thread whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(final DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success)
	{
		callback.onComplete(success);
	}
}
