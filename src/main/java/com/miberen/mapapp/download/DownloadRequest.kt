package com.miberen.mapapp.download

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A file to fetch from [url] into the file [uri]; [name] is shown to the user, [contentTypeId] tells the
 * app what the file is for. By default the download may use any network and shows a notification.
 */
class DownloadRequest(val url: String, val uri: Uri, val name: String, val contentTypeId: String) : Parcelable {

    var showNotification = true
        private set
    var allowRoaming = true
        private set
    var allowMetered = true
        private set

    fun setShowNotification(show: Boolean) {
        showNotification = show
    }

    fun setAllowRoaming(allow: Boolean) {
        allowRoaming = allow
    }

    fun setAllowMetered(allow: Boolean) {
        allowMetered = allow
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeParcelable(uri, flags)
        dest.writeString(name)
        dest.writeString(contentTypeId)
        dest.writeIntArray(intArrayOf(if (showNotification) 1 else 0, if (allowRoaming) 1 else 0, if (allowMetered) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadRequest> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(src: Parcel): DownloadRequest {
                val r = DownloadRequest(src.readString()!!, src.readParcelable(Uri::class.java.classLoader)!!, src.readString()!!, src.readString()!!)
                val flags = src.createIntArray()!!
                r.showNotification = flags[0] == 1
                r.allowRoaming = flags[1] == 1
                r.allowMetered = flags[2] == 1
                return r
            }

            override fun newArray(size: Int) = arrayOfNulls<DownloadRequest>(size)
        }
    }
}
