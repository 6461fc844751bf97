/*
 * Stand-in for the PictureSelector library (not served here): the platform's gallery and camera
 * through intents for the fragment's result, and the platform's viewers through ACTION_VIEW.
 */
package com.luck.picture.lib;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class PictureSelector {

    static Context context;
    /** Where the camera was told to save its picture, until its result comes. */
    static Uri cameraOutput;
    static int maxSelectNum = Integer.MAX_VALUE;

    private final Fragment fragment;

    private PictureSelector(Fragment fragment) {
        this.fragment = fragment;
        context = fragment.getContext().getApplicationContext();
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment);
    }

    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(fragment, mimeType, false);
    }

    public PictureSelectionModel openCamera(int mimeType) {
        return new PictureSelectionModel(fragment, mimeType, true);
    }

    public void externalPicturePreview(int position, List<LocalMedia> medias) {
        // Only the item at position goes to a platform viewer, while the library opens its own
        // preview screen over the whole list, starting at that position.
        view(medias.get(position).getPath(), "image/*");
    }

    public void externalPictureVideo(String path) {
        view(path, "video/*");
    }

    private void view(String path, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(path), type);
        fragment.startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** The picks in a picker's result: its clip items, its data, or the camera's picture. */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        } else if (cameraOutput != null) {
            uris.add(cameraOutput);
        }
        cameraOutput = null;
        List<LocalMedia> medias = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(uris.size(), maxSelectNum))) {
            String type = context.getContentResolver().getType(uri);
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(uri.getPath());
            }
            boolean video = type != null && type.startsWith("video");
            medias.add(new LocalMedia(uri.toString(), video ? PictureConfig.TYPE_VIDEO : PictureConfig.TYPE_IMAGE));
        }
        return medias;
    }
}
