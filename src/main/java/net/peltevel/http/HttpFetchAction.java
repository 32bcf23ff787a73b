package net.peltevel.http;

/**
 * doFetchAction gets one of these codes as result. data is the body on SUCCESS, otherwise error
 * text that may be null.
 */
public interface HttpFetchAction {

    //成功
    public static final int SUCCESS = 0;
    //HTTP失败
    public static final int HTTP_FAILURE = 1;
    //连接超时:可能是服务器不存在、或者服务器存在但是未响应
    public static final int CONNECTION_TIMEOUT = 2;
    //返回的资料未找到
    public static final int NO_RESOURCE = 404;
    //错误
    public static final int ERROR = 9;
    
    /**
     * 服务器数据提取完成后执行的动作
     * @param requestId
     * @param result
     * @param data
     */
	public void doFetchAction(int requestId, int result, String data);
	
}
