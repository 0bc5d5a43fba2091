/*
 * Holds a task status and result; isOk and isRun compare the status strings.
 */
package com.ixravo.ticiqi.viewmodel

class AudioToTextBean(
    val task_status: String?,
    val result: String?
) {
    fun isOk() = task_status == "Success"

    fun isRun() = task_status == "Running"
}
