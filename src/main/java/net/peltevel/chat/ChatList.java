/*
 * Builds and runs one chat screen in code. The screen has a header with an unread badge and a
 * detail or phrases button, a ListView that the inner adapter fills from the shared messages
 * vector, and a bottom bar with an audio toggle, a text input, emoji and more panels and a send
 * button. The static currentChatUser must be set before getView, which reads it to detect group
 * chats and to choose the header button. getView loads saved history on a background thread, then
 * posts to the main-looper handler, which attaches the adapter and restores any draft. Downloads,
 * socket status, refreshes and toasts reach the UI only as that handler's what codes. Height
 * changes from the soft keyboard and the emoji and more panels are reconciled through saveHeight,
 * isKeyboardUp and onLayoutSource.
 */
package net.peltevel.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.peltevel.MyApplication;
import net.peltevel.NotifyManage;
import net.peltevel.Parameter;
import net.peltevel.R;
import net.peltevel.activity.AddrBookDetailActivity;
import net.peltevel.chat.group.GroupManageActivity;
import net.peltevel.chat.view.ChatPopMenu;
import net.peltevel.chat.view.ConsultTerms;
import net.peltevel.common.FileOpen;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.TrigonView;
import net.peltevel.common.UITools;
import net.peltevel.common.XmlParser;
import net.peltevel.common.eo.CopyLabel;
import net.peltevel.http.HttpFetch;
import net.peltevel.http.HttpFetchAction;
import net.peltevel.image.UserIconManage;
import net.peltevel.main.LoginAction;
import net.peltevel.main.MainPageActivity;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.tools.VoicePlay;
import net.peltevel.tree.Node;

/**
 * 承载消息列表及消息发送部分
 */
public class ChatList implements FileDownloadThread.Callback {
    /**
     * getView and several handlers dereference this id, so it must be set before the view is
     * built. getView treats a leading '$' as a group chat and a "tmp_" prefix as a temporary
     * session. doExit resets it to null.
     */
    protected static String currentChatUser = null; // 当前聊天对象id
    protected static String currentChatUserName = null; //当前聊天对象名
    /**
     * The static helpers notifyStatus, setDigitAlert, labelClick and setCheckNotice forward to
     * this instance. Each of them does nothing while it is null, and doExit sets it back to null.
     */
    protected static ChatList currentChatList = null;

    private Activity activity = null;
    private String title = "";
    protected TopNavigator header = null;
    protected int w = 0; // 屏幕的宽度
    /**
     * Starts as the display height in pixels. On its first callback onLayoutListener may raise it
     * once, when the root view turns out taller than the reported display.
     */
    protected int h = 0; // 屏幕的高度
    /* 顶层控件 */
    private FrameLayout main = null;
    /* 中间控件 */
    private FrameLayout mPanel = null;
    /* 输入框 */
    protected EditText input = null;
    /* 下面的消息列表 */
    protected ListView listView = null;
    /**
     * Created in getView but attached to listView only when handler code 999 runs, after saved
     * history has been read.
     */
    private ListAdapter adapter = null;
    /* 左边朝向时的留白 */
    private int leftMargin = 0;
    /* 左边时内容开始的留白 */
    protected int leftContentMargin = 0;
    /* 下面区域有多高 */
    protected int bottomHeight = 0;
    /* 下方布局面板 */
    protected LinearLayout bottomArea = null;
    /**
     * Frame that holds the audio icon, input, emoji icon, more icon and send button.
     * showSocketError also overlays its error banner here.
     */
    private FrameLayout editArea = null;
    /* 底部更多按键 */
    private ImageView moreButton = null;
    private Button sendButton = null;
    /* 消息发送者 */
    private MessageSender messageSender = null;
    // 登录用户用到要图像及其状态
    private String myIconId = null;
    /**
     * Built as the login user's sex value followed by "0". The adapter builds group members'
     * online strings in the same two-part form.
     */
    private String myOnline = null;
    /* 当前聊天用户的图像及状态  */
    protected String chatUserIconId = "5";
    /**
     * Passed to the icon manager with chatUserIconId for every row that is not a group message.
     */
    protected String chatUserOnline = "10";
    /* 对象外观管理器 */
    private CellLayoutManage cellLayoutManage = null;
    /**
     * Read only when the chat is not a "tmp_" session. When false, no detail button is added to
     * the header.
     */
    protected boolean showDetailButton = true;
    /**
     * Paging cursor returned by Database.getSavedRecord. Above zero, older records may still be
     * loaded by loadMoreData; at zero or below, paging stops.
     */
    private long lastDbId = 0;
    /**
     * Set in getView from the '$' prefix of currentChatUser. It decides whether the header opens
     * group management and whether avatars accept long presses.
     */
    private boolean isGroupChat = false;

    /**
     * Rows are read from this list by position, and row views carry their position as a tag. That
     * is why every click handler checks the tag against the size before indexing.
     */
    protected Vector<MessageBean> messages = null; // 消息队列
    /**
     * Created lazily by showProgressBar and kept in the tree afterwards; hideProgressBar only
     * makes it invisible.
     */
    private ProgressBar progressBar = null;
    /**
     * Unread-count badge drawn over the header; setDigitAlertX updates it on the main thread.
     */
    private TextView digitAlert = null;
    /**
     * Only created for "tmp_" sessions, where it supplies the common-phrases header button.
     */
    private ConsultTerms consultTerms = null;

    /* 显示或隐藏音频输入 */
    private final View.OnClickListener audioButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any open copy menu is closed first, so it does not float over the changed bottom
            // bar.
            if (chatPopMenu != null) chatPopMenu.closePopView();
            // The audio input button uses view id 47 and exists only after showAudioButton(true)
            // has run once. A missing view therefore counts as hidden, and this click shows it.
            View audio = bottomArea.findViewById(47);
            boolean isShow = audio == null || audio.getVisibility() != View.VISIBLE;
            showAudioButton(isShow);
            // When leaving audio mode, focus returns to the text input and the soft keyboard opens
            // again.
            if (!isShow) {
                // 隐藏音频按键，恢复文字输入
                input.requestFocus();
                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
            }
        }
    };

    /* 详情点击事件 */
    private final View.OnClickListener detailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After doExit has cleared the current user there is nothing to look up, so the click
            // is ignored.
            if (currentChatUser == null) return;
            // Group chats open group management. One-to-one chats open the partner's details.
            // isUserDetailClick tells toUserDetailActivity whether to start the detail screen for
            // a result with the chat id attached.
            if (isGroupChat) {
                toImGroupActivity();
                isUserDetailClick = false;
            } else {
                isUserDetailClick = true;
                showUserDetail(currentChatUser, currentChatUserName, chatUserIconId);
            }
        }
    };

    /**
     * True only on the header's one-to-one path. Avatar clicks in rows reset it, so their detail
     * screen starts without a result.
     */
    private boolean isUserDetailClick = false;

    /* 考虑用户详情是多次使用的，做一个缓存，以后再看到则无需请求后台 */
    private HashMap<String, String[]> userInfoMap = new HashMap<>();
    private HttpFetch httpFetch = null;
    /**
     * Besides handling the reply, its userId field doubles as an in-flight marker; showUserDetail
     * ignores new clicks while it is non-null.
     */
    MyHttpFetchAction myHttpFetchAction = new MyHttpFetchAction();
    // 无法连接socket的提示
    private TextView socketErrView = null;
    /**
     * While false, sendTextMessage returns without sending and showLongPressMenu swallows long
     * presses.
     */
    private boolean isSocketConnected = true;
    // 显示来源： 1：输入框
    //          2：表情
    //          3：更多
    private int onLayoutSource = 0;
    /**
     * Tapping the input marks the keyboard as the cause of the next layout change and asks for the
     * list to end at the newest message.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onLayoutSource = 1;
            isNeedScrollToBottom = true;
        }
    };
    /* 表情面板 */
    protected EmojiPanel emojiPanel = null;
    /**
     * Toggles the emoji panel. It closes the keyboard, the more panel and audio mode, then either
     * opens the panel or, if it is already open, collapses it and returns to the keyboard.
     */
    private final View.OnClickListener emojiClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatPopMenu != null) chatPopMenu.closePopView();
            onLayoutSource = 2;
            closeKeyboard(v);
            if (addMoreView != null && addMoreView.isShow()) addMoreView.hide();
            showAudioButton(false);
            ImageView icon = (ImageView) (bottomArea.findViewById(49));
            // The panel is created on the first click and appended to bottomArea below the edit
            // row; later clicks reuse it.
            if (emojiPanel == null) {
                // 以前没有显示过表情布局
                emojiPanel = new EmojiPanel();
                bottomArea.addView(emojiPanel.getView(activity));
            } else {
                // A click while the panel is open acts as the toggle-off. onLayoutSource is
                // cleared first, so the collapse is not animated as an emoji close, and the face
                // icon comes back.
                if (emojiPanel.isShow()) {
                    // 显示了，要隐藏自己
                    onLayoutSource = 0;
                    dismissAction();
                    icon.setImageResource(R.drawable.chat_face);
                    input.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
                    return;
                }
            }
            // While the panel is open, the emoji button shows a keyboard icon, hinting that the
            // next tap returns to typing.
            icon.setImageResource(R.drawable.kb);
            int height = emojiPanel.getViewHeight();
            // Final list height is the screen minus header, input bar and panel. For example,
            // h=2000, header 150, bottomHeight 189 and a 600 pixel panel leave 1061 pixels.
            int target = h - header.getHeight() - bottomHeight - height;
            emojiPanel.show();
            // mPanel is stretched to everything below the header, so the panel fits inside it
            // under the shortened list.
            mPanel.getLayoutParams().height = h - header.getHeight();
            mPanel.requestLayout();
            // If the keyboard was up, the panel takes the space the keyboard frees, so the list
            // jumps straight to its target. Otherwise the panel animates the list from saveHeight
            // down to the target.
            if (isKeyboardUp) {
                // 键盘已经显示
                emojiPanel.restoreHeight();
                showPanelEnd(target);
            } else {
                emojiPanel.doUpAnimation(saveHeight, target);
            }
            // The keyboard was just closed above, so the flag is brought in line before the next
            // layout callback.
            isKeyboardUp = false;
        }
    };

    /* 底部更多按钮 */
    private AddMoreView addMoreView = null;
    /**
     * Opens the more panel with the same height logic as emojiClick. A click while it is already
     * open returns at once; it does not toggle.
     */
    private final View.OnClickListener moreClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (chatPopMenu != null) chatPopMenu.closePopView();
            onLayoutSource = 3;
            closeKeyboard(v);
            // Only one panel is visible at a time, so an open emoji panel is hidden and its face
            // icon restored.
            if (emojiPanel != null && emojiPanel.isShow()) {
                ImageView icon = (ImageView) (bottomArea.findViewById(49));
                icon.setImageResource(R.drawable.chat_face);
                emojiPanel.hide();
            }
            showAudioButton(false);
            if (addMoreView == null) {
                // 以前没有显示过底部布局
                addMoreView = new AddMoreView(messageSender);
                bottomArea.addView(addMoreView.getView(activity, main));
            } else {
                if (addMoreView.isShow()) return;
            }
            addMoreView.show();
            int height = addMoreView.getViewHeight();
            // Same formula as the emoji panel: screen height minus header, input bar and this
            // panel's height.
            int target = h - header.getHeight() - bottomHeight - height;
            mPanel.getLayoutParams().height = h - header.getHeight();
            mPanel.requestLayout();
            if (isKeyboardUp) {
                // 键盘已经显示
                addMoreView.restoreHeight();
                showPanelEnd(target);
            } else {
                addMoreView.doUpAnimation(saveHeight, target);
            }
            isKeyboardUp = false;
        }
    };

    /**
     * Last height applied to listView. New targets are compared with it to skip redundant
     * relayouts, and it is the start value of the panel up and down animations.
     */
    private int saveHeight = 0;
    /**
     * Set when a layout callback sees the visible frame end above h. Cleared whenever code closes
     * the keyboard or a panel replaces it.
     */
    private boolean isKeyboardUp = false; // 键盘是否处于显示状态
    /**
     * -1 until the first layout callback. After that it holds how much taller the root is than the
     * reported display height, or 0.
     */
    protected int bottomPad = -1;
    /**
     * Requests a jump to the newest message after the next height change; scrollToBottom clears
     * it.
     */
    private boolean isNeedScrollToBottom = false;
    /**
     * Registered through ViewSizeObserve on the root. It recomputes the list and mPanel heights
     * whenever the visible window frame changes, which mainly happens when the soft keyboard opens
     * or closes.
     */
    private final ViewSizeObserve.OnLayoutListener onLayoutListener = new ViewSizeObserve.OnLayoutListener() {
        @Override
        public void action() {
            // The first callback calibrates h against the real root height. A display reported as
            // 1920 with a root of 2000 gives bottomPad 80 and h 2000.
            if (bottomPad == -1) {
                int nh = main.getHeight();
                if (nh > h) {
                    bottomPad = nh - h;
                    h = nh;
                } else {
                    bottomPad = 0;
                }
            }

            // Changes caused by opening the emoji (2) or more (3) panel were already sized by
            // their click handlers.
            if (onLayoutSource > 1) return; // 由于展开表情或更多照成的变化
            Rect r = new Rect();
            main.getWindowVisibleDisplayFrame(r);
            // The bottom of the visible frame is the usable bottom; any home indicator height is
            // converted from dp and added back.
            int stableHeight = r.bottom;
            if (MainPageActivity.homeIndicator > 0) {
                stableHeight += getDip2Pix(MainPageActivity.homeIndicator);
            }
            // The keyboard counts as open when the visible frame ends above h. Any open emoji or
            // more panel is then collapsed, so the keyboard replaces it.
            if (h > r.bottom) {
                // 键盘显示
                isNeedScrollToBottom = true;
                dismissAction(); //　如果之前有表情展开，要收起
                isKeyboardUp = true;
            } else {
                isKeyboardUp = false;
            }
            int panelHeight = 0;
            if (addMoreView != null && addMoreView.isShow()) {
                panelHeight = addMoreView.getViewHeight();
            } else if (emojiPanel != null && emojiPanel.isShow()) {
                panelHeight = emojiPanel.getViewHeight();
            }

            // Example: stableHeight 1200, header 150, bottomHeight 189 and no open panel give a
            // list height of 861.
            int rHeight = stableHeight - header.getHeight() - bottomHeight - panelHeight;

            // An unchanged height returns early, which also leaves onLayoutSource as it is.
            if (saveHeight == rHeight) return;
            if (chatPopMenu != null) chatPopMenu.closePopView();
            listView.getLayoutParams().height = rHeight;
            listView.requestLayout();
            saveHeight = rHeight;
            // mPanel always spans from below the header to the visible bottom, so bottomArea,
            // pinned to its bottom, sits just above the keyboard.
            rHeight = stableHeight - header.getHeight();
            mPanel.getLayoutParams().height = rHeight;
            mPanel.requestLayout();
            if (isNeedScrollToBottom) scrollToBottom();
            onLayoutSource = 0;
        }
    };

    /**
     * Only stores the title; the screen is built later by getView.
     */
    public ChatList(String title) {
        this.title = title;
    }

    /**
     * Acts only when the update concerns the open conversation; refresh then redraws the rows with
     * the new icon id.
     */
    public void changeUserIcon(String userId, String iconId) {
        if (currentChatUser.equals(userId)) {
            chatUserIconId = iconId;
            refresh();
        }
    }

    public static boolean isOpen() {
        return currentChatList != null;
    }

    /**
     * 点击消息文本时关闭其它文本的弹出菜单(见 ChatPopMenu.labelClick)
     */
    public static void labelClick(View view) {
        // Forwards a text tap to the open screen's copy menu, if that menu has been created.
        if (currentChatList != null && currentChatList.chatPopMenu != null) currentChatList.chatPopMenu.labelClick(view);
    }

    /**
     * 通知网络连接状态
     *
     * @param state 是否连接
     */
    public static void notifyStatus(boolean state) {
        // Socket callbacks may come from any thread, so the state is boxed into a code-200 message
        // and showSocketError runs on the main looper.
        if (currentChatList == null) return;
        Message msg = currentChatList.handler.obtainMessage();
        msg.what = 200;
        msg.obj = state;
        currentChatList.handler.sendMessage(msg);
    }

    /**
     * The spinner is created on first use and added to the root, centered horizontally, with a top
     * margin of 1.1 times the header height so it sits just under the header. Later calls only
     * make it visible.
     */
    private void showProgressBar() {
        FrameLayout.LayoutParams pm;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            pm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleInverse);
            pm.gravity = Gravity.CENTER_HORIZONTAL; // 水平居中
            pm.topMargin = (int) (header.getHeight() * 1.1);
            progressBar.setLayoutParams(pm);
            main.addView(progressBar);
        }
    }

    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Incoming messages are dropped until the background history load has set isFinishRead. After
     * that they are handed to messageSender.
     */
    public void addReceiveMessage(MessageBean mb) {
        if (!isFinishRead) return;
        messageSender.addMessage(mb);
    }

    /**
     * 删除一条消息（撤回）
     */
    protected void cancelMessage(String receiveIndex) {
        if (messages == null || messages.size() == 0) return;
        MessageBean deleteMB = null;
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageBean mb = messages.get(i);
            if (receiveIndex.equals(mb.receiveIndex)) {
                deleteMB = mb;
                deleteMB.canceled = true;
                // The hint wording depends on whether the logged-in user sent the recalled
                // message.
                if (LoginAction.getInstance().getLoginId().equals(deleteMB.senderId)) {
                    deleteMB.hintMessage = "你撤回了一条消息";
                } else {
                    deleteMB.hintMessage = deleteMB.senderName + "撤回了一条消息";
                }
                refresh();
                break;
            }
        }
        //删除文件
        if (deleteMB == null || deleteMB.fileObject == null) return;
        String filePath = deleteMB.fileObject.filePath;
        if (filePath != null) {
            String filePathName = null;
            // Audio and image files live in separate directories. For any other message type,
            // filePathName stays null and no file is deleted.
            if (deleteMB.messageType == MessageBean.MESSAGE_TYPE_AUDIO)
                filePathName = ImPathManage.getPathOfAudio();
            else if (deleteMB.messageType == MessageBean.MESSAGE_TYPE_IMAGE)
                filePathName = ImPathManage.getPathOfImage();
            if (filePathName != null) {
                filePathName += filePath;
                File f = new File(filePathName);
                if (f.exists()) f.delete();
            }
        }
        // For an image, the thumbnail named by fileObject.param is deleted as well.
        String param = deleteMB.fileObject.param;
        if (deleteMB.messageType == MessageBean.MESSAGE_TYPE_IMAGE && param != null) {
            filePath = ImPathManage.getPathOfThumbnail();
            if (filePath != null) {
                filePath += param;
                File f = new File(filePath);
                if (f.exists()) f.delete();
            }
        }
    }

    /**
     * Zero or a negative count hides the badge. It touches views, so it runs on the main thread,
     * either directly in getView or through handler code 800.
     */
    private void setDigitAlertX(int digit) {
        if (digitAlert == null) return;
        if (digit <= 0) {
            digitAlert.setVisibility(View.GONE);
        } else {
            digitAlert.setVisibility(View.VISIBLE);
            digitAlert.setText(digit + "");
        }
    }

    /**
     * Static entry point that is safe from any thread; it posts through refreshDigit.
     */
    public static void setDigitAlert(int digit) {
        if (currentChatList == null) return;
        currentChatList.refreshDigit(digit);
    }

    /**
     * Builds the whole screen once and caches the root. Later calls return the cached root but
     * still create a new messageSender and reload the login user's icon id and online string.
     */
    public View getView(Activity act) {
        messageSender = new MessageSender(this);
        // When login has no icon id, the icon id falls back to "0".
        if ((myIconId = LoginAction.getInstance().getUserIconId()) == null) myIconId = "0";
        myOnline = LoginAction.getInstance().getUserSex() + "0";
        if (main != null) {
            return main;
        }
        activity = act;

        w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = activity.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        // scale must be read before any getDip2Pix call, since every size below is converted with
        // it.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        leftContentMargin = getDip2Pix(66);

        // Maximum bubble width. For example, w=1080 at scale 3 leaves 1080 - 390 = 690 pixels.
        txtWidth = w - getDip2Pix(130.0);
        leftMargin = getDip2Pix(15.0);
        main = new FrameLayout(act);
        // 标题栏
        header = TopNavigator.getTopNavigator(act);
        header.setTitle(title);
        header.setBackName("", false);
        header.setBackOnClickListener(backClick);
        View headView = header.getView();
        main.addView(headView);
        /* 加未读消息标记 */
        TextView tv = new TextView(activity);
        int size = getDip2Pix(24);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.leftMargin = getDip2Pix(26);
        lp.topMargin = header.getHeight() - size - getDip2Pix(12);
        tv.setLayoutParams(lp);
        tv.setBackground(UITools.createShape(size / 2, "#1280CE"));
        TextPaint paint = tv.getPaint();
        paint.setFakeBoldText(true);
        tv.setTextColor(Color.parseColor("#DDDDDD"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setGravity(Gravity.CENTER);
        ((FrameLayout) headView).addView(tv);
        digitAlert = tv;
        setDigitAlertX(MainPageActivity.unReadChatMsg);
        /* 右边详情按键  如果是临时会话，显示常用语 */
        if (currentChatUser.startsWith("tmp_")) {
            consultTerms = new ConsultTerms(activity);
            header.addRightButton(consultTerms.getRightButton());
            consultTerms.setOnItemClickListener(new ConsultTerms.OnItemClickListener() {
                @Override
                public void itemClick(String menu) {
                    input.setText(menu);
                    showAudioButton(false);
                }
            });
        } else if (showDetailButton) {
            ImageView detailButton = new ImageView(act);
            detailButton.setImageResource(R.drawable.more);
            detailButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            header.addRightButton(detailButton);
            detailButton.setOnClickListener(detailClickListener);
        }

        int headerHeight = header.getHeight();
        // 底部区域
        bottomHeight = getDip2Pix(63);
        /* 整个区域 */
        mPanel = new FrameLayout(act);
        mPanel.setBackgroundColor(Color.parseColor("#EFEFEF"));
        main.setBackgroundColor(Color.parseColor("#F7F7F7"));
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        // mPanel starts below the header via its top margin; its height is later overwritten by
        // the layout and panel code.
        lp.topMargin = headerHeight;
        mPanel.setLayoutParams(lp);
        main.addView(mPanel);

        /* 显示内容的主体 */
        listView = new ListView(act);
        listView.setHeaderDividersEnabled(false);
        listView.setOnScrollListener(listScroll);
        // On ACTION_UP the copy menu closes. If this up ends a long press on an avatar, the event
        // is consumed, so the keyboard opened for the @ mention stays up. Otherwise panels and
        // keyboard collapse. Returning false elsewhere keeps normal list scrolling.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (chatPopMenu != null) chatPopMenu.closePopView();
                    if (isIconLongClickListener) {
                        isIconLongClickListener = false;
                        return true;
                    }
                    dismissAction();
                    closeKeyboard(v);
                    isKeyboardUp = false;
                }
                return false;
            }
        });
        // An empty ColorDrawable as selector removes the pressed-row highlight.
        listView.setSelector(new ColorDrawable());

        /* 必须先设定id，否则无法得到高度 */
        mPanel.setId(9001);
        adapter = new ListAdapter(act);
        // CellLayoutManage receives this screen and the adapter; the adapter's getView uses it to
        // lay out image, file and address cells.
        cellLayoutManage = new CellLayoutManage(this, adapter);
        // Initial list height is the screen minus header and input bar; it is also the first
        // saveHeight that the panel animations start from.
        saveHeight = h - headerHeight - bottomHeight;
        lp = new FrameLayout.LayoutParams(w, saveHeight);
        listView.setLayoutParams(lp);
        listView.setBackgroundColor(Color.parseColor("#EFEFEF"));
        listView.setFooterDividersEnabled(false);
        listView.setDividerHeight(0);
        mPanel.addView(listView);

        // 底部区域
        bottomArea = new LinearLayout(act);
        bottomArea.setBackgroundColor(Color.parseColor("#F7F7F7"));
        bottomArea.setOrientation(LinearLayout.VERTICAL);
        // bottomArea is pinned to the bottom of mPanel and overlaps the list's lower edge. Panels
        // are appended to it later, below the edit row.
        lp = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        bottomArea.setLayoutParams(lp);
        mPanel.addView(bottomArea);
        // 分割线
        View vv = new View(activity);
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(w, getDip2Pix(0.5));
        vv.setLayoutParams(ll);
        vv.setBackgroundColor(Color.parseColor("#E5E5E5"));
        bottomArea.addView(vv);

        // 编辑区域
        FrameLayout fm = new FrameLayout(act);
        editArea = fm;
        fm.setBackgroundColor(Color.parseColor("#F7F7F7"));
        ll = new LinearLayout.LayoutParams(w, FrameLayout.LayoutParams.WRAP_CONTENT);
        fm.setLayoutParams(ll);
        bottomArea.addView(fm);

        // 左边的语音图标
        int pad = getDip2Pix(10.0);
        int inp = getDip2Pix(5);
        int inSize = getDip2Pix(30);
        ImageView inner = new ImageView(act);
        // Id 48 lets showAudioButton find this icon again and swap it between the audio and
        // keyboard images.
        inner.setId(48);
        inner.setScaleType(ImageView.ScaleType.FIT_XY);
        inner.setImageResource(R.drawable.audio);
        lp = new FrameLayout.LayoutParams(inSize, inSize);
        lp.gravity = Gravity.BOTTOM;
        lp.leftMargin = getDip2Pix(6);
        lp.topMargin = getDip2Pix(10);
        lp.bottomMargin = getDip2Pix(10);
        inner.setLayoutParams(lp);
        fm.addView(inner);
        inner.setOnClickListener(audioButtonClick);

        // 中间的输入框
        input = new EditText(act);
        input.setBackground(UITools.createShape(getDip2Pix(3), "#FFFFFF"));
        // Wrapping height lets the multi-line input grow up to its four-line limit.
        lp = createInputLayoutParam(true);
        input.setLayoutParams(lp);
        fm.addView(input);
        input.setFocusable(true);
        input.setFocusableInTouchMode(true);
        input.setHintTextColor(Color.parseColor("#DADADA"));
        input.setHint("请输入文字");
        input.setSingleLine(false);
        input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMaxLines(4);
        input.setHorizontallyScrolling(false);
        input.setPadding(inp, inp, inp, inp);
        // The IME send action, like any editor action, goes to onEditorActionListener, which sends
        // the text.
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.addTextChangedListener(watcher);
        input.setOnEditorActionListener(onEditorActionListener);
        input.setOnClickListener(onClickListener);
        // Any focus change marks the keyboard as the source, so the following layout change is
        // processed instead of ignored.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onLayoutSource = 1;
            }
        });
        // Group chats are recognised by a leading '$' in the chat id.
        isGroupChat = currentChatUser.charAt(0) == '$';
        input.setOnKeyListener(editOnKeyListener);
        // 表情图标
        ImageView icon = new ImageView(act);
        // Id 49 is used by emojiClick, moreClick and dismissAction to reset this icon to the face
        // image.
        icon.setId(49);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setImageResource(R.drawable.chat_face);
        lp = new FrameLayout.LayoutParams(inSize, inSize);
        lp.gravity = Gravity.BOTTOM;
        // Sits two icon widths plus padding from the right edge. For example, w=1080, inSize 90,
        // pad 30 and 12dp at scale 3 give a left margin of 834.
        lp.leftMargin = w - inSize * 2 - pad - getDip2Pix(12.0);
        lp.topMargin = getDip2Pix(10);
        lp.bottomMargin = getDip2Pix(10);
        icon.setLayoutParams(lp);
        fm.addView(icon);
        icon.setOnClickListener(emojiClick);
        // 更多加号图标
        icon = new ImageView(act);
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        icon.setImageResource(R.drawable.chat_add);
        lp = new FrameLayout.LayoutParams(inSize, inSize);
        lp.gravity = Gravity.BOTTOM;
        // The more icon sits one icon width plus padding from the right edge: 1080 - 90 - 30 = 960
        // in the same example.
        lp.leftMargin = w - inSize - pad;
        lp.topMargin = getDip2Pix(10);
        lp.bottomMargin = getDip2Pix(10);
        icon.setLayoutParams(lp);
        fm.addView(icon);
        icon.setOnClickListener(moreClick);
        moreButton = icon;
        // 发送按键
        Button btn = new Button(act);
        btn.setPadding(0, 0, 0, 0);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        lp = new FrameLayout.LayoutParams(getDip2Pix(44), inSize);
        lp.gravity = Gravity.BOTTOM;
        lp.leftMargin = w - getDip2Pix(50);
        lp.topMargin = getDip2Pix(10);
        lp.bottomMargin = getDip2Pix(10);
        btn.setLayoutParams(lp);
        btn.setText("发送");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        btn.setBackground(UITools.createShape(getDip2Pix(3), "#1E8DDC"));
        // The send button starts invisible. The text watcher shows it and hides the more icon as
        // soon as the input has text, so the two never show at once.
        btn.setVisibility(View.INVISIBLE);
        fm.addView(btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage();
            }
        });
        sendButton = btn;

        // 加布局监听
        ViewSizeObserve vso = ViewSizeObserve.createViewSizeObserve(main, 9001, headerHeight);
        vso.setOnLayoutListener(onLayoutListener);

        // Saved history is read off the main thread starting from cursor -1. The returned cursor
        // feeds paging, isFinishRead opens addReceiveMessage, and attachAdapt posts code 999, so
        // the adapter is attached on the main thread. shutdown lets the one queued task finish
        // before the pool stops.
        ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();
        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                lastDbId = Database.getSavedRecord(messageSender, -1);
                isFinishRead = true;
                attachAdapt();
            }
        });
        singleThreadPool.shutdown();

        // If no socket is connected while building, the error banner is shown at once.
        if (MyApplication.webSocket == null || !MyApplication.webSocket.isConnected()) {
            showSocketError(false);
        }

        /* 加底部的空白 */
        View vb = new View(activity);
        lp = new FrameLayout.LayoutParams(w, getDip2Pix(8));
        lp.gravity = Gravity.BOTTOM;
        vb.setLayoutParams(lp);
        vb.setBackgroundColor(Color.parseColor("#F7F7F7"));
        bottomArea.addView(vb);

        return main;
    }

    /**
     * Layout for the input slot: width w minus 132dp, 42dp from the left, bottom aligned. true
     * wraps the height for the editable input; false fixes it at 34dp for the audio button and the
     * error banner. At w=1080 and scale 3, the width is 684.
     */
    private FrameLayout.LayoutParams createInputLayoutParam(boolean isWidthWrap) {
        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(w - getDip2Pix(132.0), isWidthWrap ? FrameLayout.LayoutParams.WRAP_CONTENT : getDip2Pix(34));
        lp.leftMargin = getDip2Pix(42);
        lp.topMargin = getDip2Pix(8);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = MyApplication.getDip2Pix(8);
        return lp;
    }

    /**
     * Switches the input slot between text entry and the audio input button. The audio button
     * comes from AddMoreView, so a hidden AddMoreView is created first if the more panel was never
     * opened.
     */
    private void showAudioButton(boolean isShow) {
        // 该按键是语音输入按键
        View ab = bottomArea.findViewById(47);
        if (isShow && ab == null) {
            if (addMoreView == null) {
                // 控制addMoreView没有显示过的话要自动装一下音频按键
                addMoreView = new AddMoreView(messageSender);
                bottomArea.addView(addMoreView.getView(activity, main));
                addMoreView.hide();
            }
            ab = addMoreView.getAudioButton(activity, createInputLayoutParam(false));
            // Tagged with id 47 so that audioButtonClick and later calls find the existing button
            // instead of adding another.
            ab.setId(47);
            ((FrameLayout) input.getParent()).addView(ab);
        }
        ImageView v = (ImageView) bottomArea.findViewById(48);
        // Audio mode hides the input, greys out and disables the send button, shows the keyboard
        // icon and closes the keyboard and any open panel.
        if (isShow) {
            // 显示
            input.setVisibility(View.GONE);
            sendButton.setTextColor(Color.parseColor("#CCCCCC"));
            sendButton.setEnabled(false);
            v.setImageResource(R.drawable.kb);
            if (ab != null) ab.setVisibility(View.VISIBLE);
            closeKeyboard(v);
            dismissAction(); // 表情或其他布局隐藏
        } else {
            // 隐藏
            input.setVisibility(View.VISIBLE);
            sendButton.setTextColor(Color.parseColor("#FFFFFF"));
            sendButton.setEnabled(true);
            v.setImageResource(R.drawable.audio);
            if (ab != null) ab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passes the eight-slot user array as "param". From the header path, the screen starts for
     * result with request code 4001 and the chat id attached. Avatar clicks start it plainly.
     */
    private void toUserDetailActivity(String[] userInfo) {
        Intent intent = new Intent();
        //添加信息。
        intent.putExtra("param", userInfo);
        intent.setClass(activity, AddrBookDetailActivity.class);
        if (isUserDetailClick) {
            intent.putExtra("isFromChat", currentChatUser);
            activity.startActivityForResult(intent, 4001);
        } else {
            activity.startActivity(intent);
        }
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * A cached user opens at once. Otherwise only one request runs at a time: while
     * myHttpFetchAction.userId is set, further clicks are logged and ignored.
     */
    private void showUserDetail(String userId, String userName, String iconId) {
        String[] list = userInfoMap.get(userId);
        if (list != null) {
            toUserDetailActivity(list);
            return;
        }
        if (myHttpFetchAction.userId != null) {
            Log.e("test1", "正在处理忽略。。。。");
            return;
        }
        myHttpFetchAction.userId = userId;
        myHttpFetchAction.name = userName;
        myHttpFetchAction.iconId = iconId;
        try {
            httpFetch = new HttpFetch("fetch/loaddata.jsp?idx=42", myHttpFetchAction, 1);
            httpFetch.addParamAndValue("uid", userId);
            // END_AFTER_FETCH is set before startTask; the reply arrives in
            // MyHttpFetchAction.doFetchAction.
            httpFetch.setFetchMethod(HttpFetch.END_AFTER_FETCH);
            httpFetch.startTask();
        } catch (Exception e) {
        }
    }

    /**
     * 资源释放
     */
    private void release() {
        // Called only from doExit with flag 100.
        if (imagePageView != null) imagePageView.release();
        if (httpFetch != null) httpFetch.endTask();
    }

    /**
     * The group name drops everything from the last '(' in the title, so "Team(12)" becomes
     * "Team". The screen starts for result with request code 2300.
     */
    private void toImGroupActivity() {
        try {
            Intent intent = new Intent();
            intent.setClass(activity, GroupManageActivity.class);
            intent.putExtra("groupId", currentChatUser);
            String tab = title;
            int pos = tab.lastIndexOf("(");
            if (pos != -1) tab = tab.substring(0, pos);
            intent.putExtra("groupName", tab);

            activity.startActivityForResult(intent, 2300);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } catch (Exception e) {
        }
    }

    /**
     * Records the state, which sendTextMessage and showLongPressMenu check. When disconnected, a
     * red banner with the 34dp input layout covers the input and the hint is blanked so it cannot
     * show through. On reconnect the banner is removed and dropped, so the next failure builds a
     * new one.
     */
    private void showSocketError(boolean isConnected) {
        isSocketConnected = isConnected;
        if (!isConnected) {
            if (socketErrView == null) {
                TextView tv = new TextView(activity);
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundColor(Color.WHITE);
                tv.setTextColor(Color.RED);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                FrameLayout.LayoutParams lp = createInputLayoutParam(false);
                tv.setLayoutParams(lp);
                tv.setText("连接服务器异常，无法发送信息");
                tv.setEnabled(false);
                editArea.addView(tv);
                socketErrView = tv;
            } else {
                socketErrView.setVisibility(View.VISIBLE);
            }
            input.setHint("");
        } else {
            if (socketErrView != null) {
                editArea.removeView(socketErrView);
                socketErrView = null;
                input.setHint(" 请输入文字");
            }
        }
    }

    /* 输入监听 */
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0) {
                sendButton.setVisibility(View.INVISIBLE);
                moreButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /* 软键盘的发送动作 */
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Every editor action sends; returning true consumes it, so the IME does not run its
            // default action.
            sendTextMessage();
            return true;
        }
    };

    /**
     * Shows send in place of more without checking the input's current text.
     */
    protected void inputAction() {
        sendButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the emoji panel hidden, so draft text can be restored through it without opening the
     * panel.
     */
    protected void initEmojiPanel() {
        if (emojiPanel == null) {
            emojiPanel = new EmojiPanel();
            Message message = handler.obtainMessage();
            bottomArea.addView(emojiPanel.getView(activity));
            emojiPanel.hide();
        }
    }

    /**
     * Applies the final list height at once and scrolls to the newest row. It is used when the
     * keyboard was up, so no slide-up animation is needed.
     */
    protected void showPanelEnd(int height) {
        listView.getLayoutParams().height = height;
        listView.requestLayout();
        saveHeight = height;
        isNeedScrollToBottom = true;
        scrollToBottom();
    }

    /**
     * Height of the visible window frame, from its top to its bottom.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        main.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

    /**
     * 完成消息发送
     */
    private void sendTextMessage() {
        // Nothing is sent while the socket is down; the banner already tells the user.
        if (!isSocketConnected) {
            return;
        }
        String msg;
        // Once the emoji panel exists, getSendText supplies the text to send. Otherwise it is the
        // raw input text.
        if (emojiPanel == null) msg = input.getText().toString();
        else {
            boolean flag = emojiPanel.isHasEmojiInput();
            msg = emojiPanel.getSendText();
            // Servers below revision 12 reject text with emoji. The send stops with a toast, and
            // the input and emoji cache are kept.
            if (MainPageActivity.serverRevision < 12 && flag) {
                Toast.makeText(activity, "服务器端不支持表情符的处理", Toast.LENGTH_LONG).show();
                return;
            }
            emojiPanel.clearEmojiCache();
        }
        // Empty text is ignored. Otherwise the text is packed by dealSendMessage, sent over the
        // socket, and the input is cleared, which through the watcher brings the more button back.
        if (msg.equals("")) return;
        sendButton.setVisibility(View.INVISIBLE);
        String packStr = messageSender.dealSendMessage(msg, MessageBean.MESSAGE_TYPE_TEXT, -1);
        messageSender.sentPackageBySocket(packStr);
        input.setText("");
    }

    // @的用户记录
    private ArrayList<String> altUsers = new ArrayList<>();

    private final View.OnKeyListener editOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // On delete key down, the emoji panel may first remove an emoji, then a whole mention
            // may be removed. Returning true consumes the key, so the normal one-character delete
            // does not also run.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // 删除键先处理表情，再处理@的用户名
                if (emojiPanel != null && emojiPanel.isDeleteEmoji()) {
                    return true;
                }
                if (removeAltUserName()) return true;
            }
            return false;
        }
    };

    /*用到了拖动或按回退时，把表情或多文之类的布局收起 */
    protected void dismissAction() {
        if ((emojiPanel == null || !emojiPanel.isShow()) && (addMoreView == null || !addMoreView.isShow()))
            return;
        ImageView icon = (ImageView) (bottomArea.findViewById(49));
        icon.setImageResource(R.drawable.chat_face);
        // The target is the list height without any panel: screen minus header and input bar.
        int rHeight = h - header.getHeight() - bottomHeight;
        // Returns early when the list already has that height.
        if (saveHeight == rHeight) return;
        if (emojiPanel != null && emojiPanel.isShow()) {
            if (onLayoutSource == 2) emojiPanel.doDownAnimation(saveHeight, rHeight);
            else dismissActionEnd(rHeight);
        } else if (addMoreView != null && addMoreView.isShow()) {
            if (onLayoutSource == 3) addMoreView.doDownAnimation(saveHeight, rHeight);
            else dismissActionEnd(rHeight);
        }
    }

    /**
     * Hides both panels and gives the list its full height. mPanel is resized to the visible
     * bottom, plus any home indicator, minus the header, the same way onLayoutListener sizes it.
     */
    protected void dismissActionEnd(int rHeight) {
        if (addMoreView != null) addMoreView.hide();
        if (emojiPanel != null) emojiPanel.hide();

        saveHeight = rHeight;
        listView.getLayoutParams().height = rHeight;
        listView.requestLayout();
        saveHeight = rHeight;
        Rect r = new Rect();
        main.getWindowVisibleDisplayFrame(r);
        int stableHeight = r.bottom;
        if (MainPageActivity.homeIndicator > 0) {
            stableHeight += getDip2Pix(MainPageActivity.homeIndicator);
        }
        rHeight = stableHeight - header.getHeight();
        mPanel.getLayoutParams().height = rHeight;
        mPanel.requestLayout();
    }

    protected boolean removeAltUserName() {
        for (int k = 0; k < altUsers.size(); k++) {
            String name = altUsers.get(k);
            int start = input.getSelectionStart();
            if (start <= 0) return false;
            String sstr = input.getText().toString();
            String preStr = sstr.substring(0, start);
            String endStr = sstr.substring(start);
            if (preStr.indexOf(name) == -1 || !preStr.endsWith(name)) continue;
            preStr = preStr.substring(0, preStr.length() - name.length());
            start = preStr.length();
            sstr = preStr + endStr;
            input.setText(sstr);
            input.setSelection(start, start);
            return true;
        }
        return false;
    }

    /**
     * Set through the static setCheckNotice; reset clears it after removing this chat's
     * notification.
     */
    private boolean isCheckNotice = false;

    public static void setCheckNotice() {
        if (currentChatList != null) currentChatList.isCheckNotice = true;
    }

    /**
     * 收起键盘，并按需清除该会话的通知
     */
    public void reset() {
        // Focus moves to the list so the input gives up the keyboard. The notification is found by
        // the chat user's name.
        closeKeyboard(input);
        input.clearFocus();
        listView.requestFocus();
        isKeyboardUp = false;
        if (isCheckNotice) {
            NotifyManage.removeNoticeByTitle(activity, currentChatUserName);
            isCheckNotice = false;
        }
    }

    /**
     * Any view attached to the window supplies a usable token for hiding the keyboard.
     */
    private void closeKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doExit(0);
        }
    };

    /**
     * flag 1 first closes an open image viewer instead of exiting and refuses to exit while voice
     * plays. flag 100 releases the viewer and the HTTP task but does not finish the activity.
     * Flags below 100 save the draft and finish. Every path that gets past those checks stops
     * audio and clears the static current pointers.
     */
    protected void doExit(int flag) {
        isKeyboardUp = false;
        if (flag == 100) {
            release();
        }
        if (flag == 1) {
            if (imagePageView != null && imagePageView.isInView()) {
                imagePageView.doEndAnimation();
                return;
            }
            if (VoicePlay.isInVoicePlay()) {
                // 语音播放中，不退出
                return;
            }
        }
        closeKeyboard(input);
        // The id is captured here because the static field is cleared at the end of this method.
        String name = currentChatUser;
        if (playAudioView != null) {
            playAudioView.stop();
            playAudioView = null;
        }
        if (VoicePlay.isInVoicePlay()) {
            // 表示语音在播送，要停掉
            VoicePlay.getInstance().stopPlay();
        }
        hideProgressBar();
        if (flag < 100) {
            // 停止音频波形动画
            AudioView.AudioWaveThread.end();
            if (name != null) dealWidthUnSendText(name);
            activity.finish();
            // The activity is cast to ChatActivity to read isCreateGroupChat; the exit transition
            // is skipped in that case.
            if (!((ChatActivity) activity).isCreateGroupChat) {
                // 创建群聊时不要过渡。
                activity.overridePendingTransition(R.anim.activity_show, R.anim.activity_close);
            }
        }
        currentChatList = null;
        currentChatUser = null;
    }

    /**
     * Compares the text left in the input with the draft loaded when the chat opened; a null draft
     * counts as "". A changed draft is stored under this chat.
     */
    private void dealWidthUnSendText(String chatUser) {
        String currentText;
        if (emojiPanel == null) {
            currentText = input.getText().toString();
        } else {
            currentText = emojiPanel.getSendText();
            emojiPanel.clearEmojiCache();
        }

        if (strDraft == null) strDraft = "";
        // 离开时检查草稿是否有变化
        boolean changeFlag = false;
        if (!currentText.equals(strDraft)) {
            ChatDraftManage.getInstance().changeDraft(chatUser, currentText);
            changeFlag = true;
        }
        // With no messages but some unsent text, an empty text goes through dealSendMessage and
        // changeFlag is cleared, so the conversation list is not reordered here.
        if ((messages == null || messages.size() == 0) && !"".equals(currentText)) {
            // 没有消息记录而有草稿
            messageSender.dealSendMessage("", MessageBean.MESSAGE_TYPE_TEXT, -1);
            changeFlag = false;
        }

        // A changed draft moves this chat to the top of the conversation list and refreshes it,
        // when that list exists.
        if (changeFlag && ChatMessageList.instance != null) {
            // 需要重新从新排列列表
            ChatMessageList.instance.moveUserToFirst(chatUser);
            ChatMessageList.instance.refreshAndToTop();
        }
    }

    /**
     * Clears the request flag and refreshes; every refresh ends by selecting the last row.
     */
    private void scrollToBottom() {
        isNeedScrollToBottom = false;
        refresh();
    }

    /**
     * Can be called from any thread. Handler code 900 shows the toast at the top of the screen.
     */
    public void toastOnTop(String msg) {
        Message message = handler.obtainMessage();
        message.what = 900;
        message.obj = msg;
        handler.sendMessage(message);
    }

    /**
     * Code 100 makes the handler notify the adapter and select the last row, so each refresh also
     * jumps to the newest message.
     */
    public void refresh() {
        Message msg = handler.obtainMessage();
        msg.what = 100;
        handler.sendMessage(msg);
    }

    /**
     * 刷新数字符号
     */
    private void refreshDigit(int digit) {
        Message msg = handler.obtainMessage();
        msg.what = 800;
        msg.obj = digit;
        handler.sendMessage(msg);
    }

    /**
     * Code 999 makes the handler attach the adapter on the main thread; the history loader thread
     * calls this.
     */
    public void attachAdapt() {
        Message message = handler.obtainMessage();
        message.what = 999;
        handler.sendMessage(message);
    }

    /**
     * Runs through handler code 991, 500 ms after the adapter is attached. A draft containing '['
     * is passed through EmojiManage.getPureContent after making sure the emoji panel exists. A
     * non-empty draft focuses the input, opens the keyboard and puts the cursor at the end.
     */
    private void dealWithDraft() {
        // 处理草稿信息
        String draft = ChatDraftManage.getInstance().getDraft(currentChatUser);
        strDraft = draft;
        if (draft != null) {
            // 存在草稿信息，处理它
            if (draft.indexOf("[") == -1) {
                // 是原始文字
                input.setText(draft);
            } else {
                if (emojiPanel == null) {
                    initEmojiPanel();
                }
                draft = EmojiManage.getPureContent(draft, true);
            }
            input.setText(draft);
            if (!"".equals(draft)) {
                // Marks the keyboard as the layout source, so the list is resized when it opens.
                onLayoutSource = 1;
                input.requestFocus();
                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
                input.setSelection(draft.length(), draft.length());
            }
        }
    }

    /**
     * 检查列表是否滚动到最上面
     */
    AbsListView.OnScrollListener listScroll = new AbsListView.OnScrollListener() {

        // Set and cleared around the synchronous load, so a nested scroll-state callback during
        // loading is ignored.
        boolean flag = false;
        private int lastVisibleItemPosition = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (!flag && lastDbId > 0 && scrollState == SCROLL_STATE_IDLE && listView.getFirstVisiblePosition() == 0 && isScrollUp) {
                flag = true;
                showProgressBar();
                loadMoreData();
                flag = false;
            }
        }

        // Derived in onScroll, because the scroll-state callback alone cannot tell the scroll
        // direction.
        boolean isScrollUp = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //onScrollStateChanged方法不能判断出列表向下滚动，在这里增加判断
            if (lastVisibleItemPosition == -1) {
                // The first callback only records the starting position.
                lastVisibleItemPosition = firstVisibleItem;
            }
            if (firstVisibleItem > lastVisibleItemPosition) {
                isScrollUp = false;
            } else if (firstVisibleItem < lastVisibleItemPosition) {
                isScrollUp = true;
            } else if (firstVisibleItem == lastVisibleItemPosition) {
                // An unchanged first visible row keeps the previous direction.
                return;
            }
            lastVisibleItemPosition = firstVisibleItem;
        }
    };


    /**
     * Holds the user whose details are being fetched; userId stays non-null until a reply or an
     * error is handled.
     */
    class MyHttpFetchAction implements HttpFetchAction {
        private String userId = null;
        private String name = null;
        private String iconId = null;

        @Override
        public void doFetchAction(int requestId, int result, String data) {
            // Only a zero result is processed.
            if (result != 0) return;
            try {
                ArrayList<String[]> vc = XmlParser.readXmlData(data);
                String[] tmp = vc.get(0);
                //0:name 1:tel  2:job 3:company 4:address 5:sex 6:email 7:icon
                String[] userInfo = new String[8];
                int i;
                userInfo[0] = name;
                userInfo[7] = iconId;
                // Up to six fields of the first XML record fill slots 1 to 6, around the name in
                // slot 0 and the icon in slot 7. Slots 2 and 3 are then swapped, so record fields
                // a and b land as slot 2 = b and slot 3 = a.
                for (i = 0; i < tmp.length && i < 6; i++) {
                    userInfo[i + 1] = tmp[i];
                }
                String s = userInfo[3];
                userInfo[3] = userInfo[2];
                userInfo[2] = s;

                // The array is cached before the screen opens, and userId is cleared so the next
                // request may start.
                userInfoMap.put(userId, userInfo);
                toUserDetailActivity(userInfo);
                userId = null;
            } catch (Exception ce) {
                // A parse failure also clears userId, so later clicks are not blocked.
                userId = null;
                Log.e("test1", String.valueOf(ce.getMessage()));
            }
        }
    }

    /**
     * 显示长按菜单
     */
    protected boolean showLongPressMenu(View v) {
        boolean isBackForDeal = true;
        View layout = (View) v.getParent();
        int index = (Integer) layout.getTag();
        if (!isSocketConnected || index >= messages.size()) return true;
        // 只有自己发的消息在一定时间内才可能撤回
        boolean isBackCancel = false;
        if (messages.get(index).messageFrom == MessageBean.MESSAGE_FROM_ME) {
            String receiveIndex = messages.get(index).receiveIndex;
            // Recall is offered only for own messages whose receiveIndex starts with 's' and whose
            // remaining digits, read as a millisecond timestamp, lie within two minutes of now.
            // 90,000 ms old qualifies; 150,000 ms does not.
            if (receiveIndex != null && receiveIndex.charAt(0) == 's') {
                long stime = Long.parseLong(receiveIndex.substring(1));
                isBackCancel = (System.currentTimeMillis() - stime) <= 2 * 60 * 1000;
            }
        }
        if (!isBackCancel) {
            // 不可以进行撤回处理，应该弹出复制菜单
            MessageBean mb = messages.get(index);
            // Without recall, only text messages get the copy menu. It is created on first use,
            // and this path returns false, leaving the long click unconsumed.
            if (mb.messageType != MessageBean.MESSAGE_TYPE_TEXT) return true;
            if (chatPopMenu == null) {
                chatPopMenu = new ChatPopMenu(activity, header.getHeight(), main);
            }
            chatPopMenu.showPopMenu(v);
            return false;
        }
        // The recall overlay is built once and added with addContentView, so it covers the whole
        // window with a faint tint. It holds a 46x54dp black box with a cancel icon and a label.
        if (this.popMenuPanel == null) {
            this.popMenuPanel = new FrameLayout(activity);
            popMenuPanel.setBackgroundColor(Color.parseColor("#0a000000"));
            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(this.popMenuPanel, vlp);

            LinearLayout fl = new LinearLayout(activity);
            fl.setOrientation(LinearLayout.VERTICAL);
            fl.setBackground(UITools.createShape(getDip2Pix(5), "#000000"));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(getDip2Pix(46), getDip2Pix(54));
            lp.topMargin = h / 3;
            lp.leftMargin = w / 2 - getDip2Pix(23);
            fl.setLayoutParams(lp);
            popMenuPanel.addView(fl);

            ImageView icon = new ImageView(activity);
            icon.setImageResource(R.drawable.cancel);
            ViewGroup.LayoutParams plp = new LinearLayout.LayoutParams(getDip2Pix(18), getDip2Pix(18));
            LinearLayout.LayoutParams ipl = (LinearLayout.LayoutParams) plp;
            ipl.topMargin = getDip2Pix(9);
            ipl.gravity = Gravity.CENTER_HORIZONTAL;
            icon.setLayoutParams(ipl);
            fl.addView(icon);

            TextView tv = new TextView(activity);
            tv.setGravity(Gravity.CENTER);
            tv.setText("撤回");
            tv.setTextColor(Color.parseColor("#FFFFFF"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getDip2Pix(18)));
            fl.addView(tv);

            // Tapping outside the box only hides the overlay and re-enables the list.
            popMenuPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                    listView.setEnabled(true);
                }
            });
            // Tapping the box reads the row position copied into its tag below, checks it against
            // the list again and asks messageSender to recall that message's receiveIndex.
            fl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popMenuPanel.setVisibility(View.GONE);
                    listView.setEnabled(true);
                    Integer ii = (Integer) v.getTag();
                    if (ii == null) return;
                    int idx = ii;
                    if (idx >= messages.size()) return;
                    MessageBean mb = messages.get(idx);
                    if (mb.receiveIndex != null) messageSender.cancelMessage(mb.receiveIndex);
                }
            });
        } else {
            popMenuPanel.setVisibility(View.VISIBLE);
        }
        // The list is disabled while the overlay is up, so it cannot scroll away from the box.
        listView.setEnabled(false);
        int top = layout.getTop();
        LinearLayout fl = (LinearLayout) popMenuPanel.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) fl.getLayoutParams();
        // The box sits 40dp above the row's top, shifted down by the header height. A row top of
        // 300 at scale 3 with a 150 pixel header gives 300 - 120 + 150 = 330.
        top -= getDip2Pix(40);
        lp.topMargin = top + header.getHeight();
        fl.setLayoutParams(lp);
        fl.setTag(layout.getTag());
        return isBackForDeal;
    }

    /**
     * 文字区域最大宽度
     */
    private int txtWidth = 0;
    /**
     * Display density. getDip2Pix multiplies by it, so it must be set before any size is
     * converted.
     */
    protected float scale = 0;
    /**
     * Written by the history loader thread; addReceiveMessage drops messages while it is false.
     */
    protected boolean isFinishRead = false;
    /* 长按头像后，抬起时不再收起键盘 */
    private boolean isIconLongClickListener = false;
    private final View.OnLongClickListener iconLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            isIconLongClickListener = true;
            View fm = (View) v.getParent();
            int pos = (Integer) fm.getTag();
            if (pos >= messages.size()) return true;
            MessageBean mb = messages.get(pos);
            String senderName = "@" + mb.senderName + " ";
            String content = input.getText().toString();
            int index = content.indexOf(senderName);
            if (index != -1) return true;
            index = input.getSelectionEnd();
            // A cursor at the end appends; otherwise the mention is spliced in. "hello" with the
            // cursor at 2 and "@Bo " gives "he@Bo llo" with the cursor at 6.
            if (index == content.length()) {
                content += senderName;
            } else {
                content = content.substring(0, index) + senderName + content.substring(index);
            }
            input.setText(content);
            input.requestFocus();
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
            // 设定光标的位置
            input.setSelection(index + senderName.length());
            onLayoutSource = 1;
            boolean flag = false;
            for (int k = 0; k < altUsers.size(); k++) {
                if (altUsers.get(k).equals(senderName)) {
                    flag = true;
                    break;
                }
            }
            if (!flag) altUsers.add(senderName);
            return true;
        }
    };

    /**
     * The avatar's tag is the row position set in the adapter. The icon id comes from the org tree
     * or falls back to "0", and the detail screen starts without a result.
     */
    private final View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            if (pos >= messages.size()) return;
            MessageBean mb = messages.get(pos);
            String icon = null;
            Node node = OrgDataManage.getUserNode(mb.getSenderId());
            if (node != null) icon = node.getIcon();
            if (icon == null) icon = "0";
            isUserDetailClick = false;
            showUserDetail(mb.getSenderId(), mb.getSenderName(), icon);
        }
    };

    /**
     * Draft text present when the chat opened; dealWidthUnSendText compares against it on exit.
     */
    private String strDraft = null;
    /**
     * The re-edit label sits inside the notice layout inside the row frame, so two getParent steps
     * reach the frame with the position tag. The message text goes back into the input, audio mode
     * is left and the cursor moves to the end.
     */
    private final View.OnClickListener reEditAction = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View parent = (View) (((View) (v.getParent())).getParent());
            if (parent.getTag() == null) return;
            int pos = (Integer) parent.getTag();
            if (pos >= messages.size()) return;
            MessageBean mb = messages.get(pos);
            String msg = mb.getMsgContent();
            msg = EmojiManage.getPureContent(msg, true);
            input.setText(msg);
            onLayoutSource = 1;
            showAudioButton(false);
            input.requestFocus();
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
            input.setSelection(msg.length(), msg.length());
        }
    };

    // 以下部分用于控制点中文字消息时的复制对话框／
    private ChatPopMenu chatPopMenu = null;
    // 点长了文字如果能撤回要有的覆盖面板
    private FrameLayout popMenuPanel = null;
    private FileOpen fileOpen = null;
    /* 在线显示文件 */
    protected View.OnClickListener onShowFileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View layout = (View) v.getParent();
            int index = (Integer) layout.getTag();
            if (messages == null || index >= messages.size()) return;
            MessageBean mb = messages.get(index);
            String[] array = mb.msgContent.split(";");
            String fileName = array[0];
            String param = "/dconsole/membermg/showfile.jsp?guid=" + array[2].replaceFirst(",", "&index=");
            if (fileOpen == null) fileOpen = new FileOpen();
            fileOpen.showFile(param, fileName, activity);
        }
    };

    /**
     * Added lazily to the root by the first image open; doExit and release act on it when present.
     */
    private ImagePageView imagePageView = null;
    /**
     * Last tapped thumbnail; handler code 101 reads its size and position after a full-size
     * download.
     */
    private ImageView clickedImage = null;

    /* 下面是处理语音播音的部分 */
    private int playingIndex = -1;
    /**
     * onStart reads the playing row from playAudioView's parent tag; onFinish and onStop reset it
     * and stop the animation.
     */
    private VoicePlay.Callback voicePlayCallback = new VoicePlay.Callback() {
        @Override
        public void onStart() {
            if (playAudioView != null) {
                View view = (View) playAudioView.getParent();
                playingIndex = (Integer) view.getTag();
                playAudioView.reset();
                playAudioView.show();
            }
        }

        @Override
        public void onFinish() {
            if (playAudioView != null) {
                playingIndex = -1;
                playAudioView.stop();
            }
        }

        @Override
        public void onStop() {
            if (playAudioView != null) {
                playingIndex = -1;
                playAudioView.stop();
            }
        }
    };
    /* 显示和控制语音播放的view及其控制 */
    private AudioView playAudioView = null;

    /**
     * 播放语音文件，并显示播放动画
     */
    protected void playAudio(String audioFileName) {
        // The audio click handler must set playAudioView first; otherwise this returns. The stored
        // name is joined to the audio directory, and a missing file gives a toast.
        if (playAudioView == null) return;
        int index = (Integer) ((View) playAudioView.getParent()).getTag();
        audioFileName = ImPathManage.getPathOfAudio() + audioFileName;
        File f = new File(audioFileName);
        if (!f.exists()) {
            Toast.makeText(activity, "语音文件不存在", Toast.LENGTH_LONG).show();
            return;
        }
        VoicePlay voicePlay = VoicePlay.getInstance();
        voicePlay.setParameter(voicePlayCallback, audioFileName);
        voicePlay.play();
    }

    @Override
    public void doAfterDownload(int resultCode, MessageBean mb) {
        // A failed download resets the status to none; the audio click only queues a download from
        // that status, so the next click can retry.
        if (resultCode != 0) {
            mb.statusForDownload = FileDownloadThread.DOWNLOAD_NONE;
        } else {
            // Status 1 means the thumbnail, 2 the full-size image and 3 an audio clip. UI work for cases
            // 2 and 3 is posted to the main-looper handler.
            if (mb.statusForDownload == FileDownloadThread.DOWNLOAD_THUMBNAIL) {
                // 下载文件
                refresh();
                // When the thumbnail arrives, msgContent without ';' gets fileObject.param and ';'
                // added in front and is saved.
                if (mb.msgContent.indexOf(";") == -1) {
                    mb.msgContent = mb.fileObject.param + ";" + mb.msgContent;
                    Database.updateFilePackage(mb);
                }
            } else if (mb.statusForDownload == FileDownloadThread.DOWNLOAD_IMAGE) {
                // 图像的原始大图下载完成，显示
                Message message = handler.obtainMessage();
                message.what = 101;
                message.obj = mb;
                handler.sendMessage(message);
                // The handler message is sent before msgContent is rewritten as "param,filePath";
                // handler code 101 reads fileObject, not msgContent.
                mb.msgContent = mb.fileObject.param + "," + mb.fileObject.filePath;
                Database.updateFilePackage(mb);
            } else if (mb.statusForDownload == FileDownloadThread.DOWNLOAD_AUDIO) {
                // 播放音频文件 播放逻辑
                Message message = handler.obtainMessage();
                message.what = 102;
                message.obj = mb;
                handler.sendMessage(message);
                // Audio content is saved as the file path, ';', and fileObject.param without its
                // last character.
                mb.msgContent = mb.fileObject.filePath + ";" + mb.fileObject.param.substring(0, mb.fileObject.param.length() - 1);
                Database.updateFilePackage(mb);
            }
        }
    }

    /**
     * Any failure to open or decode the thumbnail yields null.
     */
    private Bitmap getThumbnailFromFile(String imageName) {
        try {
            imageName = ImPathManage.getPathOfThumbnail() + imageName;
            InputStream is = new FileInputStream(imageName);
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Bound to the main looper, so messages posted from download, socket and loader threads run
     * their UI work on the main thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                try {
                    if (adapter != null) adapter.notifyDataSetChanged();
                    // An empty list asks for selection -1; the try block catches any exception
                    // that raises.
                    listView.setSelection(adapter.getCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 101) {
                // Opens the viewer on a freshly downloaded full-size image. A missing path or file
                // gives a toast; otherwise the viewer gets every non-recalled image message and
                // this one's index among them.
                MessageBean mb = (MessageBean) msg.obj;
                String fileName = null;
                if (mb.fileObject != null) fileName = mb.fileObject.filePath;
                if (fileName == null) {
                    Toast.makeText(activity, "图片打开错误", Toast.LENGTH_LONG).show();
                    return;
                }
                fileName = ImPathManage.getPathOfImage() + fileName;
                File f = new File(fileName);
                if (!f.exists()) {
                    Toast.makeText(activity, "图片文件已不存在", Toast.LENGTH_LONG).show();
                    return;
                }
                if (imagePageView == null) {
                    imagePageView = new ImagePageView(activity);
                    main.addView(imagePageView.getView());
                }
                ArrayList<MessageBean> imageList = new ArrayList<>();
                int imageIndex = 0;
                for (int i = 0; i < messages.size(); i++) {
                    MessageBean v = messages.get(i);
                    if (v.messageType != MessageBean.MESSAGE_TYPE_IMAGE || v.isCanceled()) continue;
                    if (v == mb) imageIndex = imageList.size();
                    imageList.add(v);
                }
                imagePageView.setImageData(imageList, imageIndex);
                // Fit the screen to the thumbnail's aspect ratio using the smaller ratio. With
                // w=1080, h=1920 and a 300x200 thumbnail, the ratios are 3.6 and 9.6, so the
                // target becomes 1080x720.
                float beiliV = w * 1.00f / clickedImage.getWidth();
                float beiliH = h * 1.00f / clickedImage.getHeight();
                int targetW = w, targetH = h;
                if (beiliH > beiliV) {
                    targetH = (int) (clickedImage.getHeight() * beiliV);
                } else if (beiliV > beiliH) {
                    targetW = (int) (clickedImage.getWidth() * beiliH);
                }
                int[] local = new int[2];
                clickedImage.getLocationInWindow(local);
                // The end point passed to the viewer is the thumbnail's window position times a
                // fixed factor, plus the thumbnail-to-target width ratio; imgClickListener uses
                // the same computation.
                int endX = (int) (local[0] * 1.38);
                int endY = (int) (local[1] * 1.38);
                float iconBeiLi = clickedImage.getWidth() * 1.00f / targetW;
                imagePageView.setEndPoint(targetW, targetH, iconBeiLi, endX, endY);
            } else if (msg.what == 102) {
                try {
                    if (adapter != null) adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MessageBean mb = (MessageBean) msg.obj;
                // 点到改播放语音了
                playAudio(mb.fileObject.filePath);
            } else if (msg.what == 200) {
                Boolean isConnected = (Boolean) msg.obj;
                showSocketError(isConnected);
            } else if (msg.what == 800) {
                int digit = (Integer) msg.obj;
                setDigitAlertX(digit);
            } else if (msg.what == 900) {
                // 务必放到最上面显示
                String content = (String) msg.obj;
                Toast toast = Toast.makeText(activity, content, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } else if (msg.what == 991) {
                dealWithDraft();
            } else if (msg.what == 999) {
                // The adapter is attached only now, after history is loaded, and the list jumps to
                // the newest row.
                listView.setAdapter(adapter);
                try {
                    listView.setSelection(adapter.getCount() - 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 判断是否还要有草稿等未发的信息
                if (ChatDraftManage.getInstance().getDraft(currentChatUser) != null) {
                    // A side thread waits 500 ms, then posts code 991, so the draft is restored
                    // after the list has settled.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 适配完成之后延时再处理草稿
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                            Message msg = handler.obtainMessage();
                            msg.what = 991;
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Shared by the adapter for every avatar; its download listener refreshes the list when icons
     * arrive.
     */
    private UserIconManage uim = new UserIconManage();

    /**
     * 对应聊天的适配器
     */
    class ListAdapter extends BaseAdapter {
        protected Context context = null;
        protected UserIconManage.IconContext iContext = null;

        protected int imgWidth = getDip2Pix(100);
        protected int pad = getDip2Pix(15);
        protected int padTop = getDip2Pix(15);
        protected int mPad = getDip2Pix(6);
        protected int triWidth = getDip2Pix(6);
        protected int[] hideIds = {1002, 1004, 2001, 2002, 4000, 4001};
        /**
         * Views hidden while a row shows an audio clip: both text bubbles, plus ids 3000 and 3001
         * when such views exist in the row.
         */
        protected int[] audioHideIds = {1002, 1004, 3000, 3001};

        public ListAdapter(Context mContext) {
            context = mContext;
            // The icon context uses the large icon type at this density; the listener refreshes
            // the list when icon downloads finish.
            iContext = uim.newIconContext(context, scale, UserIconManage.IconContext.ICON_TYPE_BIG);
            uim.setOnDownloadListener(onDownloadListener);
        }

        @Override
        public int getCount() {
            // messages must be non-null by the time the adapter is attached.
            return messages.size();
        }

        @Override
        public MessageBean getItem(int position) {
            MessageBean mb = messages.get(position);
            return mb;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Remembers the thumbnail for the opening animation. With a stored path, relative names
         * get the image directory and the viewer opens at once. Without one, a full-size download
         * is queued, and doAfterDownload later posts code 101.
         */
        protected final View.OnClickListener imgClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedImage = (ImageView) v;
                FrameLayout layout = (FrameLayout) v.getParent();
                int pos = (Integer) layout.getTag();
                if (pos >= messages.size()) return;
                MessageBean mb = messages.get(pos);
                MessageBean.FileObject fo = mb.fileObject;
                if (fo == null) {
                    Toast.makeText(activity, "图片文件显示错误", Toast.LENGTH_LONG).show();
                    return;
                }
                if (fo.filePath != null) {
                    String fileName = fo.filePath;
                    if (!fileName.startsWith(File.separator)) {
                        fileName = ImPathManage.getPathOfImage() + fileName;
                    }
                    File f = new File(fileName);
                    if (!f.exists()) {
                        Toast.makeText(activity, "图片文件已不存在", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (imagePageView == null) {
                        imagePageView = new ImagePageView(activity);
                        main.addView(imagePageView.getView());
                    }
                    ArrayList<MessageBean> imageList = new ArrayList<>();
                    int imageIndex = 0;
                    for (int i = 0; i < messages.size(); i++) {
                        MessageBean v1 = messages.get(i);
                        if (v1.messageType != MessageBean.MESSAGE_TYPE_IMAGE || v1.isCanceled()) continue;
                        if (v1 == mb) imageIndex = imageList.size();
                        imageList.add(v1);
                    }
                    imagePageView.setImageData(imageList, imageIndex);
                    float beiliV = w * 1.00f / clickedImage.getWidth();
                    float beiliH = h * 1.00f / clickedImage.getHeight();
                    int targetW = w, targetH = h;
                    if (beiliH > beiliV) {
                        targetH = (int) (clickedImage.getHeight() * beiliV);
                    } else if (beiliV > beiliH) {
                        targetW = (int) (clickedImage.getWidth() * beiliH);
                    }
                    int[] local = new int[2];
                    clickedImage.getLocationInWindow(local);
                    int endX = (int) (local[0] * 1.38);
                    int endY = (int) (local[1] * 1.38);
                    float iconBeiLi = clickedImage.getWidth() * 1.00f / targetW;
                    imagePageView.setEndPoint(targetW, targetH, iconBeiLi, endX, endY);
                } else {
                    Log.e("test1", "下载图片原始大图。。。。。");
                    mb.statusForDownload = FileDownloadThread.DOWNLOAD_IMAGE;
                    FileDownloadThread.getInstance().addDownload(mb, ChatList.this);
                }
            }
        };

        /**
         * Hands the message text to the position screen as "param".
         */
        protected final View.OnClickListener addressClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FrameLayout layout = (FrameLayout) view.getParent();
                int pos = (Integer) layout.getTag();
                if (pos >= messages.size()) return;
                MessageBean mb = messages.get(pos);
                Intent intent = new Intent();
                intent.putExtra("param", mb.getMsgContent());
                intent.setClass(activity, PositionInfoActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        };

        /**
         * Rows from group messages look up the sender in the org tree. The online string is the
         * first character of the node's tag followed by "0", using "1" unless the tag is longer
         * than one character: tag "2x" gives "20". Other rows use the chat partner's icon and
         * state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout v;
            CopyLabel tv2, tv3;
            TextView reEditView;
            LinearLayout editLayout;
            FrameLayout nImage1, nImage2;
            TrigonView trigon1, trigon2;

            int roundRadius = getDip2Pix(3);
            MessageBean mb;
            mb = getItem(position);
            String icon;
            String online;
            if (mb.isFromGroup()) {
                // 是群消息
                Node n = OrgDataManage.getUserNode(mb.getSenderId());
                icon = "0";
                online = "10";
                if (n != null) {
                    icon = n.getIcon();
                    String tt = "1";
                    if (n.getTag() != null && n.getTag().length() > 1) {
                        tt = n.getTag().substring(0, 1);
                    }
                    online = tt + "0";
                }
            } else {
                icon = chatUserIconId;
                online = chatUserOnline;
            }
            // A new row builds every child once with fixed ids, so recycled rows can find them
            // with findViewById.
            if (convertView == null) {
                v = new FrameLayout(context);
                // 设置可重复使用的编辑区。
                editLayout = new LinearLayout(context);
                editLayout.setBackground(UITools.createShape(roundRadius, "#E0E0E0"));
                editLayout.setId(998);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                editLayout.setLayoutParams(lp);
                v.addView(editLayout);

                TextView textView = new TextView(context);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                textView.setPadding(mPad * 2, mPad, mPad * 2, mPad);
                textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textView.setId(1000);
                editLayout.addView(textView);

                // 存在重编的功能
                reEditView = new TextView(context);
                reEditView.setTextColor(Parameter.navColor);
                reEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                reEditView.setPadding(0, mPad, mPad * 2, mPad);
                reEditView.setText("重新编辑");
                reEditView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                reEditView.setId(999);
                editLayout.addView(reEditView);
                // 设置重新编辑事件
                reEditView.setOnClickListener(reEditAction);

                nImage1 = uim.getIconViewById(iContext, null, icon, online);
                nImage1.setId(1001);
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp1.leftMargin = leftMargin;
                lp1.topMargin = pad;
                lp1.bottomMargin = pad;
                nImage1.setLayoutParams(lp1);
                v.addView(nImage1);

                nImage1.setOnClickListener(iconClickListener);
                if (isGroupChat) nImage1.setOnLongClickListener(iconLongClickListener);

                // 加向左的Trigon
                trigon1 = new TrigonView(context, Color.parseColor("#41A6F3"));
                trigon1.setDirection(2);
                trigon1.setId(2001);
                lp = new FrameLayout.LayoutParams(triWidth, padTop);
                // Centers the triangle on the avatar: pad plus half the avatar radius minus half
                // the triangle height.
                lp.topMargin = pad + iContext.getRadius() / 2 - padTop / 2;
                lp.leftMargin = leftContentMargin - triWidth;
                trigon1.setLayoutParams(lp);
                v.addView(trigon1);


                tv2 = new CopyLabel(context);
                tv2.setPadding(mPad, mPad, mPad, mPad);
                tv2.setGravity(Gravity.CENTER_VERTICAL);
                tv2.setMaxWidth(txtWidth);
                tv2.setMinHeight(iContext.getRadius());
                tv2.setBackground(UITools.createShape(roundRadius, "#41A6F3"));
                tv2.setTextColor(Color.WHITE);
                tv2.setId(1002);
                tv2.setLineSpacing(0, 1.2f);
                // Long press on either bubble goes to showLongPressMenu, which decides between
                // recall and copy.
                tv2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return showLongPressMenu(v);
                    }
                });
                lp1 = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp1.topMargin = padTop;
                lp1.leftMargin = leftContentMargin;
                lp1.bottomMargin = padTop;
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv2.setLayoutParams(lp1);
                v.addView(tv2);

                nImage2 = uim.getIconViewById(iContext, null, myIconId, myOnline);
                nImage2.setId(1003);
                lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The user's own avatar sits one radius plus padding from the right edge.
                lp1.leftMargin = w - iContext.getRadius() - pad;
                lp1.topMargin = pad;
                lp1.bottomMargin = pad;
                nImage2.setLayoutParams(lp1);
                v.addView(nImage2);

                // 加向右的Trigon
                trigon2 = new TrigonView(context, Color.WHITE);
                trigon2.setDirection(0);
                trigon2.setId(2002);
                lp = new FrameLayout.LayoutParams(triWidth, padTop);
                lp.gravity = Gravity.END;
                lp.rightMargin = pad + iContext.getRadius() + triWidth;
                lp.topMargin = pad + iContext.getRadius() / 2 - padTop / 2;
                trigon2.setLayoutParams(lp);
                v.addView(trigon2);

                tv3 = new CopyLabel(context);
                tv3.setPadding(mPad, mPad, mPad, mPad);
                tv3.setGravity(Gravity.CENTER_VERTICAL);
                tv3.setMaxWidth(txtWidth);
                tv3.setMinHeight(iContext.getRadius());
                tv3.setBackground(UITools.createShape(roundRadius, "#FFFFFF"));
                tv3.setId(1004);
                tv3.setTextColor(Color.parseColor("#303030"));
                tv3.setLineSpacing(0, 1.2f);
                tv3.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return showLongPressMenu(v);
                    }
                });
                lp1 = new FrameLayout.LayoutParams(txtWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                lp1.topMargin = padTop;
                lp1.gravity = Gravity.END;
                // The right bubble leaves room for two triangle widths, padding and the avatar.
                lp1.rightMargin = triWidth * 2 + pad + iContext.getRadius();
                lp1.bottomMargin = padTop;
                tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv3.setLayoutParams(lp1);
                v.addView(tv3);

                // The row tag is the list position; click handlers read it through their parent
                // view.
                v.setTag(position);
            } else {
                v = (FrameLayout) convertView;
                // 构成编辑区的三部分设计
                editLayout = (LinearLayout) v.findViewById(998);
                TextView proTip = (TextView) (v.findViewById(1000));
                reEditView = (TextView) v.findViewById(999);
                nImage1 = (FrameLayout) v.findViewById(1001);
                uim.getIconViewById(iContext, nImage1, icon, online);
                trigon1 = (TrigonView) v.findViewById(2001);
                tv2 = (CopyLabel) v.findViewById(1002);
                nImage2 = (FrameLayout) v.findViewById(1003);

                uim.getIconViewById(iContext, nImage2, myIconId, myOnline);
                trigon2 = (TrigonView) v.findViewById(2002);
                tv3 = (CopyLabel) v.findViewById(1004);
                // A recycled row gets its current position, replacing the one from its previous
                // use.
                v.setTag(position);
            }
            /* 头像点击时用位置找到对应消息 */
            nImage1.setTag(position);
            // Messages with a non-negative type that are not recalled show as bubbles. Others show
            // the 40dp centered notice: the hint text if recalled, otherwise the content, plus the
            // re-edit link when isCanEdit.
            if (mb.getMessageType() > -1 && !mb.isCanceled()) {
                if (mb.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER) {
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    editLayout.setVisibility(View.GONE);
                    TextView proTip = (TextView) (v.findViewById(1000));
                    proTip.setText("");

                    nImage1.setVisibility(View.VISIBLE);
                    tv2.setVisibility(View.VISIBLE);
                    SpannableString ss = mb.getSpannableString();
                    if (ss == null) {
                        tv2.setText(mb.getMsgContent());
                    } else {
                        tv2.setText(ss);
                    }
                    trigon1.setVisibility(View.VISIBLE);

                    nImage2.setVisibility(View.GONE);
                    tv3.setVisibility(View.GONE);
                    tv3.setText("");
                    trigon2.setVisibility(View.GONE);
                    // The bubble width is the measured text width plus both paddings, capped at
                    // txtWidth. 200 measured with mPad 18 gives 236; a width of zero or less falls
                    // back to wrap content.
                    int width = mb.getTextWidth(tv2);
                    if (width > 0) {
                        width += mPad * 2;
                        if (width > txtWidth) width = txtWidth;
                        ViewGroup.LayoutParams lp = tv2.getLayoutParams();
                        lp.width = width;
                        tv2.setLayoutParams(lp);
                    } else {
                        ViewGroup.LayoutParams lp = tv2.getLayoutParams();
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        tv2.setLayoutParams(lp);
                    }
                } else {
                    v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    editLayout.setVisibility(View.GONE);
                    TextView proTip = (TextView) (v.findViewById(1000));
                    proTip.setText("");

                    nImage1.setVisibility(View.GONE);
                    tv2.setVisibility(View.GONE);
                    tv2.setText("");
                    trigon1.setVisibility(View.GONE);

                    nImage2.setVisibility(View.VISIBLE);
                    tv3.setVisibility(View.VISIBLE);
                    SpannableString ss = mb.getSpannableString();
                    if (ss == null) {
                        tv3.setText(mb.getMsgContent());
                    } else {
                        tv3.setText(ss);
                    }
                    int width = mb.getTextWidth(tv3);
                    if (width > 0) {
                        width += mPad * 2;
                        if (width > txtWidth) width = txtWidth;
                        ViewGroup.LayoutParams lp = tv3.getLayoutParams();
                        lp.width = width;
                        tv3.setLayoutParams(lp);
                    } else {
                        ViewGroup.LayoutParams lp = tv3.getLayoutParams();
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        tv3.setLayoutParams(lp);
                    }
                    trigon2.setVisibility(View.VISIBLE);
                }
            } else {
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getDip2Pix(40)));
                editLayout.setVisibility(View.VISIBLE);
                // 设置字符及事件
                String msg = mb.isCanceled() ? mb.hintMessage : mb.msgContent;
                TextView proTip = (TextView) (v.findViewById(1000));
                proTip.setText(msg);
                proTip.requestLayout();
                if (mb.isCanEdit()) {
                    reEditView.setVisibility(View.VISIBLE);
                } else {
                    reEditView.setVisibility(View.GONE);
                }
                nImage1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                nImage2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
                trigon1.setVisibility(View.GONE);
                trigon2.setVisibility(View.GONE);
            }

            // 处理扩展消息
            if (mb.messageType > 1 && !mb.isCanceled()) {
                if (mb.messageType == MessageBean.MESSAGE_TYPE_IMAGE) {
                    cellLayoutManage.hideFile(v);
                    cellLayoutManage.hideAddress(v);
                    cellLayoutManage.listImage(v, mb);
                } else if (mb.messageType == MessageBean.MESSAGE_TYPE_AUDIO) {
                    cellLayoutManage.hideFile(v);
                    cellLayoutManage.hideAddress(v);
                    listAudio(v, mb);
                } else if (mb.messageType == MessageBean.MESSAGE_TYPE_FILE) {
                    cellLayoutManage.hideImage(v);
                    hideAudio(v);
                    cellLayoutManage.hideAddress(v);
                    cellLayoutManage.listFile(v, mb);
                } else if (mb.messageType == MessageBean.MESSAGE_TYPE_ADDRESS) {
                    cellLayoutManage.hideImage(v);
                    hideAudio(v);
                    cellLayoutManage.hideFile(v);
                    cellLayoutManage.listAddress(v, mb);
                }
            } else {
                cellLayoutManage.hideImage(v);
                hideAudio(v);
                cellLayoutManage.hideFile(v);
                cellLayoutManage.hideAddress(v);
            }
            return v;
        }

        /**
         * Each row frame gets up to two AudioViews, created once: id 4001 on the left in blue for
         * the other party, id 4000 on the right in white for the user. Only the user's own clip
         * gets the long-press recall menu.
         */
        private void listAudio(FrameLayout myFrame, MessageBean mb) {
            AudioView av;
            int roundRadius = getDip2Pix(5.0);
            final int vId = mb.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER ? 4001 : 4000;
            av = (AudioView) myFrame.findViewById(vId);
            if (av == null) {
                av = new AudioView(activity);
                av.setId(vId);
                av.setDirection(1);
                av.setFillColor(Color.WHITE, scale);
                av.setRadius(roundRadius, roundRadius, roundRadius, roundRadius);
                int inLength = getDip2Pix(165);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(inLength, iContext.getRadius());
                av.setPadding(mPad, mPad, mPad, mPad);
                lp.topMargin = padTop;
                lp.bottomMargin = padTop;
                if (mb.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER) {
                    av.setFillColor(Color.parseColor("#41A6F3"), scale);
                    av.setArcColor(Color.WHITE);
                    av.setDirection(1);
                    lp.leftMargin = leftContentMargin;
                    lp.gravity = Gravity.LEFT;
                    lp.rightMargin = 0;
                } else {
                    av.setFillColor(Color.WHITE, scale);
                    av.setArcColor(Color.GRAY);
                    av.setDirection(0);
                    lp.leftMargin = 0;
                    lp.gravity = Gravity.END;
                    lp.rightMargin = triWidth * 2 + pad + iContext.getRadius();
                }
                av.setLayoutParams(lp);
                myFrame.addView(av);
                av.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View parentLayout = (View) v.getParent();
                        int index = (Integer) parentLayout.getTag();
                        if (index >= messages.size()) return;
                        // Tapping the clip that is already playing stops it instead of restarting.
                        if (index == playingIndex && VoicePlay.isInVoicePlay()) {
                            VoicePlay.getInstance().stopPlay();
                            if (playAudioView != null) playAudioView.stop();
                            return;
                        }
                        if (playAudioView != null) playAudioView.stop();
                        playAudioView = (AudioView) v;
                        MessageBean mb = messages.get(index);
                        MessageBean.FileObject fo = mb.fileObject;
                        // Without a local file, the clip is queued for download only from the none
                        // status, which blocks duplicate queuing. doAfterDownload then posts code
                        // 102, which plays it.
                        if (fo == null || fo.filePath == null) {
                            if (mb.statusForDownload == FileDownloadThread.DOWNLOAD_NONE) {
                                mb.statusForDownload = FileDownloadThread.DOWNLOAD_AUDIO;
                                FileDownloadThread.getInstance().addDownload(mb, ChatList.this);
                            }
                        } else {
                            playAudio(fo.filePath);
                        }
                    }
                });
                if (vId == 4000) {
                    av.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showLongPressMenu(v);
                            return true;
                        }
                    });
                }
            } else {
                av.setVisibility(View.VISIBLE);
            }
            AudioView other;
            if (mb.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER) {
                other = (AudioView) myFrame.findViewById(4000);
            } else {
                other = (AudioView) myFrame.findViewById(4001);
            }
            if (other != null) other.setVisibility(View.GONE);
            // The animation follows playingIndex, so a recycled row never keeps another clip's
            // animation.
            if ((Integer) myFrame.getTag() == playingIndex) {
                av.show();
            } else {
                av.stop();
            }
            MessageBean.FileObject fo = mb.fileObject;
            String length;
            if (fo == null || fo.param == null) {
                length = "";
            } else {
                length = fo.param;
            }
            av.setText(length);
            if (mb.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER) {
                // Incoming clips that are not downloaded yet show the alert mark.
                av.setAlert(fo == null || fo.filePath == null);
            }
            av.invalidate();
            // Text bubbles and any other cells listed in audioHideIds are hidden so only the clip
            // shows.
            for (int i = 0; i < audioHideIds.length; i++) {
                View v = myFrame.findViewById(audioHideIds[i]);
                if (v != null) v.setVisibility(View.GONE);
            }
        }

        /**
         * Hides both audio views when the row shows something else.
         */
        private void hideAudio(FrameLayout frame) {
            View view = frame.findViewById(4000);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            view = frame.findViewById(4001);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private final UserIconManage.OnDownloadListener onDownloadListener = new UserIconManage.OnDownloadListener() {
        @Override
        public void finishDownload(int downloadCode, String[] iconInfos) {
            try {
                // New avatars only need a redraw; any exception from the adapter is caught here.
                if (adapter != null) adapter.notifyDataSetChanged();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs on the main thread from the scroll callback. The current cursor fetches an older page,
     * and the returned cursor replaces it. The page is prepended, and selecting the count added
     * keeps the former first row in view: after 20 new rows, selection 20 is the row that was at
     * 0.
     */
    private void loadMoreData() {
        if (lastDbId <= 0) {
            hideProgressBar();
            return;
        }
        MessageLoader messageLoader = new MessageLoader();
        lastDbId = Database.getSavedRecord(messageLoader, lastDbId);
        Vector<MessageBean> newMessage = messageLoader.getData();
        if (newMessage != null) {
            messages.addAll(0, newMessage);
            try {
                if (adapter != null) adapter.notifyDataSetChanged();
                Thread.sleep(50);
                listView.setSelection(newMessage.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hideProgressBar();
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 63dp at scale 2.75 is 173.25 + 0.5,
     * truncated to 173.
     */
    public int getDip2Pix(double dipValue) {
        return (int) (dipValue * scale + 0.5);
    }

    /**
     * The next three forwarders act only after the more panel has been built; otherwise the call
     * has no effect.
     */
    public void doSelect(int selectedType) {
        if (addMoreView != null) addMoreView.doSelect(selectedType);
    }

    public void setLocationInfo(String locationInfo) {
        if (addMoreView != null) addMoreView.setLocationInfo(locationInfo);
    }

    public void finishCamera() {
        if (addMoreView != null) addMoreView.finishCamera();
    }

}
