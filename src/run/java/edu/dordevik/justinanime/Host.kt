package edu.dordevik.justinanime

import anilist.AniListServer

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.facebook.FacebookSdk
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

import java.io.IOException
import java.io.InputStream

/**
 * What Android does for the app before it starts and Robolectric doesn't: create the content
 * providers the manifest declares. Also starts the AniList stand-in once and points the app at it.
 * This machine reaches no outside server: the work Facebook's SDK sends its servers in the
 * background (app settings, the profile) is dropped, and Glide's web loads fail at once.
 * Android starts the app in a fresh process; Robolectric keeps statics from one test to the next,
 * so FileProvider's cached roots, which lie in each test's own folder, are cleared.
 */
object Host {
    private val aniList by lazy { AniListServer() }

    fun start() {
        FacebookSdk.setExecutor {}
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        Glide.get(RuntimeEnvironment.getApplication()).registry.replace(GlideUrl::class.java, InputStream::class.java, NoNetwork)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "edu.dordevik.justinanime.FacebookInitProvider")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "edu.dordevik.justinanime.firebaseinitprovider")
        System.setProperty("anilist.url", aniList.url)
    }

    private object NoNetwork : ModelLoaderFactory<GlideUrl, InputStream>, ModelLoader<GlideUrl, InputStream> {
        override fun build(factory: MultiModelLoaderFactory) = this
        override fun teardown() {}
        override fun handles(model: GlideUrl) = true
        override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
            ModelLoader.LoadData(ObjectKey(model), object : DataFetcher<InputStream> {
                override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) =
                    callback.onLoadFailed(IOException("no network here: $model"))
                override fun cleanup() {}
                override fun cancel() {}
                override fun getDataClass() = InputStream::class.java
                override fun getDataSource() = DataSource.REMOTE
            })
    }
}
