package com.quadabex.fellow

/**
 * description:圈公开权限调整
 */
class OnCirclePublicChange(var circleId: String, var isPublic: Boolean = true)
