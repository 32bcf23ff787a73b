/*
 * Plain holder for one server-defined home card: an id, a display name and item rows. MainPageV2
 * uses the name as the card title and reads each row as name, icon resource id and number.
 */
package net.peltevel.main.eo;

import java.util.ArrayList;

/**
 * 首页功能模块的分组：分组代码、分组名称(可无)、组内各项{名称, 图标资源ID, 值}。
 */
public class ItemClassDefine {
    private String classId;
    private String className;
    private ArrayList<String[]> items;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public ArrayList<String[]> getItems() {
        return items;
    }

    public void setItems(ArrayList<String[]> items) {
        this.items = items;
    }
}
