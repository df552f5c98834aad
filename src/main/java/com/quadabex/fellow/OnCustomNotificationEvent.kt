/*
 * Wraps one CustomNotification in a mutable holder with no behaviour.
 */
package com.quadabex.fellow

import com.netease.nimlib.sdk.msg.model.CustomNotification

class OnCustomNotificationEvent(var customNotification: CustomNotification)
