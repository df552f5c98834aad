package com.quadabex.fellow

import com.quadabex.fellow.model.Service

/**
 * 创建服务
 */
class OnServiceCreated(var service: Service)
