/*
 * One picked row: an ordered list of ItemFields plus its picked count, limit and the guids used
 * when posting. getData caches a String[] snapshot of the field values, and dataChange drops that
 * cache and raises the change flag that PickEditList checks after an edit. The two post builders
 * join the guid with the values of the editable or post-flagged fields.
 */
package net.peltevel.common.defpick;

import java.util.ArrayList;

public class PickDataBean {

    protected int num = 0;                  // 此行记录上已选数量
    protected int maxNumber = -1;           // 最大允许选中数量
    protected String guid = null;           // 更新源数据时需要源数据的guid
    protected String selGuid = null;           // 保存时需要添加到源数据guid
    private ArrayList<ItemField> items = new ArrayList<>();
    /**
     * This is the cached snapshot from getData. It goes stale if field values change without a
     * call to dataChange.
     */
    private String[] data = null;
    private boolean _isChange = false;

    /**
     * Built on the first call and then reused. For example, fields holding "A" and "3" give
     * ["A","3"] until dataChange clears it.
     */
    public String[] getData() {
        if (data != null) {
            return data;
        }

        data = new String[items.size()];

        for (int i=0;i<items.size();i++) {
            data[i] = items.get(i).getValue();
        }

        return data;
    }

    protected void dataChange() {
        data = null;
        _isChange = true;
    }

    protected boolean isChange() {
        return _isChange;
    }

    public void add(ItemField item) {
        items.add(item);
    }

    public int length() {
        return items.size();
    }

    /**
     * An index past the end returns null instead of throwing.
     */
    public ItemField get(int index) {
        if (index >= items.size())
            return null;

        return items.get(index);
    }


    // 添加数据时，要浏览所有字段，新添加行本身没有guid，因此guid以selGuid
    protected StringBuilder getAddPostData(String delimiter) {
        // For example, with selGuid "g1", delimiter "," and editable values "2" and "x", the
        // result is "g1,2,x". Fields that are neither editable nor post-flagged are left out
        // entirely.
        StringBuilder sb = new StringBuilder();

        sb.append(selGuid);

        for (int i=0;i<length();i++) {
            ItemField item = get(i);
            if (item.isEditable() || item.isPostData()) { // 可编辑字段或isPostData的字段就要压入
                String value = get(i).getValue();
                sb.append(delimiter).append(value);
            }
        }

        return sb;
    }

    /**
     * This builds the same layout as the add string, but it leads with the row's own guid.
     */
    protected StringBuilder getModifyPostData(String delimiter) {
        StringBuilder sb = new StringBuilder();

        sb.append(guid);

        for (int i=0;i<length();i++) {
            ItemField item = get(i);
            if (item.isEditable() || item.isPostData()) { // 可编辑字段或isPostData的字段就要压入
                String value = get(i).getValue();
                sb.append(delimiter).append(value);
            }
        }
        return sb;
    }
}
