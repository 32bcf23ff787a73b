/*
 * Keeps a fixed table of emoji entries, each a "key,name" string, and converts chat text between
 * bracketed tag forms with it. One eagerly created instance builds the table; static helpers
 * forward to it. getEmojiTags splits text into plain and bracketed segments, and both converters
 * walk those segments. returnRichContent turns "[key]" tags into image spans loaded from
 * "emo/<key>.png" assets. returnPureContent turns "[key]" tags into "[name]" and can record each
 * pair in the chat's emoji panel, which later maps names back to keys when sending.
 */
package net.peltevel.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.peltevel.MyApplication;

public class EmojiManage {
    /**
     * Created when the class loads, so the table is filled before any static helper runs.
     */
    private static EmojiManage instance = new EmojiManage();
    /**
     * Lookup from key (text before the comma) to name (text after it), filled once by initValues.
     */
    private HashMap<String, String> maps = new HashMap<>();
    /**
     * Raw "key,name" entries in display order; the emoji panel reads this list directly and lays
     * out its grid in the same order.
     */
    private ArrayList<String> items = new ArrayList<>();

    private EmojiManage() {
        initValues();
    }

    private void initValues() {
        items.add("1F642,\u5fae\u7b11");
        items.add("1F600,\u7b11\u5475\u5475");
        items.add("1F601,\u7b11\u563b\u563b");
        items.add("1F602,\u559c\u6ce3");
        items.add("1F603,\u7b11\u76c8\u76c8");
        items.add("1F604,\u5927\u7b11");
        items.add("1F605,\u82e6\u7b11");
        items.add("1F606,\u95ed\u773c\u7b11");
        items.add("1F92D,\u5077\u7b11");
        items.add("1F923,\u7b11\u5f97\u6253\u6eda");
        items.add("1F607,\u5929\u771f");
        items.add("1F62C,\u9b3c\u8138");
        items.add("1F92A,\u6ed1\u7a3d");
        items.add("1F922,\u6076\u5fc3");
        items.add("1F924,\u6d41\u53e3\u6c34");
        items.add("1F92E,\u5455\u5410");
        items.add("1F92F,\u9707\u60ca");
        items.add("1F608,\u9b54\u9b3c");
        items.add("1F480,\u9ab7\u9ac5");
        items.add("1F609,\u7728\u773c");
        items.add("1F60E,\u9177");
        items.add("1F611,\u9762\u65e0\u8868\u60c5");
        items.add("1F612,\u4e0d\u723d");
        items.add("2639,\u4e0d\u6ee1");
        items.add("1F613,\u51b7\u6c57");
        items.add("1F614,\u6cae\u4e27");
        items.add("1F615,\u8ff7\u832b");
        items.add("1F913,\u4e66\u5446\u5b50");
        items.add("1F911,\u53d1\u8d22");
        items.add("1F914,\u601d\u8003");
        items.add("1F616,\u56f0\u60d1");
        items.add("1F61B,\u8c03\u76ae");
        items.add("1F61C,\u4fcf\u76ae");
        items.add("1F61D,\u5356\u840c");
        items.add("1F61F,\u62c5\u5fc3");
        items.add("1F620,\u6124\u6012");
        items.add("1F621,\u6012\u706b");
        items.add("1F622,\u54ed\u6ce3");
        items.add("1F62D,\u5927\u54ed");
        items.add("1F62E,\u5f20\u5634");
        items.add("1F62F,\u7f04\u9ed8");
        items.add("1F635,\u5934\u6655\u76ee\u7729");
        items.add("1F644,\u767d\u773c");
        items.add("1F645,\u62d2\u7edd");
        items.add("1F638,\u732b\u8138");
        items.add("1F915,\u53d7\u4f24");
        items.add("1F623,\u51b3\u5fc3");
        items.add("1F624,\u52a0\u6cb9");
        items.add("1F625,\u677e\u53e3\u6c14");
        items.add("1F626,\u76ee\u77aa\u53e3\u5446");
        items.add("2764,\u7ea2\u5fc3");
        items.add("1F494,\u5fc3\u788e");
        items.add("1F627,\u75bc\u75db");
        items.add("1F628,\u6050\u60e7");
        items.add("1F629,\u538c\u5026");
        items.add("1F62A,\u56f0");
        items.add("1F62B,\u75b2\u52b3");
        items.add("1F630,\u51b7\u6c57");
        items.add("1F631,\u6050\u60e7\u5c16\u53eb");
        items.add("1F632,\u8be7\u5f02");
        items.add("1F975,\u8138\u53d1\u70e7");
        items.add("1F633,\u8138\u7ea2");
        items.add("1F976,\u51b7\u8138");
        items.add("1F978,\u4f2a\u88c5");
        items.add("1F634,\u7761\u89c9");
        items.add("1F971,\u54c8\u6b20");
        items.add("1F97A,\u6073\u6c42");
        items.add("1F929,\u5d07\u62dc");
        items.add("1F44A,\u541d\u556c");
        items.add("1F44B,\u6325\u624b");
        items.add("1F942,\u78b0\u676f");
        items.add("270C,\u80dc\u5229");
        items.add("270A,\u62f3\u5934");
        items.add("1F44C,OK");
        items.add("1F44D,\u5f3a");
        items.add("1F44E,\u5f31");
        items.add("1F44F,\u62cd\u624b");
        items.add("1F64F,\u7948\u798f");
        items.add("1F91D,\u63e1\u624b");

        // Splits each entry at its first comma, so a name could itself contain commas. An entry
        // without a comma stays in items but gets no lookup. A repeated key would keep only the
        // last name.
        for (int i=0;i<items.size();i++) {
            String item = items.get(i);
            int pos = item.indexOf(",");
            if (pos != -1) {
                String key = item.substring(0, pos);
                String value = item.substring(pos+1);
                maps.put(key, value);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it also changes the panel's
     * source data.
     */
    public static ArrayList<String> getEmojiItems() {
        return instance.items;
    }
    /**
     * Returns null for any key not in the table; both converters use that null to leave a tag as
     * typed.
     */
    public static String getEmoCnName(String key) {
        return instance.maps.get(key);
    }

    /**
     * 获取带富文本的内容
     */
    public static SpannableString getRichContent(String original, boolean isSmall) {
        // Returns null when the text has no recognised "[key]" tag, so callers must handle null as
        // well as a span.
        return instance.returnRichContent(original, isSmall);
    }

    public SpannableString returnRichContent(String original, boolean isSmall) {
        if (original == null) {
            return null;
        }
        // Quick exits before splitting: no "[" at all, or no "]" after the first "[" (indexOf
        // gives -1, which is below startFlagPos).
        int startFlagPos = original.indexOf("[");
        if (startFlagPos == -1) {
            return null;
        }
        int endFlagPos = original.indexOf("]", startFlagPos);
        if (endFlagPos < startFlagPos) {
            return null;
        }
        StringBuilder sbContent = new StringBuilder();
        // Rebuilds the text segment by segment, putting one "@" in place of each known tag.
        // Example: "hi[1F642]" gives segments "hi" and "[1F642]", so the content is "hi@" with an
        // image at index 2.
        ArrayList<String[]> substrs = getEmojiTags(original);
        ArrayList<String[]> positions = null;
        // Set once any plain text or unknown tag is kept. That choice changes how every image in
        // the message is sized and placed.
        boolean hasUnicode = false;
        for (int i=0;i<substrs.size();i++) {
            String[] substrInfo = substrs.get(i);
            // Plain segments, and tags too short to hold a key (such as "[]"), are copied
            // unchanged.
            if ("0".equals(substrInfo[0]) || substrInfo[1].length() < 3) {
                sbContent.append(substrInfo[1]);
                hasUnicode = true;
                continue;
            }
            // Strips the brackets, so "[1F642]" is looked up as "1F642".
            String ca = substrInfo[1].substring(1, substrInfo[1].length()-1);
            String fileName = getEmoCnName(ca);
            if (fileName == null) {
                sbContent.append(substrInfo[1]);
                hasUnicode = true;
                continue;
            }

            if (positions == null) {
                positions = new ArrayList<>();
            }
            // Stores the index before appending "@", so each image covers exactly the one
            // placeholder character.
            positions.add(new String[] {String.valueOf(sbContent.length()), ca});
            sbContent.append("@");
        }
        // All tags unknown: null is returned rather than an unchanged span.
        if (positions == null) {
            return null;
        }

        String content = sbContent.toString();
        SpannableString ss = new SpannableString(content);
        for (int i=0;i<positions.size();i++) {
            String[] ps = positions.get(i);
            int start = Integer.parseInt(ps[0]);
            Drawable drawable = getDrawable(ps[1]);
            if (drawable != null) {
                // Small mode uses 26dp images and large mode 30dp. When text is mixed in, bounds
                // move up by 10dp (small) or 15dp (large), and a padded span pushes the drawing
                // down by 8dp or 10dp from the line top.
                if (isSmall) {
                    int width = MyApplication.getDip2Pix(26);
                    if (hasUnicode) {
                        int offsetY = MyApplication.getDip2Pix(10);
                        // Small and mixed: the bounds are (0, -10dp, 26dp, 16dp). The span then
                        // draws at line top plus 8dp, which leaves the image 2dp above the line
                        // top.
                        drawable.setBounds(0, -offsetY, width, width-offsetY);
                        BottomPaddingImageSpan imageSpan = new BottomPaddingImageSpan(drawable);
                        imageSpan.paddingY = MyApplication.getDip2Pix(8);
                        ss.setSpan(imageSpan, start, start+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        // Small and emoji-only: the offset is -2dp, so the bounds are (0, -2dp,
                        // 26dp, 24dp) and a normal ImageSpan aligns it.
                        int offsetY = -MyApplication.getDip2Pix(2);
                        drawable.setBounds(0, offsetY, width, width + offsetY);
                        ImageSpan imageSpan = new ImageSpan(drawable);
                        ss.setSpan(imageSpan, start, start+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                } else {
                    int width = MyApplication.getDip2Pix(30);
                    if (hasUnicode) {
                        int offsetY = MyApplication.getDip2Pix(15);
                        drawable.setBounds(0, -offsetY, width, width-offsetY);
                        BottomPaddingImageSpan imageSpan = new BottomPaddingImageSpan(drawable);
                        imageSpan.paddingY = MyApplication.getDip2Pix(10);
                        ss.setSpan(imageSpan, start, start+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        // Large and emoji-only: a plain 30dp square with no offset.
                        int offsetY = 0;
                        drawable.setBounds(0, offsetY, width, width + offsetY);
                        ImageSpan imageSpan = new ImageSpan(drawable);
                        ss.setSpan(imageSpan, start, start+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return ss;
    }

    /**
     * Loads "emo/<name>.png" from the app assets and closes the stream even when decoding fails.
     * Any exception, such as a missing asset, gives null, and the caller then leaves that "@"
     * without an image.
     */
    private static Drawable getDrawable(String fileName) {
        try {
            InputStream is = MyApplication.getContext().getAssets().open("emo/"+fileName+".png");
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

    /**
     * 获取将表情标签转换为[中文名称]显示的内容
     */
    public static String getPureContent(String original, boolean addToPanel) {
        // Unlike getRichContent, this returns the original text rather than null when nothing is
        // converted.
        return instance.returnPureContent(original, addToPanel);
    }

    /**
     * 将会将所有带emoji的换成emoji名称
     * @param original 原始消息
     * @param addToPanel 是否把转换的表情缓存到表情面板
     */
    public String returnPureContent(String original, boolean addToPanel) {
        // Null gives null, and text without a "[" … "]" pair comes back as the same object.
        if (original == null) {
            return null;
        }
        int startFlagPos = original.indexOf("[");
        if (startFlagPos == -1) {
            return original;
        }
        int endFlagPos = original.indexOf("]", startFlagPos);
        if (endFlagPos < startFlagPos) {
            return original;
        }

        // With addToPanel set, it asks the current chat list to create its panel and then records
        // each converted pair there. With no current chat list, conversion still happens but
        // nothing is cached.
        EmojiPanel panel = null;
        if (addToPanel) {
            if (ChatList.currentChatList != null) {
                ChatList.currentChatList.initEmojiPanel();
                panel = ChatList.currentChatList.emojiPanel;
            }
        }

        StringBuilder sbContent = new StringBuilder();
        ArrayList<String[]> substrs = getEmojiTags(original);
        for (int i=0;i<substrs.size();i++) {
            String[] substrInfo = substrs.get(i);
            // Plain text, short tags and unknown keys are copied as they are. Only known "[key]"
            // tags become "[name]".
            if ("0".equals(substrInfo[0]) || substrInfo[1].length() < 3) {
                sbContent.append(substrInfo[1]);
                continue;
            }
            String ca = substrInfo[1].substring(1, substrInfo[1].length()-1);
            String cn = getEmoCnName(ca);
            if (cn == null) {
                sbContent.append(substrInfo[1]);
                continue;
            }
            if (panel != null) {
                // Records the name-to-key pair so the panel can delete the tag as a whole and turn
                // "[name]" back into "[key]" when sending.
                panel.cacheEmoji(cn, ca);
            }
            sbContent.append("[");
            sbContent.append(cn);
            sbContent.append("]");
        }

        String content = sbContent.toString();
        return content;
    }

    /**
     * 将文本拆分为普通文本段("0")和含[]标记的段("1")
     */
    public static ArrayList<String[]> getEmojiTags(String text) {
        // Each entry is {"0", text} for plain runs or {"1", "[...]"} for bracketed runs, in
        // original order. Empty input gives an empty list.
        ArrayList<String[]> substrs = new ArrayList<>();
        // True while inside an opened "[" that has not yet been closed.
        boolean s = false;
        int tempPos = 0;
        int startPos = 0;
        for(int i=0;i<text.length();i++) {
            char c = text.charAt(i);
            if (!s) {
                if (c == '[') {
                    s = true;
                    tempPos = i;
                }
            } else {
                // A second "[" before any "]" restarts the tag. For example, "a[b[c]d" gives
                // "a[b", "[c]", "d".
                if (c == '[') {
                    tempPos = i;
                } else if (c == ']') {
                    // Text between the previous tag and this "[" becomes a plain segment, and is
                    // skipped when empty.
                    if (startPos < tempPos) {
                        substrs.add(new String[] {"0", text.substring(startPos, tempPos)});
                    }
                    substrs.add(new String[] {"1", text.substring(tempPos, i+1)});
                    startPos = i + 1;
                    tempPos = -1;
                    s = false;
                }
            }
        }
        // Trailing text, including an unclosed "[", becomes a final plain segment.
        if (startPos < text.length()) {
            substrs.add(new String[] {"0", text.substring(startPos)});
        }
        return substrs;
    }

    /**
     * ImageSpan that draws its drawable from the line top plus paddingY, ignoring the baseline.
     * This is the span returnRichContent uses when images share a line with text.
     */
    public static class BottomPaddingImageSpan extends ImageSpan {
        /**
         * Extra downward shift in pixels, set by returnRichContent after construction. It defaults
         * to 0, which draws at the line top.
         */
        protected int paddingY = 0;

        public BottomPaddingImageSpan(Drawable b)
        {
            super(b);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
        {
            Drawable b = getDrawable();
            canvas.save();
            // The drawable's own bounds (negative top in the mixed case) still apply after this
            // translate, so the final position is top + paddingY + bounds.top.
            canvas.translate(x, top+paddingY);
            b.draw(canvas);
            canvas.restore();
        }
    }

}
