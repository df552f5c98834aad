package com.quadabex.fellow

import com.quadabex.fellow.model.Service

/**
 * 服务更新
 */
class OnServiceUpdated(var service: Service)
