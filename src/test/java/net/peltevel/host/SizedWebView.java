package net.peltevel.host;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's WebView (ShadowWebView) loads nothing and never takes a size: its measure and its
 * frame go to a WebView provider that does nothing, where a device's WebView fills the size its
 * layout gives it. main/MainWebActivity sizes its WebView after each layout until the WebView has
 * the height it set, so with a WebView of no size it would lay out forever. This WebView is
 * measured and placed like any view; all else is ShadowWebView's. Registered for every test and
 * the program's start in robolectric.properties.
 */
@Implements(WebView.class)
public class SizedWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(ViewReflector.class, webView).setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        void setMeasuredDimension(int measuredWidth, int measuredHeight);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
