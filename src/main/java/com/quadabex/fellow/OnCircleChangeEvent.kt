package com.quadabex.fellow

import com.quadabex.fellow.model.Circle

/**
 * description:圈信息改变事件
 */
class OnCircleChangeEvent(var circle: Circle)
