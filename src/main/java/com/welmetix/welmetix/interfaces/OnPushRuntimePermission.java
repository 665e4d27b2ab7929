package com.welmetix.welmetix.interfaces;

import org.json.JSONObject;

/**
 * Receives the push permission outcome: {"status": "success"|"fail", "message"}. Called on the
 * main thread.
 */
public interface OnPushRuntimePermission {
    /**
     * Compare status with "success"; "fail" means the permission was not obtained.
     */
    void getPermissionResponse(JSONObject response);
}
