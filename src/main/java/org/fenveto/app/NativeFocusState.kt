package org.fenveto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar

/**
 * The weekend or weekday goal is chosen once, when the instance is created, and does not follow a
 * day change.
 */
class NativeFocusState {

    var seconds by mutableIntStateOf(0)

    var dailyMinutes by mutableIntStateOf(0)

    var paused by mutableStateOf(false)

    var connected by mutableStateOf(false)

    var message by mutableStateOf("")

    // Weekends get a 150 min goal; weekdays 90 min.
    var goal by mutableIntStateOf(
        if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) in listOf(Calendar.SATURDAY, Calendar.SUNDAY)) 150 else 90
    )

    // Idle window in minutes and the time of the last interaction, reset by touch().
    var idleMinutes by mutableIntStateOf(60)

    /**
     * Starts at creation, so idle time counts from then until touch() is first called.
     */
    var lastInteraction by mutableLongStateOf(System.currentTimeMillis())

    fun touch() { lastInteraction = System.currentTimeMillis() }

}
