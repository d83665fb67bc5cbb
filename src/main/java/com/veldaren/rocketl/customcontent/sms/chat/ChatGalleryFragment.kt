/*
 * Shows the device's images as a three-column grid of content URIs and reports taps to the hosting
 * activity. onAttach casts the context to ChatGalleryFragmentListener. onCreateView wires the
 * toolbar buttons and hands the shared imagePaths list to the adapter. onViewCreated then fills
 * that same list from MediaStore, or asks for read permission first. Adapter clicks reach the host
 * through callback, and onAttachmentRemoved lets the host clear a selection in the grid.
 */
package com.veldaren.rocketl.customcontent.sms.chat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.myhomescreen.messenger.home.emoji.lite.R
import com.veldaren.rocketl.customcontent.sms.model.MmsAttachment
import com.veldaren.rocketl.util.Utils

import java.io.File

import timber.log.Timber

class ChatGalleryFragment : Fragment(), OnAttachmentListener {

    /**
     * Assigned in onAttach; every click handler dereferences it with !!, so they rely on the
     * fragment still being attached when a tap arrives.
     */
    var callback: ChatGalleryFragmentListener? = null
        private set
    lateinit var galleryRecycler: RecyclerView
    lateinit var galleryAdapter: ChatGalleryAdapter
    /**
     * The adapter receives this exact list in onCreateView, and getGallery clears and refills it
     * in place; assigning a new list here would leave the adapter showing the old one.
     */
    private val imagePaths: MutableList<String> = mutableListOf()
    var isImageLoading = false
        private set
    lateinit var galleryToolbarTitle: TextView
    lateinit var galleryBackButton: ImageButton
    lateinit var systemGallery: ImageButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView")
        val root = inflater.inflate(R.layout.fragment_chat_gallery, container, false)
        root.findViewById<ProgressBar>(R.id.progress_bar)
        galleryRecycler = root.findViewById(R.id.gallery_rv)
        galleryToolbarTitle = root.findViewById(R.id.gallery_toolbar_title)
        galleryBackButton = root.findViewById(R.id.toolbar_back)
        galleryBackButton.setOnClickListener {
            callback!!.onGalleryBackPress()
        }

        systemGallery = root.findViewById(R.id.toolbar_system_gallery)
        systemGallery.setOnClickListener {
            Utils.trackEvent("attachments_item_view_opened", ChatAttachmentsOrigin.SYSTEM_GALLERY.location)
            callback!!.pickImageFromGallery()
        }

        galleryAdapter = ChatGalleryAdapter(root.context, imagePaths)
        // RecyclerView requires the adapter's getItemId to return a stable, unique id per item
        // once this flag is set, so views keep their match across notifyDataSetChanged.
        galleryAdapter.setHasStableIds(true)


        // Spacing is laid out for three columns, matching the span count the GridLayoutManager
        // gets on the next line; both must change together.
        galleryRecycler.addItemDecoration(GridSpacingItemDecoration(3,15, false))
        galleryRecycler.layoutManager = GridLayoutManager(context, 3)
        galleryRecycler.adapter = galleryAdapter

        galleryAdapter.setGalleryListener(object: ChatGalleryAdapter.GalleryClickListener {
            override fun onImageClicked(uri: String) {
                // A tap is forwarded only while isImageLoading is false; the host gets the item's
                // content URI string and the GALLERY origin.
                if(isImageLoading == false) {
                    callback!!.notifyGalleryItemClicked(uri, ChatAttachmentsOrigin.GALLERY.location)
                }
            }

            override fun onImageDeselected(fileName: String) {
                callback!!.notifyGalleryItemDeselected(fileName)
            }
        })

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        // Running the query here, after onCreateView, means galleryAdapter is already built when
        // getGallery calls notifyDataSetChanged.
        getGallery(view)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Timber.d("onAttach")
        try {
            // The host must implement ChatGalleryFragmentListener; otherwise attaching fails with
            // a ClassCastException that names the context.
            callback = context as ChatGalleryFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement FragmentListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        Timber.d("onDetach")
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult")
        READ_REQUEST_CODE = requestCode
    }

    override fun onAttachmentSelected(fileName: String, fileType: String?, file: File, addSource: String) {
        if(fileType != null) {
            file.length()
        }
    }

    override fun onAttachmentRemoved(mmsAttachment: MmsAttachment) {
        // Keeps the grid in step when an attachment is removed elsewhere, matching the item by
        // file name.
        galleryAdapter.deselectGalleryView(mmsAttachment.fileName)
    }

    private fun getGallery(view: View) {
        Timber.d("getGallery")

        // When permission is missing, the request is made only if no rationale is due. Nothing in
        // this method reloads the grid after a grant.
        if (ContextCompat.checkSelfPermission(view.context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(requireActivity(), arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE),
                    ChatGalleryFragment.READ_REQUEST_CODE
                )
            }
        } else {
            // Any exception here is printed and swallowed, so the grid keeps whatever paths were
            // already added. A view created again lists the images anew, not after the old ones.
            try {
                imagePaths.clear()
                val projection = arrayOf(MediaStore.Images.Media._ID)
                // The loop below adds every row the cursor returns and applies no count limit of
                // its own.
                val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("limit", "500")
                    .build()

                // Rows come newest id first because of the _ID DESC sort. With no activity the
                // query is skipped, so the list stays cleared.
                val cursor = activity?.contentResolver?.query(uri, projection, null, null, MediaStore.Images.Media._ID + " DESC")
                if (cursor != null) {
                    if (cursor.count > 0) {
                        var url: Uri
                        val id_column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                        while (cursor.moveToNext()) {
                            val img_id = cursor.getLong(id_column)
                            url = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + img_id)
                            imagePaths.add(url.toString())
                        }
                        // The adapter is told once, after all rows are in, rather than once per
                        // row.
                        galleryAdapter.notifyDataSetChanged()
                    }
                    cursor.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The host activity implements this, as checked in onAttach. It handles the back button, the
     * system picker, and selections tagged with an origin. Deselections arrive by file name.
     */
    interface ChatGalleryFragmentListener {
        fun onGalleryBackPress()
        fun pickImageFromGallery()
        fun notifyGalleryItemClicked(uri: String, origin: String)
        fun notifyGalleryItemDeselected(fileName: String)
    }

    fun setupGalleryToolbar(toolbarName: String) {
        galleryToolbarTitle.setText(getString(R.string.photo_gallery))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        // Reused as the permission request code; updated from onActivityResult
        private var READ_REQUEST_CODE = 0
    }
}
