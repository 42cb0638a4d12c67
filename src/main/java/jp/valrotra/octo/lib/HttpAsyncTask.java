/*
 * Downloads one URL to a file on a background thread and reports the outcome once on the main
 * thread. doInBackground streams the body through a pooled buffer into a ".part" file and renames
 * it onto the target only after the whole body is written; statusCode and errorMessage record why
 * it failed. onPostExecute turns the Boolean result and those two fields into a single onSuccess
 * or onFailure call.
 */
package jp.valrotra.octo.lib;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * URLの中身をファイルに保存するタスク
 */
public class HttpAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Static, so every task borrows from the same pool; each borrow is returned in the finally
     * block.
     */
    private static final BufferPool bufferPool = new BufferPool(8192);

    private final URL url;
    private final String filePath;
    private final boolean overWrite;
    private final IHttpCallback callback;

    /**
     * Stays -1 unless the server answered 400 or above, which is how IO errors reach onFailure
     * with -1.
     */
    private int statusCode = -1;
    private String errorMessage;

    HttpAsyncTask(URL url, String filePath, boolean overWrite, IHttpCallback callback) {
        this.url = url;
        this.filePath = filePath;
        this.overWrite = overWrite;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File file = new File(filePath);
        // An existing file counts as success without any request, so the callback still gets
        // onSuccess with filePath.
        if (file.exists() && !overWrite) {
            return true;
        }
        // The body goes to a side file first, so a failure leaves nothing under filePath.
        File part = new File(filePath + ".part");
        HttpURLConnection connection = null;
        ByteBuffer buffer = bufferPool.Borrow();
        try {
            connection = (HttpURLConnection) url.openConnection();
            int code = connection.getResponseCode();
            // Only 400 and above is a failure; every lower code has its body saved.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                statusCode = code;
                errorMessage = "HTTP " + code;
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 ReadableByteChannel input = Channels.newChannel(in);
                 FileChannel output = new FileOutputStream(part).getChannel()) {
                // read() fills the buffer, flip() turns it for writing, the inner loop repeats
                // because a channel write may take only part of it, and clear() readies it for the
                // next read.
                buffer.clear();
                while (input.read(buffer) != -1) {
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        output.write(buffer);
                    }
                    buffer.clear();
                }
            }
            // Runs after the try-with-resources block, so the output channel is closed before the
            // rename.
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part + " to " + file);
            }
            return true;
        } catch (IOException e) {
            errorMessage = e.toString();
            return false;
        } finally {
            // After a successful rename the ".part" file no longer exists, so this only removes
            // leftovers from a failed download.
            part.delete();
            bufferPool.Return(buffer);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        // A null callback still lets the download happen; the result is only dropped.
        if (callback == null) {
            return;
        }
        if (saved) {
            callback.onSuccess(filePath);
        } else {
            callback.onFailure(statusCode, errorMessage);
        }
    }
}
