package com.lorlalia.tools;

import android.os.AsyncTask;

/**
 * An AsyncTask whose execute runs on the thread pool, so tasks run side by side instead of one
 * after another (a long picture download does not hold back the navigation update).
 */
public abstract class AsyncTaskEx<Params, Progress, Result>
{
    private final AsyncTask<Params, Progress, Result> mTask = new AsyncTask<Params, Progress, Result>()
    {
        @Override
        protected Result doInBackground(Params... params)
        {
            return AsyncTaskEx.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result)
        {
            AsyncTaskEx.this.onPostExecute(result);
        }
    };

    protected abstract Result doInBackground(Params... params);

    /** No task of the app publishes progress; its tasks override this all the same. */
    protected void onProgressUpdate(Progress... values)
    {
    }

    protected void onPostExecute(Result result)
    {
    }

    @SafeVarargs
    public final AsyncTaskEx<Params, Progress, Result> execute(Params... params)
    {
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning)
    {
        return mTask.cancel(mayInterruptIfRunning);
    }
}
