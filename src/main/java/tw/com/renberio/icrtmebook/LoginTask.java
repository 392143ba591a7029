/*
 * Sends a GET login request in the background, parses the XML reply with LoginResponseParser on
 * the UI thread and reports the result through a LoginCallback. A network failure or an empty body
 * goes to onFailure with a localized message. A parsed error code of 0 goes to onLoginSuccess with
 * the user fields, and any other code, including -1 from a parse failure or a missing error
 * element, goes to onFailureCode. A spinner shown in onPreExecute stays up until onPostExecute or
 * onCancelled dismisses it, and execute takes the full request URL as its only parameter.
 */
package tw.com.renberio.icrtmebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ralvotra.icrt.test1.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 登入任務。
 */
public class LoginTask extends AsyncTask<String, Integer, String> {

    /**
     * 登入結果接收器。
     */
    public interface LoginCallback {
        void onLoginSuccess(String userId, String nickname, String phone, String email);

        /**
         * Receives a localized message when the request failed or the reply was empty.
         */
        void onFailure(String message);

        /**
         * Receives the server error code, or -1 when the reply could not be parsed or had no
         * numeric error element.
         */
        void onFailureCode(int code);
    }

    private Context context;
    private LoginCallback listener;
    private ProgressDialog progressDialog;

    // 0 =無錯誤。 1=URL無效。 2=其他網路錯誤。
    private int errorType = 0;

    /**
     * 建構方法。
     *
     * @param context  內容物
     * @param listener 接收器
     */
    public LoginTask(Context context, LoginCallback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 將輸入串流讀成字串。
     *
     * @param stream 輸入串流
     * @return 讀得的字串
     * @throws IOException 若讀取作業失敗，則擲回
     */
    private String readStream(InputStream stream) throws IOException {
        // Reads the whole body as UTF-8 in 1024-char chunks until read returns -1; the caller
        // closes the stream.
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        for (; ; ) {
            int readSize = reader.read(rawBuffer);
            if (-1 == readSize) {
                break;
            }
            buffer.append(rawBuffer, 0, readSize);
        }
        return buffer.toString();
    }

    @Override
    protected String doInBackground(String... params) {
        String urlText = params[0];

        String responseStr = null;

        HttpURLConnection conn = null;
        InputStream responseStream = null;
        try {
            URL url = new URL(urlText);
            conn = (HttpURLConnection) url.openConnection();
            // Ten seconds of read inactivity or 15 seconds spent connecting fails the request; the
            // timeout falls into the general catch as errorType 2.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // The status code is not checked here; for an HTTP error status getInputStream throws
            // an IOException, which becomes errorType 2.
            conn.getResponseCode();
            responseStream = conn.getInputStream();

            errorType = 0;
            responseStr = readStream(responseStream);
        } catch (MalformedURLException e) {
            errorType = 1;
            e.printStackTrace();
        } catch (Exception e) {
            errorType = 2;
            e.printStackTrace();
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
            if (null != responseStream) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    errorType = 2;
                    e.printStackTrace();
                }
            }
        }

        return responseStr;
    }

    @Override
    protected void onCancelled(String result) {
        progressDialog.dismiss();
    }

    @Override
    protected void onPostExecute(String s) {
        progressDialog.dismiss();

        // errorType 1 and 2 are not told apart here; both give the same connection-failure
        // message.
        if (0 != errorType || null == s || 0 == s.length()) {
            if (null != listener) {
                listener.onFailure(context.getString(R.string.msg_login_connection_fail));
            }
            return;
        }

        String userId = null, nickname = null, phone = null, email = null;
        int errorCode = -1;
        // Any parser setup or XML error is caught and treated as error code -1, so it reaches
        // onFailureCode rather than onFailure.
        try {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            LoginResponseParser responseParser = new LoginResponseParser();
            reader.setContentHandler(responseParser);
            reader.parse(new InputSource(new StringReader(s)));

            errorCode = responseParser.getErrorCode();
            responseParser.getDescription();
            userId = responseParser.getUserId();
            nickname = responseParser.getNickname();
            phone = responseParser.getPhone();
            email = responseParser.getEmail();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -1;
        }

        // Only an error element whose text is exactly 0 counts as success; userId and the other
        // fields may still be null if their elements were absent.
        if (0 == errorCode) {
            if (null != listener) {
                listener.onLoginSuccess(userId, nickname, phone, email);
            }
        } else {
            if (null != listener) {
                listener.onFailureCode(errorCode);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.msg_loginning));
        // Keeps back presses from closing the spinner while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.show();
    }
}
