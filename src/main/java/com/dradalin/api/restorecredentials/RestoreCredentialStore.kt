package com.dradalin.api.restorecredentials

import com.dradalin.api.Clerk
import com.dradalin.api.log.ClerkLogger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.serialization.json.Json

/**
 * Stores local Restore Credential state in app-private storage that is explicitly excluded from
 * Android automatic cloud backup.
 */
internal object RestoreCredentialStore {

  /** Reads the saved state, falling back to the default state when it is missing or unreadable. */
  @Synchronized
  fun read(): RestoreCredentialState {
    val file =
      directory()?.let { directory -> File(directory, FILE_NAME) }?.takeIf(File::exists)
        ?: return RestoreCredentialState()
    return runCatching { json.decodeFromString<RestoreCredentialState>(file.readText()) }
      .onFailure { error ->
        ClerkLogger.w("Failed to read restore credential state: ${error.message}")
      }
      .getOrDefault(RestoreCredentialState())
  }

  /** Applies and durably saves one update atomically. */
  @Synchronized
  fun update(transform: (RestoreCredentialState) -> RestoreCredentialState): Boolean {
    return runCatching {
        val directory =
          this.directory() ?: throw IOException("Clerk must be initialized to save restore state.")
        // read() runs inside this same lock, so the transform sees the latest saved state. An
        // unreadable file is treated as the default state and then overwritten.
        write(directory, transform(read()))
      }
      .onFailure { error ->
        ClerkLogger.w("Failed to save restore credential state: ${error.message}")
      }
      .isSuccess
  }

  private fun write(directory: File, state: RestoreCredentialState) {
    // The second isDirectory check covers the directory appearing between the first check and
    // mkdirs(), which returns false when it already exists.
    if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
      throw IOException("Failed to create ${directory.path}.")
    }

    // Write to a temporary file first, then rename it over the state file.
    val temporaryFile = File(directory, TEMP_FILE_NAME)
    FileOutputStream(temporaryFile).use { output ->
      output.write(json.encodeToString(state).toByteArray())
      // Sync before renaming so a crash cannot leave the state file pointing at unwritten data.
      output.fd.sync()
    }

    if (!temporaryFile.renameTo(File(directory, FILE_NAME))) {
      // Drop the temporary file; the previous state file is left as it was.
      temporaryFile.delete()
      throw IOException("Failed to replace the restore credential state.")
    }
  }

  private const val FILE_NAME = "clerk_restore_credential.json"
  private const val TEMP_FILE_NAME = "$FILE_NAME.tmp"
  private val json = Json { ignoreUnknownKeys = true }
  /**
   * Null until Clerk has an application context. In that case read() returns the default state and
   * update() returns false.
   */
  internal var directory: () -> File? = {
    Clerk.applicationContext?.noBackupFilesDir
  }

  /** Clears persisted Restore Credential state. */
  internal fun reset() {
    directory()?.let { directory -> File(directory, FILE_NAME).delete() }
  }
}
