/*
 * Builds a full-screen handwriting signature page and returns the signed result to the activity
 * that started it. getView lays out a DrawView canvas above a bottom bar of close, clear, pen
 * color and confirm buttons, and caches the root; show only makes that root visible, so getView
 * must run first. Confirm uploads the drawing on a worker thread. The main-thread handler then
 * shows a failure toast, or finishes the activity with result code 4001 and the value under
 * "return". A lazily built color panel switches between three pen colors and an eraser.
 */
package net.peltevel.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import net.peltevel.view.DrawView;

public class HandSignView {
    /**
     * Created on first use by showProgressBar and afterwards only shown or hidden.
     */
    private ProgressBar progressBar = null;

    private Activity activity = null;
    private FrameLayout main = null;

    /**
     * Screen size in pixels, captured by getView and used for all the layout math.
     */
    private int w = 0;
    private int h = 0;

    private DrawView drawView = null;
    /**
     * Top inset returned by UITools.setTopTranslucent; when it is positive, a black strip of this
     * height is drawn at the top.
     */
    private int pad = -1;
    /**
     * Height of the bottom button bar, taken from the minimum navigation bar height.
     */
    private int navHeight = -1;
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 100 marks an upload result posted by postToServer.
            if (msg.what == 100) {
                    hideProgressBar();
                    String file = (String) msg.obj;
                    // A one-character reply counts as a failed upload; any other reply is returned
                    // with "$sign:" in front.
                    if (file.length() == 1) {
                        Toast.makeText(activity.getApplicationContext(), "提交手写签名失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    file = "$sign:" + file;
                    setReturnValue(file);
            }
        }
    };

    private final GradientDrawable black = UITools.createShape(8, "#000000");
    private final GradientDrawable red = UITools.createShape(8, "#F00000");
    private final GradientDrawable blue = UITools.createShape(8, "#0000F0");
    /**
     * colors and penColors are parallel arrays: a color button's tag indexes both, so they must
     * keep the same length and order.
     */
    private final GradientDrawable[] colors = {black, red, blue};
    private final int[] penColors = {Color.BLACK, Color.RED, Color.BLUE};
    private final GradientDrawable gray = UITools.createShape(8, "#A0A0A0");

    private Button btnColor = null;

    private LinearLayout colorPan = null;

    /**
     * Display density set by getView; until then, getDip2Pix returns 0.
     */
    private float scale = 0;

    /**
     * Throws if getView hasn't built main yet.
     */
    public void show() {
        main.setVisibility(View.VISIBLE);
    }

    private void showProgressBar() {
        if (progressBar == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleInverse);
            bar.setLayoutParams(params);
            params.gravity = Gravity.CENTER;
            main.addView(bar);
            progressBar = bar;
        }
        else progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        if (progressBar != null) progressBar.setVisibility(View.INVISIBLE);
    }

    public View getView(Activity activity) {
        // Returns the cached root if it already exists, ignoring the activity passed this time.
        if (main != null ) return main;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;

        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;

        main = new FrameLayout(activity);
        main.setBackgroundColor(Color.WHITE);
        this.activity = activity;

        UITools.setStatusTransparent(activity);
        pad = UITools.setTopTranslucent(activity);
        navHeight = UITools.getMinNavigatorBarHeight(activity);

        if (pad > 0) {
            View status = new View(activity);
            status.setBackgroundColor(Color.BLACK);
            status.setLayoutParams(new LinearLayout.LayoutParams(w, pad));
            main.addView(status);
        }

        drawView = new DrawView(activity);
        // The canvas spans the full width and the screen height minus the bar, shifted down by the
        // top inset.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h - navHeight);
        params.topMargin = pad;
        drawView.setLayoutParams(params);
        main.addView(drawView);

        LinearLayout menu = new LinearLayout(activity);
        menu.setBackgroundColor(Color.parseColor("#E0E0E0"));
        params = new FrameLayout.LayoutParams(w, navHeight);
        // The button bar sits over the bottom of the canvas and is navHeight tall.
        params.gravity = Gravity.BOTTOM;
        menu.setLayoutParams(params);

        main.addView(menu);
        addButtons(menu);
        return main;
    }

    private void addButtons(LinearLayout menu) {
        Button btn = createButton(gray);
        btn.setText("关闭");
        menu.addView(btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        btn = createButton(gray);
        btn.setText("清空");
        menu.addView(btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawView.clear();
            }
        });

        btnColor = createButton(black);
        btnColor.setText("画笔色");
        menu.addView(btnColor);

        btnColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPan();
            }
        });

        btn = createButton(gray);
        btn.setText("确定");
        menu.addView(btn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postToServer();
            }
        });
    }

    public void postToServer() {
        // Nothing happens before getView has built the canvas; an untouched canvas gets a toast
        // instead of an upload.
        if (drawView != null) {
            if (! drawView.getTouched()) {
                Toast.makeText(activity.getApplicationContext(), "没有任何的手写内容提交", Toast.LENGTH_LONG).show();
                return;
            }
            showProgressBar();
            // drawView.postToServer runs off the main thread; its result goes back through the
            // main-looper handler, which updates the UI.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String img = drawView.postToServer();
                    Message message = handler.obtainMessage();
                    message.what = 100;
                    message.obj = img;
                    handler.sendMessage(message);
                }
            }
            ).start();
        }
    }

    /**
     * The calling activity receives result code 4001 with the value stored under "return".
     */
    private void setReturnValue(String value) {
        Intent intent = new Intent();
        intent.putExtra("return", value);
        activity.setResult(4001, intent);
        activity.finish();
    }

    private Button createButton(GradientDrawable color) {
        // Spreads four 80x36 dp buttons across the width with five equal gaps. On a 1080 px screen
        // at density 3, each button is 240 px and each gap is (1080 - 960) / 5 = 24 px; vertical
        // margins are an eighth of the bar height.
        int topMargin = navHeight / 8;
        int w = getDip2Pix(80);
        int h = getDip2Pix(36);
        Button btn = new Button(activity);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.leftMargin = (this.w - w*4) / 5;
        params.topMargin = topMargin;
        params.bottomMargin = topMargin;
        btn.setBackground(color);
        btn.setLayoutParams(params);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return btn;
    }

    private void closeColorPan() {
        if(colorPan != null) colorPan.setVisibility(View.INVISIBLE);
    }

    private void showColorPan() {
        // Built once and then only shown or hidden; it covers everything below the top inset.
        if(colorPan != null) {
            colorPan.setVisibility(View.VISIBLE);
            return;
        }
        int h = this.h - pad;
        colorPan = new LinearLayout(activity);
        colorPan.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.topMargin = pad;
        colorPan.setLayoutParams(params);
        main.addView(colorPan);

        View vop3 = new View(activity);
        // The top 3/5 is a dimmed black area (alpha 80 of 255) that closes the panel when tapped.
        vop3.setLayoutParams(new LinearLayout.LayoutParams(w, h * 3 / 5));
        colorPan.addView(vop3);
        vop3.setBackgroundColor(Color.parseColor("#000000"));
        vop3.getBackground().setAlpha(80);
        vop3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeColorPan();
            }
        });

        FrameLayout foot = new FrameLayout(activity);
        foot.setBackgroundColor(Color.WHITE);
        foot.setLayoutParams(new LinearLayout.LayoutParams(w, h * 2 / 5));

        int w = getDip2Pix(80);
        int btnH = getDip2Pix(40);

        // Same spacing as the menu: x is one gap, and y centres the buttons vertically in the
        // bottom 2/5.
        int x = (this.w - w * 4) / 5;
        int y = (h * 2 / 5 - btnH) / 2;

        for (int i=0; i<colors.length; i++) {
            Button color = new Button(activity);
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(w, btnH);
            // The i-th button starts after i buttons and i + 1 gaps; the erase button below uses i
            // = 3.
            param.leftMargin = w * i + x * (i + 1);
            param.topMargin = y;
            color.setBackground(colors[i]);
            color.setLayoutParams(param);
            color.setTextColor(Color.WHITE);
            // The tag carries the index into colors and penColors.
            color.setTag(i);
            foot.addView(color);
            color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    setPainColor(index);
                }
            });
        }

        Button color = new Button(activity);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(w, btnH);
        param.leftMargin = w * 3 + x * 4;
        param.topMargin = y;
        color.setBackground(gray);
        color.setLayoutParams(param);
        color.setTextColor(Color.WHITE);
        color.setText("擦除");
        foot.addView(color);
        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPainErase();
            }
        });

        colorPan.addView(foot);
    }

    /**
     * Erasing paints white to match the canvas background, with a wide stroke of 50.
     */
    private void setPainErase() {
        if (btnColor != null) {
            btnColor.setText("擦除");
            btnColor.setBackground(gray);
        }
        closeColorPan();
        if (drawView != null ) {
            drawView.setPenColor(Color.WHITE);
            drawView.setPaintWidth(50);
        }
    }
    private void setPainColor(int index) {
        if (btnColor != null) {
            btnColor.setText("画笔色");
            btnColor.setBackground(colors[index]);
        }
        closeColorPan();
        if (drawView != null) {
            // Picking a color restores the normal width of 10 after the eraser's 50.
            drawView.setPaintWidth(10);
            drawView.setPenColor(penColors[index]);
        }
    }

    /**
     * Rounds dp times density to the nearest pixel; for example, 37 dp at density 1.5 gives 55.5 +
     * 0.5 = 56.
     */
    public int getDip2Pix(double dp) {
        int r = (int)(dp * scale + 0.5);
        return r;
    }
}
