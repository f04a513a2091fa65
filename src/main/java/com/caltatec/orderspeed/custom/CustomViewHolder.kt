/*
 * Bare RecyclerView.ViewHolder wrapping an item view, with no added fields or behavior.
 */
package com.caltatec.orderspeed.custom

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
