/*
 * Shows a dialog that asks whether to leave the app: Leave finishes the given activity, and Stay
 * only cancels the dialog.
 */
package com.aldedex.betway.classes

import android.app.Activity
import android.app.AlertDialog

class Popups {

    fun createDownloadPrompt(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage("Do you want to leave the application?")
            .setTitle("Leave")
            .setPositiveButton("Leave") { dialog, id -> activity.finish() }
            .setNegativeButton("Stay") { dialog, id -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }
}
