/*
 * Holds one request that fetches the channel list on an IO thread, delivers it on the main thread
 * and toasts errors.
 */
package com.quadabex.fellow.ui.service

import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseViewModel
import com.quadabex.fellow.model.Channel
import com.quadabex.fellow.model.DataList
import com.quadabex.fellow.rx.RequestAction
import com.quadabex.fellow.rx.RxSchedulers

class ChooseChannelViewModel : BaseViewModel() {

  /**
   * The String input is ignored, and subscriptions are added to the view model's disposable.
   */
  val refreshChannelAction: RequestAction<String, DataList<Channel>> = RequestAction(
    { _: String -> ApiService.api.channels().compose(RxSchedulers.ioMapMain()) },
    disposable
  ).apply { toastError = true }

}
