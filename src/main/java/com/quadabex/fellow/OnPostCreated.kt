package com.quadabex.fellow

import com.quadabex.fellow.model.Post

/**
 * 创建Post
 */
class OnPostCreated(var post: Post)
