/*
 * Shows a list of TordaLioModel entries in a RecyclerView, one row per entry, and each row
 * displays only the entry's address wrapped in parentheses. The adapter reads userList directly
 * for both the row count and each bind, so the list and what RecyclerView was last told about it
 * must stay in step.
 */
package com.quameren.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quameren.R
import com.quameren.activity.TordaLioPaireBluetoothActivity.TordaLioModel

class TordaLioAdapter(
    val userList: ArrayList<TordaLioModel>
) : RecyclerView.Adapter<TordaLioAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TordaLioAdapter.ViewHolder {
        // inflates the item_tordalio view
        // that is used to hold list item
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_tordalio, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes straight into userList, so the list must not shrink without
        // RecyclerView being notified.
        holder.bindItems(userList.get(position))
    }

    override fun getItemCount(): Int {
        return userList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: TordaLioModel) {
            // The TextView is looked up again on every bind rather than being kept in the holder.
            val txtMacAddress: TextView = itemView.findViewById(R.id.txtMacAddress)
            // For an address "X" the row shows "(X)".
            txtMacAddress.text = "(" + data.address + ")"
        }
    }
}
