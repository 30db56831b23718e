package velrono.pz.com.xfmoney.utils;

import android.content.Context;

import velrono.pz.com.xfmoney.net.SessionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * multipart/form-data POST with the session cookie: connectForMultipart, the parts,
 * finishMultipart, then getResponse.
 */
public class HttpClient {
    private static final String CRLF = "\r\n";
    private final String mBoundary = "----XFMoney" + System.currentTimeMillis();
    private Context mContext;
    private String mUrl;
    private HttpURLConnection mConnection;
    private OutputStream mOutput;

    public HttpClient(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public void connectForMultipart() throws IOException {
        mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        mConnection.setUseCaches(false);
        mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
        mConnection.setRequestProperty("Cookie", SessionHandler.getCookie(mContext));
        mOutput = mConnection.getOutputStream();
    }

    public void addFormPart(String name, String value) throws IOException {
        write("--" + mBoundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\""
                + CRLF + CRLF + value + CRLF);
    }

    public void addImagePart(String name, String fileName, byte[] data, String type) throws IOException {
        write("--" + mBoundary + CRLF + "Content-Disposition: form-data; name=\"" + name
                + "\"; filename=\"" + fileName + "\"" + CRLF + "Content-Type: " + type + CRLF + CRLF);
        mOutput.write(data);
        write(CRLF);
    }

    public void finishMultipart() throws IOException {
        write("--" + mBoundary + "--" + CRLF);
        mOutput.close();
    }

    /**
     * The body as UTF-8; a non-2xx status throws.
     */
    public String getResponse() throws IOException {
        try {
            int code = mConnection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP status " + code);
            }
            InputStream in = mConnection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            mConnection.disconnect();
        }
    }

    private void write(String s) throws IOException {
        mOutput.write(s.getBytes("UTF-8"));
    }
}
