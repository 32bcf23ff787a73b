/*
 * Serializes one selected item into a delimited string for an add or a modify request, with the
 * field layout chosen by selectType. selectType 1 and 2 carry num, 3 to 5 carry only text fields,
 * and any other value yields an empty builder. The add form starts with zcGuid and the modify form
 * with guid; otherwise both methods lay out the same fields for the same type. Null fieldValue,
 * fieldValue1 and memo are written as empty strings, so the field count per type stays fixed.
 */
package net.peltevel.assets.sel;

import net.peltevel.assets.I_AssetsConstant;

public class ItemBean implements I_AssetsConstant {
    // 选择器后数据
    protected String zcGuid;
    protected String zclx;
    protected String zcmc;
    protected String zcbh;
    protected String zcfl;
    protected String zcxh;
    protected String wz;
    protected int num;
    protected int kcsl;

    // 存储guid
    protected String guid;
    /**
     * Defaults of null and -1 mean nothing is written by either method until selectType is set to
     * a value from 1 to 5.
     */
    protected String fieldValue = null;
    protected String fieldValue1 = null;
    protected String memo = null;
    protected int selectType = -1;
    protected boolean isChange;

    public ItemBean()
    {

    }

    /**
     * splitStr goes between fields only, never after the last one; for example type 2 with zcGuid
     * "A", num 3, fieldValue null, memo "m" and splitStr "|" gives "A|3||m".
     */
    protected StringBuilder getAddPostData(String splitStr) {
        StringBuilder sbData = new StringBuilder();
        if (selectType==1) {
            sbData.append(zcGuid).append(splitStr);
            sbData.append(num).append(splitStr);
            sbData.append(memo!=null?memo:"");
        }
        else if (selectType==2) {
            String f_v = fieldValue!=null?fieldValue:"";
            sbData.append(zcGuid).append(splitStr);
            sbData.append(num).append(splitStr);
            sbData.append(f_v).append(splitStr);
            sbData.append(memo!=null?memo:"");
        }
        else if (selectType==3) {
            String f_v = fieldValue!=null?fieldValue:"";
            sbData.append(zcGuid).append(splitStr);
            sbData.append(f_v);
        }
        else if (selectType==4) {
            String f_v = fieldValue==null?"":fieldValue;
            String f_v1 = memo!=null?memo:"";
            sbData.append(zcGuid).append(splitStr);
            sbData.append(f_v).append(splitStr);
            sbData.append(f_v1);
        }
        else if (selectType==5) {
            String f_v = fieldValue==null?"":fieldValue;
            String f_v1 = fieldValue1==null?"":fieldValue1;
            String f_v2 = memo!=null?memo:"";
            sbData.append(zcGuid).append(splitStr);
            sbData.append(f_v).append(splitStr);
            sbData.append(f_v1).append(splitStr);
            sbData.append(f_v2);
        }
        return sbData;
    }

    /**
     * Mirrors getAddPostData field for field, but the first field is guid instead of zcGuid.
     */
    protected StringBuilder getModifyPostData(String splitStr) {
        StringBuilder sbData = new StringBuilder();
        if (selectType==1) {
            sbData.append(guid).append(splitStr);
            sbData.append(num).append(splitStr);
            sbData.append(memo!=null?memo:"");
        }
        if (selectType==2) {
            String f_v = fieldValue!=null?fieldValue:"";
            sbData.append(guid).append(splitStr);
            sbData.append(num).append(splitStr);
            sbData.append(f_v).append(splitStr);
            sbData.append(memo!=null?memo:"");
        }
        else if (selectType==3) {
            String f_v = fieldValue!=null?fieldValue:"";
            sbData.append(guid).append(splitStr);
            sbData.append(f_v);
        }
        else if (selectType==4) {
            String f_v = fieldValue==null?"":fieldValue;
            String f_v1 = memo!=null?memo:"";
            sbData.append(guid).append(splitStr);
            sbData.append(f_v).append(splitStr);
            sbData.append(f_v1);
        }
        else if (selectType==5) {
            String f_v = fieldValue==null?"":fieldValue;
            String f_v1 = fieldValue1==null?"":fieldValue1;
            String f_v2 = memo!=null?memo:"";
            sbData.append(guid).append(splitStr);
            sbData.append(f_v).append(splitStr);
            sbData.append(f_v1).append(splitStr);
            sbData.append(f_v2);
        }
        return sbData;
    }
}
