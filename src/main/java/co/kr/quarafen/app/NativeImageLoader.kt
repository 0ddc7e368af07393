/*
 * Loads HTTPS images from one fixed host into image views, using an in-memory LRU cache and one
 * shared download per URL. Load runs on the main thread, and each result is posted back to the
 * main thread, so the cache and the waiting map are only changed there. A view that has been
 * re-tagged with another URL in the meantime is skipped.
 */
package co.kr.quarafen.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object NativeImageLoader {
    /**
     * Three daemon threads cap parallel downloads and do not keep the process alive.
     */
    private val main = Handler(Looper.getMainLooper()); private val workers: ExecutorService = Executors.newFixedThreadPool(3) { runnable -> Thread(runnable, "image-loader").apply { isDaemon = true } }
    /**
     * Entries are weighed by bitmap bytes against a 32 MiB budget.
     */
    private val cache = object: LruCache<String, Bitmap>(32 * 1024 * 1024) { override fun sizeOf(key: String, value: Bitmap) = value.byteCount }; private val waiting = LinkedHashMap<String, MutableList<WeakReference<ImageView>>>()
    /**
     * The tag is set before any early return, so a rejected or newer request stops an older
     * download from drawing into this view.
     */
    fun load(raw: String, target: ImageView) { check(Looper.myLooper() == Looper.getMainLooper()); target.tag = raw; val url = runCatching { URL(raw) }.getOrNull() ?: return; if(url.protocol != "https" || url.host != "store.example") return
        // A second request for a URL already downloading only adds its view to the waiting list.
        cache.get(raw)?.let { target.setImageBitmap(it); return }; val pending = waiting[raw]; if(pending != null) { pending += WeakReference(target); return }; waiting[raw] = mutableListOf(WeakReference(target))
        // Any failure becomes a null bitmap, which is not cached, so a later load retries.
        workers.execute { val bitmap = runCatching { val connection = url.openConnection() as HttpURLConnection
            // An unknown length (-1) passes the header check, so the require inside the read loop
            // is the actual 16 MiB limit, and its exception becomes null.
            try { connection.connectTimeout=15_000; connection.readTimeout=20_000; connection.instanceFollowRedirects=false; if(connection.responseCode != HttpURLConnection.HTTP_OK || connection.contentLengthLong > 16 * 1024 * 1024) return@runCatching null; val bytes = connection.inputStream.use { input -> ByteArrayOutputStream().also { output -> val buffer=ByteArray(8192); var read=0; while(input.read(buffer).also { read = it } >= 0) { require(output.size() + read <= 16 * 1024 * 1024); output.write(buffer, 0, read) } }.toByteArray() }
                // The first decode reads only the dimensions; the second decodes with a sample
                // size derived from them and 960.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds); val options = BitmapFactory.Options().apply { inSampleSize = ImageSizing.sampleSize(bounds.outWidth, bounds.outHeight, 960) }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            } finally { connection.disconnect() } }.getOrNull(); main.post { bitmap?.let { cache.put(raw, it) }; waiting.remove(raw)?.forEach { ref -> ref.get()?.let { view -> if(view.tag == raw && bitmap != null) view.setImageBitmap(bitmap) } } } }
    }
}
