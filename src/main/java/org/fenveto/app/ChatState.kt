/*
 * Holds a chat screen's state in Compose snapshot objects, so any composable reading these fields
 * recomposes when they change.
 */
package org.fenveto.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

class ChatState {
  /**
   * The list reference never changes; adding or removing pairs in place is what notifies readers.
   */
  val messages = mutableStateListOf<Pair<String, String>>()
  var input by mutableStateOf("")
  var sending by mutableStateOf(false)
  var error by mutableStateOf<String?>(null)
  var threadId by mutableStateOf<String?>(null)
  var title by mutableStateOf("New conversation")
  var source by mutableStateOf<JSONObject?>(null)
}
