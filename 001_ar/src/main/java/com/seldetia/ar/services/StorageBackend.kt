/*
 * Enumerates two storage choices: Android SharedPreferences or plain files on the file system.
 */
package com.seldetia.ar.services

enum class StorageBackend { SHARED_PREFERENCES, FILE_SYSTEM }
