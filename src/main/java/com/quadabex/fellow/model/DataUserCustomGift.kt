/*
 * Pairs a User with a Gift and a numeric created_at value.
 */
package com.quadabex.fellow.model

class DataUserCustomGift (val active_user: User, val gift: Gift, val created_at: Double)
