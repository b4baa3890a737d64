package com.torvelor.turtlewalksinphone.houseads;

/**
 * House ads shown in place of a network interstitial.
 */
public class HouseAds_InterstitialActivity {

    /**
     * For each backup ad image (the loadingScreen_backupad_res_prefix drawables, by index), the
     * centre of its close button as fractions {x, y} of the shown image.
     */
    public static final float[][] closeButtonPositions = new float[][] {
            { 0.9f, 0.1f },
            { 0.9f, 0.1f },
            { 0.1f, 0.1f }
    };
}
