package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Stand-in for RxPermissions (its RxJava 1 line is not on Maven Central): request(...) emits true
 * when every permission is granted, at once or after the user answers the system dialog, which the
 * activity hands on through onRequestPermissionsResult (a request made while another is open is
 * answered at once as refused, as Activity.requestPermissions does).
 */
public class RxPermissions {
    private static final int REQUEST_CODE = 0x5250;
    private final Activity activity;
    private AsyncSubject<Boolean> pending;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Boolean> request(String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            return Observable.just(true);
        }
        AsyncSubject<Boolean> answer = AsyncSubject.create();
        pending = answer;
        activity.requestPermissions(permissions, REQUEST_CODE);
        return answer;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        AsyncSubject<Boolean> subject = pending;
        pending = null;
        subject.onNext(granted);
        subject.onCompleted();
    }
}
