/*
 * Fetches a URL's body with a GET on a background thread and hands the text to a FetchCallback on
 * the UI thread. doInBackground stores the body in the result field and returns a status code.
 * onPostExecute calls onFetched only when that code is 0, so failures produce no callback at all.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Result codes of doInBackground:
 * 0 fetched, 2 malformed URL, 3 unexpected response, 4 error.
 */
public class TextFetchTask extends AsyncTask<String, Integer, Integer> {
	
	/**
	 * Body text of a successful fetch. It is distinct from the integer result local in
	 * doInBackground, which shadows it, so the field is reached as this.result.
	 */
	private String result = null;
    private FetchCallback callback;
	
	public interface FetchCallback {
		void onFetched(String result);
	}
	
	public TextFetchTask(Context context, FetchCallback taskCallback) {
        this.callback = taskCallback;
	}

	private String readStream(InputStream stream) throws IOException {
		int n = 0;
		char[] buffer = new char[1024];
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		StringBuilder out = new StringBuilder();
		while (-1 != (n = reader.read(buffer))) out.append(buffer, 0, n);
		return out.toString();
	}
	
	@Override
	protected Integer doInBackground(String... strings) {
		String url = strings[0];
		int result = 0;
		
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		
		try {
			URL surl = new URL(url);
			connection = (HttpURLConnection)surl.openConnection();
			
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			
			int responseCode = connection.getResponseCode();
			// Only status 200 reads the body; any other status, including other 2xx codes, returns
			// 3 without touching the stream.
			if (HttpURLConnection.HTTP_OK == responseCode) {
				inputStream = connection.getInputStream();
				this.result = readStream(inputStream);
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
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				// A failed close turns an already successful fetch into code 4, so onFetched is
				// skipped.
				result = 4;
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Nothing so far
	}
	
	@Override
	protected void onCancelled(Integer result) {
		// Nothing so far
	}
	
	@Override
	protected void onPreExecute() {
		
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		
		if (result != 0)
			return;
		
		if (this.callback != null) {
			this.callback.onFetched(this.result);
		}
	}
}
