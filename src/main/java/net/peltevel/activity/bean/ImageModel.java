/*
 * Holds one picture from the photo library: its media id, its file path and whether the user has
 * selected it, with changeCheck flipping the selection.
 */
package net.peltevel.activity.bean;

/**
 * 相册中的一张图片：媒体库ID、文件路径、是否选中。
 */
public class ImageModel {
    private String id;
    private String path;
    private boolean checked = false;

    public ImageModel(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * 切换选中状态
     */
    public void changeCheck() {
        checked = !checked;
    }
}
