/*
 * Builds and drives a bottom panel for voice input that slides up over the host view group, with a
 * title, a close button and a tap target whose touches go to VoiceInput. addToParent must run
 * first: it creates the panel and a separate wave view, and it registers a status listener so that
 * recording start, volume updates and finish show, feed and hide that wave view. doUpAnimation
 * slides the panel in and hides the ProcessSignView button panel. The close button slides the
 * panel out, and hide then restores that button panel. Later addToParent calls only re-show the
 * panel and switch the title and icon for the chosen inputType.
 */
package net.peltevel.activity.view;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.peltevel.R;
import net.peltevel.common.UITools;
import net.peltevel.main.ProcessSignView;
import net.peltevel.tools.VoiceInput;
import net.peltevel.view.ColumnWaveView;

public class AudioAssisInput implements ProcessSignView.AssisInput {
    private Activity activity = null;
    private LinearLayout mainFrame = null;
    private int width = -1;
    private int height = -1;
    private int bottomHeight = -1;
    private VoiceInput voiceInput = null;
    private ProcessSignView processSignView = null;
    private ColumnWaveView columnWaveView = null;
    private int inputType = 0; //0：输入；1：转文字；
    private TextView titleName = null;
    private ImageView audioImage = null;
    private String lineColor = "#E2E2E2";
    /**
     * VoiceInput receives this listener in addToParent. It clears the wave on each start so bars
     * from an earlier recording do not remain. postInvalidate lets the redraw be requested from
     * any thread.
     */
    private final VoiceInput.OnStatusChangeListener OnStatusChangeListener = new VoiceInput.OnStatusChangeListener() {
        @Override
        public void onStart() {
            columnWaveView.clearData();
            columnWaveView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(double volumn) {
            columnWaveView.addSoundMeterItem(volumn);
            columnWaveView.postInvalidate();
        }

        @Override
        public void onFinish() {
            // GONE takes the wave view out of layout, unlike the INVISIBLE state it is created in.
            columnWaveView.setVisibility(View.GONE);
        }
    };
    private LinearLayout itemsPanel = null;

    /**
     * The density is read here because getDip2Pix is used while building views, and scale stays 0
     * until this line runs.
     */
    public AudioAssisInput(Activity activity, ProcessSignView processSignView, VoiceInput voiceInput) {
        this.activity = activity;
        this.processSignView = processSignView;
        this.voiceInput = voiceInput;
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
    }

    private void dismiss() {
        if (mainFrame != null) mainFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * Views are built only on the first call, and the panel, title and icon are kept in fields so
     * later calls just re-show and relabel them. inputType 0 picks the input title and the
     * audio_input icon; any other value picks the to-text title and the audio_text icon.
     */
    public void addToParent(ViewGroup viewGroup, int inputType) {
        this.inputType = inputType;
        // Once the panel exists, the viewGroup argument is ignored and the status listener is not
        // registered again.
        if (mainFrame != null) {
            mainFrame.setVisibility(View.VISIBLE);
            if (this.inputType == 0) {
                this.titleName.setText("语音输入");
            } else {
                this.titleName.setText("语音转文字");
            }
            if (this.inputType == 0) {
                this.audioImage.setImageResource(R.drawable.audio_input);
            } else {
                this.audioImage.setImageResource(R.drawable.audio_text);
            }

            return;
        }
        this.width = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        this.height = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // The panel takes the bottom 30% of the screen. On a 1920 px high screen bottomHeight is
        // 576, and the top margin below puts its top edge at 1344.
        this.bottomHeight = (int)(this.height * 0.3);

        mainFrame = new LinearLayout(activity);
        mainFrame.setOrientation(LinearLayout.VERTICAL);
        mainFrame.setBackgroundColor(Color.parseColor("#F4F4F4"));
        // FrameLayout params are used, so the top margin places the panel only when viewGroup lays
        // children out as a FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.width, this.bottomHeight);
        layoutParams.topMargin = this.height - this.bottomHeight;
        mainFrame.setLayoutParams(layoutParams);
        viewGroup.addView(mainFrame);

        // At density 2.0, 40 dp becomes 80 px.
        int titleHeight = getDip2Pix(40);
        RelativeLayout titlePanel = new RelativeLayout(activity);
        titlePanel.setLayoutParams(new RelativeLayout.LayoutParams(this.width, titleHeight));
        titlePanel.setBackgroundColor(Color.WHITE);
        mainFrame.addView(titlePanel);
        TextView titleNameText = new TextView(activity);
        titleNameText.setGravity(Gravity.CENTER_VERTICAL);
        // A height of -1 is MATCH_PARENT, so the title fills the 40 dp bar and its gravity centers
        // it vertically.
        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(this.width / 2, -1);
        titleParam.leftMargin = getDip2Pix(21);
        titleNameText.setLayoutParams(titleParam);
        titleNameText.setTextColor(Color.parseColor("#696969"));
        titleNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titlePanel.addView(titleNameText);
        this.titleName = titleNameText;
        if (this.inputType == 0) {
            titleNameText.setText("语音输入");
        } else {
            titleNameText.setText("语音转文字");
        }

        View lineTop = new View(activity);
        lineTop.setBackgroundColor(Color.parseColor(this.lineColor));
        RelativeLayout.LayoutParams lineParam = new RelativeLayout.LayoutParams(this.width, 1);
        lineParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lineTop.setLayoutParams(lineParam);
        titlePanel.addView(lineTop);

        ImageView closeImage = new ImageView(activity);
        closeImage.setPadding(getDip2Pix(22), getDip2Pix(12), getDip2Pix(22), getDip2Pix(12));
        closeImage.setImageResource(R.drawable.dic_back);
        RelativeLayout.LayoutParams rParam = new RelativeLayout.LayoutParams(getDip2Pix(60), titleHeight);
        rParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeImage.setLayoutParams(rParam);
        titlePanel.addView(closeImage);
        // Closing goes through the slide-down animation, and hide runs only when that animation
        // ends.
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDownAnimation();
            }
        });

        View lineBottom = new View(activity);
        lineBottom.setBackgroundColor(Color.parseColor(this.lineColor));
        lineParam = new RelativeLayout.LayoutParams(this.width, 1);
        lineParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lineBottom.setLayoutParams(lineParam);
        titlePanel.addView(lineBottom);

        int audioImageSize = getDip2Pix(81);
        ImageView iconImage = new ImageView(activity);
        iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(audioImageSize, audioImageSize);
        // Centers the icon in the area below the title. With bottomHeight 576, titleHeight 80 and
        // 81 dp = 162 px, topMargin is (576 - 80 - 162) / 2 = 167. On a 1080 px wide screen,
        // leftMargin is (1080 - 162) / 2 = 459.
        iParam.topMargin = (this.bottomHeight - titleHeight - audioImageSize) / 2;
        iParam.leftMargin = (this.width - audioImageSize) / 2;
        iconImage.setLayoutParams(iParam);
        if (this.inputType == 0) {
            iconImage.setImageResource(R.drawable.audio_input);
        } else {
            iconImage.setImageResource(R.drawable.audio_text);
        }
        this.audioImage = iconImage;
        mainFrame.addView(iconImage);
        // The icon has no click handler of its own; its touches go to VoiceInput's listener.
        iconImage.setOnTouchListener(voiceInput.onTouchListener);

        // The wave view is added to viewGroup, not to the panel, so it floats at 53% of the screen
        // height. It is centered horizontally by subtracting half its 200 dp width from the screen
        // midpoint, and it stays invisible until a recording starts.
        ColumnWaveView columnWaveView = new ColumnWaveView(this.activity);
        columnWaveView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        FrameLayout.LayoutParams lParam = new FrameLayout.LayoutParams(this.getDip2Pix(200), this.getDip2Pix(80));
        lParam.leftMargin = this.width / 2 - getDip2Pix(100);
        lParam.topMargin = (int)(this.height * 0.53);
        columnWaveView.setLayoutParams(lParam);
        columnWaveView.setVisibility(View.INVISIBLE);
        viewGroup.addView(columnWaveView);
        this.columnWaveView = columnWaveView;
        if (this.voiceInput != null) {
            this.voiceInput.setOnVoiceStatusListener(this.OnStatusChangeListener);
        }
    }

    private TranslateAnimation upAnimation = null;

    /**
     * Requires addToParent first, since mainFrame and columnWaveView are created there. The
     * animation is built once, using the bottomHeight of that moment, and slides the panel from
     * bottomHeight pixels below its place up to its place in 300 ms. waveLineColoer sets the line
     * color of the wave view.
     */
    public void doUpAnimation(int waveLineColoer) {
        if (upAnimation == null) {
            upAnimation = new TranslateAnimation(0, 0,
                    this.bottomHeight, 0);
            upAnimation.setDuration(300);
        }
        processSignView.showButtonPanel(false);
        mainFrame.startAnimation(upAnimation);
        UITools.isGrantVoice(activity);
        columnWaveView.setWaveLineColor(waveLineColoer);
    }

    private TranslateAnimation downAnimation = null;
    /**
     * Mirror of the up animation. Its end listener calls hide, so the panel stays drawn during the
     * slide and becomes invisible only afterwards.
     */
    private void doDownAnimation() {
        if (downAnimation == null) {
            downAnimation = new TranslateAnimation(0, 0,
                    0, this.bottomHeight);
            downAnimation.setDuration(300);
            downAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hide();
                }
            });
        }
        mainFrame.startAnimation(downAnimation);
    }

    private float scale = 0;
    /**
     * Converts dp to px, rounding half up: at scale 1.5, 81 dp gives 121.5 + 0.5 = 122.
     */
    private int getDip2Pix(double d) {
        return (int)(d * scale + 0.5);
    }

    @Override
    public void hide() {
        mainFrame.setVisibility(View.INVISIBLE);
        processSignView.showButtonPanel(true);
    }
}
