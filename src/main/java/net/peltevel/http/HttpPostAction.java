/*
 * Callback contract whose doPostAction receives one of the SUCCESS, HTTP_FAILURE or ERROR result
 * codes.
 */
package net.peltevel.http;

public interface HttpPostAction {
	//成功
	public static final int SUCCESS = 0;
	//HTTP失败
	public static final int HTTP_FAILURE = 1;
	//错误
	public static final int ERROR = 9;
	
	public void doPostAction(int requestId, int result, String data);

}
