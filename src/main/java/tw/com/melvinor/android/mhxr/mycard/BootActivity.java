package tw.com.melvinor.android.mhxr.mycard;

import android.content.Intent;

public class BootActivity extends MTFPActivity{
	
	static {
		// Both libraries load when the class is first used, before any native call; MHS loads
		// first, ahead of the boot library.
		System.loadLibrary("MHS");
		System.loadLibrary("AndroidMHSBootMyCard");
	}

	public BootActivity() {
		super ( "libMHS.so" );
		setClientFlags( 1 );
		setConnectOnStart(true);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      
        // Pass on the activity result to the helper for handling
     	if ( MTFPInAppBilling.mInstance != null && MTFPInAppBilling.mInstance.onActivityResult(requestCode, resultCode, data)) {
			/**
			 * Handled by the billing helper.
			 **/ 
     	} else {
			// The superclass gets the result only when no billing helper exists or the helper did
			// not handle it.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
