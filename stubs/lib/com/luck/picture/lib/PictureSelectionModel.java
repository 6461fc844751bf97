/* Stand-in for the PictureSelector library (not served here): one gallery or camera request. */
package com.luck.picture.lib;

import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.luck.picture.lib.config.PictureConfig;

import java.io.File;

public class PictureSelectionModel {

    private final Fragment fragment;
    private final int mimeType;
    private final boolean camera;
    private int maxSelectNum = Integer.MAX_VALUE;
    private int selectionMode = PictureConfig.SINGLE;

    PictureSelectionModel(Fragment fragment, int mimeType, boolean camera) {
        this.fragment = fragment;
        this.mimeType = mimeType;
        this.camera = camera;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    /** The platform's gallery lets the user pick as few as one. */
    public PictureSelectionModel minSelectNum(int minSelectNum) {
        return this;
    }

    /** The platform's gallery lays out its own grid. */
    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        return this;
    }

    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    public void forResult(int requestCode) {
        // The platform gallery is not told this limit, so the user can pick any number;
        // obtainMultipleResult drops the picks past it afterwards, whereas the library's own
        // picker stops the user at maxSelectNum.
        PictureSelector.maxSelectNum = maxSelectNum;
        Intent intent;
        if (camera) {
            File picture = new File(fragment.getContext().getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
            PictureSelector.cameraOutput = FileProvider.getUriForFile(fragment.getContext(),
                    fragment.getContext().getPackageName() + ".fileprovider", picture);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, PictureSelector.cameraOutput)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
            if (mimeType == PictureConfig.TYPE_IMAGE) {
                intent.setType("image/*");
            } else {
                intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectionMode == PictureConfig.MULTIPLE);
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
