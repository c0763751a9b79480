/*
 * Takes an Activity and a map from permission name to a readable label, and finds the permissions
 * not yet granted. If any are missing, it shows a dialog listing their labels. The dialog's OK
 * button requests them with RequestCode.ASK_MULTIPLE_PERMISSIONS, so the outcome arrives in the
 * Activity's permission-result callback.
 */
package com.dradalio.libs

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.dradalio.mojoposlite.R
import com.dradalio.mojoposlite.statics.RequestCode

class PermissionManager(private var context: Activity, private val permissionsWantedMap: Map<String,String>) {
    /********************** Check Permission  */
    fun checkAllPermission(): Boolean{
        // Runtime permissions begin at API 23. Below that, the method returns true without
        // checking, and the checkSelfPermission and requestPermissions calls exist only from there
        // on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        var allGranted = true

        val wantedPermissions = ArrayList<String>()
        val permissionsToRequest = ArrayList<String>()

        // Keys are permission names checked and requested; values are the labels shown in the
        // dialog.
        for(p in permissionsWantedMap){
            if(addPermissionIfNotGranted(permissionsToRequest, p.key) == false){
                Log.d("mojodebug", "checkAllPermission" +p.value)
                wantedPermissions.add(p.value)
            }
        }

        //เพิ่มสถานนะ ให้รู้แจ้งผ่านเครื่อง
        if(permissionsToRequest.size > 0){
            // Stays false even if the user grants in the dialog, because the request completes
            // after this method returns.
            allGranted = false
            var wanted = context.getString(R.string.need_grant_permission)
            // Labels are joined with the translated "and", e.g. "A and B and C".
            wanted += " " + wantedPermissions.joinToString(prefix = "", postfix = "", separator = " "+context.getString(R.string.and)+" ")
            AlertDialog.Builder(context)
                    .setMessage(wanted)
                    .setPositiveButton(context.getString(R.string.ok), { _, _ ->
                        context.requestPermissions(permissionsToRequest.toTypedArray(), RequestCode.ASK_MULTIPLE_PERMISSIONS)
                    })
                    .setNegativeButton(context.getString(R.string.cancel), null)
                    .create()
                    .show();
        }

        return allGranted
    }

    /**
     * Appends the permission and returns false when it is not granted, otherwise returns true.
     */
    private fun addPermissionIfNotGranted(permissionsList: MutableList<String>, permission: String): Boolean {
        if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            return false
        }
        return true
    }

    /********************** Check Permission  */
}
