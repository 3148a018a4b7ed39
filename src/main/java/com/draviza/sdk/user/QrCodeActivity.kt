/*
 * Lets a player confirm a login on another device, either by scanning a code with the camera or by
 * pasting an encoded code. onCreate picks the paste dialog or the camera layout from the
 * sdk_params extra, and the camera path checks permission before it builds the scanner view.
 * Scanned text, pasted text and clipboard text all go through checkResult, which fills gameId,
 * host and qrCodeId. goToLogin and qrCodeOperate read those fields, so parsing must come before
 * any API call. goToLogin shows a confirmation screen and reports the scan, then onClick sends
 * login or cancel and closes the activity.
 */
package com.draviza.sdk.user

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.base.R
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.util.Base64Util
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import java.util.HashMap

/**
 * Acts as its own scan result handler and click listener; the handler is registered again on every
 * resume.
 */
class QrCodeActivity : BaseActivity(), ZXingScannerView.ResultHandler, View.OnClickListener {
    /**
     * Stays null until goToScan runs, which needs camera permission, so the calls on it in
     * onResume and onPause do nothing before that.
     */
    private var mScannerView: ZXingScannerView? = null
    var qrLinkExtra = "https://qr.example e@qr.example"
    /**
     * gameId, qrCodeId and host stay empty until checkResult matches a payload; a later match
     * overwrites them.
     */
    var gameId = ""
    var qrCodeId = ""
    var host = ""
    /**
     * Set once the confirmation screen has been shown; the close button only sends a cancel after
     * that point.
     */
    private var isGoToLogin = false

    /**
     * Each status maps to one service call. After SCANNED the activity stays open, while CANCEL
     * and LOGIN finish it once the call completes.
     */
    enum class QRCodeStatus {
        QR_CODE_SCANNED, QR_CODE_CANCEL, QR_CODE_LOGIN
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serializable = intent.getSerializableExtra("sdk_params")
        if (serializable == null) {
            setLayout()
        } else {
            // With no extra, an extra that is not a HashMap, or a map without the key, the
            // activity falls back to the camera layout.
            if (serializable is HashMap<*, *> && serializable.containsKey("bbg_game_code")) {
                val value = serializable["bbg_game_code"]
                // A null value counts as "false", and only a value equal to the String "true"
                // opens the dialog, so a Boolean true stays on the camera path.
                if ((value ?: "false") == "true") {
                    openCodeDialog()
                } else {
                    setLayout()
                }
            } else {
                setLayout()
            }
        }


    }

    /**
     * The layout must be set before the permission check, because the check looks up
     * qr_code_permission_button inside it.
     */
    private fun setLayout() {
        setContentView(R.layout.bbg_activity_qr_code_scan)
        checkAndRequestCameraPermission()
    }

    private var alertDialog: AlertDialog? = null
    private var editText: EditText? = null
    /**
     * Marks that the payload came from typed or clipboard text. It makes goToLogin clear the
     * clipboard and stops onResume from offering the clipboard shortcut again.
     */
    private var isFromCode = false

    /**
     * The dialog cannot be cancelled, so the user leaves it only through the close image, which
     * finishes the activity, or through a confirm that passes the check.
     */
    private fun openCodeDialog() {
        val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
        builder.setCancelable(false)
        val view = LayoutInflater.from(this).inflate(R.layout.bbg_activity_qr_code_dialog, null)
        val closeImg = view.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        closeImg.visibility = View.VISIBLE
        closeImg.setOnClickListener {
            try {
                alertDialog?.dismiss()
            } catch (_: java.lang.Exception) {
            }
            finish()
        }
        val dialogTitle = view.findViewById<TextView>(R.id.bbg_layout_title_text)
        dialogTitle.text = getString(R.string.bbg_text_qr_code_bbg_code)

        editText = view.findViewById(R.id.input_content_et)
        val btnPaste = view.findViewById<ViewGroup>(R.id.bbg_layout_dialog_btn_paste)
        btnPaste.setOnClickListener {
            // The field is replaced only when the clipboard holds at least one item; otherwise it
            // is left as it is.
            val clipText = getClipText()
            clipText?.let { editText?.setText(clipText) }
        }
        val btnConfirm = view.findViewById<ViewGroup>(R.id.bbg_layout_dialog_btn_confirm)
        btnConfirm.setOnClickListener {
            val code = editText?.text.toString()
            // The entered text is checked the same way as clipboard text, so it must be an encoded
            // DRAVIZA payload, not the raw one.
            if (code.isNotEmpty() && checkBase64(code)) {
                try {
                    alertDialog?.dismiss()
                } catch (_: java.lang.Exception) {
                }
                // Set before goToLogin so that goToLogin clears the clipboard.
                isFromCode = true
                goToLogin()
            } else {
                ShowToast.showToast(this@QrCodeActivity, getString(R.string.bbg_text_qr_code_error_text), false)
            }
        }
        builder.setView(view)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    override fun onResume() {
        super.onResume()
        // The handler is set again and the camera restarted because onPause stops the camera.
        mScannerView?.setResultHandler(this)
        mScannerView?.startCamera()
        // Posting defers the clipboard read until after the current layout pass.
        window.decorView.post {
            if (isFromCode) return@post
            val clipText = getClipText()
            clipText?.let { text ->
                try {
                    // When the current layout has no such view, findViewById gives null and the
                    // exception ends up in the catch below.
                    val toast = findViewById<TextView>(R.id.tx_qr_toast)
                    val drawable = getDrawable(R.drawable.bbg_layout_qr_code_scan)
                    // The bounds are needed because setCompoundDrawables draws with the drawable's
                    // own bounds, which are 48 by 48 pixels here.
                    drawable?.setBounds(0, 0, 48, 48)
                    toast.setCompoundDrawables(drawable, null, null, null)
                    if (checkBase64(text)) {
                        toast.visibility = View.VISIBLE
                        toast.setOnClickListener {
                            isFromCode = true
                            goToLogin()
                        }
                    } else {
                        toast.visibility = View.GONE
                    }
                } catch (e: java.lang.Exception) {
                    LogUtil.i("clipboard data error")
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera()
    }

    override fun onDestroy() {
        mScannerView = null
        super.onDestroy()
    }

    /**
     * The scanner delivers a result and then waits; when the text does not match, checkResult
     * resumes the preview so scanning goes on.
     */
    override fun handleResult(rawResult: Result) {
        LogUtil.d("${rawResult.barcodeFormat}:${rawResult.text}")
        if (checkResult(rawResult.text)) {
            goToLogin()
        }
    }

    private fun checkBase64(inputText: String): Boolean {
        if (inputText.isEmpty()) return false
        // Strips the link prefix, then keeps only the text before the first space, so a shared
        // message with trailing words still yields the encoded token. The decoded bytes must then
        // match the same DRAVIZA pattern as a scanned code.
        val codeStr = inputText.replace(qrLinkExtra, "").substringBefore(" ")
        var isQrCode = false
        if (Base64Util.isBase64(codeStr)) {
            val decodeBytes = Base64Util.decode(codeStr)
            val decodeText = String(decodeBytes)
            // checkResult also stores the parsed fields on a match and resumes the camera preview
            // on a miss, even when the text came from the clipboard or the dialog.
            isQrCode = checkResult(decodeText)
        }
        return isQrCode
    }

    private fun checkResult(rawResult: String): Boolean {
        // Captures three fields from a payload shaped DRAVIZA_<host>_<digits>_<alnum>, such as
        // "DRAVIZA_a.example_42_XyZ9" giving host "a.example", gameId "42" and qrCodeId "XyZ9". The
        // host group allows dots and hyphens but no underscore, which keeps the last-underscore
        // splits below unambiguous.
        val regex = "DRAVIZA_([a-zA-Z0-9.-]+)_[0-9]+_[a-zA-Z0-9]+"
        // matches needs the whole string to fit the pattern, so any text before or after the
        // payload makes it fail.
        return if (rawResult.matches(Regex(regex))) {
            // For "DRAVIZA_a.example_42_XyZ9" the last underscore splits off "XyZ9".
            qrCodeId = rawResult.substringAfterLast("_")
            // "a.example_42_XyZ9" loses its last segment twice: first "a.example_42", then
            // "a.example".
            host = rawResult.substringAfter("DRAVIZA_").substringBeforeLast("_")
                .substringBeforeLast("_")
            // The part after the second underscore, "42_XyZ9", is cut at its last underscore to
            // give "42".
            gameId = rawResult.substringAfter("_").substringAfter("_").substringBeforeLast("_")
            true
        } else {
            mScannerView?.resumeCameraPreview(this@QrCodeActivity)
            false
        }
    }

    /**
     * The view changes run inside runOnUiThread so they happen on the main thread whoever calls
     * this. setContentView replaces the scan layout, which takes the scanner view off screen.
     */
    private fun goToLogin() {
        if (isFromCode) {
            clearFirstClipboard()
        }
        isGoToLogin = true
        runOnUiThread {
            setContentView(R.layout.bbg_activity_confirm_login)
            // A code for another game shows the error text and hides the second line and the close
            // button. No API call is made.
            if (gameId != PackageUtil.gameId(this@QrCodeActivity)) {
                val scanLoginText1 = getString(R.string.bbg_text_qr_code_error_text)
                findViewById<TextView>(R.id.qr_code_confirm_text1).text = scanLoginText1
                findViewById<TextView>(R.id.qr_code_confirm_text2).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close).visibility =
                    View.INVISIBLE
            } else {
                findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close).visibility =
                    View.VISIBLE
                val scanLoginText1 = getString(R.string.bbg_text_qr_code_confirm_text1, host)
                findViewById<TextView>(R.id.qr_code_confirm_text1).text = scanLoginText1
                findViewById<TextView>(R.id.qr_code_confirm_text2).visibility = View.VISIBLE
                qrCodeOperate(QRCodeStatus.QR_CODE_SCANNED)
            }
        }
    }

    /**
     * The game check is repeated here so the login and cancel calls from onClick are also skipped
     * for another game. A failure shows a toast, and every status except SCANNED finishes the
     * activity when the call completes.
     */
    private fun qrCodeOperate(qrCodeStatus: QRCodeStatus) {
        if (gameId != PackageUtil.gameId(this@QrCodeActivity)) return
        CommonApiManager.retrofit<ResponseData> {
            val call = when (qrCodeStatus) {
                QRCodeStatus.QR_CODE_SCANNED -> CommonApiManager.service.qrCodeScanned(qrCodeId)
                QRCodeStatus.QR_CODE_CANCEL -> CommonApiManager.service.qrCodeCancel(qrCodeId)
                QRCodeStatus.QR_CODE_LOGIN -> CommonApiManager.service.qrCodeLogin(qrCodeId)
            }
            setApi(call)
            onFailed { _, _ ->
                ShowToast.showToast(this@QrCodeActivity, getString(R.string.bbg_text_qr_code_error_text), false)
            }
            onComplete {
                if (qrCodeStatus != QRCodeStatus.QR_CODE_SCANNED) {
                    finish()
                }
            }
            onSuccess {
                if (qrCodeStatus == QRCodeStatus.QR_CODE_LOGIN) {
                    // An empty string fills the format argument of the success message.
                    ShowToast.showToast(this@QrCodeActivity, getString(R.string.bbg_text_dialog_confirm_login_success, ""), true)
                }
            }
        }
    }

    private fun goToScan() {
        val group = findViewById<ViewGroup>(R.id.qr_code_scan_view)
        // A new scanner is built on each call and replaces any earlier one in the field. Starting
        // the camera is left to onResume.
        mScannerView = object : ZXingScannerView(this) {}
        // 设置自动对焦
        val scanner = mScannerView
        if (scanner != null) {
            scanner.setAutoFocus(true)
        }
        // 开始扫描
        scanner?.resumeCameraPreview(this)
        val textView = TextView(this)
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM
        params.setMargins(0, 0, 0, dp2px(80))
        textView.layoutParams = params
        textView.gravity = Gravity.CENTER
        textView.text = getString(R.string.bbg_text_qr_code_scan_code)
        textView.setTextColor(Color.WHITE)
        textView.textSize = 15f
        // Clearing the container first keeps repeated calls, such as a retry after coming back
        // from settings, from stacking several scanners.
        group?.removeAllViews()
        // 添加扫码视图
        group?.addView(scanner)
        group?.addView(textView)
    }

    /**
     * The close button sends a cancel only after the confirmation screen has been reached. Confirm
     * sends login and the dialog close button sends cancel, and every branch then finishes at
     * once.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.qr_code_close_button -> {
                if (isGoToLogin) {
                    qrCodeOperate(QRCodeStatus.QR_CODE_CANCEL)
                }
                finish()
            }

            R.id.bbg_layout_dialog_btn_confirm -> {
                qrCodeOperate(QRCodeStatus.QR_CODE_LOGIN)
                finish()
            }

            R.id.bbg_layout_dialog_btn_close -> {
                qrCodeOperate(QRCodeStatus.QR_CODE_CANCEL)
                finish()
            }
        }

    }

    /**
     * Returns the first clip item as text, or null when the clipboard is empty.
     */
    fun getClipText(): String? {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboardManager.primaryClip
        if (clipData != null && clipData.itemCount > 0) {
            val item = clipData.getItemAt(0)
            return item.coerceToText(this@QrCodeActivity).toString()
        }
        return null
    }

    /**
     * Replaces the clip with empty plain text so the used code is not offered again on the next
     * resume.
     */
    private fun clearFirstClipboard() {
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = clipboardManager.primaryClip
        if (clipData != null && clipData.itemCount > 0) {
            val emptyClip = ClipData.newPlainText(null, "")
            clipboardManager.setPrimaryClip(emptyClip)
            if (clipboardManager.hasPrimaryClip()) {
                val item = clipboardManager.primaryClip!!.getItemAt(0)
                item.text
            }
        }
    }

    /**
     * Below API 23 the permission is granted at install, so scanning starts right away. The
     * explanation dialog opens by itself only the first time, as isFirstOperate reports; after
     * that it opens only when the permission button is tapped.
     */
    private fun checkAndRequestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // 未获得授权，请求权限
                val isFirstRequest = SharePrefUtil.isFirstOperate(this, "camera_permission")
                if (isFirstRequest) {
                    openPermissionDialog()
                }
                val permissionButton = findViewById<Button>(R.id.qr_code_permission_button)
                val drawable = getDrawable(R.drawable.bbg_layout_qr_code_camera)
                drawable?.setBounds(0, 0, 48, 48)
                permissionButton.setCompoundDrawables(drawable, null, null, null)
                permissionButton.setOnClickListener {
                    openPermissionDialog()
                }
            } else {
                goToScan()
            }
        } else {
            goToScan()
        }
    }

    private fun openPermissionDialog() {
        // Request code 1 is the value onRequestPermissionsResult looks for.
        AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.bbg_text_qr_code_scan_tip)
            .setPositiveButton(R.string.bbg_text_dialog_confirm_btn_confirm) { _, _ ->
                requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
            }.setNegativeButton(R.string.bbg_text_dialog_confirm_btn_close) { dialog, _ ->
                dialog?.dismiss()
            }.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, which comes from an interrupted request, is treated as a denial.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 授权已授予，可以访问相机
            goToScan()
        } else {
            // 用户拒绝了权限请求，显示对话框
            AlertDialog.Builder(this).setCancelable(false)
                .setMessage(R.string.bbg_text_qr_code_scan_denied_tip)
                .setPositiveButton(R.string.bbg_text_dialog_confirm_btn_confirm) { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
                            Manifest.permission.CAMERA
                        )
                    ) {
                        // Settings open only when the system will no longer show the permission
                        // prompt, that is, when shouldShowRequestPermissionRationale is false.
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)
                        )
                        startForResult.launch(intent)
                    }
                }.show()
        }
    }

    /**
     * The launcher is registered during construction, as registerForActivityResult requires. On
     * return from settings it runs the permission check again, which starts scanning if access was
     * granted.
     */
    val startForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { checkAndRequestCameraPermission() }

}
