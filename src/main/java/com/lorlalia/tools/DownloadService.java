package com.lorlalia.tools;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the "url" extra to the "filePath" extra and reports the progress, from 0 to per, to the
 * "receiver" extra under the result code UPDATE_PROGRESS. per is sent once the file is complete.
 */
public class DownloadService extends IntentService
{
    private static final String TAG = "DownloadService";

    public static final int UPDATE_PROGRESS = 8344;

    /** Progress value of a finished download */
    public static final int per = 100;

    public DownloadService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String urlToDownload = intent.getStringExtra("url");
        String filePath = intent.getStringExtra("filePath");
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");

        try
        {
            URLConnection connection = new URL(urlToDownload).openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(filePath);

            byte[] data = new byte[4096];
            long total = 0;
            int lastProgress = -1;
            int count;
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);
                total += count;
                // per is kept for the end, when the file is complete
                int progress = fileLength > 0 ? (int) Math.min(per - 1, total * per / fileLength) : 0;
                if (progress != lastProgress)
                {
                    lastProgress = progress;
                    sendProgress(receiver, progress);
                }
            }

            output.flush();
            output.close();
            input.close();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Download of " + urlToDownload + " failed", e);
            return;
        }

        sendProgress(receiver, per);
    }

    private void sendProgress(ResultReceiver receiver, int progress)
    {
        Bundle resultData = new Bundle();
        resultData.putInt("progress", progress);
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
