/*
 * Measures the write and read speed of the folder in the "pUri" extra: a 4 MiB file is written in
 * 64 KiB blocks and synced, read back and deleted, and the two rates are shown below a
 * PathFragment for the same URI. The test runs on the IO dispatcher from a main-thread coroutine,
 * and onDestroy cancels that coroutine.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Measures how fast the folder of the extra "pUri" (the map cache) writes and reads: a test file is
 * written, read back and deleted. The folder is shown by a [PathFragment].
 */
class SDCardSpeedTestFragmentActivity : BaseActivity() {

    private lateinit var resultView: TextView
    private var testJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val uri: Uri? = intent.getParcelableExtra("pUri")

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val container = FrameLayout(this).apply { id = R.id.content }
        layout.addView(container)
        resultView = TextView(this).apply { setPadding(32, 16, 32, 16) }
        layout.addView(resultView)
        setContentView(layout)

        // Added only once; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            val frag = PathFragment().apply { arguments = Bundle().apply { putParcelable("pUri", uri) } }
            supportFragmentManager.beginTransaction().replace(R.id.content, frag).commit()
        }

        // Without a URI or a path, only the fragment is shown and no test runs.
        val dir = uri?.path?.let { File(it) } ?: return
        resultView.text = getString(R.string.speed_test_running)
        testJob = CoroutineScope(Dispatchers.Main).launch {
            // An IOException's message becomes the shown text instead of the rates.
            val result = withContext(Dispatchers.IO) {
                try {
                    measure(dir)
                } catch (e: IOException) {
                    e.localizedMessage ?: e.toString()
                }
            }
            resultView.text = result
        }
    }

    override fun onDestroy() {
        testJob?.cancel()
        super.onDestroy()
    }

    private fun measure(dir: File): String {
        // The same block also serves as the read buffer.
        val block = ByteArray(BLOCK_SIZE) { it.toByte() }
        val file = File(dir, ".speedtest.tmp")
        try {
            val writeStart = System.nanoTime()
            FileOutputStream(file).use { out ->
                repeat(BLOCKS) { out.write(block) }
                // The sync makes the write time include reaching the storage, not just the
                // system's buffers.
                out.fd.sync()
            }
            val writeNs = System.nanoTime() - writeStart

            val readStart = System.nanoTime()
            // Reads until end of file; the bytes are discarded.
            FileInputStream(file).use { input -> while (input.read(block) > 0) Unit }
            val readNs = System.nanoTime() - readStart

            return String.format(
                Locale.US, "Write: %.1f MB/s\nRead: %.1f MB/s", mbPerSecond(writeNs), mbPerSecond(readNs)
            )
        } finally {
            // The test file is removed even when writing or reading fails.
            file.delete()
        }
    }

    /**
     * MiB per second: 64 blocks of 64 KiB are 4 MiB, so 0.5 s gives 8.0; a time of 0 ns counts as
     * 1 ns so the division stays finite.
     */
    private fun mbPerSecond(ns: Long): Double =
        BLOCKS.toDouble() * BLOCK_SIZE / (1024 * 1024) / (ns.coerceAtLeast(1) / 1e9)

    private companion object {
        const val BLOCK_SIZE = 64 * 1024
        const val BLOCKS = 64
    }
}
