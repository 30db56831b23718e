/*
 * Sends text fields and an optional file as one multipart request on a background thread. It then
 * reports either the response text or a failure to a listener on the main thread. The caller
 * builds the task, calls setFileParam if a file is wanted, and then executes it. doInBackground
 * streams the parts through HttpClient, and onPostExecute chooses the callback.
 */
package velrono.pz.com.xfmoney.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AsyncUploadTask extends AsyncTask {
	private String url;
	private HashMap<String, String> textParams;

	private String fileParamName;
	private String fileName;
	private byte[] fileData;
	private String fileType;
	private AsyncUploadListener listener;
	private Context mContext;

	public AsyncUploadTask(Context context, String url,
			HashMap<String, String> textParams, AsyncUploadListener listener) {
		super();
		this.url = url;
		this.textParams = textParams;
		this.listener = listener;
		mContext = context;
	}

	public void setFileParam(String name, String fileName, byte[] fileData,
			String fileType) {
		fileParamName = name;
		this.fileName = fileName;
		this.fileData = fileData;
		this.fileType = fileType;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String result = null;

		// Any exception leaves result null, which onPostExecute turns into uploadFailed. Parts are
		// written in this order: the text fields in HashMap iteration order, then the file.
		try {
			HttpClient client = new HttpClient(mContext, url);
			client.connectForMultipart();
			if (textParams != null) {
				ArrayList<String> keys = new ArrayList<String>(
						textParams.keySet());
				for (int i = 0; i < keys.size(); i++) {
					String key = keys.get(i);
					client.addFormPart(key, textParams.get(key));
				}
			}
			// The file part is skipped when setFileParam was never called or was given an empty
			// name.
			if (!TextUtils.isEmpty(fileParamName)) {
				client.addImagePart(fileParamName, fileName, fileData, fileType);
			}
			client.finishMultipart();
			result = client.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			if (result != null) {
				listener.uploadSuccess((String) result);
			} else {
				listener.uploadFailed();
			}
		}
	}

	public interface AsyncUploadListener {
		public void uploadFailed();

		public void uploadSuccess(String s);
	}

}
