/*
 * Downloads one URL to a local path on a background thread, copying the body in 1 KB chunks. The
 * callback runs on the main thread only when the result code is 0. For any other code, the file at
 * the save path is deleted.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import tw.com.ralvotra.utility.FileUtils;

/*
 * Downloads one file (a cover image, a member photo): execute(url, localPath).
 * Result codes of doInBackground:
 * 0 downloaded, 2 malformed URL, 3 unexpected response, 4 error.
 */
public class DownloadTask2 extends AsyncTask<String, Integer, Integer> {

	public interface DownloadCallback {
		void onDownloadComplete();
	}

	private DownloadCallback callback;

	/**
	 * The context is accepted but not kept.
	 */
	public DownloadTask2(Context context, DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(String... strings) {
		// Arguments are positional: the URL first, then the save path.
		String fileURL = strings[0];
		String savePath = strings[1];
		int result = 0;

		HttpURLConnection connection = null;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;

		try {
			URL url = new URL(fileURL);
			connection = (HttpURLConnection)url.openConnection();

			// Timeouts are in milliseconds: 10 s to read and 15 s to connect.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

			// Only 200 counts as success; any other response code gives 3 and writes nothing.
			if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
				inputStream = connection.getInputStream();
				outputStream = new FileOutputStream(savePath);
				byte[] buffer = new byte[1024];
				int byteCount;
				while ((byteCount = inputStream.read(buffer)) != -1)
					outputStream.write(buffer, 0, byteCount);
				outputStream.flush();
			} else {
				result = 3;
			}
		} catch (MalformedURLException e) {
			result = 2;
			e.printStackTrace();
		} catch (Exception e) {
			result = 4;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
			// If closing a stream fails, the result becomes 4 even after a complete copy.
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				result = 4;
				e.printStackTrace();
			}
		}

		// a partly written file is no image
		if (result != 0)
			FileUtils.deleteFile(savePath);

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Failures give the caller no callback.
		if (result != 0)
			return;

		if (this.callback != null) {
			this.callback.onDownloadComplete();
		}
	}
}
