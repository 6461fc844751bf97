/* Stand-in for the PictureSelector library (not served here): one picked image or video. */
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final int pictureType;

    /** path is the media's URI as text (content:// or file://). */
    public LocalMedia(String path, int pictureType) {
        this.path = path;
        this.pictureType = pictureType;
    }

    public String getPath() {
        return path;
    }

    public int getPictureType() {
        return pictureType;
    }
}
