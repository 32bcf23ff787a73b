/*
 * Builds a tree of layout elements from an XML DOM node, turns it into Android views, and later
 * fills those views with row data. parse reads the tag name to pick the element type and reads the
 * attributes to set position, size (converted from dp to pixels), colours and data indexes. It
 * recurses into the child elements of container types and registers each value-bearing element
 * that has a data index with the shared ListConfig. createView then walks the same tree, handing
 * each child its parent's resolved size and view through the ElementContext, and each element
 * keeps the views it creates. setValue must run after createView: it takes the view index held in
 * the context, finds one of those views and writes a string from the data array into it.
 */
package net.peltevel.common.def;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.peltevel.MyApplication;
import net.peltevel.common.UITools;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChyElement {
    /**
     * Container types are the values 0 or below, and parse descends into child nodes only for
     * those; types below ELEMENT_TYPE_HDICON get the generic width/height layout params in
     * createSelfView, while the two higher types size themselves.
     */
    public static final int ELEMENT_TYPE_ROOT = -1;
    public static final int ELEMENT_TYPE_GROUP = 0;    // 容器
    public static final int ELEMENT_TYPE_LABEL = 1;    // 文本框
    public static final int ELEMENT_TYPE_IMAGE = 2;    // 图片
    public static final int ELEMENT_TYPE_HDICON = 9;    // 头像
    public static final int ELEMENT_TYPE_CHKSTATUS = 10;    // 审核状态圈圈

    private String elementName = null;
    private String text = null;
    private int elementType;

    /**
     * Offsets and sizes are held in pixels after parse converts them from dp; a width or height of
     * 0 or less means the size is taken from the ElementContext when the view is built.
     */
    private int left;
    private int right;
    private int top;
    private int width;
    private int height;
    private String align;
    private int radius;
    private String backgroundColor;

    /**
     * Both are -1 when unset; dataIndex selects the string from the row array in setValue, and
     * dataIndex1 selects the second string used by the head icon.
     */
    private int dataIndex;     // 数据索引
    private int dataIndex1;    // 数据2索引

    /**
     * Every view this element has created, one per createSelfView call, in creation order;
     * setValue picks from it by the index the context recorded.
     */
    private ArrayList<View> viewArray;

    private boolean autoHeight;

    // label
    private String fontColor;
    private String textAlign;
    /**
     * Raw sp value, applied only when positive.
     */
    private int fontSize;
    private boolean isFontBold;

    /**
     * When true, parse skips the child nodes even for container types.
     */
    protected boolean isRoot = false;

    public String getElementName() {
        return elementName;
    }

    public String getText() {
        return text;
    }

    public int getElementType() {
        return elementType;
    }

    public boolean isAutoHeight() { return autoHeight; }

    // 多级
    private ArrayList<ChyElement> children;
    public void addChild(ChyElement elem) {
        if (this.children == null) {
            children = new ArrayList<>();
        }
        children.add(elem);
    }

    /**
     * Returns null until addChild has been called at least once.
     */
    public ArrayList<ChyElement> elements() {
        return children;
    }

    /**
     * Fills this element from node and returns whether it was registered as a value item with lc.
     * The tag name decides the type first, then the attributes are read, then the child element
     * nodes of container types are parsed recursively; each child adds itself to children and
     * registers its own value item with lc.
     */
    public boolean parse(Node node, ListConfig lc) {
        NamedNodeMap atts;
        String elementName = node.getNodeName();
        String data = null;
        boolean parseVal = false;

        // Reset so that an element without these attributes is treated as having no data column.
        dataIndex = -1;
        dataIndex1 = -1;

        this.elementName = elementName;

        autoHeight = false;
        viewArray = new ArrayList<>();

        if ("Label".equals(elementName)) {
            this.elementType = ELEMENT_TYPE_LABEL;
            // The label text is the value of the first child node, i.e. the text inside the tag;
            // with no child node, text stays null.
            Node child = node.getFirstChild();
            if (child != null) {
                data = child.getNodeValue();
            }
            if (data != null) {
                this.text = data;
            }
            parseVal = true;
        } else if ("Root".equals(elementName)) {
            this.elementType = ELEMENT_TYPE_ROOT;
        } else if ("Group".equals(elementName)) {
            this.elementType = ELEMENT_TYPE_GROUP;
        } else if ("Image".equals(elementName)) {
            elementType = ELEMENT_TYPE_IMAGE;
            parseVal = true;
            Node child = node.getFirstChild();
            if (child != null) {
                data = child.getNodeValue();
            }
            if (data != null) {
                text = data;
            }
        } else if ("HdIcon".equals(elementName)) {
            elementType = ELEMENT_TYPE_HDICON;
            parseVal = true;
        } else if ("Check".equals(elementName)) {
            elementType = ELEMENT_TYPE_CHKSTATUS;
            parseVal = true;
        } else {
            // Any other tag leaves elementType as it was (0, the group type, on a new instance)
            // but may still carry a value.
            parseVal = true;
        }

        atts = node.getAttributes();

        if (atts != null) {
            for (int k = 0; k < atts.getLength(); k++) {
                Node att = atts.item(k);
                String name = att.getNodeName();
                String val = att.getNodeValue();

                if ("top".equals(name)) {
                    if (val != null) {
                        try {
                            // Values are integer dp; a non-numeric value is swallowed by the catch
                            // and leaves the field at its previous value.
                            this.top = MyApplication.getDip2Pix(Integer.parseInt(val));
                        } catch (Exception e) {
                        }
                    }
                } else if ("left".equals(name)) {
                    if (val != null) {
                        try {
                            this.left = MyApplication.getDip2Pix(Integer.parseInt(val));
                        } catch (Exception e) {
                        }
                    }
                } else if ("right".equals(name)) {
                    if (val != null) {
                        try {
                            this.right = MyApplication.getDip2Pix(Integer.parseInt(val));
                        } catch (Exception e) {
                        }
                    }
                } else if ("align".equals(name)) {
                    if (val != null) {
                        this.align = val;
                    }
                } else if ("width".equals(name)) {
                    try {
                        if (val != null)
                            this.width = Integer.parseInt(val);
                        // A width of -1 is kept unconverted so it stays non-positive, which makes
                        // createSelfView fill the context width.
                        if (this.width != -1) {
                            this.width = MyApplication.getDip2Pix(this.width);
                        }
                    } catch (Exception e) {
                    }
                } else if ("height".equals(name)) {
                    if (val != null) {
                        try {
                            // Height accepts a fractional dp value such as 12.5 before conversion.
                            this.height = MyApplication.getDip2Pix(Float.parseFloat(val));
                        } catch (Exception e) {
                        }
                    }
                } else if ("radius".equals(name)) {
                    if (val != null) {
                        try {
                            this.radius = MyApplication.getDip2Pix(Integer.parseInt(val));
                        } catch (Exception e) {
                        }
                    }
                } else if ("backgroundColor".equals(name)) {
                    if (val != null) {
                        this.backgroundColor = val;
                    }
                } else if ("dataIndex".equals(name)) {
                    if (val != null) {
                        try {
                            this.dataIndex = Integer.parseInt(val);
                        } catch (Exception e) {
                        }
                    }
                } else if ("idx1".equals(name)) {
                    if (val != null) {
                        try {
                            dataIndex1 = Integer.parseInt(val);
                        } catch (Exception e) {
                        }
                    }
                } else if ("autoHeight".equals(name)) {
                    // Presence alone enables auto height; the attribute's value is never examined.
                    if (val != null)
                        autoHeight = true;
                }

                // Font attributes are honoured only on Label elements; the type was already set
                // from the tag name, so this check is valid inside the loop.
                if (this.elementType == ELEMENT_TYPE_LABEL) {
                    if ("fontColor".equals(name)) {
                        if (val != null) {
                            try {
                                // Color.parseColor throws on values it cannot read, so an invalid
                                // colour leaves fontColor unchanged.
                                Color.parseColor(val); // 验证格式
                                fontColor = val;
                            } catch (Exception e) {}
                        }
                    } else if ("fontSize".equals(name)) {
                        if (val != null) {
                            try {
                                this.fontSize = Integer.parseInt(val);
                            } catch (Exception e) {
                            }
                        }
                    } else if ("fontBold".equals(name)) {
                        if (val != null) {
                            // As with autoHeight, any value turns bold on.
                            isFontBold = true;
                        }
                    } else if ("textAlign".equals(name)) {
                        if (val != null) {
                            textAlign = val;
                        }
                    }
                }

                if (elementType == ELEMENT_TYPE_HDICON) {
                    if ("type".equals(name)) {
                        if (val != null) {
                            try {
                                int type = Integer.parseInt(val);
                                // The attribute is one-based while lc.iconType is zero-based:
                                // type="2" stores 1. This writes to the shared ListConfig, so the
                                // last HdIcon parsed sets it.
                                lc.iconType = type-1;
                            } catch (Exception e){}
                        }
                    }
                }
            }

            // The name index defaults to dataIndex+1 once all attributes are read. An explicit
            // idx1 attribute still overrides it.
            if (elementType == ELEMENT_TYPE_HDICON && dataIndex1 == -1) {
                dataIndex1 = dataIndex+1;
            }

            // A value item needs both a value-bearing type and a non-negative dataIndex; a Label
            // without dataIndex keeps its static text and is not registered.
            if (parseVal && dataIndex >= 0)
                parseVal = true;
            else
                parseVal = false;
        }

        if (this.elementType <= 0 && !isRoot) {
            NodeList list = node.getChildNodes();
            for (int idx = 0; idx < list.getLength(); idx++) {
                Node subNode = list.item(idx);
                // Only element nodes become children; text and whitespace between tags are
                // skipped. The child's return value is ignored because registration happens inside
                // its own parse.
                if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                    ChyElement element = new ChyElement();
                    element.parse(subNode, lc);
                    addChild(element);
                }
            }
        }

        if (parseVal)
            lc.addValueItem(this);

        return parseVal;
    }

    // ====================== 渲染 ======================

    public View createView(ElementContext ec) {
        View newView;

        // This element's view is built first so its width and height are resolved before children
        // are laid out against them. A Root element has no branch in createSelfView, so it yields
        // null here and its children are not built.
        newView = createSelfView(ec);
        if (newView == null) return null;

        if (children != null) {
            for (int idx=0; idx<children.size(); idx++) {
                // The context is reset before each child because a child's createView overwrites
                // width, height and content view for its own descendants; without this, a second
                // child would be sized against the first child's values.
                ec.setWidth(width);
                ec.setHeight(height);
                ec.setContentView(newView);
                ChyElement child = children.get(idx);
                View childView = child.createView(ec);
                ((ViewGroup)newView).addView(childView);
            }
        }

        return newView;
    }

    /**
     * Resolves the size and left margin, creates the view for the type, applies layout params,
     * background and label styling, and appends the view to viewArray.
     */
    private View createSelfView(ElementContext ec) {
        View newView = null;

        // The resolved size is written back to the field, so later calls keep it instead of
        // reading the context again. Example: context width 360 px with left 15 and right 15 gives
        // width 330.
        if (width <= 0) {
            width = ec.getWidth();
            if (left > 0) {
                width -= left;
            }
            if (right > 0) {
                width -= right;
            }
        }

        if (height <= 0) {
            height = ec.getHeight();
        }

        // Centring gives (360 - 200) / 2 = 80 for a 200 px element in a 360 px context; otherwise
        // left wins, and with only right set the element is anchored to the right edge, e.g. 360 -
        // 10 - 100 = 250.
        int subLeft = 0;
        if ("center".equals(align)) {
            subLeft = (ec.getWidth() - width) / 2;
        } else {
            if (left > 0) {
                subLeft = left;
            } else {
                if (right > 0) {
                    subLeft = ec.getWidth() - right - width;
                }
            }
        }

        if (this.elementType == ELEMENT_TYPE_LABEL) {
            // 文字
            TextView lb = new TextView(ec.getContext());
            newView = lb;
            // With auto height a label wraps to at most five lines, and its layout height becomes
            // wrap-content below.
            if (autoHeight)
                lb.setMaxLines(5);
            if (text != null) {
                lb.setText(text);
            }
        } else if (this.elementType == ELEMENT_TYPE_GROUP) {
            // 整组
            newView = new FrameLayout(ec.getContext());
        } else if (this.elementType == ELEMENT_TYPE_HDICON) {
            // 头像
            if (subLeft <= 0) {
                // The head icon defaults to 15 dp from the left and 16 dp from the top and sizes
                // itself with wrap-content, so it skips the generic layout params below.
                subLeft = MyApplication.getDip2Pix(15.0);
            }
            // A placeholder icon view is requested here; setValue hands the same view back to the
            // icon manager with the real id and name.
            newView = ec.getUserIconManage().getIconViewById(ec.getIconContext(), null, "0", "10");
            int marTop = MyApplication.getDip2Pix(16.0);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = subLeft;
            lp.topMargin = this.top > 0 ? this.top:marTop;
            newView.setLayoutParams(lp);
        } else if (this.elementType == ELEMENT_TYPE_CHKSTATUS) {
            // 审核状态
            if (this.top <= 0) {
                // The default is stored in the field, so a status mark without top always sits 50
                // dp down; without a left or right position it sits 33 dp in from the context's
                // right edge.
                this.top = MyApplication.getDip2Pix(50.0);
            }
            if (subLeft <= 0) {
                subLeft = ec.getWidth()-MyApplication.getDip2Pix(33.0);
            }
            TextView lb = new TextView(ec.getContext());
            lb.setPadding(0,-4,0,0);
            newView = lb;
            int marTop = MyApplication.getDip2Pix(56.0);
            lb.setTextColor(Color.WHITE);
            lb.setGravity(Gravity.CENTER);
            lb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            // A fixed 16 by 16 dp square with white centred text; setValue fills it later through
            // UITools.setCheckStatus.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MyApplication.getDip2Pix(16.0), MyApplication.getDip2Pix(16.0));
            lp.leftMargin = subLeft;
            lp.topMargin = this.top > 0 ? this.top:marTop;
            newView.setLayoutParams(lp);
        } else if (this.elementType == ELEMENT_TYPE_IMAGE) {
            ImageView iv = new ImageView(ec.getContext());
            newView = iv;
            // text names a drawable resource in the app package and is looked up by name at run
            // time.
            iv.setImageResource(MyApplication.getContext().getResources().getIdentifier(text, "drawable", "net.peltevel"));
        }

        // Root and any unhandled type produce no view, so nothing is recorded for them.
        if (newView == null) return null;

        if (this.elementType < ELEMENT_TYPE_HDICON) {
            FrameLayout.LayoutParams lp;
            if (autoHeight) {
                lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
            } else {
                lp = new FrameLayout.LayoutParams(width, height);
            }
            lp.topMargin = this.top;
            lp.leftMargin = subLeft;
            newView.setLayoutParams(lp);
        }

        // The index is stored before the view is added, so it equals the new view's position;
        // setValue reads it back from the context to find the view built in the same pass.
        ec.setViewIndex(viewArray.size());
        viewArray.add(newView);

        if (backgroundColor != null) {
            // Hex colours support rounded corners through radius; named colours go through
            // getNormalColor and ignore radius.
            if (backgroundColor.startsWith("#")) {
                if (this.radius > 0) {
                    newView.setBackground(UITools.createShape(this.radius, this.backgroundColor));
                } else {
                    newView.setBackgroundColor(Color.parseColor(this.backgroundColor));
                }
            } else {
                newView.setBackgroundColor(getNormalColor(backgroundColor));
            }
        }

        if (this.elementType == ELEMENT_TYPE_LABEL) {
            TextView lb = (TextView)newView;
            if (fontColor != null) {
                if (fontColor.startsWith("#")) {
                    lb.setTextColor(Color.parseColor(this.fontColor));
                } else {
                    lb.setTextColor(getNormalColor(this.fontColor));
                }
            }
            if (fontSize > 0) {
                lb.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                // Bold is nested under fontSize, so fontBold without a positive fontSize has no
                // effect.
                if (isFontBold) {
                    lb.getPaint().setFakeBoldText(true);
                }
            }
            // Only center and right change the gravity; any other value keeps the TextView
            // default.
            if (textAlign != null) {
                if ("center".equals(textAlign)) {
                    lb.setGravity(Gravity.CENTER);
                } else if ("right".equals(textAlign)) {
                    lb.setGravity(Gravity.END);
                }
            }
            if (text != null) {
                lb.setText(text);
            }
        }

        return newView;
    }

    /**
     * Maps seven supported names to colours; any other name, e.g. "orange", falls back to black.
     */
    private int getNormalColor(String c) {
        int color = Color.BLACK;
        if ("white".equals(c))
            color = Color.WHITE;
        else if ("gray".equals(c))
            color = Color.GRAY;
        else if ("black".equals(c))
            color = Color.BLACK;
        else if ("red".equals(c))
            color = Color.RED;
        else if ("green".equals(c))
            color = Color.GREEN;
        else if ("yellow".equals(c))
            color = Color.YELLOW;
        else if ("blue".equals(c))
            color = Color.BLUE;

        return color;
    }

    /**
     * Fills the view built for the current item with strings from data and returns 0 on every
     * path. The view is chosen by the index the context holds now; nothing is written for a group,
     * when that index has no view, or when data is too short for dataIndex or dataIndex1.
     */
    public int setValue(ElementContext ec, String data[]) {
        if (elementType == ELEMENT_TYPE_GROUP) return 0;
        int idx = ec.getViewIndex();
        if (idx >= viewArray.size()) return 0;
        if (data.length <= dataIndex) return 0;
        // dataIndex1 is checked only when set; for a head icon it defaults to dataIndex+1, so
        // dataIndex 2 needs at least 4 entries.
        if (dataIndex1 != -1 && data.length <= dataIndex1) return 0;

        View subView = viewArray.get(idx);
        String val = data[dataIndex];

        // Image elements pass the guards but are left unchanged.
        if (elementType == ELEMENT_TYPE_LABEL) {
            TextView lb = (TextView)subView;
            lb.setText(val);
        } else if (elementType == ELEMENT_TYPE_HDICON) {
            // 用户头像
            String name = data[dataIndex1];
            FrameLayout iconView = (FrameLayout)subView;
            // The icon manager refills the placeholder FrameLayout made in createSelfView, with
            // val as the id and the second column as the name.
            ec.getUserIconManage().getIconViewById(ec.getIconContext(), iconView, val, name);
        } else if (elementType == ELEMENT_TYPE_CHKSTATUS) {
            // 审核状态显示
            TextView lb = (TextView)subView;
            UITools.setCheckStatus(lb, val);
        }
        return 0;
    }
}
