package com.veldaren.rocketl.customcontent.sms.chat

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.io.File

/** A GIF found by the GIF search. */
class CustomGIF(val title: String?, val url: String?)

/** The grid of the phone's photos; a tap selects or deselects one. */
class ChatGalleryAdapter(private val context: Context, private val images: MutableList<String>) :
    RecyclerView.Adapter<ChatGalleryAdapter.Holder>() {
    interface GalleryClickListener {
        fun onImageClicked(uri: String)
        fun onImageDeselected(fileName: String)
    }

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    val imageSelections = mutableSetOf<String>()
    private var listener: GalleryClickListener? = null

    fun setGalleryListener(listener: GalleryClickListener) {
        this.listener = listener
    }

    /** Clears the selection of the image whose file name is [fileName]. */
    fun deselectGalleryView(fileName: String) {
        if (imageSelections.removeAll { File(it).name == File(fileName).name }) notifyDataSetChanged()
    }

    override fun getItemId(position: Int) = images[position].hashCode().toLong()

    override fun getItemCount() = images.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ImageView(context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val uri = images[position]
        Glide.with(context).load(uri).centerCrop().into(holder.image)
        holder.image.alpha = if (uri in imageSelections) 0.5f else 1f
        holder.image.setOnClickListener {
            if (imageSelections.remove(uri)) listener?.onImageDeselected(uri)
            else imageSelections.add(uri).also { listener?.onImageClicked(uri) }
            notifyItemChanged(holder.bindingAdapterPosition)
        }
    }
}

/** The grid of found GIFs; a tap picks one. */
class CustomGIFAdapter(private val context: Context, private val gifs: MutableList<CustomGIF>) :
    RecyclerView.Adapter<CustomGIFAdapter.Holder>() {
    interface GifClickListener {
        fun onGifClicked(gif: CustomGIF)
    }

    class Holder(val image: ImageView) : RecyclerView.ViewHolder(image)

    private var listener: GifClickListener? = null

    fun setGifListener(listener: GifClickListener) {
        this.listener = listener
    }

    fun setGifItems(items: List<CustomGIF>) {
        gifs.clear()
        gifs.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = gifs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ImageView(context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val gif = gifs[position]
        Glide.with(context).load(gif.url).into(holder.image)
        holder.image.setOnClickListener { listener?.onGifClicked(gif) }
    }
}
