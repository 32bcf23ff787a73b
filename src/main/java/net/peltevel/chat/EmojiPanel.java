/*
 * Builds and drives the emoji picker shown under the chat input, working against the static
 * ChatList.currentChatList. getView creates the panel view once: a grid of the EmojiManage table,
 * plus a delete button. Tapping a cell inserts "[name]" at the caret and records name → key in
 * inputItems. That map is then used by isDeleteEmoji to remove whole tags, and by getSendText to
 * turn "[name]" back into "[key]" before sending. The two animate methods resize the chat list and
 * the panel together, so getView must run before them, and before show, hide or restoreHeight.
 */
package net.peltevel.chat;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.peltevel.MyApplication;
import net.peltevel.R;
import net.peltevel.common.UITools;

public class EmojiPanel {
    private Activity activity = null;
    private FrameLayout mainFrame = null;
    /**
     * Full panel height in pixels, 38% of the screen height, set in getView. It stays 0 until
     * then.
     */
    private int viewHeight = 0;
    /**
     * {key, name} pairs in EmojiManage's order, filled once by initValues. Grid positions index
     * into this list.
     */
    private ArrayList<String[]> _dataList = new ArrayList<>();
    private GridAdapter adapter = null;
    /**
     * Cell side in pixels, recomputed in getView as the screen width divided by the column count.
     */
    private int emoWidth = 40;
    private boolean _show = true;
    /**
     * newHeight and oldHeight are fields rather than locals because the animator listeners read
     * them. A later animation overwrites them while an earlier one may still be running.
     */
    private int newHeight = -1;
    private int oldHeight = -1;
    /**
     * Map from name to key for tags typed from the panel or recorded by EmojiManage. It is created
     * lazily, and the first key stored for a name is kept.
     */
    private HashMap<String, String> inputItems;

    public int getViewHeight() {
        return viewHeight;
    }

    public boolean isShow() {
        return _show;
    }

    public EmojiPanel() {
    }

    /**
     * Shrinks the chat list from oldHeight to newHeight over 300 ms while the panel grows by the
     * same amount. The panel is set to viewHeight + newHeight − current, so at the end it is
     * exactly viewHeight. Example: old 1000, new 600, viewHeight 700 gives a panel going from 300
     * to 700.
     */
    public void doUpAnimation(int oldHeight, int newHeight) {
        this.newHeight = newHeight;
        int currentH = oldHeight;
        // Caps the start height so the panel's starting height (viewHeight + newHeight − start) is
        // never negative.
        if (currentH > newHeight + viewHeight) {
            currentH = newHeight + viewHeight;
        }
        ValueAnimator animator = ValueAnimator.ofInt(currentH, newHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentHeight = (Integer) animator.getAnimatedValue();
                ChatList.currentChatList.listView.getLayoutParams().height = currentHeight;// 设置当前高度
                ChatList.currentChatList.listView.requestLayout();// 刷新视图
                mainFrame.getLayoutParams().height = viewHeight+EmojiPanel.this.newHeight-currentHeight;// 设置当前高度
                mainFrame.requestLayout();// 刷新视图
                // Runs when the animator reaches its end value, which calls back into the chat
                // list to finish showing the panel.
                if (currentHeight == EmojiPanel.this.newHeight) {
                    ChatList.currentChatList.showPanelEnd(EmojiPanel.this.newHeight);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Grows the chat list from oldHeight to newHeight while the panel shrinks to viewHeight +
     * oldHeight − current. Example: old 600, new 1000, viewHeight 700 gives a panel going from 700
     * down to 300.
     */
    public void doDownAnimation(int oldHeight, int newHeight) {
        this.oldHeight = oldHeight;
        this.newHeight = newHeight;
        ValueAnimator animator = ValueAnimator.ofInt(oldHeight, newHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int currentHeight = (Integer) animator.getAnimatedValue();
                ChatList.currentChatList.listView.getLayoutParams().height = currentHeight;// 设置当前高度
                ChatList.currentChatList.listView.requestLayout();// 刷新视图
                ViewGroup.LayoutParams params = mainFrame.getLayoutParams();
                int h = viewHeight+EmojiPanel.this.oldHeight-currentHeight;
                // A layout height below 0 would be read as a special LayoutParams value (−1 and
                // −2), so it is clamped to 0.
                if (h < 0) {
                    h = 0;
                }
                params.height = h;// 设置当前高度
                mainFrame.requestLayout();// 刷新视图
                if (currentHeight == EmojiPanel.this.newHeight) {
                    ChatList.currentChatList.dismissActionEnd(EmojiPanel.this.newHeight);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    public void hide() {
        _show = false;
        mainFrame.setVisibility(View.GONE);
    }
    public void show() {
        _show = true;
        mainFrame.setVisibility(View.VISIBLE);
    }
    /**
     * Puts the panel back to full height after a down animation left it smaller. A taller panel is
     * left unchanged.
     */
    protected void restoreHeight() {
        if (mainFrame.getHeight() < viewHeight) {
            mainFrame.getLayoutParams().height = viewHeight;
            mainFrame.requestLayout();// 刷新视图
        }
    }

    public FrameLayout getView(Activity activity) {
        // Built once. Later calls return the same frame and ignore their activity argument.
        if (mainFrame != null) {
            return mainFrame;
        }
        initValues();

        this.activity = activity;
        FrameLayout frame = new FrameLayout(this.activity);
        frame.setVisibility(View.GONE);
        // scale must be set before any getDip2Pix call. Until then every conversion returns 0.
        scale = activity.getBaseContext().getResources().getDisplayMetrics().density;
        int w = activity.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        viewHeight = (int) (activity.getBaseContext().getResources().getDisplayMetrics().heightPixels*0.38);
        int colNum=7;
        // Screens at least 500dp wide get 9 columns, and others get 7. Example: 1080px at density
        // 2.75 is below 1375px, so 7 columns and emoWidth 154px.
        if (w >= getDip2Pix(500)) {
            colNum=9;
        }
        emoWidth = w / colNum;
        frame.setLayoutParams(new LinearLayout.LayoutParams(-1, viewHeight));
        frame.setBackgroundColor(Color.parseColor("#F7F7F7"));

        View lineView = new View(this.activity);
        FrameLayout.LayoutParams lineV = new FrameLayout.LayoutParams(-1, getDip2Pix(0.5));
        lineView.setLayoutParams(lineV);
        lineView.setBackgroundColor(Color.parseColor("#E5E5E5"));
        frame.addView(lineView);

        ScrollView scrollView = new ScrollView(activity);
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(-1, viewHeight);
        scrollParams.topMargin = getDip2Pix(0.5);
        scrollView.setLayoutParams(scrollParams);
        frame.addView(scrollView);

        // Content height is rows × emoWidth plus 50dp, with a partial last row counted as a full
        // row. Example: 79 entries in 7 columns gives 11 full rows plus 1, so 12 rows.
        int realHeight = _dataList.size() / colNum * emoWidth + getDip2Pix(50);
        if (_dataList.size() % colNum > 0) {
            realHeight += emoWidth;
        }

        LinearLayout l = new LinearLayout(activity);
        FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(-1, realHeight);
        l.setLayoutParams(scrollLayoutParams);
        scrollView.addView(l);

        GridView gridView = new GridView(activity);
        gridView.setPadding(getDip2Pix(5), getDip2Pix(10), getDip2Pix(5), getDip2Pix(40));
        gridView.setBackgroundColor(Color.parseColor("#F7F7F7"));
        gridView.setSelector(new ColorDrawable(0));
        gridView.setLayoutParams(new LinearLayout.LayoutParams(-1, realHeight));
        gridView.setNumColumns(colNum);
        gridView.setAdapter(adapter = new GridAdapter());
        l.addView(gridView);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Ignores taps past the data, and taps when no chat list is active.
                if (_dataList.size() <= pos) {
                    return;
                }
                if (ChatList.currentChatList == null) {
                    return;
                }
                EditText et = ChatList.currentChatList.input;
                String[] data = _dataList.get(pos);
                String key = data[0];
                String name = data[1];
                String text = et.getText().toString();
                int selectPosStart = et.getSelectionStart();
                int selectPosEnd = et.getSelectionEnd();
                String content;
                // When the selection start is at the end of the text, the tag is appended. Otherwise
                // it replaces [start, end).
                if (selectPosStart == text.length()) {
                    content = text+"["+name+"]";
                } else {
                    content = text.substring(0, selectPosStart) + "["+ name + "]" + text.substring(selectPosEnd, text.length());
                }
                // Puts the caret just after the inserted tag. Example: text "ab", caret at 1, name
                // "OK" gives "a[OK]b" with the caret at 1 + 2 + 2 = 5.
                int startPos = selectPosStart + name.length() + 2;
                et.setText(content);
                et.setSelection(startPos, startPos);

                ChatList.currentChatList.inputAction();
                if (EmojiPanel.this.inputItems == null) {
                    EmojiPanel.this.inputItems = new HashMap<>();
                }
                // Records name → key only if the name is new, so an earlier key for the same name
                // is kept.
                String cachedItems = EmojiPanel.this.inputItems.get(name);
                if (cachedItems == null) {
                    EmojiPanel.this.inputItems.put(name, key);
                }
            }
        });

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.delchar);
        imageView.setBackground(UITools.createShape(getDip2Pix(5), "#20000000"));
        imageView.setPadding(getDip2Pix(14),getDip2Pix(13),getDip2Pix(14),getDip2Pix(13));
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(getDip2Pix(55), getDip2Pix(46));
        // Places the delete button near the bottom-right corner: 51dp above the panel's bottom and
        // 70dp from its right edge.
        imageParams.topMargin = viewHeight-getDip2Pix(55-4);
        imageParams.leftMargin = w-getDip2Pix(80-10);
        imageView.setLayoutParams(imageParams);
        frame.addView(imageView);
        imageView.setOnClickListener(delCharAction);

        mainFrame = frame;
        return mainFrame;
    }
    /**
     * Same rule as the grid tap: only the first key seen for a name is stored. EmojiManage calls
     * this when converting incoming text.
     */
    protected void cacheEmoji(String name, String key) {
        if (inputItems == null) {
            inputItems = new HashMap<>();
        }
        String cachedItems = inputItems.get(name);
        if (cachedItems == null) {
            inputItems.put(name, key);
        }
    }
    /**
     * Skips refilling on later calls, which prevents duplicate grid cells. Entries without a comma
     * are dropped.
     */
    private void initValues() {
        if (_dataList.size() > 0) {
            return;
        }
        ArrayList<String> items = EmojiManage.getEmojiItems();
        for (int i=0;i<items.size();i++) {
            String item = items.get(i);
            int pos = item.indexOf(",");
            if (pos != -1) {
                String key = item.substring(0, pos);
                String name = item.substring(pos+1);
                _dataList.add(new String[] {key, name});
            }
        }
    }

    /**
     * Opens "emo/<key>.png" on every call with no caching, and returns null on any failure so the
     * cell shows no image.
     */
    private static Drawable getDrawable(String key) {
        try {
            InputStream is = MyApplication.getContext().getAssets().open("emo/"+key+".png");
            try {
                Drawable d = Drawable.createFromStream(is, null);
                return d;
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private float scale = 0;
    /**
     * Converts dp to pixels, rounding to the nearest integer. Example: 0.5dp at density 3 gives
     * (int)(2.0) = 2.
     */
    private int getDip2Pix(double dips) {
        return (int) (dips*scale+0.5);
    }

    /**
     * Removes a whole "[name]" tag that ends exactly at the caret and returns true so the delete
     * button stops there. Example: "hi[OK]" with the caret at 6 becomes "hi" with the caret at 2.
     */
    protected boolean isDeleteEmoji() {
        if (this.inputItems == null) {
            return false;
        }
        if (this.inputItems.size() == 0) {
            return false;
        }
        if (ChatList.currentChatList == null) {
            return false;
        }

        EditText et = ChatList.currentChatList.input;
        int selectPosStart = et.getSelectionStart();
        // With the caret at the start, or no caret (−1), there is nothing before it to remove.
        if (selectPosStart <= 0) {
            return false;
        }
        String text = et.getText().toString();
        String startPart = text.substring(0, selectPosStart);
        String endPart = text.substring(selectPosStart, text.length());
        // If there is no "]" before the caret, no tag can end there, so the map is not scanned.
        int startFlagPos = startPart.indexOf("]");
        if (startFlagPos == -1) {
            return false;
        }
        Iterator<String> iterator =EmojiPanel.this.inputItems.keySet().iterator();
        while (iterator.hasNext()) {
            String val = iterator.next();
            String ca = "[" + val + "]";
            int pos = startPart.indexOf(ca);
            if (pos == -1) {
                continue;
            }

            // Only a tag that ends at the caret is removed. A matching tag earlier in the text is
            // left in place. The map's iteration order decides which name is tried first.
            if (!startPart.endsWith(ca)) {
                continue;
            }

            startPart = startPart.substring(0, startPart.length()-ca.length());
            int startPos = startPart.length();

            String content = startPart+endPart;
            et.setText(content);
            et.setSelection(startPos, startPos);

            // Drops the name from the map only when no copy of the tag remains, so repeated emojis
            // keep converting on send.
            int pos2 = content.indexOf(ca);
            if (pos2 == -1) {
                inputItems.remove(val);
            }
            return true;
        }
        return false;
    }

    protected boolean isHasEmojiInput() {
        if (this.inputItems != null) {
            if (this.inputItems.size() > 0) {
                return true;
            }
        }
        return false;
    }

    protected void clearEmojiCache() {
        if (this.inputItems != null) {
            this.inputItems.clear();
        }
    }

    /**
     * Builds the text to send by replacing each cached "[name]" with "[key]". Example: "[OK]"
     * becomes "[1F44C]" once OK is cached. With no chat list it returns an empty string.
     */
    protected String getSendText() {
        if (ChatList.currentChatList == null) {
            return "";
        }

        EditText et = ChatList.currentChatList.input;
        String content = et.getText().toString();
        if (this.inputItems == null) {
            return content;
        }
        if (this.inputItems.size() == 0) {
            return content;
        }

        int startFlagPos = content.indexOf("]");
        if (startFlagPos == -1) {
            return content;
        }

        Iterator<String> iterator =EmojiPanel.this.inputItems.keySet().iterator();
        while (iterator.hasNext()) {
            String val = iterator.next();
            String nameVal = EmojiPanel.this.inputItems.get(val);
            String ca = "[" + val + "]";
            int pos = content.indexOf(ca);
            if (pos == -1) {
                continue;
            }
            // The name goes into a regular expression unescaped, and all occurrences are replaced
            // at once.
            content = content.replaceAll("\\["+val+"\\]", "["+nameVal+"]");
        }

        return content;
    }


    /**
     * Delete button order: a whole emoji tag first, then whatever removeAltUserName handles, and
     * only then a single character or the selection.
     */
    private View.OnClickListener delCharAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isDeleteEmoji()) {
                return;
            }
            if (ChatList.currentChatList == null) {
                return;
            }
            if (ChatList.currentChatList.removeAltUserName()) {
                return;
            }
            EditText et = ChatList.currentChatList.input;
            int selectPosStart = et.getSelectionStart();
            int selectPosEnd = et.getSelectionEnd();
            Editable editable = et.getText();
            // An empty selection deletes the one character before the caret. A range deletes the
            // range itself.
            if (selectPosEnd <= selectPosStart) {
                if (selectPosStart > 0) {
                    editable.delete(selectPosStart-1, selectPosStart);
                }
            } else {
                editable.delete(selectPosStart, selectPosEnd);
            }
        }
    };

    /**
     * Grid adapter over _dataList. Each position shows the image for its key.
     */
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return EmojiPanel.this._dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return EmojiPanel.this._dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout layout=null;
            ImageView imageView=null;
            // Builds a cell on first use. A recycled cell is reused and its image view found by
            // the fixed id 1000.
            if (convertView==null) {
                int padding = getDip2Pix(6);
                layout = new FrameLayout(EmojiPanel.this.activity);
                imageView = new ImageView(EmojiPanel.this.activity);
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setId(1000);
                imageView.setLayoutParams(new FrameLayout.LayoutParams(emoWidth, emoWidth));
                layout.addView(imageView);
            } else {
                layout = (FrameLayout) convertView;
                imageView = (ImageView) layout.findViewById(1000);
            }
            String[] values = EmojiPanel.this._dataList.get(position);
            imageView.setImageDrawable(getDrawable(values[0]));
            return layout;
        }
    }
}
