/*
 * Small dialog and intent helpers. createDialog only builds the dialog and leaves showing it to
 * the caller, while showRateDialog builds and shows its own. Both the mail and store links go
 * through start, which adds the new-task flag and swallows a missing target app.
 */
package com.example.m149.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog

object DialogUtil {

    /**
     * Each button passes its DialogInterface to the callback; AlertDialog also dismisses itself
     * after a button click.
     */
    fun createDialog(
        activity: Activity,
        message: String,
        confirmText: String,
        cancelText: String,
        onConfirm: (DialogInterface) -> Unit,
        onCancel: (DialogInterface) -> Unit
    ): AlertDialog = AlertDialog.Builder(activity)
        .setMessage(message)
        .setPositiveButton(confirmText) { dialog, _ -> onConfirm(dialog) }
        .setNegativeButton(cancelText) { dialog, _ -> onCancel(dialog) }
        .create()

    /** Opens the mail app with a feedback mail to address. */
    fun sendEmail(context: Context, address: String) = start(
        context,
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$address")).putExtra(Intent.EXTRA_SUBJECT, "Feedback")
    )

    /** Asks for a rating in the store. */
    fun showRateDialog(activity: Activity) {
        // The store link opens in the store app; with no app for market links, start catches the
        // error and nothing opens.
        AlertDialog.Builder(activity)
            .setTitle("Rate us")
            .setMessage("Enjoying the app? Rate us in the store.")
            .setPositiveButton("Rate") { _, _ ->
                start(activity, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
            }
            .setNegativeButton("Later", null)
            .show()
    }

    private fun start(context: Context, intent: Intent) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the application, start
            // the activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
