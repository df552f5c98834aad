package com.quadabex.fellow.ext

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

/*
 * The forms in which callers use the helpers of ContextExtKt.kt, BoolKt.kt and ViewKt.kt: as
 * properties, or as plain functions taking the receiver as their first argument; plus String?.or.
 */

/**
 * The activity hosting this view; throws when there is none (as View.getActivity()).
 */
val View.activity: AppCompatActivity
    @JvmName("activityOfView")
    get() = getActivity()

/**
 * The activity this context is or wraps, or null.
 */
val Context.activity: AppCompatActivity?
    @JvmName("activityOfContext")
    get() = getActivity()

fun getActivity(context: Context): AppCompatActivity? = context.getActivity()

fun isTerminated(activity: AppCompatActivity): Boolean = activity.isTerminated()

val Activity.decorContentView: ViewGroup
    @JvmName("decorContentViewOf")
    get() = decorContentView()

fun decorContentView(activity: Activity): ViewGroup = activity.decorContentView()

fun getMipMapResourceId(context: Context, name: String): Int = context.getMipMapResourceId(name)

inline fun ifFalse(value: Boolean, block: () -> Unit) = value.ifFalse(block)

/**
 * This string, or other when it is null or empty.
 */
fun String?.or(other: String): String = if (isNullOrEmpty()) other else this
