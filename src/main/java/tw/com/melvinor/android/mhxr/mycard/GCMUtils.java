/*
 * Registers the device with Google Cloud Messaging on a background thread, saves the resulting id
 * with the app's version code in private shared preferences, and passes it to native code through
 * onDeviceToken with the flag true. registId needs Google Play services and starts a task only
 * while mRegistraionId is empty. getRegistrationId reads the saved id back and treats it as absent
 * when the stored version code differs from the current one.
 */
package tw.com.melvinor.android.mhxr.mycard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMUtils {
	protected Context context = null;
	
	public GCMUtils(Context context) {
		Log.d("GCMUtils", "GCMUtils create!");
		this.context = context;
	}
	
	private SharedPreferences getPreferences() {
		// The preference file is named after BootActivity's simple class name, so the same file is
		// opened whichever context is passed in.
		return context.getSharedPreferences(BootActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
	
	private void saveRegistrationId(String regId) {
		final SharedPreferences prefs = getPreferences();
		int appVersion = getAppVersion();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);	
		// commit writes synchronously; it is reached from doInBackground, so it runs off the main
		// thread.
		editor.commit();
	}
	
	private int getAppVersion()	{
		try	{
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// fall back to version 1
			return 1;
		}
	}
	
	public static boolean checkPlayServices(Context vContext)	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(vContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.d("GCMUtils", "GooglePlayService is not available");
			return false;
		}
		return true;
	}

	public String mRegistraionId = "";
	public AsyncTask<Void, Void, String> mRegistTask = null;
	public GoogleCloudMessaging mGCM;

	public String getRegistrationId() {
		SharedPreferences prefs = getPreferences();
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.equals(""))
			return "";

		// check version
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		if (registeredVersion != getAppVersion())
			return "";

		// return registration id
		return registrationId;
	}

	public void registId() {
		Log.d("GCMUtils", "registId()");
		if (!checkPlayServices(this.context))
			return;

		// check registration id is saved or not?
		getRegistrationId();
		if (mRegistraionId.equals("")) {
			final Context context = this.context;
			mRegistTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... arg0) {
					Log.d("GCMUtils", "GCM Registration Start");
					if(mGCM == null) 
						mGCM = GoogleCloudMessaging.getInstance(context);
					try	{
						// register blocks on the network; an IOException ends the task with
						// nothing saved or sent to native code.
						mRegistraionId = mGCM.register("YOUR_GCM_SENDER_ID");
					} catch (IOException e) {
						Log.d("GCMUtils", "GCM Registration Failed...");
						return null;
					}

					Log.d("GCMUtils", "GCM Registration Success ID=" + mRegistraionId);
					saveRegistrationId(mRegistraionId);
					onDeviceToken(mRegistraionId, true);
					return null;
				}

				@Override
				protected void onPostExecute(String msg) { mRegistTask = null; }
			}.execute(null, null, null);
		}
	}

	private native void onDeviceToken(String token, boolean gcm);
}
