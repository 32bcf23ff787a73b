/*
 * Holds the logged-in user's id, cookie, session key and display name in one eagerly created
 * instance. It persists them as four newline-separated UTF-8 fields, encrypted with
 * SimpleEncoding, in ser/session under the app's external files directory. The private constructor
 * runs init, which takes the key from the "_GUID_" preference, decrypts the file and marks the
 * session authenticated; save writes the same format with a key the caller supplies. remove clears
 * the credentials, stops MessageService and deletes the file, and isRestoreSession only checks
 * whether that file exists.
 */
package net.peltevel.main;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import net.peltevel.MyApplication;
import net.peltevel.common.SimpleEncoding;

/**
 * 维护会话对象的类。
 * 会话对象加密保存在本地文件中。
 */
public class SessionObject {
    private static final String dirs = "ser/";

    /**
     * Built during class initialisation, so MyApplication's context must be available before
     * getInstance is first used.
     */
    private static SessionObject instance = new SessionObject();
    private String loginId = null;      //登录用户代码
    private String cookie = null;
    private String sessionKey = null;
    private String userCnName = null;

    /**
     * Set true by init only after a session file decodes fully; otherwise it changes through
     * setAuth or is cleared by remove.
     */
    private boolean auth = false;       //是否已认证

    private SessionObject(){
        init();
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public static SessionObject getInstance() {
        return instance;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setUserCnName(String name){userCnName = name;}
    public String getUserCnName(){return userCnName;}
    public void setLoginId(String id) {
        this.loginId = id;
    }

    public String getCookie() {
        return cookie;
    }
    public void setCookie(String s){cookie = s;}

    public String getSessionKey() {
        return sessionKey;
    }
    public void setSessionKey(String s){sessionKey = s;}

    /**
     * 保存会话对象。
     * @param masterKey 设备的唯一ID(GUID),去掉"-"后作为加密密钥
     */
    public void save(String masterKey){
        if(masterKey==null){
            return;
        }
        // Hyphens are stripped so the key matches the one init derives from the same GUID.
        masterKey = masterKey.replaceAll("\\-", "");

        String persistPath = MyApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
        // Avoids a doubled separator when the directory path is just the root.
        if(!persistPath.equals(File.separator)){
            persistPath = persistPath+File.separator;
        }
        persistPath += dirs;


        StringBuilder sb = new StringBuilder();
        // Null fields are written as empty lines so init always finds four fields; a value
        // containing a newline would shift the later ones.
        sb.append(loginId == null ? "" : loginId).append("\n");
        sb.append(cookie == null ? "" : cookie).append("\n");
        sb.append(sessionKey == null ? "" : sessionKey).append("\n");
        sb.append(userCnName == null ? "" : userCnName);

        File d = new File(persistPath);
        if(!d.exists()){
            d.mkdirs();
        }
        try{
            SimpleEncoding enc = new SimpleEncoding(masterKey);
            byte[] b = enc.encrypt(sb.toString().getBytes(StandardCharsets.UTF_8));

            // Overwrites any previous session file. Failures anywhere in the try are swallowed and
            // never reported to the caller.
            FileOutputStream fos = new FileOutputStream(persistPath+"session");
            fos.write(b);
            fos.close();
        }catch(Exception ig){}
    }

    private  void init(){
        String masterKey = MyApplication.getContext().getSharedPreferences("peltevel",Context.MODE_PRIVATE).getString("_GUID_","");
        // Without a stored GUID there is no key, so the session stays empty and unauthenticated.
        if(masterKey==null || "".equals(masterKey)){
            return;
        }
        masterKey = masterKey.replaceAll("\\-", "");

        /* 本地存储中是否已有会话文件,若有,则取出,否则返回 */
        String persistPath = MyApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
        if(!persistPath.equals(File.separator)){
            persistPath = persistPath+File.separator;
        }
        persistPath += dirs;

        File d = new File(persistPath);
        if(!d.exists()){
            auth = false;
            return;
        }
        try{
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(persistPath+"session");
            byte[] buff = new byte[1024];
            int r;
            while( (r=fis.read(buff))!=-1 ){
                bos.write(buff,0,r);
            }
            fis.close();

            byte[] b = bos.toByteArray();
            SimpleEncoding enc = new SimpleEncoding(masterKey);
            String bb = new String(enc.decrypt(b),StandardCharsets.UTF_8);

            bos.close();

            // The -1 limit keeps trailing empty strings, so "id\nc\nk\n" still yields four entries
            // with an empty name, which then falls back to the login id.
            String[] sb = bb.split("\n", -1);
            loginId = sb[0];
            cookie = sb[1];
            sessionKey = sb[2];
            userCnName = sb[3];
            // Reached only if reading, decryption and all four index reads succeed.
            auth = true;

            if("".equals(userCnName)){
                userCnName = loginId;
            }

        }catch(Exception ig){}
    }

    /**
     * 移除当前会话对象。
     */
    public static void remove(){
        // loginId and userCnName stay in memory; only the authentication state and credentials are
        // cleared.
        if(instance!=null){
            instance.auth = false;
            instance.cookie = null;
            instance.sessionKey = null;
        }
        /* 停止消息服务并删除本地保存的会话文件 */
        Context context = MyApplication.getContext();
        try{
            Intent stopIntent = new Intent(MyApplication.getContext(),MessageService.class);
            context.stopService(stopIntent);
        }catch(Exception ig){}

        String persistPath = context.getExternalFilesDir(null).getAbsolutePath();
        if(!persistPath.equals(File.separator)){
            persistPath = persistPath+File.separator;
        }
        persistPath += dirs;

        File d = new File(persistPath+"session");
        if(d.exists()){
            d.delete();
        }
    }

    /**
     * True whenever a session file is on disk, whether or not it can be decrypted.
     */
    public static boolean isRestoreSession(){
        String persistPath = MyApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
        if(!persistPath.equals(File.separator)){
            persistPath = persistPath+File.separator;
        }
        persistPath += dirs;

        File d = new File(persistPath+"session");
        return d.exists();
    }
}
