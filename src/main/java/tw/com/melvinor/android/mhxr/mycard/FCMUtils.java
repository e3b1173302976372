/*
 * Fetches a Firebase instance token on a background thread and passes it to native code through
 * onDeviceToken with the flag false. registId returns at once unless Google Play services report
 * success, and starts a task only while mRegistraionId is empty. mRegistTask holds the running
 * task until onPostExecute clears it on the main thread.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

public class FCMUtils {
	protected Context context = null;
	
	public FCMUtils(Context context) {
		Log.d("FCMUtils", "FCMUtils create!");
		this.context = context;
	}
	
	public static boolean checkPlayServices(Context vContext) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(vContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.d("FCMUtils", "GooglePlayService is not available");
			return false;
		}
		return true;
	}

	public String mRegistraionId = "";
	public AsyncTask<Void, Void, String> mRegistTask = null;

	public void registId() {
		Log.d("FCMUtils", "registId()");

		if (!checkPlayServices(context)) return;

		// check registration id is saved or not?
		if (mRegistraionId.equals("")) {
			mRegistTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					Log.d("FCMUtils", "FCM Registration Start");
					try {
						// The field is written from the background thread; if getToken throws, it
						// keeps its old value and native code is not called.
						mRegistraionId = FirebaseInstanceId.getInstance().getToken();
					} catch (Exception ex) {
						Log.d("FCMUtils", "FCM Registration Failed...");
						return null;
					}

					Log.d("FCMUtils", "FCM Registration Success ID=" + mRegistraionId);
					onDeviceToken(mRegistraionId, false);
					return null;
				}

				@Override
				protected void onPostExecute(String msg) { mRegistTask = null; }
			}.execute(null, null, null);
		}
	}

	private native void onDeviceToken(String token, boolean gcm);
}
