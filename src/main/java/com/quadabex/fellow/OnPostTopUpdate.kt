package com.quadabex.fellow

import com.quadabex.fellow.model.Post

/**
 * Post置顶提醒
 */
class OnPostTopUpdate(var post: Post)
