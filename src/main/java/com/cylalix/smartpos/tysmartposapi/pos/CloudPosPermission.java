package com.cylalix.smartpos.tysmartposapi.pos;

/**
 * Whether TYSmartPosApi checks the android.permission.CLOUDPOS_* permissions before a call.
 */
public class CloudPosPermission {

    public static boolean isCheckPermission = true;
}
