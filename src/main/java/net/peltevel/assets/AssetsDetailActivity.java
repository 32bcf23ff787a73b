/*
 * Shows the details of one asset passed in through Intent extras, and manages its picture grid and
 * its editable asset code. onCreate builds the whole view tree in code: addDetailItem fills the
 * text rows, and a three-column GridView is backed by _dataList. _dataList holds image ids plus,
 * when the user may modify, a trailing "+" entry for the add cell. Uploads and deletions return
 * through imageUploadCallback and imageDeleteCallback, which edit _dataList and post message 101
 * to the main-thread handler so the grid redraws and resizes. Code edits flow from editCode to
 * alterCode to codeUpdateAction, and each change goes through notifyChanged into the activity
 * result with code 4000.
 */
package net.peltevel.assets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.peltevel.R;
import net.peltevel.common.SepratorLine;
import net.peltevel.common.TopNavigator;
import net.peltevel.common.UITools;
import net.peltevel.http.HttpDataPost;
import net.peltevel.http.HttpPostAction;
import net.peltevel.image.A_ImageDownload;
import net.peltevel.image.ImagePageBrowser;
import net.peltevel.tools.ViewSizeObserve;
import net.peltevel.view.LetterSpacingTextView;

public class AssetsDetailActivity extends Activity {
    /**
     * Null until onCreate attaches the grid, so handler messages check it before refreshing.
     */
    private GridAdapter adapter = null;
    private LinearLayout main = null;
    private TopNavigator header = null;

    /**
     * 15dp in pixels, set in onCreate. It is shared by the detail rows and by the grid height
     * calculation, so it must match the adapter's own 15dp margin.
     */
    private int leftMargin = 0;
    /**
     * Taken from the "guid" extra, or "" when missing. It is sent with every image management call
     * and with the code update post.
     */
    private String guid = null;
    /**
     * Screen width and height in pixels, set once in onCreate. w sizes the detail rows and the
     * grid height, and both are used by showImage to fit an image to the screen.
     */
    private int w = 0, h = 0;
    /**
     * Drives the GridView column count, the adapter's cell width and the row count in
     * calGridViewHeight, so all three stay consistent only through this one value.
     */
    private final int columnCount = 3;

    /**
     * Base text size in sp. Labels use it as is, the code label uses one more and the status text
     * one less.
     */
    private final int textSize = 15;

    /**
     * Set by every upload, deletion or code change and cleared by notifyChanged once the result
     * Intent has been written.
     */
    private boolean isDataChanged = false;
    /**
     * True when bit value 4 is set in AssetsStoreList.rightbit. It decides whether the "+" cell,
     * the delete badges and the edit icon exist.
     */
    private boolean isPermitModify = false;

    /**
     * Full label text shown in view 6900, starting from the "zcbh" extra. When the code changes,
     * everything up to and including the first full-width colon is kept and only the part after it
     * is replaced.
     */
    private String strAssetsCode = null;
    private final View.OnClickListener editCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editCode();
        }
    };
    /**
     * Full-screen overlay holding the code editor. editCode builds it once; later it is only
     * hidden and shown again, so view ids 7001 and 7002 stay valid.
     */
    private FrameLayout cover = null;
    private final View.OnClickListener alterCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alterCode();
        }
    };
    /**
     * Blocks a second code submission while a post is in flight; it is cleared on both success and
     * failure.
     */
    private boolean isSubmit = false;
    private final HttpPostAction codeUpdateAction = new HttpPostAction() {
        @Override
        public void doPostAction(int requestCode, int resultCode, String postResult) {
            // A positive resultCode or a reply text containing "失败" counts as failure. The cover
            // stays open and isSubmit is reset so the user can press confirm again.
            if (resultCode > 0 || (postResult != null && postResult.contains("失败"))) {
                Toast.makeText(AssetsDetailActivity.this, "数据提交失败", Toast.LENGTH_SHORT).show();
                isSubmit = false;
                return;
            }
            closeCover();
            isSubmit = false;

            // alterCode has already written the trimmed code back into this box, so the label
            // shows exactly what was posted; an empty code is displayed as "无".
            String code = ((EditText) cover.findViewById(7002)).getText().toString();
            if (code.equals("")) code = "无";
            String tmp = strAssetsCode;
            // Rebuilds the label around the full-width colon. For example, "编号：A01" with new code
            // "B02" becomes "编号：B02"; a label without a colon gets the "编号：" prefix.
            int p = tmp.indexOf("：");
            if (p != -1) {
                tmp = tmp.substring(0, p + 1);
                strAssetsCode = tmp + code;
            } else {
                strAssetsCode = "编号：" + code;
            }
            TextView tv = (TextView) main.findViewById(6900);
            tv.setText(strAssetsCode);

            // Marking the change before notifyChanged makes the new code go into the result Intent
            // at once.
            isDataChanged = true;
            notifyChanged();
        }
    };
    private final View.OnClickListener coverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            closeCover();
        }
    };
    private final View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };
    /**
     * Display density. It stays 0 until onCreate sets it, and with 0 every getDip2Pix call returns
     * 0, so it must be assigned before any sizing.
     */
    private float scale = 0f;
    /**
     * Converts dp to pixels by adding 0.5 and truncating. At density 3.0, 15dp gives 45.5, so 45
     * pixels; at 1.5, 15dp gives exactly 23.
     */
    public int getDip2Pix(double n) {
        return (int) (n * scale + 0.5);
    }
    /**
     * Turns a missing Intent extra into "" so later string calls such as startsWith and indexOf
     * never see null.
     */
    private String ifNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Image ids in display order. When isPermitModify is set, the last entry is the "+"
     * placeholder, and notifyChanged, the remove listener, imageUploadCallback and showImage all
     * rely on it being last.
     */
    protected ArrayList<String> _dataList = new ArrayList<>();
    /**
     * Kept in a field so onActivityResult can finish the picture selection started by
     * showAddPicture; it is cleared after any activity result.
     */
    private AssetsImageManage imageManage = null;
    private final View.OnClickListener showAddPicture = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new manager is made on each tap of the add cell, bound to this asset's guid.
            imageManage = new AssetsImageManage(AssetsDetailActivity.this, guid);
            imageManage.selectPicture();
        }
    };
    private final View.OnClickListener removePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The delete badge's tag is its grid position plus 4000, set in getView; an untagged
            // view is ignored.
            Integer tag = (Integer) view.getTag();
            if (tag == null) return;

            int i = tag - 4000;
            // Rejects positions outside the real images; the upper bound leaves out the trailing
            // "+" entry. For example, with ["a","b","+"] only indexes 0 and 1 pass.
            if (i < 0 || i >= _dataList.size() - 1) return;
            String id = _dataList.get(i);
            removePictureAction(id);
        }
    };
    /**
     * Asks for confirmation before the delete request. The list itself is changed only in
     * imageDeleteCallback, not here.
     */
    private void removePictureAction(final String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认删除该图片吗？");
        // Not cancelable, so the dialog ends only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Uses a fresh manager rather than the imageManage field, so a pending picture
                // selection is not disturbed.
                AssetsImageManage imageManage = new AssetsImageManage(AssetsDetailActivity.this, guid);
                imageManage.removeImageFie(id);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Writes the current picture ids and asset code into the activity result, only when something
     * changed since the last call.
     */
    private void notifyChanged() {
        if (isDataChanged) {
            Intent it = new Intent();
            StringBuilder sb = new StringBuilder();
            // Joins every entry except the last, which skips the "+" placeholder; ["a","b","+"]
            // becomes "a,b".
            for (int i = 0; i < _dataList.size() - 1; i++) {
                if (sb.length() > 0) sb.append(",");
                sb.append(_dataList.get(i));
            }
            it.putExtra("imgIds", sb.toString());
            it.putExtra("zcbh", strAssetsCode);
            // Result code 4000 carries "imgIds" and "zcbh" back to the caller whenever this
            // activity finishes.
            setResult(4000, it);
            isDataChanged = false;
        }
    }
    /**
     * Adds a newly uploaded image id to the grid.
     */
    protected void imageUploadCallback(String id) {
        // Inserting at size - 1 puts the new id just before the "+" entry, so the add cell stays
        // last; ["a","+"] becomes ["a","new","+"].
        int lastIndex = _dataList.size() - 1;
        _dataList.add(lastIndex, id);
        isDataChanged = true;

        // Message 101 refreshes the adapter and recomputes the grid height, because the number of
        // rows may have changed.
        Message m = handler.obtainMessage();
        m.what = 101;
        handler.sendMessage(m);

        notifyChanged();
    }
    /**
     * Removes a deleted image from the local caches and from the grid.
     */
    protected void imageDeleteCallback(String id) {
        isDataChanged = true;

        // Both the cached thumbnail and the full image are stored as files named by the id under
        // AssetsImageDownload's paths, so both are removed if present.
        AssetsImageDownload imageManage = new AssetsImageDownload();
        String path = imageManage.getPathOfThumbnail() + id;
        File file = new File(path);
        if (file.exists()) file.delete();
        path = imageManage.getPathOfImage() + id;
        file = new File(path);
        if (file.exists()) file.delete();

        // Only the first matching entry is removed; an id that is not in the list leaves it
        // unchanged but still triggers the refresh.
        for (int i = 0; i < _dataList.size(); i++) {
            if (_dataList.get(i).equals(id)) {
                _dataList.remove(i);
                break;
            }
        }

        Message m = handler.obtainMessage();
        m.what = 101;
        handler.sendMessage(m);

        notifyChanged();
    }
    /**
     * Runs on the main looper, so callbacks from other threads can safely trigger adapter and
     * layout changes through it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            int msgType = message.what;
            // 100 means a thumbnail finished downloading: cells are redrawn but their count is
            // unchanged.
            if (msgType == 100) {
                try {
                    if (adapter != null) adapter.notifyDataSetChanged();
                } catch (Exception e) {}
            } else if (msgType == 101) {
                try {
                    if (adapter != null) adapter.notifyDataSetChanged();
                } catch (Exception e) {}
                calGridViewHeight();
            }
        }
    };
    /**
     * Builds the grid cells. Each cell holds an image, a delete badge and an add button, and only
     * the parts that fit its entry are shown.
     */
    class GridAdapter extends BaseAdapter {
        private final AssetsDetailActivity activity = AssetsDetailActivity.this;
        /**
         * The adapter repeats the activity's 15dp margin and screen width, so its cell width
         * matches the row height used in calGridViewHeight.
         */
        private final int w = AssetsDetailActivity.this.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        private final int leftMargin = AssetsDetailActivity.this.getDip2Pix(15);
        private final int padding = AssetsDetailActivity.this.getDip2Pix(18);
        /**
         * Cell width as a third of the screen width minus both margins. At 1080 pixels and density
         * 3.0, (1080 - 90) / 3 = 330.
         */
        private final int itemWidth = (w - (leftMargin * 2)) / columnCount ;
        @Override
        public int getCount() {
            return _dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return _dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled cells are found again by the ids 1000, 1001 and 1002 given here, so those ids
         * must not change.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String s = (String) getItem(position);
            FrameLayout itemView = null;
            ImageView imgView = null;
            ImageView addPictureView = null;
            LinearLayout delView = null;
            if (convertView == null) {
                itemView = new FrameLayout(activity);

                imgView = new ImageView(activity);
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The image fills the cell minus 6dp on each side; for a 330-pixel cell at density
                // 3.0 it is 312 pixels square.
                imgView.setId(1000);
                int m = AssetsDetailActivity.this.getDip2Pix(6);
                FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(itemWidth - m, itemWidth - m);
                lparams.leftMargin = m;
                lparams.topMargin = m;
                lparams.rightMargin = m;
                lparams.bottomMargin = m;
                imgView.setLayoutParams(lparams);
                itemView.addView(imgView);

                //增加删除区域
                int z_w = AssetsDetailActivity.this.getDip2Pix(20.0);
                // The badge is 20dp square, and its inner bar is 4dp high.
                int t_h = AssetsDetailActivity.this.getDip2Pix(4);
                delView = new LinearLayout(activity);
                delView.setId(1001);
                FrameLayout.LayoutParams delParams = new FrameLayout.LayoutParams(z_w, z_w);
                delParams.topMargin = AssetsDetailActivity.this.getDip2Pix(1.0);
                delView.setBackground(UITools.createShape(z_w, "#D00000"));
                // Places the badge 16dp inside the right edge of the cell and 1dp from the top, so
                // it overlaps the image's top-right corner.
                delParams.leftMargin = itemWidth - AssetsDetailActivity.this.getDip2Pix(16.0);
                delView.setLayoutParams(delParams);
                itemView.addView(delView);
                TextView t = new TextView(activity);
                t.setBackgroundColor(Color.parseColor("#F5F5F5"));
                // A light bar 2dp narrower than the badge, centered vertically, drawn inside the
                // colored badge.
                LinearLayout.LayoutParams deleteTParams = new LinearLayout.LayoutParams(z_w - AssetsDetailActivity.this.getDip2Pix(2.0), t_h);
                deleteTParams.leftMargin = AssetsDetailActivity.this.getDip2Pix(1.0);
                deleteTParams.gravity = Gravity.CENTER_VERTICAL;
                t.setLayoutParams(deleteTParams);
                delView.addView(t);
                // All cells share one listener; the position is read from the tag set further
                // down.
                delView.setOnClickListener(removePictureClickListener);

                addPictureView = new ImageView(activity);
                addPictureView.setImageResource(R.drawable.plus);
                addPictureView.setId(1002);
                // The add button is half a cell wide, offset a fifth from the left and a quarter
                // from the top.
                FrameLayout.LayoutParams lparams2 = new FrameLayout.LayoutParams(itemWidth / 2, itemWidth / 2);
                lparams2.leftMargin = itemWidth / 5;
                lparams2.topMargin = itemWidth / 4;
                addPictureView.setLayoutParams(lparams2);
                itemView.addView(addPictureView);
                addPictureView.setOnClickListener(showAddPicture);
            } else {
                // A recycled cell keeps its old listeners and only has its visibility and content
                // changed below.
                itemView = (FrameLayout) convertView;
                imgView = (ImageView) itemView.findViewById(1000);
                delView = (LinearLayout) itemView.findViewById(1001);
                addPictureView = (ImageView) itemView.findViewById(1002);
            }
            // The "+" entry shows only the add button; every other entry shows its image.
            if ("+".equals(s)) {
                imgView.setVisibility(View.GONE);
                delView.setVisibility(View.GONE);
                addPictureView.setVisibility(View.VISIBLE);
            } else {
                imgView.setVisibility(View.VISIBLE);
                // Delete badges appear only for users who may modify, and the tag is refreshed on
                // each bind because recycled cells move between positions.
                if (isPermitModify) {
                    delView.setVisibility(View.VISIBLE);
                    delView.setTag(position + 4000);
                } else delView.setVisibility(View.GONE);
                addPictureView.setVisibility(View.GONE);
                Bitmap bitmap = null;
                if (s != null && s.length() > 0) {
                    // The downloader is created on first need and shared by all cells, with its
                    // finish callback attached once.
                    if (download == null) {
                        download = new AssetsImageDownload();
                        download.setCallbackListener(callbackListener);
                    }
                    // getThumbnail may return null when the image is not yet available; the gray
                    // placeholder is shown until message 100 triggers a redraw.
                    bitmap = download.getThumbnail(s);
                }
                if (bitmap == null) imgView.setImageResource(R.drawable.graypic);
                else imgView.setImageBitmap(bitmap);
            }
            return itemView;
        }

        private AssetsImageDownload download = null;
        private final A_ImageDownload.CallbackListener callbackListener = new A_ImageDownload.CallbackListener() {
            @Override
            public void notifyFinishDownload(boolean finished) {
                // An unfinished download is ignored; a finished one redraws the cells so the new
                // thumbnail is picked up.
                if (!finished) return;
                Message m = handler.obtainMessage();
                m.what = 100;
                handler.sendMessage(m);
            }
        };
    }
    /**
     * Builds the whole screen in code, in the order the layout needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Density must be set before the first getDip2Pix call below.
        scale = getBaseContext().getResources().getDisplayMetrics().density;
        w = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        h = getBaseContext().getResources().getDisplayMetrics().heightPixels;
        leftMargin = getDip2Pix(15.0);

        main = new LinearLayout(AssetsDetailActivity.this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(Color.parseColor("#FFFFFF"));
        setContentView(main);

        LinearLayout.LayoutParams params = null;

        // Read before addDetailItem and before the list is filled, because both the edit icon and
        // the "+" entry depend on it.
        isPermitModify = (AssetsStoreList.rightbit & 4) == 4;

        header = TopNavigator.getTopNavigator(this);
        header.setBackName(" ", false);
        header.setTitle("资产详情");
        main.addView(header.getView());
        header.setBackOnClickListener(backClick);

        // Id 9001 identifies the scroll view to ViewSizeObserve at the end of onCreate.
        ScrollView content = new ScrollView(AssetsDetailActivity.this);
        content.setId(9001);
        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        main.addView(content);

        LinearLayout layout = new LinearLayout(AssetsDetailActivity.this);
        layout.setId(3000);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(layout);
        // A focusable container can take the initial focus.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        // Adds the code and status row, the labeled rows and the description above the picture
        // section.
        addDetailItem(layout);

        int sepratorTextSize = getDip2Pix(10);
        int sepratorWidth = w;
        int sepratorBackgroundColor = Color.parseColor("#F5F5F5");
        int sepratorTextColor = Color.parseColor("#E3E3E3");
        SepratorLine sepratorLine = new SepratorLine(this);
        sepratorLine.setBackgroundColor(sepratorBackgroundColor);
        sepratorLine.setBorderColor(sepratorTextColor);
        params = new LinearLayout.LayoutParams(sepratorWidth, sepratorTextSize);
        params.topMargin = getDip2Pix(20.0);
        sepratorLine.setLayoutParams(params);
        layout.addView(sepratorLine);

        TextView tHint = new TextView(AssetsDetailActivity.this);
        params = new LinearLayout.LayoutParams(getDip2Pix(100.0), getDip2Pix(20.0));
        params.topMargin = getDip2Pix(10.0);
        params.leftMargin = leftMargin;
        tHint.setLayoutParams(params);
        tHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tHint.getPaint().setFakeBoldText(true);
        tHint.setText("资产图片");
        layout.addView(tHint);

        // The asset guid is read here, after the detail rows, and before any picture action can
        // use it.
        guid = ifNull(getIntent().getStringExtra("guid"));
        String pictures = getIntent().getStringExtra("imgIds");
        // Ids come as one comma-separated string; a missing or empty extra leaves the list empty.
        if (pictures != null && !"".equals(pictures)) {
            String[] imgs = pictures.split(",");
            for (int i = 0; i < imgs.length; i++) {
                _dataList.add(imgs[i]);
            }
        }
        // The add cell is appended last, which sets up the _dataList invariant.
        if (isPermitModify) _dataList.add("+");
        GridView grid = new GridView(AssetsDetailActivity.this);
        grid.setId(8011);
        grid.setBackgroundColor(Color.WHITE);
        // A transparent selector removes the default highlight when a cell is pressed.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The side margins are 15dp minus 6dp, because each cell already adds a 6dp margin around
        // its image.
        params2.topMargin = leftMargin / 2;
        params2.leftMargin = leftMargin - getDip2Pix(6.0);
        params2.rightMargin = leftMargin - getDip2Pix(6.0);
        grid.setLayoutParams(params2);
        grid.setNumColumns(columnCount);
        layout.addView(grid);
        grid.setAdapter(adapter = new GridAdapter());
        // GridView inside a ScrollView does not size itself to its rows, so its height is set
        // explicitly here and after each list change.
        calGridViewHeight();
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item id equals the position, as getItemId returns the position.
                int index = (int) l;

                ImageView iv = (ImageView) view.findViewById(1000);
                // Taps on the "+" cell, or on views without an image child, do not open the
                // browser.
                if (iv == null || "+".equals(_dataList.get(index))) return;

                // Counts real images only, leaving out the "+" entry when present.
                int size = _dataList != null ? _dataList.size() : -1;
                if (isPermitModify && size != -1) size--;

                if (size > 0) showImage(index, iv);
            }
        });

        // With no images and no way to add any, the grid is hidden by calGridViewHeight and a
        // single gray placeholder is shown instead.
        if (_dataList.size() == 0 && !isPermitModify) {
            int m = getDip2Pix(4);
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setImageResource(R.drawable.graypic);
            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(80));
            lparams.topMargin = leftMargin;
            lparams.leftMargin = leftMargin + m;
            icon.setLayoutParams(lparams);
            layout.addView(icon);
        }

        // Passes the root, the scroll view id and the header height.
        ViewSizeObserve.createViewSizeObserve(main, 9001, header.getHeight());
    }

    /**
     * Created on the first image tap and reused afterwards; it is added as an overlay content view
     * only once.
     */
    private ImagePageBrowser imagePageBrowser = null;
    /**
     * Set when the browser opens and cleared when it asks for an end point. While set, the back
     * key is consumed.
     */
    private boolean isBrowseImage = false;
    private void showImage(int index, ImageView imgView) {
        // Copies the image ids without the "+" entry, so browser indexes match grid positions.
        ArrayList<String> imageIds = new ArrayList<>();
        int size = _dataList.size();
        if (isPermitModify) size--;
        for (int i = 0; i < size; i++) {
            imageIds.add(_dataList.get(i));
        }

        if (imagePageBrowser == null) {
            imagePageBrowser = new ImagePageBrowser(this, new AssetsImageDownload());

            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Returns the window position of grid cell i for the browser's closing animation, or
            // null when the grid or the cell index is missing.
            ImagePageBrowser.EndPointSource source = new ImagePageBrowser.EndPointSource() {
                @Override
                public int[] getEndXy(int i) {
                    isBrowseImage = false;
                    GridView grid = (GridView) main.findViewById(8011);
                    if (grid != null) {
                        if (i < grid.getCount()) {
                            View v = grid.getChildAt(i);
                            int[] xy = new int[2];
                            v.getLocationInWindow(xy);
                            // Scaled by 1.38, the same factor showImage applies to the starting
                            // point.
                            xy[0] = (int) (xy[0] * 1.38);
                            xy[1] = (int) (xy[1] * 1.38);
                            return xy;
                        }
                    }
                    return null;
                }
            };
            imagePageBrowser.setEndPointSource(source);
            addContentView(imagePageBrowser.getView(), lparams);
        }
        // Fits the tapped image to the screen by its tighter ratio. For a 312-pixel image on
        // 1080x1920, p_w is about 3.46 and p_h about 6.15, so the width is filled: 1080 by 1080.
        float p_w = w * 1.0f / imgView.getWidth();
        float p_h = h * 1.0f / imgView.getHeight();
        int _w = 0, _h = 0;
        if (p_h > p_w) {
            _w = w;
            _h = (int) (imgView.getHeight() * p_w);
        } else if (p_w > p_h) {
            _h = h;
            _w = (int) (imgView.getWidth() * p_h);
        } else {
            _w = w;
            _h = h;
        }
        // The starting point is the tapped image's window position, scaled by the same 1.38
        // factor.
        int[] xy = new int[2];
        imgView.getLocationInWindow(xy);
        xy[0] = (int) (xy[0] * 1.38);
        xy[1] = (int) (xy[1] * 1.38);
        // Ratio of the image's on-screen size to its full size, about 0.289 in the example above.
        float scale = imgView.getWidth() * 1.0f / _w;
        imagePageBrowser.setEndPoint(_w, _h, scale, xy[0], xy[1]);
        // The browser opens at the tapped index; list positions and browser positions match
        // because the "+" entry is last.
        imagePageBrowser.setImageData(imageIds, index);
        isBrowseImage = true;
    }
    /**
     * Sets the grid height from its row count, since the GridView is inside a ScrollView.
     */
    private void calGridViewHeight() {
        GridView grid = (GridView) main.findViewById(8011);
        // Only hides the grid; the height is still set below.
        if (_dataList.size() == 0 && !isPermitModify) {
            grid.setVisibility(View.GONE);
        }
        // Rounds rows up. For example, 4 entries in 3 columns give 1 full row plus a remainder, so
        // 2 rows.
        int count = _dataList.size() / columnCount;
        if (_dataList.size() % columnCount > 0) count++;
        int _h = ((w - (leftMargin * 2)) / columnCount) * count;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grid.getLayoutParams();
        // Adds 20dp to the rows. At 1080 pixels and density 3.0, 2 rows give 330 * 2 + 60 = 720
        // pixels.
        params.height = _h + getDip2Pix(20.0);
        grid.requestLayout();
    }
    /**
     * Appends a full-width, content-high FrameLayout row to the layout and returns it for absolute
     * placement of its children.
     */
    private FrameLayout newLine(LinearLayout layout) {
        FrameLayout line = new FrameLayout(AssetsDetailActivity.this);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(line);
        return line;
    }
    /**
     * Builds the detail rows from Intent extras, each read through ifNull so missing values show
     * as empty.
     */
    private void addDetailItem(LinearLayout layout) {
        LinearLayout.LayoutParams params = null;
        FrameLayout.LayoutParams fParams = null;
        FrameLayout line = null;

        Intent it = getIntent();
        String zcmc = ifNull(it.getStringExtra("zcmc"));
        String zcbh = ifNull(it.getStringExtra("zcbh"));
        String zczt = ifNull(it.getStringExtra("zczt"));
        String xh = ifNull(it.getStringExtra("xh"));
        String je = ifNull(it.getStringExtra("je"));
        String gsr = ifNull(it.getStringExtra("gsr"));
        String wz = ifNull(it.getStringExtra("wz"));
        String ms = ifNull(it.getStringExtra("ms"));
        // The code label starts as the raw "zcbh" extra; editCode and alterCode expect an optional
        // prefix ending in a full-width colon.
        strAssetsCode = zcbh;

        int leftMargin = this.leftMargin, topMargin = leftMargin;
        int lineHeight = getDip2Pix(20.0);
        int labelWidth = 74;
        // Values start 74dp past the left margin. At density 3.0 that is 45 + 222 = 267 pixels,
        // and valueWidth on a 1080-pixel screen is 1080 - 267 - 45 - 36 = 732.
        int valueLeftMargin0 = leftMargin + getDip2Pix(labelWidth);
        int valueWidth = w - valueLeftMargin0 - leftMargin - getDip2Pix(12.0);
        int tmpColor = Color.parseColor("#303030");
        int labelColor = Color.parseColor("#909090");
        int valueColor = Color.parseColor("#505050");

        // The first row holds the code label with its edit icon and, at the right, the status
        // text.
        line = newLine(layout);
        LinearLayout layout1 = new LinearLayout(this);
        layout1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        line.addView(layout1);

        TextView tmp = new TextView(AssetsDetailActivity.this);
        tmp.setMinWidth(getDip2Pix(120.0));
        tmp.setMaxWidth(getDip2Pix(210.0));
        tmp.setEllipsize(TextUtils.TruncateAt.END);
        tmp.setSingleLine();
        // Id 6900 lets codeUpdateAction find and update this label.
        tmp.setId(6900);
        tmp.setMaxLines(1);
        tmp.setTextColor(tmpColor);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, lineHeight);
        params.leftMargin = leftMargin;
        params.topMargin = topMargin;
        params.bottomMargin = topMargin;
        tmp.setLayoutParams(params);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 1);
        layout1.addView(tmp);
        tmp.setText(zcbh);

        int m = getDip2Pix(10.0);
        ImageView editView = new ImageView(this);
        editView.setImageResource(R.drawable.editx);
        editView.setPadding(m, m, m, m);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(getDip2Pix(40.0), getDip2Pix(40.0));
        lParams.topMargin = getDip2Pix(5.0);
        lParams.leftMargin = getDip2Pix(10.0);
        editView.setLayoutParams(lParams);
        // The edit icon is built either way but only added and wired when modifying is allowed.
        if (isPermitModify) {
            layout1.addView(editView);
            editView.setOnClickListener(editCodeListener);
        }

        tmp = new TextView(AssetsDetailActivity.this);
        tmp.setGravity(Gravity.END);
        // A leading "R" or "B" selects a dark red or dark blue color and is stripped from the
        // text; "RX" is shown as "X" in red, and any other value in gray.
        if (zczt.startsWith("R")) {
            tmp.setTextColor(Color.parseColor("#B00000"));
            zczt = zczt.substring(1);
        } else if (zczt.startsWith("B")) {
            tmp.setTextColor(Color.parseColor("#0000B0"));
            zczt = zczt.substring(1);
        } else {
            tmp.setTextColor(Color.parseColor("#909090"));
        }
        tmp.setText(zczt);
        // Status box is 60dp wide, 75dp from the right edge; at density 3.0 on 1080 pixels it
        // starts at 855.
        fParams = new FrameLayout.LayoutParams(getDip2Pix(60.0), getDip2Pix(20.0));
        fParams.leftMargin = w - getDip2Pix(75.0);
        fParams.topMargin = topMargin;
        tmp.setLayoutParams(fParams);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize - 1);
        line.addView(tmp);
        tmp.setText(zczt);

        // Id 6000 marks this divider; editCode places the edit panel relative to its window
        // position.
        View sepView = new View(AssetsDetailActivity.this);
        sepView.setId(6000);
        fParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getDip2Pix(0.5));
        fParams.leftMargin = 0;
        sepView.setLayoutParams(fParams);
        sepView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        layout.addView(sepView);

        // Each labeled row uses an 80dp label and a value box at valueLeftMargin0, one line high.
        line = newLine(layout);
        tmp = new TextView(AssetsDetailActivity.this);
        tmp.setMaxLines(1);
        tmp.setTextColor(labelColor);
        fParams = new FrameLayout.LayoutParams(getDip2Pix(80.0), lineHeight);
        fParams.leftMargin = leftMargin;
        fParams.topMargin = topMargin;
        tmp.setLayoutParams(fParams);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tmp.setText("资产名称：");
        line.addView(tmp);
        LetterSpacingTextView tmp2 = new LetterSpacingTextView(AssetsDetailActivity.this);
        tmp2.setLetterSpacing(1.5f);
        tmp2.setMaxLines(1);
        tmp2.setTextColor(valueColor);
        tmp2.setText(zcmc);
        fParams = new FrameLayout.LayoutParams(valueWidth, lineHeight);
        fParams.leftMargin = valueLeftMargin0;
        fParams.topMargin = topMargin;
        tmp2.setLayoutParams(fParams);
        tmp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        line.addView(tmp2);

        line = newLine(layout);
        tmp = new TextView(AssetsDetailActivity.this);
        tmp.setMaxLines(1);
        tmp.setTextColor(labelColor);
        fParams = new FrameLayout.LayoutParams(getDip2Pix(80.0), lineHeight);
        fParams.leftMargin = leftMargin;
        fParams.topMargin = topMargin;
        tmp.setLayoutParams(fParams);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tmp.setText("资产型号：");
        line.addView(tmp);
        tmp2 = new LetterSpacingTextView(AssetsDetailActivity.this);
        tmp2.setLetterSpacing(1.5f);
        tmp2.setMaxLines(1);
        tmp2.setTextColor(valueColor);
        tmp2.setText(xh);
        fParams = new FrameLayout.LayoutParams(valueWidth, lineHeight);
        fParams.leftMargin = valueLeftMargin0;
        fParams.topMargin = topMargin;
        tmp2.setLayoutParams(fParams);
        tmp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        line.addView(tmp2);

        line = newLine(layout);
        tmp = new TextView(AssetsDetailActivity.this);
        tmp.setMaxLines(1);
        tmp.setTextColor(labelColor);
        fParams = new FrameLayout.LayoutParams(getDip2Pix(80.0), lineHeight);
        fParams.leftMargin = leftMargin;
        fParams.topMargin = topMargin;
        tmp.setLayoutParams(fParams);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tmp.setText("金额：");
        line.addView(tmp);
        tmp2 = new LetterSpacingTextView(AssetsDetailActivity.this);
        tmp2.setLetterSpacing(1.5f);
        tmp2.setMaxLines(1);
        tmp2.setTextColor(valueColor);
        fParams = new FrameLayout.LayoutParams(valueWidth, lineHeight);
        fParams.leftMargin = valueLeftMargin0;
        fParams.topMargin = topMargin;
        tmp2.setLayoutParams(fParams);
        tmp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        line.addView(tmp2);
        tmp2.setText(je);

        line = newLine(layout);
        tmp = new TextView(AssetsDetailActivity.this);
        tmp.setMaxLines(1);
        tmp.setTextColor(labelColor);
        fParams = new FrameLayout.LayoutParams(getDip2Pix(80.0), lineHeight);
        fParams.leftMargin = leftMargin;
        fParams.topMargin = topMargin;
        tmp.setLayoutParams(fParams);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tmp.setText("归属人：");
        line.addView(tmp);
        tmp2 = new LetterSpacingTextView(AssetsDetailActivity.this);
        tmp2.setLetterSpacing(1.5f);
        tmp2.setMaxLines(1);
        tmp2.setTextColor(valueColor);
        fParams = new FrameLayout.LayoutParams(valueWidth, lineHeight);
        fParams.leftMargin = valueLeftMargin0;
        fParams.topMargin = topMargin;
        tmp2.setLayoutParams(fParams);
        tmp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        line.addView(tmp2);
        tmp2.setText(gsr);

        line = newLine(layout);
        tmp = new TextView(AssetsDetailActivity.this);
        tmp.setMaxLines(1);
        tmp.setTextColor(labelColor);
        fParams = new FrameLayout.LayoutParams(getDip2Pix(80.0), lineHeight);
        fParams.leftMargin = leftMargin;
        fParams.topMargin = topMargin;
        tmp.setLayoutParams(fParams);
        tmp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tmp.setText("存放地点：");
        line.addView(tmp);
        tmp2 = new LetterSpacingTextView(AssetsDetailActivity.this);
        tmp2.setLetterSpacing(1.5f);
        tmp2.setMaxLines(1);
        tmp2.setTextColor(valueColor);
        fParams = new FrameLayout.LayoutParams(valueWidth, lineHeight);
        fParams.leftMargin = valueLeftMargin0;
        fParams.topMargin = topMargin;
        tmp2.setLayoutParams(fParams);
        tmp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        line.addView(tmp2);
        tmp2.setText(wz);

        // The description is added directly to the layout without a row, spans the screen width
        // minus 30dp and is cut to three lines with an ellipsis.
        tmp2 = new LetterSpacingTextView(AssetsDetailActivity.this);
        tmp2.setLetterSpacing(1.5f);
        tmp2.setMaxLines(3);
        tmp2.setEllipsize(TextUtils.TruncateAt.END);
        tmp2.setTextColor(valueColor);
        tmp2.setLineSpacing(0.0f, 1.2f);
        int triLeftMargin = leftMargin;
        int triWidth = w - getDip2Pix(30.0);
        fParams = new FrameLayout.LayoutParams(triWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        fParams.leftMargin = triLeftMargin;
        fParams.topMargin = topMargin;
        tmp2.setLayoutParams(fParams);
        tmp2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        layout.addView(tmp2);
        tmp2.setText(ms);
    }

    /**
     * Opens the code editor panel, prefilled with the current code.
     */
    private void editCode() {
        String code = strAssetsCode;
        // Keeps only the text after the full-width colon; "编号：A01" gives "A01".
        int p = code.indexOf("：");
        if (p != -1) code = code.substring(p + 1);
        // "无" stands for no code and is shown as an empty box.
        if ("无".equals(code)) code = "";

        View tmpLine = main.findViewById(6000);
        int[] xy = new int[2];
        tmpLine.getLocationInWindow(xy);
        // The panel top is 2dp above the divider's window position, so it covers the code row.
        int h = xy[1] - getDip2Pix(2.0);
        // Once the cover exists, it is only repositioned, refilled and shown again.
        if (cover != null) {
            FrameLayout layout = (FrameLayout) cover.findViewById(7001);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout.getLayoutParams();
            params.topMargin = h;
            layout.requestLayout();
            ((EditText) cover.findViewById(7002)).setText(code);
            cover.setVisibility(View.VISIBLE);
            return;
        }
        cover = new FrameLayout(this);
        // The cover's background is from UITools with a fully transparent color; tapping it closes
        // the editor.
        cover.setBackground(UITools.createShape(0, "#00000000"));
        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addContentView(cover, lParams);
        cover.setOnClickListener(coverClickListener);
        FrameLayout layout = new FrameLayout(this);
        layout.setId(7001);
        layout.setBackgroundColor(Color.WHITE);
        // Raises the panel above other views so its shadow shows over the cover.
        layout.setTranslationZ(getDip2Pix(10.0));
        lParams = new FrameLayout.LayoutParams(getDip2Pix(285.0), getDip2Pix(70.0));
        lParams.topMargin = h;
        lParams.leftMargin = getDip2Pix(15);
        layout.setLayoutParams(lParams);
        cover.addView(layout);
        // An empty listener consumes taps on the panel so they do not reach the cover, which would
        // close it.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        int m = getDip2Pix(5.0);
        EditText editText = new EditText(this);
        editText.setSingleLine();
        editText.setPadding(m, m, m, m);
        editText.setBackground(UITools.createShape(getDip2Pix(3.0), "#FFFFFF", "#F0F0F0", getDip2Pix(1.0)));
        editText.setId(7002);
        FrameLayout.LayoutParams lParams2 = new FrameLayout.LayoutParams(getDip2Pix(200), getDip2Pix(30));
        lParams2.topMargin = getDip2Pix(20);
        lParams2.leftMargin = getDip2Pix(15);
        editText.setLayoutParams(lParams2);
        editText.setTextColor(Color.parseColor("#303030"));
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        layout.addView(editText);
        editText.setText(code);

        TextView t = new TextView(this);
        lParams2 = new FrameLayout.LayoutParams(getDip2Pix(60), getDip2Pix(30));
        lParams2.topMargin = getDip2Pix(20);
        lParams2.leftMargin = getDip2Pix(218.0);
        t.setLayoutParams(lParams2);
        t.setTextColor(Color.parseColor("#25A0F7"));
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize + 1);
        layout.addView(t);
        t.setText("确定");
        // The confirm text starts alterCode.
        t.setOnClickListener(alterCodeListener);
    }
    /**
     * Submits the edited code to the server unless a submission is pending or nothing changed.
     */
    private void alterCode() {
        if (isSubmit) return;
        EditText editText = (EditText) cover.findViewById(7002);
        String code = editText.getText().toString().trim();
        // Writing the trimmed code back lets codeUpdateAction read the same value from the box
        // after the reply.
        editText.setText(code);
        String tmp = code;
        if (code.equals("")) tmp = "无";
        String tmp2 = strAssetsCode;
        int p = tmp2.indexOf("：");
        if (p != -1) {
            tmp2 = tmp2.substring(0, p + 1);
            tmp2 += tmp;
        } else {
            tmp2 = "编号：" + tmp;
        }

        // Builds the label the new code would produce and compares it with the current label; an
        // equal label closes the editor without posting.
        if (tmp2.equals(strAssetsCode)) {  //编号没有修改 无需提交服务器，关闭弹框
            closeCover();
            return;
        }
        isSubmit = true;
        // Posts the guid and the raw code; an empty code is sent as empty, while the label shows
        // "无".
        HttpDataPost httpDataPost = new HttpDataPost("fetch/mpost.jsp?idx=as02", codeUpdateAction, 63);
        httpDataPost.addParamAndValue("guid", guid);
        httpDataPost.addParamAndValue("code", code);
        httpDataPost.startTask();
    }
    /**
     * Hides the editor overlay without removing it, so editCode can reuse it, and dismisses the
     * keyboard.
     */
    private void closeCover() {
        if (cover == null) return;
        cover.setVisibility(View.GONE);
        closeKeyboard();
    }
    /**
     * Uses the root view's window token to dismiss the soft keyboard.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(main.getWindowToken(),0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picture selection is finished only when both the request and the result code are 2020
        // and a manager from showAddPicture is still held.
        if (resultCode == 2020 && requestCode == 2020) {
            if (imageManage != null) imageManage.doPictureSelect();
        }
        // Cleared after every result so a later result cannot reach an old manager.
        imageManage = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes the code editor, if it is open.
            if (cover != null && cover.getVisibility() == View.VISIBLE) {
                closeCover();
                return true;
            }
            // While the image browser is marked open, back is consumed here and the activity does
            // not finish.
            if (isBrowseImage) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
