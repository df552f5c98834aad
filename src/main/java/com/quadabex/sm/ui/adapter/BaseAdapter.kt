/*
 * Base RecyclerView adapter that keeps items in dataList and leaves view creation to subclasses
 * through getConvertView. Each mutating method changes the list, notifies RecyclerView, then calls
 * onReload, so listeners see the list after the change.
 */
package com.quadabex.sm.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

abstract class BaseAdapter<T>(var context: Context) : RecyclerView.Adapter<BaseAdapter.ViewHolder>() {
    /**
     * The getter is renamed for the JVM so it does not clash with getDataList().
     */
    @get:JvmName("dataListValue") var dataList = ArrayList<T>()
    fun getDataList(): ArrayList<T> = dataList
    var onReload: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val convertView = getConvertView(viewType)
        // getConvertView must return a layout resource id or a View; any other value, null
        // included, fails the cast.
        val view = if (convertView is Int)
            LayoutInflater.from(context).inflate(convertView, null)
        else
            convertView as View
        // Inflating without a parent drops the layout's own params, so every row gets full width
        // and content height.
        view.layoutParams = RecyclerView.LayoutParams(matchParent, wrapContent)

        return ViewHolder(view)
    }

    abstract fun getConvertView(viewType: Int): Any?;

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    open fun replace(list: List<T>?) {
        if (list != null) {
            // Copies the list so the caller's later edits do not reach the adapter; null keeps the
            // current data but still refreshes.
            dataList = ArrayList<T>(list)
        }
        notifyDataSetChanged()
        onReload?.invoke()
    }

    fun addList(list: ArrayList<T>?) {
        if (list != null) {
            dataList.addAll(list)
        }
        notifyDataSetChanged()
        onReload?.invoke()
    }
    fun addAll(list: ArrayList<T>, index: Int, notifyInsertedOnly: Boolean = false) {
        dataList.addAll(index,list)
        // With notifyInsertedOnly, only the new range is announced, so RecyclerView can animate
        // it; an empty list sends no notice.
        if(notifyInsertedOnly){
            if(list.isNotEmpty())
                notifyItemRangeInserted(index, list.size)
        }else
            notifyDataSetChanged()
        onReload?.invoke()
    }
    /**
     * 添加列表
     * @param clear true-先清空原有数据再添加
     */
    fun addList(list: ArrayList<T>?, clear: Boolean) {
        if (clear) {
            dataList.clear()
        }
        if (list != null) {
            dataList.addAll(list)
        }
        notifyDataSetChanged()
        onReload?.invoke()
    }

    open fun remove(position: Int) {
        dataList.removeAt(position)
        notifyItemRemoved(position)
        if (position != dataList.size) { // 如果移除的是最后一个，忽略
            // Rebinds the rows that moved up; removing index 1 of 5 leaves 4 items and refreshes
            // positions 1 to 3.
            notifyItemRangeChanged(position, dataList.size - position);
        }
        onReload?.invoke()
    }

    fun add(t: T, index: Int) {
        dataList.add(index, t)
        notifyDataSetChanged()
        onReload?.invoke()
    }

    fun add(t: T) {
        dataList.add(t)
        notifyDataSetChanged()
        onReload?.invoke()
    }

    open fun clear() {
        dataList.clear()
        notifyDataSetChanged()
        onReload?.invoke()
    }

    open fun getItem(position: Int):T = dataList[position]

    fun update(t: T, position: Int) {
        // Throws if position is outside dataList.
        dataList[position] = t
        notifyItemChanged(position)
        onReload?.invoke()
    }
}
