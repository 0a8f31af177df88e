/*
 * Holds a version string together with a file, compared by value.
 */
package org.fenveto.app

import java.io.File

private data class ReadyUpdate(val version: String, val file: File)
