/*
 * Fills a list with stored account names, one inflated row each. Tapping a row's clear button
 * posts that row's name to the account LiveData of the activity-scoped BBGLoginViewModel, so
 * whatever the activity observes there decides what clearing means.
 */
package com.draviza.sdk.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.BBGLoginViewModel
import com.draviza.sdk.user.BBGLoginActivity

class BBGLoginAdapter(var activity: BBGLoginActivity, var list: MutableList<String>) :
    BaseAdapter() {
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): String {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Inflates a new row on every call and never reuses convertView.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.bbg_activity_login_bbg_item, null)
        view.findViewById<ImageView>(R.id.clear_account_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // ViewModelProvider keyed on the activity returns the same instance that the
                // activity itself holds, so the posted value reaches its observers.
                val bbgLoginViewModel: BBGLoginViewModel =
                    ViewModelProvider(activity).get(
                        BBGLoginViewModel::class.java
                    )
                // postValue sends the value to the main thread later, not during this click.
                bbgLoginViewModel.account.postValue(list.get(position))
            }
        })
        val textView = view.findViewById<TextView>(R.id.account_text_view)
        textView.text = list.get(position)

        return view;
    }


}
