/*
 * Locates the app's folders on external storage, <storage root>/<config_appDir string>/photo and
 * /image, and creates each folder when it is requested. Both folder getters first check that
 * storage is mounted and return null otherwise, so callers must handle a null directory.
 */
package com.mellevex.e2wplay.util;

import android.content.Context;
import android.os.Environment;

import com.mellevex.e2wplay.R;

import java.io.File;

/**
 * sd卡工具类
 *
 */
public class SDCardUtils {

    /**
     * 获取sd卡路径
     */
    public static File getSDCardPath() {
        return Environment.getExternalStorageDirectory();
    }

    public static boolean hasSDCard(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取照片SD卡路径
     */
    public static File getPhotoDir(Context context) {
        File imageDir = null;
        if (!hasSDCard()) {
            return imageDir;
        }
        File path = getSDCardPath();
        String appName = context.getResources().getString(R.string.config_appDir);
        // mkdirs creates the app folder and the subfolder together when neither exists yet.
        imageDir = new File(path, appName + "/photo");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        return imageDir;
    }

    /**
     * 获取图片SD卡路径
     */
    public static File getImageDir(Context context) {
        // Same steps as getPhotoDir, but for the image subfolder, which ImagePicker uses for
        // camera captures and for compressed copies.
        File imageDir = null;
        if (!hasSDCard()) {
            return imageDir;
        }
        File path = getSDCardPath();
        String appName = context.getResources().getString(R.string.config_appDir);
        imageDir = new File(path, appName + "/image");
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        return imageDir;
    }
}
