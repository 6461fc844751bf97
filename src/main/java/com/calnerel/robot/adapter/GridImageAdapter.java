/*
 * Shows picked images and videos in a RecyclerView grid, with one extra add cell after them while
 * fewer than selectMax items are shown. The caller supplies the list with setList and the limit
 * with setSelectMax. getItemCount and getItemViewType work out the add cell from the list size,
 * and onCreateViewHolder builds either a plus label or an image view in code. onBindViewHolder
 * sends taps to the add listener or to the item listener.
 */
package com.calnerel.robot.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnerel.robot.utils.LogUtils;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片/视频的网格，未选满时最后一格为添加按钮
 */
public class GridImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types: the add cell, when present, sits at position list.size(), and every earlier
     * position is a picked item.
     */
    private static final int TYPE_ADD = 1;
    private static final int TYPE_PICTURE = 2;

    private final Context context;
    private final onAddPicClickListener mOnAddPicClickListener;
    private List<LocalMedia> list = new ArrayList<>();
    /**
     * Number of items shown before the add cell is dropped; it stays 9 until setSelectMax changes
     * it.
     */
    private int selectMax = 9;
    private OnItemClickListener mItemClickListener;

    public interface onAddPicClickListener {
        void onAddPicClick();
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public GridImageAdapter(Context context, onAddPicClickListener mOnAddPicClickListener) {
        this.context = context;
        this.mOnAddPicClickListener = mOnAddPicClickListener;
    }

    public void setSelectMax(int selectMax) {
        this.selectMax = selectMax;
    }

    /**
     * Keeps the caller's list object itself and sends no change notification, so the caller
     * refreshes the grid after changing it.
     */
    public void setList(List<LocalMedia> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Shows one more cell than there are items while below the limit. With the default limit
        // of 9, three items give 4 cells, and nine items give 9 cells with no add cell.
        return list.size() < selectMax ? list.size() + 1 : list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the cell just past the last item is the add cell; when the list is full,
        // getItemCount never reaches that position.
        return position == list.size() ? TYPE_ADD : TYPE_PICTURE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_ADD) {
            TextView add = new TextView(context);
            add.setText("+");
            add.setTextSize(32);
            add.setGravity(Gravity.CENTER);
            add.setBackgroundColor(Color.LTGRAY);
            view = add;
        } else {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view = image;
        }
        // Every cell is 100 dp tall, converted to pixels by screen density: at density 2.0 that is
        // 200 pixels.
        int size = (int) (100 * context.getResources().getDisplayMetrics().density);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnAddPicClickListener.onAddPicClick();
                }
            });
            return;
        }
        LocalMedia media = list.get(position);
        ImageView image = (ImageView) holder.itemView;
        // Videos get a dark gray placeholder instead of a decoded frame.
        if (PictureMimeType.pictureToVideo(media.getPictureType()) == PictureConfig.TYPE_VIDEO) {
            image.setImageDrawable(new ColorDrawable(Color.DKGRAY));
        } else {
            try {
                // Pictures are read through the content resolver, so the stored path must parse as
                // a Uri that the resolver can open.
                image.setImageBitmap(BitmapFactory.decodeStream(context.getContentResolver().openInputStream(Uri.parse(media.getPath()))));
            } catch (FileNotFoundException e) {
                // A missing file is only logged, and the image view keeps whatever drawable it had
                // before.
                LogUtils.e(e);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position is read when the tap happens, not when the cell is bound, so it
                    // stays correct after items shift.
                    mItemClickListener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }
}
