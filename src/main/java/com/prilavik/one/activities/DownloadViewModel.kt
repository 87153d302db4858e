/*
 * Runs downloads started from a web view through the system DownloadManager and exposes their
 * state as LiveData for a screen to observe. The download listener saves the request so it can be
 * retried, queues it into the app's external downloads folder and publishes the id, MIME type and
 * FileProvider uri. It then starts a coroutine that polls the download until it ends, posting
 * progress, pause state and failure. Polling does not mark success, so only checkStatus sets
 * succeeded. The mediators combine succeeded, mimeType and fileUri into imageUri for image types
 * or viewIntent for other types, and each fires only once all three are set.
 */
package com.prilavik.one.activities

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil
import androidx.core.content.FileProvider
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.prilavik.one.PrilavikOne
import com.prilavik.one.auth.startup.SecurityToken
import com.prilavik.one.util.UiUtils
import java.io.File
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.isActive
import kotlinx.coroutines.experimental.launch

class DownloadViewModel : ViewModel() {
    val downloadId = MutableLiveData<Long>()
    val fileName = MutableLiveData<String>()
    val progress = MutableLiveData<Int>()

    /** True while polling shows [DownloadManager.STATUS_PAUSED]. */
    val paused = MutableLiveData<Boolean>()

    /** Set when a download starts; also follows [failed] and [succeeded]. */
    val downloadStatus: MediatorLiveData<Boolean> = MediatorLiveData()

    val failed = MutableLiveData<Boolean>()
    val loading = MutableLiveData<Boolean>()
    private val succeeded = MutableLiveData<Boolean>()

    private val mimeType = MutableLiveData<String>()
    private val fileUri = MutableLiveData<Uri>()

    /** View intent for a finished download that is not an image. */
    val viewIntent: MediatorLiveData<Intent> = MediatorLiveData()

    /** Uri of a finished image download. */
    val imageUri: MediatorLiveData<String> = MediatorLiveData()

    init {
        // Whichever of failed or succeeded changed last decides downloadStatus, so resetting
        // failed to false on retry also turns downloadStatus false until the listener sets it true
        // again.
        downloadStatus.addSource(failed) { downloadStatus.value = failed.value == true }
        downloadStatus.addSource(succeeded) { downloadStatus.value = succeeded.value == true }

        // Every source change reruns the same check, so the order in which the three values arrive
        // does not matter.
        imageUri.addSource(succeeded) { publishImage() }
        imageUri.addSource(mimeType) { publishImage() }
        imageUri.addSource(fileUri) { publishImage() }

        viewIntent.addSource(succeeded) { publishViewIntent() }
        viewIntent.addSource(mimeType) { publishViewIntent() }
        viewIntent.addSource(fileUri) { publishViewIntent() }
    }

    override fun onCleared() {
        super.onCleared()
        job?.cancel()
        // downloadStatus is true after a download is queued and after failed or succeeded becomes
        // true, so a download is removed from DownloadManager in all of those cases.
        if (downloadStatus.value == true) {
            downloadId.value?.let { manager.remove(it) }
        }
    }

    /**
     * Reads the status once, and any status other than successful, including running or paused, is
     * reported as a failure.
     */
    fun checkStatus(id: Long) {
        val query = DownloadManager.Query().setFilterById(id)
        manager.query(query).use {
            it.moveToFirst()
            val index = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
            when (it.getInt(index)) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    succeeded.value = true
                }
                else -> {
                    failed.value = true
                }
            }
        }
    }

    /** Arguments of the last started download, kept so it can be retried. */
    private var pendingDownload: Triple<String, String, String>? = null

    /**
     * Restarts the most recent download after a failure. No-op if there is nothing to retry.
     */
    fun retryPendingDownload() {
        // Clearing failed first lets observers see the failure reset before the new download
        // starts.
        val pending = pendingDownload ?: return
        failed.value = false
        val (url, disposition, type) = pending
        // The empty user agent and zero length are ignored by the listener, which reads only url,
        // disposition and MIME type.
        downloadListener.onDownloadStart(url, "", disposition, type, 0)
    }

    fun dismissLoading() {
        loading.value = false
    }

    private var job: Job? = null
    private val manager: DownloadManager by lazy {
        PrilavikOne.instance.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    val closeRequested = MutableLiveData<Boolean>()

    /** True while a page is being opened (the page progress bar shows). */
    val openRequested = MutableLiveData<Boolean>()

    /**
     * Writes LiveData with value, so it has to be invoked on the main thread.
     */
    val downloadListener = DownloadListener { url, _, contentDisposition, mimetype, _ ->
        pendingDownload = Triple(url, contentDisposition, mimetype)
        val context = PrilavikOne.instance
        val filename = localFileName(URLUtil.guessFileName(url, contentDisposition, mimetype))
        fileName.value = filename
        val downloadUri = Uri.parse(url)
        val request = DownloadManager.Request(downloadUri)
        // Attach the mobile headers only for in-tenant downloads so the bearer token is never sent
        // to third-party hosts.
        if (PrilavikOne.serverHost.equals(downloadUri.host, ignoreCase = true)) {
            request.addRequestHeader("Authorization", "Bearer ${SecurityToken.getToken()}")
            request.addRequestHeader(
                "X-Prilavik-MobileClient-Version",
                PrilavikOne.versionName
            )
            request.addRequestHeader("Accept-Language", UiUtils.getLocaleTag())
        }
        // The file goes into the app-specific external downloads folder under the sanitized name,
        // with no system notification and no entry in the Downloads UI.
        request.setDestinationInExternalFilesDir(
            context,
            Environment.DIRECTORY_DOWNLOADS,
            filename
        )
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
            .setVisibleInDownloadsUi(false)
        val id = manager.enqueue(request)
        downloadId.value = id
        mimeType.value = mimetype
        // This points at the same folder and file name as the request's destination, and the
        // authority has to match a provider declared as the package name plus ".provider".
        fileUri.value = FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename)
        )
        downloadStatus.value = true
        pollProgress(id)
    }

    private fun pollProgress(id: Long) {
        // The body runs off the main thread, which is why it updates LiveData with postValue.
        job = launch {
            while (isActive) {
                val query = DownloadManager.Query().setFilterById(id)
                val keepPolling = manager.query(query).use {
                    // A download removed meanwhile (see onCleared) has no row left to read.
                    if (!it.moveToFirst()) return@use false
                    when (it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_SUCCESSFUL -> false
                        DownloadManager.STATUS_FAILED -> {
                            failed.postValue(true)
                            false
                        }
                        DownloadManager.STATUS_PAUSED -> {
                            // Posts only when the state changes, so a paused download does not
                            // post again on every pass.
                            if (paused.value != true) paused.postValue(true)
                            true
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            if (paused.value == true) paused.postValue(false)
                            true
                        }
                        else -> true
                    }.also { keep ->
                        if (keep) {
                            val bytesSoFarIndex =
                                it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val bytesSoFar = it.getInt(bytesSoFarIndex)
                            val totalSizeIndex =
                                it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val totalSize = it.getInt(totalSizeIndex)
                            progress.postValue((bytesSoFar.toDouble() / totalSize * 100).toInt())
                        }
                    }
                }
                // Returning from launch ends the coroutine. This happens on success, on failure
                // and when the download row is gone.
                if (!keepPolling) return@launch
            }
        }
    }

    /**
     * Decodes percent escapes unless decoding would create a path separator. For example,
     * "a%20b.pdf" becomes "a b.pdf", but "x%2Fy" keeps its escaped form.
     */
    private fun localFileName(guessed: String): String {
        val decoded = Uri.decode(guessed)
        val candidate = if (decoded.contains('/') || decoded.contains('\\')) guessed else decoded
        // Any separators left over become underscores, so the name cannot leave the downloads
        // folder.
        val name = candidate.replace('/', '_').replace('\\', '_')
        // "." becomes "_" and ".." becomes "__", so the name never refers to the current or parent
        // folder.
        return if (name == "." || name == "..") name.replace('.', '_') else name
    }

    private fun publishImage() {
        val uri = fileUri.value
        val mime = mimeType.value
        // A null MIME type fails this check, so nothing is published until the type is known and
        // starts with "image/".
        if (succeeded.value == true && uri != null && mime?.startsWith("image/") == true) {
            imageUri.value = uri.toString()
        }
    }

    private fun publishViewIntent() {
        val uri = fileUri.value
        val mime = mimeType.value
        if (succeeded.value == true && uri != null && mime != null && !mime.startsWith("image/")) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mime)
            // The read grant lets the receiving viewer open the FileProvider uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            viewIntent.value = intent
        }
    }
}
