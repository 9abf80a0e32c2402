// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks), used by
// the Firebase Messaging stand-in: a task here is already complete when it is handed out.
package com.google.android.gms.tasks

class Task<T>(private val value: T) {
    val result: T get() = value
}

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
