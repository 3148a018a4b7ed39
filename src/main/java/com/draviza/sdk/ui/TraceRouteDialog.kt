/*
 * Shows a non-cancelable trace route dialog in which the user enters a target and watches results
 * arrive as rows with a timestamp. showDialog resets the activity's font scale, inflates the
 * layout and hands it to initLayout, which wires the close and start buttons and builds the list
 * adapter. The singleton fields are shared between these steps: initLayout assigns listView and
 * adapter before any click can happen, so the listener callbacks can use them. Each start press
 * clears the rows and starts TraceRouteUtil with a listener that posts one row per update and a
 * final "Finish" row.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.base.R
import com.draviza.sdk.model.TraceRouteBean
import com.draviza.sdk.util.TraceRouteUtil
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

object TraceRouteDialog {
    private var alertDialog: AlertDialog? = null
    private lateinit var editText: EditText
    lateinit var listView: ListView
    lateinit var adapter: SimpleAdapter

    /**
     * Resets the font scale for the specified activity and shows the
     * trace route dialog.
     *
     * @param activity The activity context.
     */
    fun showDialog(
        activity: Activity
    ) {
        val resources: Resources = activity.resources
        // Runs only when the user's font scale differs from 1.0, for example 1.3; a fresh default
        // Configuration, with font scale 1.0, is then applied to the activity's resources before
        // the dialog is inflated.
        if (resources.configuration.fontScale != 1.0f) {
            val config = Configuration()
            config.setToDefaults()
            val dm = resources.displayMetrics
            val wmgr = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wmgr.defaultDisplay.getMetrics(dm)
            // With font scale 1.3 and density 2.0 this sets scaledDensity to 2.6 on the metrics
            // passed along with the default configuration.
            dm.scaledDensity = resources.configuration.fontScale * dm.density
            resources.updateConfiguration(config, dm)
        }
        val builder = AlertDialog.Builder(
            activity, R.style.TraceRouteDialog
        )
        val view = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_traceroute, null)
        initLayout(view)
        builder.setView(view)
        // Back key and outside taps do not close the dialog; the back_layout image is the way out.
        builder.setCancelable(false)
        alertDialog = builder.create()
        // The created dialog is stored in the shared field so that the back_layout click handler
        // can dismiss it.
        alertDialog?.show()
    }

    private fun initLayout(view: View) {
        val titleBackLayout = view.findViewById<ImageView>(R.id.back_layout)
        titleBackLayout.setOnClickListener {
            alertDialog?.dismiss()
        }
        // This list is the adapter's backing data, so adding a map here and calling
        // notifyDataSetChanged is what adds a visible row.
        val list: MutableList<HashMap<String, String>> = ArrayList()

        editText = view.findViewById<EditText>(R.id.url_edit_text)
        view.findViewById<Button>(R.id.start)
            .setOnClickListener {
                // Each start press empties the rows of any previous run before the new run
                // reports.
                list.clear()
                TraceRouteUtil.getInstance()
                    .startTraceRoute(editText.text.toString(), object : TraceRouteUtil.TraceRouteListener {
                        override fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean) {
                            // Posting to the list view runs the list change and the notify on the
                            // main thread, where adapter data must be changed.
                            listView.post {
                                val map = HashMap<String, String>()
                                //Get the time format object  format() - Transformation time
                                val sdf =
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                map["t2"] = sdf.format(Date())
                                map["t1"] = traceRouteBean.toString()
                                list.add(map)
                                adapter.notifyDataSetChanged()
                            }

                        }

                        override fun onNetTraceFinished(status: Boolean) {
                            listView.post {
                                val map = HashMap<String, String>()
                                val sdf =
                                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                map["t2"] = sdf.format(Date())
                                // The closing row always reads "Finish" whatever the status;
                                // status itself is not shown.
                                map["t1"] = "Finish"
                                list.add(map)
                                adapter.notifyDataSetChanged()
                            }
                        }

                    })
            }
        listView = view.findViewById<ListView>(R.id.trace_list)
        // Key "t1" (the result text) goes to text1 and "t2" (the arrival time) to text2 of the
        // two-line platform row layout.
        adapter = SimpleAdapter(
            view.context, list, android.R.layout.simple_list_item_2,
            arrayOf("t1", "t2"), intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        listView.adapter = adapter
    }
}
