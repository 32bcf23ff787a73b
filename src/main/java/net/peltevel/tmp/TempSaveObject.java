/*
 * Holds public static slots for two WebParameter values, a Bitmap and a
 * WebParameter.OnCallbackListener, readable and writable from any class.
 */
package net.peltevel.tmp;

import android.graphics.Bitmap;

import net.peltevel.main.WebParameter;

public class TempSaveObject {
    public static WebParameter previousWebParam = null;
    public static WebParameter webParameter = null;
    public static Bitmap tempHandSingBitmap = null;
    public static WebParameter.OnCallbackListener onCallbackListener = null;
}
