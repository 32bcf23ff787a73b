/*
 * Shared asset constants: hex color strings for maintain and scrap, and integer codes 1 to 5 for
 * the five apply types.
 */
package net.peltevel.assets;

public interface I_AssetsConstant {
    public static final String COLOR_MAINTAIN = "#0000B0";
    public static final String COLOR_SCRAP = "#B00000";

    public static final int TYPE_PURCHASE_APPLY = 1;
    public static final int TYPE_RECEIVE_APPLY = 2;
    public static final int TYPE_TRANSFER_APPLY = 3;
    public static final int TYPE_MAINTAIN_APPLY = 4;
    public static final int TYPE_SCRAP_APPLY = 5;

}
