package com.quadabex.fellow

import com.quadabex.fellow.model.Post

/**
 * 删除Post
 */
class OnPostDeleted(var post: Post)
