/*
 * Receives result callbacks from DownloadService and turns progress updates into Handler messages:
 * arg1 carries the progress value, and arg2 becomes 1 on the message that reports completion.
 * Other result codes are ignored.
 */
package com.lorlalia.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

public class DownloadReceiver extends ResultReceiver
{
    private static final String TAG = "DownloadReceiver";

    private Handler mHandler = null;

    public boolean downloadFinished = false;

    public DownloadReceiver(Handler handler)
    {
        super(handler);
        mHandler = handler;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        super.onReceiveResult(resultCode, resultData);
        if (resultCode == DownloadService.UPDATE_PROGRESS)
        {
            Message msg = new Message();
            int progress = resultData.getInt("progress");
            msg.arg1 = progress;
            msg.arg2 = 0;
            Log.v(TAG, progress + "/" + DownloadService.per);
            // Completion means progress equals DownloadService.per; the flag lets arg2 be 1 only
            // once, even if that value is reported again.
            if (progress == DownloadService.per && !downloadFinished)
            {
                downloadFinished = true;
                Log.v(TAG, "################################## Download done.");

                msg.arg2 = 1;
            }

            mHandler.sendMessage(msg);
        }
    }
}
