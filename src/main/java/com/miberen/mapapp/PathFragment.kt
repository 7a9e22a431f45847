/*
 * Shows the path of the Uri passed under "pUri" in a TextView; without that argument the text
 * stays as inflated.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

class PathFragment : Fragment() {

    private var pathUri: Uri? = null

    private var pathView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            if (it.containsKey("pUri")) pathUri = it.getParcelable("pUri")
        }

        val v = inflater.inflate(LayoutIds.pathFragment, container, false)

        val pv = v.findViewById<TextView>(ViewIds.tvPath)
        pathView = pv

        pathUri?.let {
            // Uri.getPath gives only the decoded path, so scheme, host and query are not shown.
            pv.text = it.path
        }

        return v
    }

    companion object
}
