/*
 * Shows one photo whose URI comes from the launching intent, scaled to fit inside a pinch-zoom
 * view. onCreate reads the extras, opens EXIF data when the URI resolves to a file, and starts an
 * asynchronous Picasso load. When the load succeeds, the full image fades in while a second view
 * carrying the shared-element transition name fades out. The options menu opens or shares the
 * photo through PhotoUtils, and going back hides the full image again so the exit transition runs
 * on the transition view.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface
import com.miberen.mapapp.view.PinchZoomImageView as ScalableImageView
import com.miberen.mapapp.view.PinchZoomImageView
import com.squareup.picasso.Picasso
import app.waypoint.ui.MessageDialog
import res.CheckIcons
import com.squareup.picasso.Callback as LoadCallback
import app.util.ErrorLogger
import app.util.FragmentNavigator
import util.PhotoUtils
import java.io.File
import java.io.IOException

/**
 * Activity to view a photo.
 * Needs "photo_uri" to be displayed.
 * If "title" is provided it will be displayed in the app-bar.
 */
class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.OnScaleListener {

    /**
     * Full-size photo view; it is hidden when the activity finishes through
     * supportFinishAfterTransition.
     */
    private lateinit var imageView: PinchZoomImageView
    private lateinit var imageViewTransition: ImageView
    private lateinit var toolbar: Toolbar

    /**
     * Set from the photo_uri extra. While it is null, the open item stays hidden and both open and
     * share do nothing.
     */
    private var photoUri: Uri? = null
    private var thumbFile: File? = null

    /**
     * Stays null when no file is resolved for the URI or reading it throws; loadImage then passes
     * null to PhotoUtils.getRotation.
     */
    private var exifInterface: ExifInterface? = null

    private fun loadImage(uri: Uri) {
            // fit() makes Picasso wait until the view has a measured size, and centerInside scales
            // the image so it is shown whole.
            Picasso.get()
                .load(uri)
                .fit()
                .centerInside()
                .into(imageView, object : LoadCallback {
                    override fun onSuccess() {
                        val animationListener = object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                // The two views change in opposite directions. At the midpoint
                                // both are at alpha 0.5, and after 300 ms the photo is fully
                                // opaque and the transition view is transparent.
                                val alpha = animation.animatedValue as Float
                                imageView.alpha = alpha
                                imageViewTransition.alpha = 1f - alpha
                            }
                        }

                        ValueAnimator.ofFloat(0f, 1f).apply {
                            repeatCount = 0
                            interpolator = AccelerateDecelerateInterpolator()
                            duration = 300
                            addUpdateListener(animationListener)
                            start()
                        }
                    }

                    // On failure no fade runs, so the transition view keeps its current alpha.
                    override fun onError(e: Exception?) {}
                })

            // do we have a rotation to apply?
            val rotation = PhotoUtils.getRotation(exifInterface)
            // Rotation is set right after the load starts, not in onSuccess, so it applies whether
            // or not the load succeeds; a zero rotation leaves the view's rotation as it is.
            if (rotation != 0f) imageView.rotation = rotation
    }

    private fun loadFullSizeImage2(uri: Uri) {
        loadImage(uri)
        ErrorLogger.log("loadFullSizeImage()")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)

        imageView = findViewById(R.id.imageview)
        imageViewTransition = findViewById(R.id.imageview_transition)
        // The name under which the transition view takes part in a shared-element transition.
        ViewCompat.setTransitionName(imageViewTransition, "view:image")

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        intent.extras?.let { bundle ->
            if (bundle.containsKey("thumb_fpath")) {
                bundle.getString("thumb_fpath")?.let {
                    val f = File(it)
                    // The thumbnail path is kept only if the file exists.
                    if (f.exists()) {
                        thumbFile = f
                    }
                }

            }

            if (bundle.containsKey("photo_uri")) {
                val uri: Uri? = Uri.parse(bundle.getString("photo_uri"))
                uri?.let { uri ->
                    val f = PhotoUtils.getFileFromUri(this, uri)
                    // EXIF is read only when the URI maps to a file. An IOException is logged and
                    // leaves exifInterface null, but the image still loads.
                    if (f != null) {
                        try {
                            exifInterface = ExifInterface(f.absolutePath)
                        } catch (e: IOException) {
                            ErrorLogger.logError(e)
                        }
                    }

                    loadFullSizeImage2(uri)
                }
                photoUri = uri
            }


            // A title extra replaces the app-bar title; without it, the bar keeps its default.
            if (bundle.containsKey("title")) {
                supportActionBar?.title = bundle.getString("title")
            }
        }
    }


    companion object {}

    override fun onScale(deltaScale: Float) {
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 2 are the ones matched in onOptionsItemSelected and onPrepareOptionsMenu.
        menu.add(0, 1, 0, R.string.open)
            .setIcon(CheckIcons.openIcon)
            .setShowAsAction(2)
        menu.add(0, 2, 0, R.string.share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Goes through the override below, so the full image is hidden before the exit
                // transition.
                supportFinishAfterTransition()
                true
            }
            1 -> {
                photoUri?.let {
                    PhotoUtils.openPhoto(this,it)
                }
                true
            }
            2 -> {
                // Exceptions from sharing are logged, and the item still counts as handled.
                try {
                    photoUri?.let {
                        PhotoUtils.sharePhoto(this,it)
                    }
                } catch (e: Exception) {
                    ErrorLogger.logError(e)
                }
                true
            }
            3 -> {
                // Shows the EXIF text in a MessageDialog with the negative button hidden.
                // exifInterface must have been set in onCreate, because the !! throws otherwise.
                MessageDialog().apply {
                    arguments = Bundle().apply {
                        putString("title", "ExifData")
                        putString("msg", PhotoUtils.getExifText(this@ViewPhotoActivity, exifInterface!!))
                        putBoolean("bt.neg.visible", false)
                    }
                    FragmentNavigator.show(supportFragmentManager, this)
                }
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Recomputed each time the menu is prepared, so the open item shows only when onCreate
        // stored a URI.
        menu.findItem(1)?.isVisible = photoUri != null

        return true
    }

    /**
     * Hides the full size image and shows the transition image before finishing.
     */
    override fun supportFinishAfterTransition() {
        // Hiding the full image and making the transition view opaque undoes the fade from
        // loadImage, so the shared-element exit animates the transition view.
        imageView.visibility = View.GONE
        imageViewTransition.alpha = 1f
        super.supportFinishAfterTransition()
    }
}
