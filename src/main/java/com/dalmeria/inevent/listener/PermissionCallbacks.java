package com.dalmeria.inevent.listener;

import java.util.List;

/**
 * The outcome of a PermissionsManager check, for one request code.
 */
public interface PermissionCallbacks {

    void onPermissionsAlreadyGranted(int requestCode, List<String> perms);

    void onPermissionsGranted(int requestCode, List<String> perms);

    void onPermissionsDenied(int requestCode, List<String> perms);
}
