/*
 * Mutable holder pairing an id with its current and total progress.
 */
package com.quadabex.fellow.model

class DownloadInfo(var id: String, var progress: Int, var totalProgress: Int)
