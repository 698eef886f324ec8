/*
 * Builds and shows AlertDialogs on the given activity and reports the pressed button through a
 * callback interface. A dialog closed without a button, which is possible only when cancelable is
 * true, calls no callback.
 */
package app.resources.permission

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** Alerts that explain a permission before it is asked for, or send the user to its settings. */
object PermissionUtility {

    interface EnableCallback {
        fun onPositiveClick()
    }

    interface AlertCallback {
        fun onNegativeClick()
        fun onPositiveClick()
    }

    /**
     * Has a single button, so the callback learns only of that choice.
     */
    fun showPermissionAlert(
        activity: Activity, title: String, message: String, positive: String, cancelable: Boolean,
        callback: EnableCallback
    ) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> callback.onPositiveClick() }
            .show()
    }

    /**
     * Reports either button, and the caller decides what each one means.
     */
    fun showSettingsAlert(
        activity: Activity, title: String, message: String, positive: String, negative: String,
        cancelable: Boolean, callback: AlertCallback
    ) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
            .setPositiveButton(positive) { _, _ -> callback.onPositiveClick() }
            .setNegativeButton(negative) { _, _ -> callback.onNegativeClick() }
            .show()
    }
}
