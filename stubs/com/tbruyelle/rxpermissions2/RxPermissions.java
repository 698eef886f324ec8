// Stand-in for RxPermissions, the runtime-permission helper the app calls as
// new RxPermissions(activity).requestEach(permissions...). Not the real library: written for this build; it does
// ask the system for the permissions through a headless fragment.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/** Asks for runtime permissions and reports the results as an Observable. */
public class RxPermissions {

    static final String FRAGMENT_TAG = "RxPermissions.RequestFragment";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        if (activity == null) {
            throw new NullPointerException("activity must not be null");
        }
        this.activity = activity;
    }

    /**
     * Emits one result per permission, then completes. Granted permissions are emitted at once;
     * the others are requested from the system and emitted when it answers.
     * Subscribe on the main thread.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(ObservableEmitter<Permission> emitter) {
                List<String> toRequest = new ArrayList<String>();
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission)
                            == PackageManager.PERMISSION_GRANTED) {
                        emitter.onNext(new Permission(permission, true, false));
                    } else {
                        toRequest.add(permission);
                    }
                }
                // With no permissions at all this just completes; the library's requestEach
                // instead throws IllegalArgumentException for an empty list.
                if (toRequest.isEmpty()) {
                    emitter.onComplete();
                    return;
                }
                findOrAddFragment().request(toRequest.toArray(new String[0]), emitter);
            }
        });
    }

    private RequestFragment findOrAddFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment existing = manager.findFragmentByTag(FRAGMENT_TAG);
        if (existing instanceof RequestFragment) {
            return (RequestFragment) existing;
        }
        RequestFragment fragment = new RequestFragment();
        manager.beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        return fragment;
    }

    /** Headless fragment that asks the system for permissions and passes on the answers. */
    public static class RequestFragment extends Fragment {

        private final Map<Integer, Pending> pending = new HashMap<Integer, Pending>();
        private int lastRequestCode;

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps the waiting requests when the activity is recreated.
            setRetainInstance(true);
        }

        void request(String[] permissions, ObservableEmitter<Permission> emitter) {
            // Request codes must fit in the lower 16 bits.
            lastRequestCode = lastRequestCode % 0xFFFF + 1;
            pending.put(lastRequestCode, new Pending(permissions, emitter));
            requestPermissions(permissions, lastRequestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                int[] grantResults) {
            Pending request = pending.remove(requestCode);
            if (request == null) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            for (String permission : request.permissions) {
                boolean granted = false;
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (permission.equals(permissions[i])) {
                        granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        break;
                    }
                }
                request.emitter.onNext(new Permission(permission, granted,
                        shouldShowRequestPermissionRationale(permission)));
            }
            request.emitter.onComplete();
        }

        private static final class Pending {
            final String[] permissions;
            final ObservableEmitter<Permission> emitter;

            Pending(String[] permissions, ObservableEmitter<Permission> emitter) {
                this.permissions = permissions;
                this.emitter = emitter;
            }
        }
    }
}
