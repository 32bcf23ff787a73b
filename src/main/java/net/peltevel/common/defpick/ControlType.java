package net.peltevel.common.defpick;

/**
 * Chooses a single-line input or a three-line memo box for an editable field.
 */
public enum ControlType {
    Text, //单行文本
    Memo //多行
}
