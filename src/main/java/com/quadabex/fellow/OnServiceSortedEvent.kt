package com.quadabex.fellow

import com.quadabex.fellow.model.Service

/**
 * 服务排序变更
 */
class OnServiceSortedEvent(var services: List<Service>)
