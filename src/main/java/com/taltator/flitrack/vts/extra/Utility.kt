/*
 * Tells whether every permission in the array is currently granted to the context; an empty array
 * counts as granted.
 */
package com.taltator.flitrack.vts.extra

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object Utility {
    fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
