/* Stand-in for the PictureSelector library (not served here): which media a picker offers. */
package com.luck.picture.lib.config;

public class PictureMimeType {

    public static int ofAll() {
        return 0;
    }

    public static int ofImage() {
        return PictureConfig.TYPE_IMAGE;
    }

    /** The kind of a picked media: TYPE_VIDEO for a video, TYPE_IMAGE otherwise. */
    public static int pictureToVideo(int pictureType) {
        return pictureType == PictureConfig.TYPE_VIDEO ? PictureConfig.TYPE_VIDEO : PictureConfig.TYPE_IMAGE;
    }
}
