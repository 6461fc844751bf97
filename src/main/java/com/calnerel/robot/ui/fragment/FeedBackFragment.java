/*
 * Collects a purchase date and up to five photos or videos, then posts them together as one
 * multipart form to the feedback endpoint. The date comes from a wheel picker and is kept in
 * saleDate. Media are chosen through a bottom popup that opens the gallery or the camera once the
 * storage permission is granted. The picker's result replaces selectList and refreshes the grid
 * adapter. When the submit button is released, each selected file is read fully into memory and
 * added as a "files" part. The server's JSON "code" field, or a default error code on any failure,
 * becomes a toast on the main thread.
 */
package com.calnerel.robot.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DatePicker;

import com.calnerel.robot.R;
import com.calnerel.robot.adapter.GridImageAdapter;
import com.calnerel.robot.utils.Constant;
import com.calnerel.robot.utils.ErrorCodes;
import com.calnerel.robot.utils.LogUtils;
import com.calnerel.robot.utils.ToastUtils;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.permissions.Permission;
import com.luck.picture.lib.permissions.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONObject;

/**
 * @desc 意见反馈
 */
public class FeedBackFragment extends Fragment {
    /**
     * Taken from the container in onCreateView, so a non-null container is required.
     * submitFeedback later uses it to resolve content types and open the selected files.
     */
    private Context context;
    /**
     * The bottom chooser created by showPop. closePopupWindow sets it back to null after
     * dismissing it.
     */
    private PopupWindow pop;
    private TextView datePickerBtn;
    /**
     * Stays null until a date is picked; submitFeedback then sends an empty saleDate field
     * instead.
     */
    private String saleDate;

    private GridImageAdapter adapter;
    private RecyclerView mRecyclerView;
    /**
     * Caps both the grid adapter's slots and the gallery's multi-select count.
     */
    private int maxSelectNum = 5;
    /**
     * Shared by the adapter, the preview click handler and submitFeedback. onActivityResult
     * replaces the whole list rather than appending to it, so a second pick discards the first.
     */
    private List<LocalMedia> selectList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_feedback, container, false);
        context = container.getContext();
        mRecyclerView = v.findViewById(R.id.recycler);
        datePickerBtn = v.findViewById(R.id.datePickerBtn);
        datePickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker picker = new DatePicker(getActivity());
                picker.setCanceledOnTouchOutside(true);
                picker.setUseWeight(true);
                picker.setRangeEnd(2111, 1, 11);
                picker.setRangeStart(2016, 8, 29);
                picker.setSelectedItem(2019, 1, 1);
                picker.setResetWhileWheel(false);
                picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
                    @Override
                    public void onDatePicked(String year, String month, String day) {
                        // The joined string is both shown on the button and sent later as the
                        // saleDate form field.
                        saleDate = year + "-" + month + "-" + day;
                        datePickerBtn.setText(saleDate);
                    }
                });
                picker.show();
            }
        });


        // A touch listener sees every touch action; it submits on release only.
        v.findViewById(R.id.submit_button).setOnTouchListener(submitTouchListener);
        initWidget();
        return v;
    }

    /**
     * Wires a three-column grid to selectList and must run after mRecyclerView is found in
     * onCreateView. The adapter calls onAddPicClickListener for its add slot, and taps on existing
     * items open a preview chosen by media kind.
     */
    private void initWidget() {
        FullyGridLayoutManager manager = new FullyGridLayoutManager(getActivity(),
                3, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        adapter = new GridImageAdapter(getActivity(), onAddPicClickListener);
        adapter.setList(selectList);
        adapter.setSelectMax(maxSelectNum);
        mRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new GridImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The size check skips taps when nothing is selected; the tapped position is used
                // directly as an index into selectList.
                if (selectList.size() > 0) {
                    LocalMedia media = selectList.get(position);
                    int mimeType = media.getPictureType();
                    // pictureToVideo reduces the stored type to image or video; any other value
                    // matches neither case, so nothing opens.
                    switch (PictureMimeType.pictureToVideo(mimeType)) {
                        case PictureConfig.TYPE_IMAGE:
                            // Images open the library's pager preview, starting at the tapped item
                            // and spanning the whole selection.
                            PictureSelector.create(FeedBackFragment.this).externalPicturePreview(position, selectList);
                            break;
                        case PictureConfig.TYPE_VIDEO:
                            PictureSelector.create(FeedBackFragment.this).externalPictureVideo(media.getPath());
                            break;
                    }
                }
            }
        });
    }

    // 提交
    private View.OnTouchListener submitTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                submitFeedback();
            }
            // Returning true consumes every action, so the button's own touch and click handling
            // never runs.
            return true;
        }
    };

    /**
     * 上传购买日期和所选文件
     */
    private void submitFeedback() {
        // A form-data body whose date field is always present, even when it is empty.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("saleDate", saleDate == null ? "" : saleDate);
        try {
            // Each file is read whole into a byte array on the thread that handled the touch,
            // before any request is queued. An empty selection sends only the date.
            for (LocalMedia media : selectList) {
                Uri uri = Uri.parse(media.getPath());
                // When the resolver reports no type, the part is created without a media type
                // instead of failing.
                String type = context.getContentResolver().getType(uri);
                byte[] bytes = Okio.buffer(Okio.source(context.getContentResolver().openInputStream(uri))).readByteArray();
                // Every file uses the same field name "files"; each part's filename is the last
                // segment of its URI.
                body.addFormDataPart("files", uri.getLastPathSegment(),
                        RequestBody.create(type == null ? null : MediaType.parse(type), bytes));
            }
        } catch (Exception e) {
            // One unreadable file aborts the whole submission before any request is built.
            LogUtils.e(e);
            ToastUtils.showShort(R.string.send_data_failed);
            return;
        }
        Request request = new Request.Builder().url(Constant.URL_SUBMIT_FEEDBACK).post(body.build()).build();
        // A new client is made per submission. enqueue runs the call off the main thread, so both
        // callbacks arrive on a background thread and report through showSubmitResult.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(e);
                showSubmitResult(ErrorCodes.DEFAULT_CODE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Parses the body as JSON and takes its integer "code". A non-JSON body or a
                    // missing field throws and is reported as the default error code, just like a
                    // transport failure.
                    showSubmitResult(new JSONObject(response.body().string()).getInt("code"));
                } catch (Exception e) {
                    LogUtils.e(e);
                    showSubmitResult(ErrorCodes.DEFAULT_CODE);
                }
            }
        });
    }

    /**
     * Posts to the main looper because the HTTP callbacks run elsewhere. Only ErrorCodes.SUCCESS
     * counts as success; any other code shows the generic send-failure message.
     */
    private void showSubmitResult(final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (code == ErrorCodes.SUCCESS) {
                    ToastUtils.showShort("提交成功");
                } else {
                    ToastUtils.showShort(R.string.send_data_failed);
                }
            }
        });
    }

    private GridImageAdapter.onAddPicClickListener onAddPicClickListener =
            new GridImageAdapter.onAddPicClickListener() {
                @Override
                public void onAddPicClick() {
                    // Asks for storage write permission each time the add slot is tapped. The
                    // popup appears only when the result is granted; a denial shows nothing.
                    RxPermissions permissions = new RxPermissions(getActivity());
                    permissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(Permission permission) throws Exception {
                            if (permission.granted) {
                                showPop();
                            }
                        }
                    });
                }
            };

    /**
     * 弹出底部框
     */
    private void showPop() {
        // Builds a fresh popup on every call and stores it in pop, replacing any earlier
        // reference.
        View bottomView = View.inflate(getActivity(), R.layout.layout_bottom_dialog, null);
        TextView mAlbum = bottomView.findViewById(R.id.tv_album);
        TextView mCamera = bottomView.findViewById(R.id.tv_camera);
        TextView mCancel = bottomView.findViewById(R.id.tv_cancel);

        pop = new PopupWindow(bottomView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Together with outside-touchable and focusable, the background lets a tap outside the
        // popup or the back key dismiss it.
        pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the whole activity window to half opacity while the popup is open. The dismiss
        // listener restores full opacity, so every way of closing the popup must go through
        // dismiss.
        lp.alpha = 0.5f;
        getActivity().getWindow().setAttributes(lp);

        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });

        pop.setAnimationStyle(R.style.main_menu_photo_anim);
        // Shown full width along the bottom edge of the decor view, with the slide animation
        // style.
        pop.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_album:
                        // The gallery accepts images and videos, from one up to maxSelectNum
                        // items. The result comes back through onActivityResult with
                        // CHOOSE_REQUEST.
                        PictureSelector.create(FeedBackFragment.this)
                                .openGallery(PictureMimeType.ofAll())
                                .maxSelectNum(maxSelectNum)
                                .minSelectNum(1)
                                .imageSpanCount(3)
                                .selectionMode(PictureConfig.MULTIPLE)
                                .forResult(PictureConfig.CHOOSE_REQUEST);
                        break;

                    case R.id.tv_camera:
                        // The camera captures an image under the same request code, so its result
                        // also replaces selectList.
                        PictureSelector.create(FeedBackFragment.this)
                                .openCamera(PictureMimeType.ofImage())
                                .forResult(PictureConfig.CHOOSE_REQUEST);
                        break;
                    default:
                        break;

                }
                // Every button, cancel included, closes the popup after starting its action.
                closePopupWindow();
            }
        };

        mAlbum.setOnClickListener(listener);
        mCamera.setOnClickListener(listener);
        mCancel.setOnClickListener(listener);
    }

    public void closePopupWindow() {
        // The guard makes repeated calls harmless, including after the popup was already dismissed
        // by an outside tap.
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
            pop = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The toast appears on every result, including cancellation and other request codes. Only
        // an OK result for CHOOSE_REQUEST changes the selection.
        ToastUtils.showShort("选择完成");
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case PictureConfig.CHOOSE_REQUEST:
                        // The new list is both stored and handed to the adapter, so the grid shows
                        // exactly the list that submitFeedback will upload.
                        selectList = PictureSelector.obtainMultipleResult(data);
                        adapter.setList(selectList);
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

}
