/*
 * Stand-in for PictureSelector's RxPermissions (not served here): asks the platform for each
 * permission that is not granted yet and emits every answer on RxJava 2.
 */
package com.luck.picture.lib.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /**
     * Granted permissions are emitted at once, and missing ones only after the platform dialog
     * answers, so results can come in a different order from the arguments; RxPermissions emits
     * them in argument order.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    emitter.onNext(new Permission(permission, true));
                } else {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitter.onComplete();
                return;
            }
            RequestFragment fragment = new RequestFragment();
            fragment.permissions = missing.toArray(new String[0]);
            fragment.emitter = emitter;
            activity.getFragmentManager().beginTransaction().add(fragment, "rxpermissions").commit();
        });
    }

    public static class RequestFragment extends Fragment {
        String[] permissions;
        ObservableEmitter<Permission> emitter;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                emitter.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
            emitter.onComplete();
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
