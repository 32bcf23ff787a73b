/*
 * A single static int, starting at zero, open to reads and writes from any class.
 */
package net.peltevel.tools;

/**
 * 公共使用的计数器
 */
public class GlobalCount {
    public static int nextNum = 0;
}
