/*
 * Runs one split-install request through the app's SplitInstallManager and republishes its session
 * state as LiveData for the download dialog. The instance registers itself as a state listener on
 * creation and unregisters in onCleared. startInstall stores the module name, and the session id
 * once the install task succeeds. onStateUpdate accepts only updates for that id. It turns
 * downloaded bytes into a progress fraction, runs the app's post-install hook and flags
 * completion, or publishes an error text.
 */
package modules

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.util.ExceptionMessages as ErrorFormatter
import com.miberen.mapapp.MapAppSpecifics
import com.miberen.mapapp.MapAppSpecificsProvider
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallSessionState
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus

/**
 * View model for a [ModuleDownloadDialog]
 */
class ModuleInstallViewModel(app: Application) : AndroidViewModel(app), SplitInstallStateUpdatedListener {

    private val appServices: MapAppSpecifics

    private var moduleName: String? = null

    private val installManager: SplitInstallManager

    /**
     * Holds -1 until the install task's success callback stores the real id, and updates for any
     * other session id are ignored.
     */
    private var sessionId = -1

    val titleLiveData: MutableLiveData<String> = MutableLiveData()

    val progressLiveData: MutableLiveData<Float> = MutableLiveData()

    val errorLiveData: MutableLiveData<String> = MutableLiveData()

    val completeLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Bytes downloaded so far, read by the dialog whenever a new progress value arrives.
     */
    var progressBytes: Long = 0
        private set

    init {
        appServices = MapAppSpecificsProvider.getInstance(getApplication<Application>().applicationContext)

        installManager = appServices.splitInstallManager

        sessionId = -1

        installManager.registerListener(this)
    }

    /**
     * Start the installation of the given dynamic module
     *
     * @param moduleName the module namme
     */
    fun startInstall(moduleName: String, title: String?) {
        // Only the first call on a view model starts a request; later calls return here without
        // publishing anything.
        if (this.moduleName != null) return
        this.moduleName = moduleName
        titleLiveData.value = title

        val request = SplitInstallRequest.newBuilder().addModule(moduleName).build()
        val task = installManager.startInstall(request)
        task.addOnSuccessListener { sessionId = it }
        task.addOnFailureListener { reportError(it) }
    }

    /**
     * Publishes the message of the given [e] as error
     */
    private fun reportError(e: Exception) {
        val msg = ErrorFormatter.getErrorMessage(e)
        errorLiveData.value = msg
    }

    override fun onStateUpdate(siss: SplitInstallSessionState) {
        val sid = siss.sessionId()
        if (sid != sessionId) return

        // Only the downloading, installed, failed and canceled states change the published values.
        when (siss.status()) {
            SplitInstallSessionStatus.DOWNLOADING -> {
                progressBytes = siss.bytesDownloaded()
                // Fraction of the download done, e.g. 3,000,000 of 12,000,000 bytes gives 0.25.
                progressLiveData.value = siss.bytesDownloaded().toFloat() / siss.totalBytesToDownload()
            }

            SplitInstallSessionStatus.INSTALLED -> {

                progressBytes = siss.totalBytesToDownload()
                progressLiveData.value = 1f

                // call the post-install hook
                appServices.getOnModuleInstalled()?.invoke(moduleName ?: "")

                // Set only after the hook returns, so the dialog's installed message and dismissal
                // come after the hook has run.
                completeLiveData.value = true
            }

            SplitInstallSessionStatus.FAILED -> {
                errorLiveData.value = "Module install failed (error code ${siss.errorCode()})"
            }

            SplitInstallSessionStatus.CANCELED -> {
                errorLiveData.value = "Module install canceled"
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Undoes the registration made in init, so the manager stops calling this discarded view
        // model.
        installManager.unregisterListener(this)
    }
}
