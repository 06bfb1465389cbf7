/*
 * Pairs a resolved model file with a separate list of cleanup files.
 */
package com.seldetia.ar.services

import java.io.File

internal data class ResolvedDownloadedAsset(
    val modelFile: File,
    val cleanupTargets: List<File>
)
