package net.peltevel.common.defpick;

/**
 * Date fields open a calendar picker; Integer and Numeric input is checked on finish.
 */
public enum FieldType {
    Text, //文本
    Integer, //整数
    Numeric, //数值
    Date, //年月日
    Datetime //日期时间
}
