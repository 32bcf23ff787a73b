/*
 * Reads the EMUI API level through reflection and caches it, so that Huawei push setup runs only
 * on devices that report a level above zero. init asks for a push token on a background thread and
 * stores it in HttpQueryV2 with an "HW_" prefix. addHMSCoreTask requests the AAID and, on a
 * resolvable failure, starts the resolution flow from the main page.
 */
package net.peltevel.push;

import android.app.Application;
import android.content.IntentSender;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.common.ResolvableApiException;

import java.lang.reflect.Method;

import net.peltevel.http.HttpQueryV2;
import net.peltevel.main.MainPageActivity;

//华为推送
public class HuaWei {
    /**
     * -1 means not read yet or the read failed. A failed read leaves it at -1, so the next call
     * tries the lookup again. Any value of 0 or more is cached for good.
     */
    private static int status = -1;

    private static int getSupportStatus(){
        if (status>=0){
            return status;
        }
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection. Any
            // failure, such as a missing class or a non-numeric value, is swallowed and leaves
            // status unchanged.
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class);
            //华为系统
            status = Integer.parseInt((String) getMethod.invoke(systemPropertiesClass, "ro.build.hw_emui_api_level"));
        } catch (Exception e) {
        }
        return status;
    }

    public static void init(final Application application){
        if (getSupportStatus()<=0){
            //不支持华为推送，直接返回
            return;
        }

        //申请华为Push Token
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = "YOUR_HUAWEI_APP_ID";
                    // getToken blocks, which is why it runs on a new thread and not on the
                    // caller's thread.
                    String token = HmsInstanceId.getInstance(application.getBaseContext()).getToken(appId, "HCM");
                    if(!TextUtils.isEmpty(token)) {
                        HttpQueryV2.setMobileAppId("HW_"+token);
                    }
                } catch (ApiException e) {
                    Log.e("test1","get token failed, " + e);
                }
            }
        }.start();
    }

    public static void addHMSCoreTask(MainPageActivity mainPage){
        if (getSupportStatus()<=0){
            //不支持华为推送，直接返回
            return;
        }
        Task<AAIDResult> getAAIDResult = HmsInstanceId.getInstance(mainPage).getAAID();
        if (getAAIDResult==null){
            return;
        }
        getAAIDResult.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only resolvable failures are handled; every other exception is dropped without a
                // log.
                if (e instanceof ResolvableApiException) {
                    ResolvableApiException rae = (ResolvableApiException) e;
                    try {
                        // The resolution starts from the static MainPageActivity.mainPage, not
                        // from the mainPage argument, with request code 1000.
                        rae.startResolutionForResult(MainPageActivity.mainPage, 1000);
                    } catch (IntentSender.SendIntentException e1) {
                        Log.e("test1","addOnFailureListener, "+e);
                    }
                }
            }
        });
    }
}
