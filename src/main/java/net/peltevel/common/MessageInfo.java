package net.peltevel.common;

// 信息提示 和 警告
public class MessageInfo {
    /**
     * Shared so every screen shows the same warning wording.
     */
    public final static String NO_PERMISSION = "您没有当前栏目的访问权限"; // 栏目权限 警告
    public final static String UN_SUPPORT_LIST = "服务器端不支持当前功能的使用"; // 不支持的栏目
}
