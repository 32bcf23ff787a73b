// Stand-in for the Heytap (OPPO) Push SDK interface
// com.heytap.msp.push.callback.ICallBackResultService, which no registry serves; only the
// registration result that HeytapPushManager.register reports.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    /** responseCode 0 means registered; registerID is then the push id, else null. */
    void onRegister(int responseCode, String registerID, String packageName, String miniPackageName);
}
