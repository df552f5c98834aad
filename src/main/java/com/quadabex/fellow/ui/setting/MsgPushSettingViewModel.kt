/*
 * Sends changed notification settings for the user id and stores the settings the server returns
 * in CacheManager.
 */
package com.quadabex.fellow.ui.setting

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.model.UserSetting
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class MsgPushSettingViewModel : BaseViewModel() {

    /**
     * Must be assigned before userSettingsAction starts.
     */
    lateinit var id: String

    val userSettingsAction = RequestAction<Map<String, Boolean>, UserSetting>({ params ->
        ApiService.api.updateUserSettings(id, params).compose(RxSchedulers.ioMapMain()).doOnNext {
            // Saving here feeds the activity's settings observer, which then resyncs the switches.
            CacheManager.saveUserSettings(it)
        }
    }, disposable)

}
