/*
 * Reads a named file from the app's assets and returns its whole content as text.
 */
package com.ixlatix.storagesmartentry.controllers

import android.content.Context
import android.util.Log

class JsonLoader(var context: Context) {

    companion object { val TAG: String = JsonLoader::class.java.simpleName }

    fun loadJsonIntoMemory(fileName: String): String {
        return try {
            this.context.assets.open(fileName)
                    .bufferedReader()
                    .use { it.readText() }
        } catch (ioException: Exception) {
            // Any exception is logged, and this message string is returned in place of the file
            // content.
            Log.e(TAG, "Exception", ioException); "Invalid File Name: $fileName"
        }
    }
}
