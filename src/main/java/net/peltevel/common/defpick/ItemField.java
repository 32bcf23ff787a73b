/*
 * Holds the display and edit settings of one field in a pick form together with its current string
 * value; ItemPickEdit reads these settings to build and fill one row per field and writes
 * confirmed input back through setValue. copy returns a shallow clone made by Object.clone, so the
 * clone gets the same string and enum references as the original.
 */
package net.peltevel.common.defpick;

public class ItemField implements Cloneable {
    private String titleName = null; //内容名称
    private FieldType fieldType = FieldType.Text; //数据类型
    private ControlType controlType = ControlType.Text; //控件类型
    private String iconId = null; //显示名称的图标
    private String fontColor = null; //显示字体颜色
    /**
     * Only a value above zero is applied by ItemPickEdit, as a size in sp; -1, 0 or any negative
     * value falls back to 16sp.
     */
    private int fontSize = -1; //字体大小，不为0或-1
    /**
     * Shown in a read-only row instead of the value when the value is judged blank, if this is not
     * null.
     */
    private String noneValue = null; //空值时的内容
    private boolean editable = false; //是否可编辑
    private boolean postData = false; //是否提交到服务器
    protected boolean isNumberInput = false; //是否使用数字输入法
    private boolean hidden = false; //是否隐藏
    private int dataIndex= -1; //数据在数组中的位置

    private String value = null; //实际的值

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public ControlType getControlType() {
        return controlType;
    }

    public void setControlType(ControlType controlType) {
        this.controlType = controlType;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getNoneValue() {
        return noneValue;
    }

    public void setNoneValue(String noneValue) {
        this.noneValue = noneValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isPostData() {
        return postData;
    }

    public void setPostData(boolean postData) {
        this.postData = postData;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Object.clone copies every field as it is, which is enough here because all fields are
     * primitives, enums or immutable strings; null is returned only if cloning throws
     * CloneNotSupportedException.
     */
    public ItemField copy() {
        try {
            return (ItemField) this.clone();
        }catch (CloneNotSupportedException e) {}
        return null;
    }
}
