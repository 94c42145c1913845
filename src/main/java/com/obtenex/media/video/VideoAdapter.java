/*
 * Prepares a picked video for sending to a chat. On API 18 and above it re-encodes the file into
 * the app folder on a background task while a dialog shows percent progress; on older devices it
 * copies the file unchanged. In both paths the chat interface's size check decides whether the
 * media helper sends the result or a large-file toast appears. The background task reads the
 * source, destination and chat id from fields, so a later call replaces what a still-running task
 * will use.
 */
package com.obtenex.media.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obtenex.R;
import com.obtenex.chat.IChat;
import com.obtenex.media.MediaHelper;
import com.obtenex.utilities.AppFolders;
import com.obtenex.utilities.UILog;
import com.obtenex.utilities.Utilities;

public class VideoAdapter
{
    private static final String TAG = VideoAdapter.class.getSimpleName();

    private Context context;
    private String sourcePath, destPath;
    private ResampleTask resampleTask;
    private Dialog progressDialog;
    private TextView progressView;
    private ProgressBar progressBar;
    private int chatId;
    private IChat chatInterface;

    public VideoAdapter(Context context, IChat chatInterface)
    {
        this.context = context;
        this.chatInterface = chatInterface;
    }

    /**
     * Fields are set before the existence check, so a missing file still overwrites them; it then
     * just logs and returns.
     */
    public void prepareSendVideo(String sourcePath, int chatId)
    {
        this.sourcePath = sourcePath;
        this.chatId = chatId;

        if (!Utilities.fileExists(sourcePath))
        {
            UILog.i(TAG, "No video file found at path: " + sourcePath);
            return;
        }

        String fileName = Utilities.generateName(".mp4", chatId);
        destPath = AppFolders.getInstance().ACC_FOLDER + fileName;

        // JELLY_BEAN_MR2 is API 18, the level from which re-encoding is attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            String progressTitle = context.getResources().getString(R.string.chat_video_compress_progress);
            showProgressDialog(progressTitle);

            // cancel(false) does not interrupt the running conversion, but a cancelled AsyncTask
            // gets onCancelled instead of onPostExecute, so the older task never sends.
            if (resampleTask != null && resampleTask.getStatus() != AsyncTask.Status.FINISHED)
                resampleTask.cancel(false);

            resampleTask = new ResampleTask();
            resampleTask.execute(sourcePath, destPath);

        } else
        {
            UILog.i(TAG, "Api<18, try to send video as it is");

            // The size limit is checked on the original file here; if the copy fails nothing is
            // sent and no message is shown.
            int size = chatInterface.getChatFileSize(sourcePath);
            if (chatInterface.canSendChatFile(size))
            {
                if (Utilities.copyFile(sourcePath, destPath))
                    MediaHelper.getInstance().sendVideo(destPath, chatId);

            } else
                Toast.makeText(context, R.string.core_cannot_upload_large_file, Toast.LENGTH_LONG).show();
        }
    }

    private void showProgressDialog(String title)
    {
        // Each call builds a fresh dialog and rebinds the progress views, and a max of 100 lets a
        // percent be set directly.
        progressDialog = new Dialog(context, R.style.AlertDialog_MainTheme);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null, false);
        progressDialog.setContentView(view);

        TextView titleView = view.findViewById(R.id.progress_title_view);
        progressView = view.findViewById(R.id.progress_value_view);
        progressBar = view.findViewById(R.id.progressbar_view);
        progressBar.setMax(100);

        titleView.setText(title);

        // The user cannot close the dialog; only dismissProgressDialog does.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void updateProgress(int percent)
    {
        // For example, 42 becomes "42%" and fills the bar to 42 of 100.
        progressView.setText(String.format("%d%%", percent));
        progressBar.setProgress(percent);
    }

    /**
     * The execute arguments are ignored; the conversion uses the outer fields.
     */
    private class ResampleTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                VideoResampler resampler = VideoResampler.getInstance();
                // Progress arrives on the worker thread, so each update is posted to the UI
                // thread, which needs context to be an Activity.
                return resampler.convertVideo(sourcePath, destPath, new VideoResampler.Callback()
                {
                    @Override
                    public void onCompressionProgress(final int percent)
                    {
                        ((Activity) context).runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A queued update may run after the dialog was dismissed, so it is
                                // dropped then.
                                if (progressDialog != null && progressDialog.isShowing())
                                    updateProgress(percent);
                            }
                        });
                    }
                });

            } catch (Exception e)
            {
                UILog.d(TAG, "on compress progress: " + e);
                dismissProgressDialog();
                // Returning false makes onPostExecute skip the size check and sending.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                // The limit is checked on the compressed output, not the source.
                int size = chatInterface.getChatFileSize(destPath);
                if (chatInterface.canSendChatFile(size))
                    MediaHelper.getInstance().sendVideo(destPath, chatId);
                else
                    Toast.makeText(context, R.string.core_cannot_upload_large_file, Toast.LENGTH_LONG).show();
            }
            // The dialog closes whether the video was sent, rejected for size, or conversion
            // failed.
            dismissProgressDialog();
        }

    }
}
