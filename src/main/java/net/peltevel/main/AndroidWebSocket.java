/*
 * Keeps one authenticated WebSocket link to the server open and routes its pushed messages to the
 * chat, alert and command handlers. initSocket builds a client whose onOpen sends the login id and
 * session key. The link counts as usable only after the server answers "OK" (connStatus 2). Close
 * and error callbacks set connStatus and wake a single ConnectThread, which reconnects, sends
 * requested pings, or starts a RestoreSession to renew the session when authentication is lost.
 * The socket callbacks, ConnectThread, RestoreSession and the HTTP validation callback all share
 * connStatus, mWebSocketClient and the ping flags.
 */
package net.peltevel.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;

import net.peltevel.MyApplication;
import net.peltevel.Parameter;
import net.peltevel.chat.ChatList;
import net.peltevel.chat.MessageReceiver;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.http.HttpQueryV2;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public class AndroidWebSocket {
    private String address=null;
    private URI uri;
    private HttpQueryV2 httpQuery=null;
    private WebSocketClient mWebSocketClient = null;
    private ConnectThread connectThread=null;
    /**
     * Link state read and written by every thread here: 0 needs a new connection, 1 connecting or
     * awaiting the server's "OK", 2 authenticated, 9 waiting for the session to be restored.
     */
    private int connStatus=0;
    /**
     * Key taken from an "AD:" message; it is sent as the sid header of the login check and handed
     * to httpQuery by RestoreSession.
     */
    private String identifyKey=null;
    /**
     * Set after the first successful authentication, so every later onOpen prefixes the login id
     * with "$".
     */
    private boolean isReconnect =false;
    private String loginId=null;
    HttpFetch http=null;
    /**
     * Failed validation requests since the last "AD:" message, which resets it to 0.
     */
    int retryTimes=0;
    HttpFetchAction action=new HttpFetchAction(){

        // Result of the validation request started on an "AD:" message. A transport error only
        // counts a retry, and the third failure ends the fetch task. Any reply other than "ok"
        // starts a RestoreSession thread.
        @Override
        public void doFetchAction(int requestCode, int errorCode, String data) {
            if(errorCode!=0) {
                retryTimes++;
                if(retryTimes>=3){
                    if(http!=null){
                        http.endTask();
                    }
                }
                return;
            }
            if(!"ok".equals(data)){
                new RestoreSession().start();
            }
        }

    };
    /**
     * Set by checkConnection to ask ConnectThread for a ping; cleared when ConnectThread takes the
     * request or a pong arrives.
     */
    private boolean isSendPing=false;
    /**
     * False from a ConnectThread ping until its pong arrives; while it is false, checkConnection
     * requests no further ping.
     */
    private boolean isPongResponse=true;
    private HeartBeatThread heartBeatThread=null;
    /**
     * Pause in milliseconds between network checks while no network is available.
     */
    private final static long NETWOTK_CHECK_INTERVAL=15000;

    /**
     * Renews the session over HTTP with the current identifyKey, retrying every 5 seconds and
     * waiting in 15-second steps while offline. A createMessage result of 1000 ends the loop, -2
     * stops it, and any other code retries. It does nothing unless SessionObject reports the user
     * as authenticated.
     */
    private class RestoreSession extends Thread{

        public void run(){
            if(!SessionObject.getInstance().isAuth()){
                Log.e("test1","没有登录认证的，不执行。。。");
                return;
            }
            for(;;){
                if(!isNetworkConnected(httpQuery.getContext())){
                    try{sleep(NETWOTK_CHECK_INTERVAL);}catch (Exception e){}
                    continue;
                }
                httpQuery.setIdentifyKey(identifyKey);
                int ret= httpQuery.createMessage();
                if(ret==1000){
                    break;
                }
                if(ret==-2){
                    return;
                }
                try{sleep(5000);}catch (Exception e){}
            }
        }

    }

    public AndroidWebSocket(HttpQueryV2 httpQuery,String loginId){
        this.httpQuery=httpQuery;
        this.loginId=loginId;
    }

    /**
     * Copies the client to a local first, so a concurrent close or restart that nulls the field
     * between the null check and isOpen cannot make this throw.
     */
    public boolean isConnected(){
        WebSocketClient client=mWebSocketClient;
        return connStatus==2 && client!=null && client.isOpen();
    }

    /**
     * Returns 0 when the text was handed to the client, -1 when no client exists, and -2 when
     * sending threw. The -2 case also marks the link for reconnection (status 0) and reports it
     * offline.
     */
    public int sendMessage(String text){
        if(mWebSocketClient==null){
            return -1;
        }
        try {
            mWebSocketClient.send(text);
        }catch (Exception e){
            connStatus=0;
            notifyStatus(false);
            return -2;
        }
        return 0;
    }

    public void initSocket() {
        if(address==null) {
            String url = Parameter.SERVER_URL;
            int i = url.indexOf("://");
            address = "ws" + url.substring(i, url.length() - 3) + "websocket";
        }
        if(uri==null){
            try{
                uri = new URI(address);
            } catch(URISyntaxException e){
                e.printStackTrace();
            }
        }
        if(mWebSocketClient == null) {
            mWebSocketClient = new WebSocketClient(uri, new Draft_6455()) {
                // Sends "loginId,sessionKey,6", with "$" before the id on reconnects, and keeps
                // status 1 until the server replies.
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    String tmpCommand = loginId;
                    String key = SessionObject.getInstance().getSessionKey();
                    Log.e("test1", "websocket已连接，验证需发送ID-" + tmpCommand + "," + key);
                    if(isReconnect){
                        tmpCommand="$"+tmpCommand;
                    }
                    sendMessage(tmpCommand + "," + key+",6");
                    connStatus=1;
                }

                // While in status 1, only handshake replies are handled: "OK" authenticates the
                // link, and "AD:<key>" starts an HTTP login check that carries the key. Every
                // other message is dropped.
                @Override
                public void onMessage(String message) {
                    if(connStatus==1) {
                        if("OK".equals(message)){
                            connStatus=2;
                            isPongResponse=true;
                            // From now on, onOpen marks its login as a reconnect.
                            isReconnect =true;
                            Log.e("test1","基于token的身份认证连接成功。。。");
                            notifyStatus(true);
                            //连接成功后的刷新页面
                            if(MainPageActivity.mainPage!=null){
                                MainPageActivity.mainPage.refreshData();
                            }
                        }else if(message!=null && message.startsWith("AD:")){
                            Log.e("test1","执行http请求，确认登录认证。。。");
                            retryTimes=0;
                            // Ends any validation still running, so only one fetch uses the shared
                            // action callback and retry count.
                            if(http!=null){
                                http.endTask();
                            }
                            http=new HttpFetch("fetch/validlogin.jsp",action,0);
                            http.setNotUserHandler(true);
                            identifyKey=message.substring(3);
                            http.addHeader("sid",identifyKey);
                            http.startTask();
                        }
                        return;
                    }
                    if(message.charAt(0)=='M'){
                        message=message.substring(1);
                        String client=null;
                        // An optional sender prefix ends at the first "#", and the rest splits at
                        // its first comma, so "Mab#12,hi" gives the row {"12","hi","ab"}. A
                        // message with no comma is dropped without an acknowledgement.
                        int special=message.indexOf("#");
                        if(special!=-1){
                            client=message.substring(0,special);
                            message=message.substring(special+1);
                        }
                        int position=message.indexOf(",");
                        if(position==-1) return;
                        sendMessage("C");
                        String[][] org_data = {{message.substring(0,position),message.substring(position+1),client}};
                        httpQuery.androidAlert(org_data);
                    }else if(message.charAt(0)=='D'){
                        sendMessage("C");
                        MainPageV2 mainPage=MainPageV2.getInstance();
                        if(mainPage!=null) mainPage.setDigitAlert(message.substring(1));
                    }else if(message.charAt(0)=='I'){
                        sendMessage("C");
                        MessageReceiver.receiveMessage(message.substring(1));
                    }else if(message.charAt(0)=='E'){
                        sendMessage("C");
                        // Exceptions from the command handler, such as a non-numeric command code,
                        // are swallowed here.
                        try{
                            CommondExecutor.arrive(message.substring(1));
                        }catch (Exception e){
                        }
                    }else if(message.charAt(0)=='S'){
                        try{
                            SearchDataExecutor.arrive(message.substring(1));
                        }catch (Exception e){
                        }
                    }

                }

                // Decides whether to reconnect. A close during the handshake (status 1) only
                // resets the status to 0 and leaves the reconnect to ConnectThread's 5-second
                // poll. The illegal-connection reason stops reconnecting entirely. An
                // authentication error, or any other close without an authenticated session, parks
                // ConnectThread at status 9. With a session, the thread is woken and either renews
                // the session (status 9) or reconnects (status 0). The exit reason sets status 2,
                // so the woken thread simply waits again.
                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.e("test1","当前[关闭状态"+code+"]连接关闭了,"+reason);
                    // Callbacks from a client that has been replaced or closed are ignored.
                    if(this!=mWebSocketClient) return;
                    notifyStatus(false);
                    if(connStatus==1){
                        connStatus=0;
                        return;
                    }
                    if("非法连接".equals(reason)){
                        return;
                    }
                    if("认证错误".equals(reason)){
                        connStatus=9;
                        if(!SessionObject.getInstance().isAuth()) {
                            toWait();
                            return;
                        }
                    }else if("退出".equals(reason)){
                        connStatus=2;
                    }else {
                        if(!SessionObject.getInstance().isAuth()) {
                            connStatus=9;
                            toWait();

                            return;
                        }
                        connStatus = 0;
                    }
                    if(connectThread==null) connectThread=new ConnectThread();
                    connectThread.toRun();
                }

                // Any error on the current client marks it for reconnection and wakes
                // ConnectThread, which builds a new client.
                @Override
                public void onError(Exception ex) {
                    Log.e("test1","连接出错了，"+ex.getMessage());
                    if(this!=mWebSocketClient) return;
                    connStatus=0;
                    notifyStatus(false);
                    if(connectThread==null) connectThread=new ConnectThread();
                    connectThread.toRun();
                }

                // A pong answers the last ping, which lets checkConnection request the next one.
                @Override
                public void onWebsocketPong(WebSocket conn, Framedata f) {
                    super.onWebsocketPong(conn, f);
                    isPongResponse =true;
                    isSendPing=false;
                }
            };
            // Status 1 is set before connecting so that ConnectThread does not start a second
            // connection in the meantime.
            connStatus=1;
            mWebSocketClient.connect();
        }
    }

    /**
     * Static entry point for other code to probe the shared socket held in
     * MyApplication.webSocket; it does nothing when that socket is null.
     */
    public static void notifyValidConnect(){
        AndroidWebSocket webSocket= MyApplication.webSocket;
        if(webSocket!=null){
            webSocket.checkConnection();
        }
    }

    /**
     * Acts only with an authenticated session. It requests a ping when the link is authenticated
     * and the previous ping was answered, then starts or wakes ConnectThread to carry it out.
     */
    private void checkConnection(){
        if(!SessionObject.getInstance().isAuth()) return;
        if(connStatus==2 && isPongResponse){
            isSendPing=true;
        }
        if(connectThread==null){
            connectThread=new ConnectThread();
        }
        connectThread.toRun();
    }

    //发送心跳包
    class HeartBeatThread extends Thread{
        /**
         * Pings every 30 seconds while the link is authenticated; exceptions from the sleep or the
         * send are ignored, so the loop keeps going.
         */
        public void run(){
            for(;;){
                try {
                    Thread.sleep(30000);
                }catch (Exception e){}
                try {
                    if (mWebSocketClient != null && connStatus==2) {
                        mWebSocketClient.sendPing(); //发送心跳包
                    }
                }catch (Exception e){}
            }
        }
    }

    /**
     * Single reconnection worker, created lazily and reused through the connectThread field. toRun
     * starts it on first use and later wakes it from waitLock. run loops forever and parks while
     * the link is authenticated or a session restore is pending.
     */
    class ConnectThread extends Thread{
        private int runStatus=0; //0未启动，1正常状态，2等待状态
        /**
         * Monitor that run waits on and toRun notifies.
         */
        private static final String waitLock="1";


        public void toRun(){
            if(runStatus==0){
                try {
                    runStatus=1;
                    start();
                }catch (Exception e){
                    // start throws when this thread was already started, so the instance is
                    // discarded and checkConnection makes and starts a new one.
                    connectThread = null;
                    checkConnection();
                }
            }else{
                // Only a thread marked as waiting (runStatus 2) is notified, and the loop exits
                // after a single notify.
                synchronized(waitLock) {
                    while (runStatus==2) {
                        try {
                            runStatus = 1;
                            waitLock.notifyAll();
                            break;
                        } catch (Exception e) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
            }
        }

        public void run(){
            runStatus=1;
            // The outer loop catches every exception, including an interrupted sleep or wait, and
            // re-enters the inner loop, so the thread never ends.
            for (;;) {
                try {
                    for (;;) {
                        boolean isSleep=false;
                        // While offline, the thread checks again after NETWOTK_CHECK_INTERVAL
                        // without touching the link.
                        if(!isNetworkConnected(MyApplication.getContext())){
                            sleep(NETWOTK_CHECK_INTERVAL);
                            continue;
                        }
                        // Sends a ping requested by checkConnection; isPongResponse stays false
                        // until onWebsocketPong runs.
                        if(isSendPing) {
                            isSendPing=false;
                            if (connStatus == 2 && mWebSocketClient != null) {
                                isPongResponse=false;
                                mWebSocketClient.sendPing(); //发送心跳包，并等待pong返回
                            }
                        }

                        // Status 0: mark the link as connecting, drop the old client, build a new
                        // one on a separate thread, then pause 5 seconds.
                        if(connStatus==0){
                            isSleep=true;
                            connStatus=1;
                            mWebSocketClient=null;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    initSocket();
                                }
                            }).start();

                        }else if(connStatus==2){
                            // With an authenticated link, the thread parks on waitLock until toRun
                            // notifies it; connStatus is read again inside the lock before
                            // waiting.
                            synchronized(waitLock) {
                                if(connStatus==2) {
                                    runStatus = 2;
                                    waitLock.wait(); //在连接成功后，等待运行信号
                                }
                            }
                        }else if(connStatus==9){
                            //在未登录的时候，只需要每隔5秒尝试过一次session有效的登录
                            new RestoreSession().start();

                            synchronized(waitLock) {
                                runStatus = 2;
                                waitLock.wait(); //等待运行信号
                            }
                        }else {
                            // Status 1, still connecting: poll again after 5 seconds.
                            isSleep=true;
                        }
                        if(isSleep) {
                            sleep(5000);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parks the worker, then clears the field before closing, so this client's onClose and onError
     * return early and do not reconnect.
     */
    public void close(){
        WebSocketClient client=mWebSocketClient;
        if(client != null) {
            toWait();
            mWebSocketClient=null;
            notifyStatus(false);
            try {
                client.close();
            }catch (Exception e){}
        }
    }

    /**
     * Only marks ConnectThread as waiting, so the next toRun notifies it instead of starting it.
     * It does not pause a loop that is already running.
     */
    private void toWait(){
        if(connectThread!=null) {
            synchronized (connectThread) {
                connectThread.runStatus=2;
            }
        }
    }

    public void restart(String loginId){
        Log.e("test1","重新登录成功websocket restart。。。。");
        // The new client's onOpen sends this id.
        this.loginId=loginId;
        // Clearing the client makes initSocket build and connect a new one. The cached address and
        // uri are reused. The previous client is closed.
        WebSocketClient oldClient=mWebSocketClient;
        mWebSocketClient=null;
        if(oldClient!=null){
            try{oldClient.close();}catch (Exception e){}
        }
        initSocket();
    }

    /**
     * 判断是否有网络连接
     */
    public boolean isNetworkConnected(Context context) {
        // A null context or no active network counts as offline; otherwise the active network's
        // availability decides.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Every online or offline change is reported to ChatList through this method.
     */
    protected void notifyStatus(boolean status){
        ChatList.notifyStatus(status);
    }
}
