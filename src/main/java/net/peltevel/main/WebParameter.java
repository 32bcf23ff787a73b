/*
 * Carries the settings for opening a page in the in-app web screen: title, URL, header flags, an
 * optional right-hand button with script text, and an optional right-hand view built by
 * reflection. A caller fills it through setters and hands it over; UserConfirmItems does this
 * through TempSaveObject.webParameter. getRightView fills viewCreator and rWidth, so
 * getViewCreator and getRightViewWidth return null and 0 until it has succeeded. jsButtonClick
 * passes a string to a static one-shot callback.
 */
package net.peltevel.main;

import android.app.Activity;
import android.view.View;

import java.io.Serializable;

import net.peltevel.tmp.TempSaveObject;

public class WebParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;	    //标题
	private String url;         //网址
	private String rightViewClass;//右边动作view的类
	/**
	 * Set only by a successful getRightView; stays null otherwise.
	 */
	private RightViewCreator viewCreator;
	private String rightButtonName;	//右边按钮名称
	private String rightButtonJs;	//右边按钮执行的js文字
	private String tagData;		//临时数据，不同用于不同用途
	private boolean wfProcess=false;	//是否流程的附加办理信息
	private int	rWidth=0;
	/**
	 * Until a setter changes them, both header flags and the close animation default to on, and
	 * the native alert defaults to off.
	 */
	private boolean remainWebHead=true;
	private boolean hasNativeHead=true;
	private boolean closeAnimated=true;

	private boolean nativeAlert=false;	//原生对话框方式

	public WebParameter() {
		super();
		rightViewClass=null;
		viewCreator=null;
		tagData=null;
		wfProcess=false;
		rWidth=0;
	}
	
	public void setWfProcess(boolean wf) {
		wfProcess=wf;
	}
	
	public boolean isWfProcess() {
		return wfProcess;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setRightViewClass(String rightViewClass) {
		this.rightViewClass = rightViewClass;
	}

	/**
	 * rightViewClass must name a class that implements RightViewCreator and has a public
	 * no-argument constructor. Any failure in loading, casting or building is printed and returns
	 * null, leaving the earlier width and creator unchanged.
	 */
	public View getRightView(Activity activity) {
		if (rightViewClass!=null) {
			try {
				RightViewCreator creator = (RightViewCreator)Class.forName(rightViewClass).newInstance();
				View rightView = creator.getRightView(activity);
				rWidth=creator.getWidth();
				viewCreator=creator;
				return rightView;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public RightViewCreator getViewCreator() {
		return viewCreator;
	}
	public void setTagData(String tagData) {
		this.tagData=tagData;
	}
	public String getTagData() {
		return this.tagData;
	}
	public int getRightViewWidth() {
		return rWidth;
	}

	public String getRightButtonName() {
		return rightButtonName;
	}
	public void setRightButtonName(String rightButtonName) {
		this.rightButtonName = rightButtonName;
	}
	public String getRightButtonJs() {
		return rightButtonJs;
	}
	public void setRightButtonJs(String rightButtonJs) {
		this.rightButtonJs = rightButtonJs;
	}

	public boolean isRemainWebHead() {
		return remainWebHead;
	}
	public void setRemainWebHead(boolean remainWebHead) {
		this.remainWebHead = remainWebHead;
	}

	public boolean isHasNativeHead() {
		return hasNativeHead;
	}
	public void setHasNativeHead(boolean hasNativeHead) {
		this.hasNativeHead = hasNativeHead;
	}

	public boolean isNativeAlert() {
		return nativeAlert;
	}

	public void setNativeAlert(boolean nativeAlert) {
		this.nativeAlert = nativeAlert;
	}

	public void jsButtonClick(String d) {
		// The listener is cleared after one call, so a second click does nothing until a new
		// listener is registered.
		if (TempSaveObject.onCallbackListener!=null) {
			TempSaveObject.onCallbackListener.perform(d);
			TempSaveObject.onCallbackListener=null;
		}
	}

	public boolean isCloseAnimated() {
		return closeAnimated;
	}

	public void setCloseAnimated(boolean closeAnimated) {
		this.closeAnimated = closeAnimated;
	}

	//右边view的创建接口
	public interface RightViewCreator extends Serializable {
		int getWidth();
		View getRightView(Activity activity);
		String action(String url);
	}

	//传送回调事件接口
	public interface OnCallbackListener extends Serializable {
		void perform(String d);
	}
}
