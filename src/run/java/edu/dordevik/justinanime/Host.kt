package edu.dordevik.justinanime

import anilist.AniListServer

import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider

import org.robolectric.Robolectric

/**
 * What Android does for the app before it starts and Robolectric doesn't: create the content
 * providers the manifest declares. Also starts the AniList stand-in once and points the app at it.
 */
object Host {
    private val aniList by lazy { AniListServer() }

    fun start() {
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "edu.dordevik.justinanime.FacebookInitProvider")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "edu.dordevik.justinanime.firebaseinitprovider")
        System.setProperty("anilist.url", aniList.url)
    }
}
