/*
 * Hosts must implement the three lifecycle methods and onExitConfirmed; the remaining button
 * callbacks default to doing nothing.
 */
package app.quavetro.ui

/**
 * What [BannerAdDialog] tells its host. The EXIT dialog's buttons call the exit pair; other dialogs
 * call the positive and negative pair.
 */
interface DialogCallback {
    fun onDialogOpened()
    fun onDialogShown()
    fun onDialogDismissed()
    fun onExitConfirmed()
    fun onExitCancelled() {}
    fun onPositiveButtonClicked() {}
    fun onNegativeButtonClicked() {}
}
