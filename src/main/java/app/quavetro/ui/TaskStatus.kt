/*
 * Ordinals follow that order, so PENDINGStatus compares lowest and FINISHEDStatus highest.
 */
package app.quavetro.ui

/** The life of a [BackgroundTask]: it runs once, from PENDING through RUNNING to FINISHED. */
enum class TaskStatus {
    PENDINGStatus,
    RUNNINGStatus,
    FINISHEDStatus
}
