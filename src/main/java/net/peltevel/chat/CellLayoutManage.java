/*
 * Builds and refreshes the content views of one chat list cell for image, file and address
 * messages, using fixed integer view ids to find a cell's existing children. Each list method
 * looks its views up by id, creates and lays them out the first time, and on later binds of a
 * reused cell only makes them visible again and resets their content. The matching hide methods
 * set the same ids to GONE, so a recycled cell shows only the current message type. All sizes come
 * from values copied from ChatList and its ListAdapter in the constructor, and converted with the
 * screen scale.
 */
package net.peltevel.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;

import net.peltevel.R;
import net.peltevel.common.TrigonView;
import net.peltevel.common.UITools;
import net.peltevel.image.UserIconManage;

/**
 * 根据消息类型，动态创建不同的内容展示视图
 */
class CellLayoutManage {
    private ChatList chatList = null;
    private Context context = null;
    private UserIconManage.IconContext iContext = null;
    private ChatList.ListAdapter listAdapter = null;

    private int imgWidth = -1;                 // 图片的显示宽度（高度根据宽度适当伸缩）
    private int pad = -1;                      // 与气泡外对象的内边距尺寸
    private int padTop = -1;
    private int triWidth = -1;                 // 气泡三角形底部宽度
    /**
     * Ids of the other cell children that listImage hides once an image is shown.
     */
    private int[] hideIds = null;
    private float scale = 0;                 // 手机屏幕的高分辨率（显示比率）
    private final int leftContentMargin;     // 左边内容与手机屏幕边框的缩进值

    /**
     * The int sizes and the scale are copied once here, so later changes to the adapter's or
     * list's values are not seen; hideIds holds the same array object as the adapter.
     */
    public CellLayoutManage(ChatList chatList, ChatList.ListAdapter listAdapter) {
        this.chatList = chatList;
        scale = chatList.scale;
        context = listAdapter.context;
        iContext = listAdapter.iContext;
        this.listAdapter = listAdapter;

        imgWidth = listAdapter.imgWidth;
        pad = listAdapter.pad;
        padTop = listAdapter.padTop;
        leftContentMargin = chatList.leftContentMargin;

        triWidth = listAdapter.triWidth;
        hideIds = listAdapter.hideIds;
    }

    /**
     * 说明：把dp转为像素
     * @param dp dp尺寸
     * @return 返回转换后的像素对象
     */
    public int getDip2Pix(double dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: with scale 1.5, 45 dp gives
        // 67.5 + 0.5 = 68.
        return (int)((dp * scale) + 0.5);
    }

    /**
     * 显示图片
     * @param cll 单元格内容视图项
     */
    protected void listImage(FrameLayout cll, MessageBean bean) {
        // The id encodes the sender side: 3001 for a message from the other party, 3000 otherwise.
        // A given id therefore always keeps the side its layout params were created with.
        int vId = ((bean.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER)?3001:3000);

        ImageView myImageView = (ImageView)cll.findViewById(vId);
        Bitmap img = null;
        // A local thumbnail is read only when fileObject is set; otherwise a thumbnail download is
        // queued.
        if (bean.fileObject != null) {
            img = getThumbnailFromFile(bean.fileObject.param);
        }
        else if (bean.statusForDownload == FileDownloadThread.DOWNLOAD_NONE) {
            // The status is switched away from DOWNLOAD_NONE before queueing, so rebinding the
            // same bean while the download runs does not queue it again.
            bean.statusForDownload = FileDownloadThread.DOWNLOAD_THUMBNAIL;
            FileDownloadThread.getInstance().addDownload(bean, chatList);
        }
        int w = imgWidth;
        int h;
        if (img != null) {
            // Height keeps the bitmap's aspect ratio at the fixed width: imgWidth 300 and a
            // 400x200 bitmap give h = 300 * 0.5 = 150.
            h = (int)(w*(img.getHeight()*1.0f/img.getWidth()));
        }
        else {
            // With no bitmap the placeholder is 80 dp wide by 120 dp high.
            w = chatList.getDip2Pix(80*1.0);      // 没有图片时用默认宽
            h = chatList.getDip2Pix(80*1.5);      // 没有图片时用默认高
        }

        // Margins, gravity and listeners are set only when the view is created; a reused view
        // keeps them and only gets its size updated below.
        if (myImageView == null) {
            myImageView = new ImageView(listAdapter.context);
            myImageView.setId(vId);
            myImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            cll.addView(myImageView);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.topMargin = padTop;
            lp.bottomMargin = padTop;
            if (bean.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER) {
                lp.leftMargin = leftContentMargin;
                lp.gravity = Gravity.LEFT;
                lp.rightMargin = 0;
            } else {
                lp.leftMargin = 0;
                lp.gravity = Gravity.END;
                // Own images sit at the right edge, pushed in by two triangle widths, the padding
                // and the icon radius: triWidth 10, pad 8, radius 40 give 68 px.
                lp.rightMargin = triWidth * 2 + pad + iContext.getRadius();
            }
            myImageView.setLayoutParams(lp);
            myImageView.setOnClickListener(listAdapter.imgClickListener);

            // Returning true consumes the long press, so the click listener does not also fire
            // when the finger is lifted.
            myImageView.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View view)
                {
                    chatList.showLongPressMenu(view);
                    return true ;
                }
            });
        }
        else {
            myImageView.setVisibility(View.VISIBLE);
        }

        // Width and height are reapplied on every bind because a reused view may have been sized
        // for a different image or the placeholder.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) myImageView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        myImageView.setLayoutParams(lp);

        // A recycled cell may still hold the image view for the opposite side, so that id is
        // hidden.
        if (bean.getMessageFrom() == MessageBean.MESSAGE_FROM_OTHER) {
            ImageView ivFrom = (ImageView) cll.findViewById(3000);
            if (ivFrom != null) {
                ivFrom.setVisibility(View.GONE);
            }
        } else {
            ImageView ivFrom = (ImageView) cll.findViewById(3001);
            if (ivFrom != null) {
                ivFrom.setVisibility(View.GONE);
            }
        }

        if (img != null) {
            myImageView.setImageBitmap(img);
        }
        else
            myImageView.setImageResource(R.drawable.netload);

        // 隐藏其他不需要用到的控件
        for(int i=0;i < hideIds.length; i++) {
            // Ids not present in this cell are skipped.
            View other = cll.findViewById(hideIds[i]);
            if (other != null) other.setVisibility(View.GONE);
        }
    }

    /**
     * 说明：根据文件名获取缩略图
     * @param fileName 文件名
     * @return 缩略图
     */
    private Bitmap getThumbnailFromFile(String fileName) {
        Bitmap img = null;

        try {
            // Any failure (missing file, read error) is swallowed and null is returned, which
            // makes listImage show the netload placeholder; decodeStream also yields null for
            // undecodable data.
            String fileFullName = ImPathManage.getPathOfThumbnail() + fileName;
            InputStream in = new FileInputStream(fileFullName);
            img = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (Exception ignore) {
        }

        return img;
    }

    /**
     * 隐藏图片
     * @param cll 单元格内容视图项
     */
    protected void hideImage(FrameLayout cll) {
        // Both side ids are hidden because the caller does not say which side the cell last
        // showed.
        View other = cll.findViewById(3000);
        if (other != null) {
            other.setVisibility(View.GONE);
        }
        other = cll.findViewById(3001);
        if (other != null) {
            other.setVisibility(View.GONE);
        }
    }

    /**
     * 显示文件内容
     * @param cll 单元格内容视图项
     */
    protected void listFile(FrameLayout cll, MessageBean bean) {
        // 要先查找相关视图项，看是否已经存在
        FrameLayout fl = (FrameLayout)cll.findViewById(5000);
        TrigonView tv = (TrigonView)cll.findViewById(5001);
        ImageView iv = (ImageView)cll.findViewById(5002);
        TextView tvName = (TextView)cll.findViewById(5003);
        TextView tvSize = (TextView)cll.findViewById(5004);

        // The card is 90 dp high; the width below is computed only at creation, so a reused card
        // keeps the width it was built with.
        int h = getDip2Pix(90);       // 文件项高度
        if (fl == null) {
            // The card spans the list width minus leftContentMargin on both sides.
            int w = chatList.w - leftContentMargin*2;
            int iw = getDip2Pix(45);      // 文件图标宽
            int ih = getDip2Pix(52);      // 文件图标高

            fl = new FrameLayout(context);  // 新建文件列表项
            fl.setId(5000);
            FrameLayout.LayoutParams lpLine = new FrameLayout.LayoutParams(w, h);
            lpLine.topMargin = padTop;
            lpLine.leftMargin = leftContentMargin;
            lpLine.bottomMargin = padTop;
            fl.setLayoutParams(lpLine);
            fl.setBackground(UITools.createShape(getDip2Pix(3),
                    "#FFFFFF"));
            cll.addView(fl);

            iv = new ImageView(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    iw, ih);
            // The icon is right aligned 15 dp from the card's right edge and centred vertically:
            // at scale 1, (90 - 52) / 2 = 19 px from the top.
            lp.leftMargin = w - iw - getDip2Pix(15);
            lp.topMargin = (h - ih) / 2;
            iv.setLayoutParams(lp);
            iv.setId(5002);
            fl.addView(iv);

            tvName = new TextView(context);
            tvName.setId(5003);
            // The name fills the width left of the icon minus 35 dp of margins, starts 10 dp above
            // the icon top (9 px at scale 1) and wraps to at most two lines.
            lp = new FrameLayout.LayoutParams(w - iw - getDip2Pix(35), iw);
            lp.leftMargin = getDip2Pix(15);
            lp.topMargin = (h - ih) / 2 - getDip2Pix(10);
            tvName.setLayoutParams(lp);
            tvName.setMaxLines(2);
            tvName.setBackgroundColor(Color.WHITE);
            tvName.setTextColor(Color.parseColor("#303030"));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            fl.addView(tvName);

            tvSize = new TextView(context);
            tvSize.setId(5004);
            lp = new FrameLayout.LayoutParams(getDip2Pix(150), getDip2Pix(20));
            lp.leftMargin = getDip2Pix(15);
            // The size line sits 32 dp above the card bottom, 58 px from the top at scale 1.
            lp.topMargin = h - getDip2Pix(32);
            tvSize.setLayoutParams(lp);
            tvSize.setSingleLine();
            tvSize.setBackgroundColor(Color.WHITE);
            tvSize.setTextColor(Color.parseColor("#909090"));
            tvSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            fl.addView(tvSize);

            fl.setOnClickListener(chatList.onShowFileClick);
            fl.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View view)
                {
                    chatList.showLongPressMenu(view);
                    return true ;
                }
            });
        }
        else {
            fl.setVisibility(View.VISIBLE);
        }

        // msgContent must hold the name and the size separated by ';'; "a.pdf;12KB" sets the name
        // to a.pdf and the size to 12KB, and further fields are ignored. Without a non-empty
        // second field desc[1] throws ArrayIndexOutOfBoundsException, since split drops trailing
        // empty strings.
        String[] desc = (bean.msgContent).split(";");
        // 显示文件名
        tvName.setText(desc[0]);
        // 显示文件大小
        tvSize.setText(desc[1]);
        // 修改图标
        iv.setImageResource(ChatTool.getFileImage(desc[0]));

        // 修改气泡尖指向
        if (bean.messageFrom == MessageBean.MESSAGE_FROM_OTHER) {
            // 隐藏用户名字
            TextView tvYUser = (TextView)cll.findViewById(1002);
            if (tvYUser != null) {
                tvYUser.setVisibility(View.GONE);
            }

            // Only cards from the other party get a left-pointing white triangle, created once and
            // reshown on reuse.
            if (tv == null) {
                TrigonView trigonView = new TrigonView(context, Color.WHITE);
                trigonView.setId(5001);
                trigonView.setDirection(2);
                FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(triWidth, padTop);
                // Centres the padTop-high triangle on the line pad + radius / 2 below the cell
                // top: pad 8, radius 40, padTop 10 give 8 + 20 - 5 = 23.
                tp.topMargin = pad + iContext.getRadius() / 2 - padTop / 2;
                // The card starts at leftContentMargin, so this puts the triangle's right edge
                // flush against the card's left edge.
                tp.leftMargin = leftContentMargin - triWidth;
                trigonView.setLayoutParams(tp);
                cll.addView(trigonView);
            }
            else {
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            TextView tvUser = (TextView)cll.findViewById(1004);
            if (tvUser != null) {
                tvUser.setVisibility(View.GONE);
            }
            // Own cards show no triangle, so one left by an earlier bind of this cell is hidden.
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏文件内容
     * @param cll 单元格内容视图项
     */
    protected void hideFile(FrameLayout cll) {
        // The triangle is a direct child of the cell, not of the card, so it has to be hidden on
        // its own.
        View other = cll.findViewById(5000);
        TrigonView tv = (TrigonView)cll.findViewById(5001);
        if (other != null) {
            other.setVisibility(View.GONE);
        }
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * 显示地址
     * @param cll 单元格内容视图项
     */
    protected void listAddress(FrameLayout cll, MessageBean bean) {
        // 要先查找相关视图项，看是否已经存在
        FrameLayout fl = (FrameLayout)cll.findViewById(6000);
        TrigonView tv = (TrigonView)cll.findViewById(6001);
        TextView tvName = (TextView)cll.findViewById(6002);
        TextView tvSize = (TextView)cll.findViewById(6003);

        // Same build-once scheme as listFile, with a 120 dp card and a 75 dp square location icon
        // on the left.
        int h = getDip2Pix(120);
        if (fl == null) {
            int w = chatList.w - leftContentMargin*2;
            int iw = getDip2Pix(75);      // 位置图标宽
            int ih = getDip2Pix(75);      // 位置图标高

            fl = new FrameLayout(context);  // 新建地址列表项
            fl.setId(6000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
            lp.topMargin = padTop;
            lp.leftMargin = leftContentMargin;
            lp.bottomMargin = padTop;
            fl.setLayoutParams(lp);
            fl.setBackground(UITools.createShape(getDip2Pix(3),
                    "#FFFFFF"));
            cll.addView(fl);

            ImageView iv = new ImageView(context);
            iv.setImageResource(R.drawable.location);
            lp = new FrameLayout.LayoutParams(
                    iw, ih);
            lp.leftMargin = getDip2Pix(10);
            lp.topMargin = getDip2Pix(21);
            iv.setLayoutParams(lp);
            fl.addView(iv);

            // Text starts 10 dp right of the icon (icon margin 10 dp plus icon width plus 10 dp)
            // and leaves 5 dp at the right edge.
            int textLeft = iw + getDip2Pix(20);
            int tw = w - textLeft - getDip2Pix(5);
            TextView tvTitle = new TextView(context);
            lp = new FrameLayout.LayoutParams(getDip2Pix(80), getDip2Pix(20));
            lp.leftMargin = textLeft;
            lp.topMargin = getDip2Pix(16);
            tvTitle.setLayoutParams(lp);
            tvTitle.setBackgroundColor(Color.WHITE);
            tvTitle.setTextColor(Color.parseColor("#303030"));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvTitle.getPaint().setFakeBoldText(true);
            tvTitle.setText("位置信息");
            fl.addView(tvTitle);

            tvName = new TextView(context);
            tvName.setId(6002);
            lp = new FrameLayout.LayoutParams(tw, getDip2Pix(20));
            lp.leftMargin = textLeft;
            lp.topMargin = getDip2Pix(42);
            tvName.setLayoutParams(lp);
            tvName.setSingleLine(true);
            tvName.setEllipsize(TextUtils.TruncateAt.END);
            tvName.setBackgroundColor(Color.WHITE);
            tvName.setTextColor(Color.parseColor("#909090"));
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            fl.addView(tvName);

            tvSize = new TextView(context);
            tvSize.setId(6003);
            lp = new FrameLayout.LayoutParams(tw, getDip2Pix(40));
            lp.leftMargin = textLeft;
            lp.topMargin = getDip2Pix(62);
            tvSize.setLayoutParams(lp);
            tvSize.setMaxLines(2);
            tvSize.setEllipsize(TextUtils.TruncateAt.END);
            tvSize.setBackgroundColor(Color.WHITE);
            tvSize.setTextColor(Color.parseColor("#909090"));
            tvSize.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            fl.addView(tvSize);

            // Address cards take their click listener from the adapter, while file cards take it
            // from ChatList.
            fl.setOnClickListener(listAdapter.addressClickListener);
            fl.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View view)
                {
                    chatList.showLongPressMenu(view);
                    return true ;
                }
            });
        }
        else {
            fl.setVisibility(View.VISIBLE);
        }

        // As in listFile, msgContent must have two ';' separated fields: the first goes to the
        // single-line row, the second to the two-line row below it.
        String[] desc = (bean.msgContent).split(";");
        tvName.setText(desc[0]);
        tvSize.setText(desc[1]);

        // 修改气泡尖指向
        if (bean.messageFrom == MessageBean.MESSAGE_FROM_OTHER) {
            // 隐藏用户名字
            TextView tvYUser = (TextView)cll.findViewById(1002);
            if (tvYUser != null) {
                tvYUser.setVisibility(View.GONE);
            }

            // Same triangle placement as the file card, under id 6001.
            if (tv == null) {
                TrigonView trigonView = new TrigonView(context, Color.WHITE);
                trigonView.setId(6001);
                trigonView.setDirection(2);
                FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(triWidth, padTop);
                tp.topMargin = pad + iContext.getRadius() / 2 - padTop / 2;
                tp.leftMargin = leftContentMargin - triWidth;
                trigonView.setLayoutParams(tp);
                cll.addView(trigonView);
            }
            else {
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            TextView tvUser = (TextView)cll.findViewById(1004);
            if (tvUser != null) {
                tvUser.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏地址内容
     * @param cll 单元格内容视图项
     */
    protected void hideAddress(FrameLayout cll) {
        // Hides the address card and its triangle; ids missing from this cell are skipped.
        View other = cll.findViewById(6000);
        TrigonView tv = (TrigonView)cll.findViewById(6001);
        if (other != null) {
            other.setVisibility(View.GONE);
        }
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }
}
