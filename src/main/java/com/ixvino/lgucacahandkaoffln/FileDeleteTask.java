package com.ixvino.lgucacahandkaoffln;

import android.os.AsyncTask;

/**
 * Deletes the given path off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleteComplete(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    return new java.io.File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    callback.onDeleteComplete(success);
  }
}
