package com.quadabex.fellow

/**
 * 删除服务
 */
class OnServiceDeleted(var serviceId: String)
