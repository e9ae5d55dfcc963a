package com.alrovio.cloudpiling.api;

import com.alrovio.pilingmanager.R;

public class ImageHelper {

    /**
     * Codes 1 to 14 select city1 to city14. Any other value, including 0, negatives or 15, returns
     * the project background image.
     */
    public static int getCityImage(int cityCode) {
        int img;
        switch (cityCode) {
            case 1:
                img = R.drawable.city1;
                break;
            case 2:
                img = R.drawable.city2;
                break;
            case 3:
                img = R.drawable.city3;
                break;
            case 4:
                img = R.drawable.city4;
                break;
            case 5:
                img = R.drawable.city5;
                break;
            case 6:
                img = R.drawable.city6;
                break;
            case 7:
                img = R.drawable.city7;
                break;
            case 8:
                img = R.drawable.city8;
                break;
            case 9:
                img = R.drawable.city9;
                break;
            case 10:
                img = R.drawable.city10;
                break;
            case 11:
                img = R.drawable.city11;
                break;
            case 12:
                img = R.drawable.city12;
                break;
            case 13:
                img = R.drawable.city13;
                break;
            case 14:
                img = R.drawable.city14;
                break;
            default:
                img = R.mipmap.img_simple_project_bkg;
        }
        return img;
    }

    /**
     * Fresco resource URI of the city image for the code.
     */
    public static String buildImageUri(int cityCode) {
        return "res:///" + getCityImage(cityCode);
    }
}
