/*
 * Inflates the web layout and points its BaseWebView at the FAQ page. The HTTP header fields, the
 * app's package and the host activity's locale are added as query parameters.
 */
package com.draviza.sdk.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draviza.sdk.base.R
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.util.PackageUtil

/**
 * The FAQ web page, the first page of the FAQ screen.
 */
class WebFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.bbg_fragment_web, container, false)
        val context = requireContext()
        // requireActivity is cast to BaseActivity, so this fragment must be hosted by a
        // BaseActivity or the cast throws.
        root.findViewById<BaseWebView>(R.id.fragment_web_view).loadUrl(
            "${PackageUtil.faqUrl(context)}?${HttpHeader.toUrlProperty()}&bundleId=${context.packageName}" +
                "&language=${(requireActivity() as BaseActivity).getCurrentLocale(context)}"
        )
        return root
    }
}
