/*
 * Handles Firebase instance-id token refreshes by deferring to the base service; the new token is
 * neither read nor stored here.
 */
package tw.com.melvinor.android.mhxr.mycard;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * @brief FireBase MessageIDサービスクラス。
 */
public class MTFPFCMInstanceIdService extends FirebaseInstanceIdService {

    // --- Method .
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }
}
