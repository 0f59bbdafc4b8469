/*
 * Downloads a PDF from a URL on a new background thread into a "temp" folder under the app's files
 * directory. It reports to a DownloadListener on the UI thread. resolveFile returns at once. Zero
 * or more onProgressUpdate calls may follow, and then exactly one of onDownloadComplete or
 * onDownloadFailed. Every callback is posted by casting the context to Activity, so the context
 * must be an Activity.
 */
package xyz.sytadex.ezypdf;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OnlinePdfLoader {

    private static final int BUFFER_SIZE = 4096;
    private final Context context;
    private final DownloadListener listener;

    public OnlinePdfLoader(Context context, DownloadListener listener) {
        this.listener = listener;
        this.context = context;
    }

    public void resolveFile(String pdfLink) {
        new Thread(new Runnable() {
            public void run() {
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    URL url = new URL(pdfLink);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // Returns -1 when the server sends no length, which turns off progress
                    // reporting below.
                    int fileLength = connection.getContentLength();
                    inputStream = connection.getInputStream();

                    // A later download whose URL ends in the same name overwrites the earlier
                    // file, because FileOutputStream truncates it.
                    String fileName = getFileName(url);

                    File fileDir = new File(context.getFilesDir(), "temp");
                    if (!fileDir.exists())
                        fileDir.mkdirs();
                    final File file = new File(fileDir, fileName);
                    outputStream = new FileOutputStream(file);

                    byte[] buffer = new byte[BUFFER_SIZE]; // Adjust the buffer size as needed
                    int bytesRead;
                    long totalBytesRead = 0;

                    // read returns -1 only at end of stream; each chunk is written before the next
                    // read.
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        // Calculate and report the progress (if file size is known)
                        if (fileLength > 0) {
                            // totalBytesRead is a long, so the multiplication by 100 cannot
                            // overflow for large files. For example, 2048 bytes of 8192 gives 25.
                            // One update is posted per chunk, so the same percentage can repeat.
                            final int progress = (int) ((totalBytesRead * 100) / fileLength);

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressUpdate(progress);
                                }
                            });
                        }
                    }

                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The absolute path is passed so the listener can open the saved file
                            // directly.
                            listener.onDownloadComplete(file.getAbsolutePath());
                        }
                    });

                } catch (final Exception e) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure in connecting, reading or writing lands here, and the
                            // listener receives the exception's message, which may be null.
                            listener.onDownloadFailed(e.getMessage());
                        }
                    });
                } finally {
                    // Both streams are closed whether the download succeeded or failed. Close
                    // errors are only printed, because a result has already been posted by this
                    // point.
                    try {

                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private String getFileName(URL url) {
        String path = url.toString();
        int slashIndex = path.lastIndexOf('/');
        return path.substring(slashIndex + 1);
    }

    public interface DownloadListener {
        void onProgressUpdate(int progress);

        void onDownloadFailed(String error);

        void onDownloadComplete(String filePath);
    }
}
