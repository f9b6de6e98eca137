@file:JvmName("ActivityKt")

package com.aldevel.app.yourcloset

import android.app.Activity

/**
 * Retrieves the ClosetUpApp instance for the given activity.
 *
 * @return The activity's application as the custom ClosetUpApp object instance
 */
val Activity.app: ClosetUpApp
    get() = application as ClosetUpApp
