/*
 * Mutable holder of a user's notification, feature and privacy flags, which as a data class are
 * compared and copied field by field.
 */
package com.quadabex.fellow.model

/**
 * Four flags have no defaults and must be passed; every hide flag defaults to false.
 */
data class UserSetting(var noti_summary: Boolean,
					   var push_enabled: Boolean,
					   var live_enabled: Boolean = true,
					   var quick_order_enabled: Boolean,
					   var circle_enabled: Boolean = true,
					   var visitor_enabled: Boolean,
					   var hide_active: Boolean = false,
					   var hide_location: Boolean = false,
					   var hide_visit_record: Boolean = false,
					   var hide_wealth_level: Boolean = false,
					   var hide_fans_count: Boolean = false,
					   var hide_visit_count: Boolean = false)
