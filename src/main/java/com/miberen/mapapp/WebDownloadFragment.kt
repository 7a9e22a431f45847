/*
 * Embeds a WebView that loads the page from the "url" argument and intercepts any navigation whose
 * URL contains the configured extension. An intercepted URL is kept in downloadUrl, its content
 * length is fetched on the IO dispatcher, and a confirmation MessageDialog targeting this fragment
 * is shown. A positive answer calls startDownload, either directly or, on API 28 and lower, after
 * the storage write permission is granted. startDownload builds a DownloadRequest, has
 * DownloadManager check it, and then shows either a DownloadFragment or an error dialog. When
 * "show.go_back" is set, a back menu item with id 1 is enabled after each page load according to
 * the WebView's history.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import common.CommonStrings
import app.waypoint.ui.MessageDialog
import app.util.ErrorLogger
import app.util.FragmentNavigator
import app.util.UnitFormatter
import com.miberen.mapapp.download.DownloadFragment
import com.miberen.mapapp.download.DownloadManager
import com.miberen.mapapp.download.DownloadRequest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import res.AppStrings

/**
 * Shows a web page in a [WebView]. Links containing the configured file extension ("dl.fext")
 * are not loaded but offered for download after a confirmation dialog.
 */
class WebDownloadFragment : Fragment(), MessageDialog.DialogListener {

    private var pageUrl: String? = null
    private var downloadUrl: String? = null
    private var downloadDir: File? = null
    private var downloadName: String? = null
    private var fileExtension: String? = null
    private var mimeType: String? = null
    private var showGoBack = false
    /**
     * Cached result of webView.canGoBack(), taken in onPageFinished and read by
     * onPrepareOptionsMenu.
     */
    private var canGoBack = false

    /**
     * Passed unchanged to DownloadRequest; stays empty when the argument is absent.
     */
    private var contentTypeId: String = ""

    /**
     * Assigned in onCreateView; onOptionsItemSelected relies on the view having been created.
     */
    private lateinit var webView: WebView

    // target file: the given name or the last path segment of the download url
    private fun getDownloadUri(ctx: Context): Uri {
        val dir = downloadDir ?: MapAppUtils.getCacheRootDir(ctx) // fallback
        return Uri.fromFile(File(dir, downloadName ?: downloadUrl!!.let {
            if (it.lastIndexOf("/") != -1) {
                it.substring(it.lastIndexOf("/") + 1)
            } else {
                it
            }
        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("url")) pageUrl = it.getString("url")
            // When the key is present, its value must not be null, or the non-null assertion
            // throws.
            if (it.containsKey("dl.dir")) downloadDir = File(it.getString("dl.dir")!!)
            if (it.containsKey("contentTypeId")) contentTypeId = it.getString("contentTypeId", "")
            if (it.containsKey("dl.name")) downloadName = it.getString("dl.name")
            if (it.containsKey("dl.fext")) fileExtension = it.getString("dl.fext")
            if (it.containsKey("show.go_back")) showGoBack = it.getBoolean("show.go_back")
            if (it.containsKey("mime_type")) mimeType = it.getString("mime_type")
        }

        // The options menu is only requested when the back item is wanted.
        if (showGoBack) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (showGoBack) {
            // Id 1 links this item to onOptionsItemSelected and onPrepareOptionsMenu.
            menu.add(0, 1, 0, AppStrings.back)
                .setIcon(DrawableIds.backIcon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        webView = inflater.inflate(LayoutIds.webViewLayout, container, false) as WebView

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showGoBack) {
                    // invalidateOptionsMenu leads to onPrepareOptionsMenu, which applies this
                    // value to the item.
                    canGoBack = webView.canGoBack()
                    activity?.invalidateOptionsMenu()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
                return if (fileExtension != null && urlStr.contains(fileExtension!!)) {
                    confirmDownload(urlStr)
                    true
                } else {
                    false
                }
            }
        }

        // Without a "url" argument the WebView stays blank.
        pageUrl?.also { webView.loadUrl(it) }

        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == 1) {
            webView.goBack()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        if (showGoBack) {
            menu.findItem(1)?.isEnabled = canGoBack
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked. A denial, or a different request code, does
        // nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == WRITE_REQUEST_CODE) {
                startDownload()
            }
        }
    }

    override fun onDialogPositive(actionCode: Int, returnData: Intent?) {
        // The permission is only requested on API 28 and lower; newer versions start the download
        // directly.
        if (Build.VERSION.SDK_INT <= 28 &&
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_REQUEST_CODE)
        } else {
            startDownload()
        }
    }

    override fun onDialogNegative(actionCode: Int) {
        // ignore
    }

    override fun onDialogCancelled(actionCode: Int) {
        // ignore
    }

    override fun onDialogNeutral(actionCode: Int, returnData: Intent?) {
        // ignore
    }

    private fun confirmDownload(url: String) {
        // Stored so that startDownload can read it after the dialog and permission callbacks.
        downloadUrl = url

        CoroutineScope(Dispatchers.Main).launch {
            // A failure to connect or any other exception also yields -1, so the dialog then
            // leaves out the size.
            val dlFileSize = withContext(Dispatchers.IO) {
                try {
                    val dlFileUrl = URL(url)
                    val urlConn = dlFileUrl.openConnection()
                    try {
                        urlConn.connect()
                        // URLConnection reports -1 when the length is unknown or larger than an
                        // Int.
                        urlConn.contentLength.toLong()
                    } finally {
                        (urlConn as? HttpURLConnection)?.disconnect()
                    }
                } catch (e: Exception) {
                    ErrorLogger.logException(e)
                    -1L
                }
            }

            // The context is null if the fragment was detached while the size was fetched; in that
            // case no dialog is shown.
            getContext()?.also { ctx ->
                val dlg = MessageDialog()
                val b = Bundle()
                // The message reads "<download> 'a.map' (<size>) ?" when the size is known, or
                // "<download> 'a.map' ?" when it is not.
                val sb = StringBuilder(getString(CommonStrings.download))
                    .append(" '")
                    .append(url.substring(url.lastIndexOf("/") + 1))
                if (dlFileSize != -1L) {
                    sb.append("' (").append(UnitFormatter.formatByteSize(ctx, dlFileSize)).append(")")
                } else {
                    sb.append("'")
                }
                sb.append(" ?")
                b.putString("msg", sb.toString())
                b.putString("bt.pos.txt", getString(CommonStrings.download))
                dlg.arguments = b
                // Targeting this fragment routes the dialog's buttons to the DialogListener
                // callbacks above.
                dlg.setTargetFragment(this@WebDownloadFragment, 123)
                FragmentNavigator.show(this@WebDownloadFragment, dlg)
            }
        }
    }

    /**
     * Start the download.
     */
    private fun startDownload() {
        // Nothing happens if no link was intercepted or if the fragment is detached.
        val dlUrl = downloadUrl ?: return
        val ctx = getContext() ?: return
        // When no name was given, an empty name is passed here, although the target file still
        // uses the URL's last segment.
        val rq = DownloadRequest(dlUrl, getDownloadUri(ctx), downloadName ?: "", contentTypeId)
        // The download runs without a notification and is not allowed over roaming or metered
        // networks.
        rq.setShowNotification(false)
        rq.setAllowRoaming(false)
        rq.setAllowMetered(false)
        val ret = DownloadManager[ctx].check(ctx, rq)

        if (ret.isSuccess) {
            val dlFragment = DownloadFragment()
            val args = Bundle()
            // DownloadFragment receives the same request along with the flag to finish the
            // activity when the download completes.
            args.putParcelable("arequest", rq)
            args.putBoolean("finish_act_on_dl_finish", true)
            dlFragment.arguments = args
            FragmentNavigator.show(this, dlFragment)

        } else {
            val md = MessageDialog()
            val b = Bundle()
            b.putString("title", getString(AppStrings.errorTitle))
            // A null message from the check shows as empty text.
            b.putString("msg", ret.message() ?: "")
            // The error dialog offers only the positive button.
            b.putBoolean("bt.neg.visible", false)
            md.arguments = b
            FragmentNavigator.show(this, md)
        }
    }

    companion object {

        /**
         * Matched in onRequestPermissionsResult to tell this request apart from others.
         */
        private const val WRITE_REQUEST_CODE = 345
    }
}
