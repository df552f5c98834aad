/*
 * Carries one push payload; all four fields are nullable, so readers must null-check each.
 */
package com.quadabex.fellow

import com.quadabex.fellow.model.DataPushGift
import com.quadabex.fellow.model.DataPushShoutCard
import com.quadabex.fellow.model.UniversalFloatMsg

class OnBigGiftPush(var pushGift: DataPushGift?, var shoutCard: DataPushShoutCard?, var link: String?, var floatMsg: UniversalFloatMsg?)
