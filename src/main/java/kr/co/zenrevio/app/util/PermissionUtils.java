/*
 * Checks and requests runtime permissions by a short type name: "location", "notification" or
 * "camera". checkPermission returns true only when every permission mapped to the type is granted.
 * requestPermission asks the system for them with request code 1023, and the answer arrives in the
 * activity's onRequestPermissionsResult. An unknown type maps to no permissions, so the check
 * returns true and the request is empty.
 */
package kr.co.zenrevio.app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    private Activity activity;
    private Context context;
    //권한 리스트
    private String[] permissions = { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    //권한 체크 후 콜백
    private final int MULTIPLE_PERMISSIONS = 1023;

    public PermissionUtils(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * permission does check
     */
    public boolean checkPermission(String type) {
        List<Object> permissionList = new ArrayList<>();
        boolean result = false;

        // The check for location looks only at the coarse permission, while requestPermission asks
        // for fine and coarse, so this returns true even when only approximate location is
        // granted.
        if ("location".equals(type)) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if ("notification".equals(type)) {
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
        } else if ("camera".equals(type)) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        //권한 체크한 후에 리턴
        List<Object> listPermissionsNeeded = new ArrayList<>();
        for (Object pm : permissionList) {
            // The list holds Objects, so String.valueOf turns each back into the permission name.
            if (ContextCompat.checkSelfPermission(context, String.valueOf(pm)) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(pm);
            }
        }

        // An empty list means nothing is missing, including when the type matched nothing.
        if (listPermissionsNeeded.isEmpty()) {
            result = true;
        }

        return result;
    }

    public void requestPermission(String type) {
        List<Object> permissionList = new ArrayList<>();

        if ("location".equals(type)) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if ("notification".equals(type)) {
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
        } else if ("camera".equals(type)) {
            permissionList.add(Manifest.permission.CAMERA);
        }

        // The list is copied into a String array of exactly its size, as requestPermissions
        // requires.
        ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), MULTIPLE_PERMISSIONS);
    }

    /**
     * permission nameStr replace to simple str
     */
    private String replacePermitStr(String permission) {

        // Fine and coarse location both map to "location"; any unmatched permission yields an
        // empty string.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            return "location";
        } else if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
            return "notification";
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return "camera";
        }

        return "";
    }
}
