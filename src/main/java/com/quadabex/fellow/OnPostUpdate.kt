package com.quadabex.fellow

import com.quadabex.fellow.model.Post

/**
 * Post 更新提醒
 */
class OnPostUpdate(var post: Post, var isTopUpdate: Boolean = false)
