/*
 * Base for the SDK's screens. attachBaseContext swaps in a context whose locale comes from
 * BBGLanguage, and onCreate makes the window immersive full screen and reads the host app's region
 * string into isCnArea. getResources forces font scale back to the default, so text keeps a fixed
 * size whatever the system setting. The remaining members are helpers for toasts, the keyboard,
 * resource lookup and dp conversion that subclasses call.
 */
package com.draviza.sdk.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.model.BBGLanguage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class BaseActivity : AppCompatActivity() {
    /**
     * Set once in onCreate; subclasses read it after super.onCreate.
     */
    var isCnArea = false

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(wrap(newBase))
    }

    private fun wrap(newBase: Context?): ContextWrapper {
        newBase?.let {
            val resources = it.resources
            val configuration = resources.configuration
            var locale = BBGLanguage.language
            // Hong Kong, Taiwan and Macau locales lose their country, e.g. zh-TW becomes plain zh,
            // so resources resolve from language-only folders.
            if (locale.country == "HK" || locale.country == "TW" || locale.country == "MO"){
                locale = Locale(locale.language)
            }
            // Also changes the process-wide default locale, not just this context.
            Locale.setDefault(locale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale)
            } else {
                configuration.locale = locale
            }
            val context = newBase.createConfigurationContext(configuration)
            return ContextWrapper(context)
        }
        // Reached only with a null base context.
        return ContextWrapper(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var attributes = window.attributes
        attributes.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        // On API 28 and up, short-edges mode lets content draw into the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)

        // isCnArea turns true only when the host package defines "bbg_game_region" (a zero id
        // means it is absent) and that string equals "000086".
        var stringId = getStringId(this, "bbg_game_region")
        if (stringId != 0
            && getString(stringId) == "000086"
        ) {
            isCnArea = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Touching resources calls getResources below, which resets a non-default font scale
        // before the new configuration is applied.
        if (newConfig?.fontScale != 1f) resources //  非默认值
        super.onConfigurationChanged(newConfig)
    }

    override fun getResources(): Resources { // 避免字体变化，而造成UI大小变化
        var res = super.getResources()
        // Example: at system font scale 1.3, a default Configuration (scale 1.0) is written back,
        // so sp text renders as if at 1.0.
        if (res.configuration.fontScale != 1f) { //非默认值
            var newConfig = Configuration()
            newConfig.setToDefaults() //设置默认值
            res.updateConfiguration(newConfig, res.displayMetrics)
        }
        return res
    }

    fun getCurrentLocale(context: Context): String {
        // Builds a language tag from BBGLanguage, e.g. zh plus CN gives "zh-CN", and falls back to
        // "en-US" if anything throws.
        return try {
            val locale = BBGLanguage.language
            Locale(locale.language, locale.country).toLanguageTag()
        }catch (e : Exception){
            "en-US"
        }
    }

    /**
     * Looks the name up at runtime in the host package, so the host app can supply the value;
     * returns 0 when no such string exists.
     */
    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(
            name,
            "string",
            context.packageName
        )
    }

    @Deprecated("This function will be deprecated!")
    open fun showToast(string: String) {
        // Posting to Dispatchers.Main lets callers on any thread show the toast.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(this@BaseActivity, string, Toast.LENGTH_LONG).show()
        }
    }

    fun showToastInfo(info: String) {
        // The info and error variants differ only in the boolean passed to ShowToast.showToast,
        // true here and false below.
        ShowToast.showToast(this, info, true)
    }

    fun showErrorToast(error: String) {
        ShowToast.showToast(this, error, false)
    }

    /**
     * 手动隐藏软键盘
     */
    open fun hideKeyboard(view: View) {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE)
                as InputMethodManager
        inputManager.hideSoftInputFromWindow(
            view.windowToken, 0
        )
    }

    /**
     * The result is truncated: 3 dp at density 1.5 is 4.5 px, which gives 4.
     */
    fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
