package com.quadabex.fellow

import com.quadabex.fellow.model.Circle

/**
 * description:已申请圈成功
 */
class OnCircleApplySuccess(var circle: Circle)
