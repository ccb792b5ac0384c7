// A stand-in for the Grant permissions library's manager, written for this app: checks permissions,
// asks the fragment for the missing ones, and answers the waiting actions from the results.
package com.anthonycr.grant;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PermissionsManager {
    private static final int REQUEST_CODE = 1;

    private static PermissionsManager sInstance;

    private final List<Pending> pending = new ArrayList<>();

    private PermissionsManager() {}

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    public void requestPermissionsIfNecessaryForResult(Fragment fragment, String[] permissions,
                                                       PermissionsResultAction action) {
        Set<String> missing = new LinkedHashSet<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.requireContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            action.onGranted();
            return;
        }
        pending.add(new Pending(action, missing));
        fragment.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
    }

    public void notifyPermissionsChange(String[] permissions, int[] results) {
        // A copy, so an action's callback may start a new request.
        for (Pending p : new ArrayList<>(pending)) {
            for (int i = 0; i < permissions.length && i < results.length; i++) {
                if (!p.missing.contains(permissions[i])) {
                    continue;
                }
                if (results[i] != PackageManager.PERMISSION_GRANTED) {
                    pending.remove(p);
                    p.action.onDenied(permissions[i]);
                    break;
                }
                p.missing.remove(permissions[i]);
                if (p.missing.isEmpty()) {
                    pending.remove(p);
                    p.action.onGranted();
                    break;
                }
            }
        }
    }

    private static class Pending {
        final PermissionsResultAction action;
        final Set<String> missing;

        Pending(PermissionsResultAction action, Set<String> missing) {
            this.action = action;
            this.missing = missing;
        }
    }
}
