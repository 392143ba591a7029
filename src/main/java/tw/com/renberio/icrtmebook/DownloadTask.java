/*
 * Downloads a file over HTTP on a background thread, resuming from the size of any partial file
 * already at the save path, then unzips it into a sibling directory and passes the archive to
 * FileUtils.deleteFile. doInBackground takes the URL and save path and returns one of the numeric
 * result codes listed below, publishing percentages that onProgressUpdate shows on the UI thread.
 * onPostExecute turns the code into an alert and a listener call, while onCancelled reports
 * cancellation without a dialog. setProgressBar lets callers swap the bar while the task runs.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.ralvotra.icrt.test1.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import tw.com.ralvotra.utility.FileUtils;

/*
 * Result codes of doInBackground:
 * 0 downloaded and unzipped, 1 stopped before completion, 2 malformed URL,
 * 3 connection failed, 4 URL not found, 5 download error, 6 unzip failed.
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {

	/**
	 * AsyncTask runs the methods that call these on the UI thread; onDownloadSucceeded fires only
	 * for code 0, and onDownloadFailed fires after the alert is shown.
	 */
	public interface DownloadListener {
		void onDownloadSucceeded(DownloadTask task);

		void onDownloadFailed(DownloadTask task);

		void onDownloadCancelled(DownloadTask task);
	}


	private Context context;
	private String targetPath;
	private ProgressBar progressBar;
	private DownloadListener listener;

	public DownloadTask(Context context, String targetPath, ProgressBar progressBar, DownloadListener listener) {
		this.context = context;
		this.targetPath = targetPath;
		this.progressBar = progressBar;
		this.listener = listener;
	}

	@Override
	protected Integer doInBackground(String... strings) {
		// Fewer than two arguments throw before the try block, so that case gets no result code.
		String fileURL = strings[0];
		String savePath = strings[1];

		// File.length returns 0 for a missing file, so the header becomes "bytes=0-" and the whole
		// file is requested.
		long downloadedLength = new File(savePath).length();

		boolean finished = true;
		// Starting at 1 means a cancelled loop, which skips the unzip branch, returns 1.
		int r = 1;

		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try {
			URL url = new URL(fileURL);
			connection = (HttpURLConnection)url.openConnection();

			/*
			 * If the destination file exists, resume downloading from the last
			 * size of the file being retrieved.
			 */
			String headerProperty = "bytes=" + String.valueOf(downloadedLength) + "-";
			connection.setRequestProperty("Range", headerProperty);

			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();

			int responseCode = connection.getResponseCode();

			if (HttpURLConnection.HTTP_OK == responseCode || HttpURLConnection.HTTP_PARTIAL == responseCode) {
				inputStream = connection.getInputStream();
				BufferedInputStream bis = new BufferedInputStream( inputStream );
				// A 200 reply means the server ignored Range and sent the whole file, so the count
				// resets and the file is overwritten; a 206 reply is appended.
				boolean resumed = HttpURLConnection.HTTP_PARTIAL == responseCode;
				if (!resumed)
					downloadedLength = 0;
				FileOutputStream fos = new FileOutputStream( savePath, resumed );

				byte[] buffer = new byte[1024];
				int byteCount = 0;

				long contentLength = connection.getContentLength();

				while ((byteCount = bis.read(buffer)) != -1 ) {
					downloadedLength += byteCount;
					// For a 200 reply with a content length of 2000, the percentage after 500
					// bytes is 500*100/2000 = 25.
					publishProgress((int) (((downloadedLength * 100) / contentLength)));

					// The check runs after a read but before the write, so the chunk just read is
					// dropped, and the partial file stays on disk because deletion happens only
					// when finished.
					if (isCancelled()) {
						finished = false;
						break;
					}

					fos.write(buffer, 0, byteCount);
				}
				fos.flush();
				fos.close();
				bis.close();

				if (finished) {
					// The archive is deleted whether or not unzipping succeeds, so after code 6
					// the next attempt downloads from zero.
					if (unzip(savePath)) {
						r = 0;
						FileUtils.deleteFile(savePath);
					} else {
						r = 6;
						FileUtils.deleteFile(savePath);
					}
				}
			} else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
				r = 4;
			} else {
				r = 3;
			}
		} catch (MalformedURLException e) {
			r = 2;
			e.printStackTrace();
		} catch (Exception e) {
			r = 5;
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
			// A failure when closing the stream overrides any earlier code with 5, even after a
			// successful unzip.
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				r = 5;
			}
		}

		return r;
	}

	public String getTargetPath() {
		return this.targetPath;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setProgress(values[0]);
			}
		}
	}

	@Override
	protected void onCancelled(Integer result) {
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);
		if (listener != null) {
			listener.onDownloadCancelled(this);
		}
	}

	@Override
	protected void onPreExecute() {
		if (progressBar == null)
			return;
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		progressBar.setProgress(0);
		progressBar.setMax(100);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressBar != null)
			progressBar.setVisibility(View.INVISIBLE);

		String message = null;

		// Codes 2 and 5 fall through to the generic download-failure message; 0 and 1 leave
		// message null.
		if (3 == result) {
			message = context.getString(R.string.msg_fail_to_connect);
		} else if (4 == result) {
			message = context.getString(R.string.msg_download_url_not_found);
		} else if (6 == result) {
			message = context.getString(R.string.msg_fail_to_unzip_content_file);
		} else if ((0 != result) && (1 != result)) {
			message = context.getString(R.string.msg_fail_to_download_content_file);
		}

		if (message != null) {
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.app_name))
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismiss dialog
							dialog.dismiss();
						}
					} ).show();

			if (listener != null) {
				listener.onDownloadFailed(this);
			}
		} else if (result == 0) {
			if (listener != null) {
				listener.onDownloadSucceeded(this);
			}
		}
	}

	public boolean unzip(String path) {

		if (!FileUtils.fileExists(path))
			return false;

		// The target is the archive's parent path plus its base name, with a trailing slash so
		// later entry names can be appended directly.
		String targetPath = String.format("%s/%s/", FileUtils.parentPath(path), FileUtils.baseName(path));
		if (!FileUtils.pathExists(targetPath) &&
				(!new File(targetPath).mkdirs()))
			return false;

		ZipInputStream zis = null;

		try {
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
			ZipEntry zipEntry = null;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String filename = zipEntry.getName();

				// skip entries that resolve outside the target directory
				if (!(new File(targetPath, filename)).getCanonicalPath().startsWith(targetPath)) {
					continue;
				}

				byte[] buffer = new byte[4096];
				int bytes_read;
				String file_path = targetPath + filename;
				if (zipEntry.isDirectory()) {
					new File(file_path).mkdirs();
					continue;
				}
				// Parent directories are created here because a file entry may come before, or
				// without, its directory entry.
				new File(file_path).getParentFile().mkdirs();
				BufferedOutputStream bufferedOutputStream =
						new BufferedOutputStream(new FileOutputStream(file_path), buffer.length);

				while (true) {
					// Returns -1 at the end of the current entry, not of the whole archive.
					bytes_read = zis.read(buffer, 0, 4096);
					if (bytes_read == -1) break;
					bufferedOutputStream.write(buffer, 0, bytes_read);
				}

				bufferedOutputStream.flush();
				bufferedOutputStream.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Files extracted before the failure remain in the target directory.
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}
}
