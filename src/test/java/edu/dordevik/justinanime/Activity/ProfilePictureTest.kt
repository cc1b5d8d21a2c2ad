/*
 * Checks that a profile picture taken with the camera or picked from the gallery through the
 * drawer menu ends up as a file whose URI is stored in the user's entry under Users. setUp creates
 * an account and a Users entry with an empty picture source, then builds the main screen. Each
 * test selects a menu item with select, plays the part of the other app, hands the result back to
 * the activity and reads the saved bytes with savedPicture. The camera test also checks the order
 * of permission requests and what happens when one is refused.
 */
package edu.dordevik.justinanime.Activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView

import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import edu.dordevik.justinanime.Model.Users
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.entries
import edu.dordevik.justinanime.freshStart
import edu.dordevik.justinanime.waitFor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfilePictureTest {
    /**
     * Compared byte for byte with the saved file, so any content serves.
     */
    private val picture = byteArrayOf(1, 2, 3, 4)
    /**
     * Kept so the camera test can recreate the activity and then take the new instance from it.
     */
    private lateinit var controller: ActivityController<MainContainerActivity>
    private lateinit var activity: MainContainerActivity

    @Before
    fun setUp() {
        freshStart()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("pic@example.com", "secret1")
        // The entry starts with an empty picture source, which savedPicture treats as not saved
        // yet.
        FirebaseDatabase.getInstance().getReference("Users/u1").setValue(Users("u1", "pic@example.com", "Pic", "", ""))
        controller = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        activity = controller.get()
    }

    private fun select(item: Int) =
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))

    /**
     * Grants on the application's shadow, so the permission checks the activity makes afterwards
     * pass.
     */
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** The picture's URL in the user's entry, once the upload has saved it there. */
    private fun savedPicture(): File {
        var url = ""
        // The last value read is kept in url, so the loop both waits and hands the value out;
        // single() also fails if a second Users entry appears.
        waitFor {
            url = entries("Users", Users::class.java).single().imgSource
            url.isNotEmpty()
        }
        // The stored value is parsed as a URI and its path is opened as a local file.
        return File(Uri.parse(url).path!!)
    }

    @Test
    fun aPictureFromTheCameraIsUploadedAndSavedInTheUsersEntry() {
        // Both permissions are granted beforehand, so selecting the item starts the camera at
        // once, with no request.
        grant(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        select(R.id.take_img_camera)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI has to come from the app's file provider.
        assertEquals("edu.dordevik.justinanime.fileprovider", output.authority)
        // the camera's part: it writes the picture into the file behind that URI
        val taken = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        // Exactly one file is in the pictures folder before the camera returns, and its name is
        // the last segment of the URI the camera was given.
        assertEquals(taken.name, output.lastPathSegment)
        taken.writeBytes(picture)
        // the system recreates the screen while the camera app is open
        controller.recreate()
        activity = controller.get()
        // Request code 200 with null data: the recreated activity has to find the picture from the
        // file alone, not from the result.
        shadowOf(activity).callOnActivityResult(200, Activity.RESULT_OK, null)

        assertArrayEquals(picture, savedPicture().readBytes())
        // The drawer header's image view gets a drawable once the uploaded picture is shown.
        waitFor { activity.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<ImageView>(R.id.imageView).drawable != null }
    }

    @Test
    fun aPictureFromTheGalleryIsUploadedAndSavedInTheUsersEntry() {
        select(R.id.take_img_gallery)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals("image/*", started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // the gallery's part: the picked picture comes back as the result's data
        val picked = File(activity.cacheDir, "picked.png").apply { writeBytes(picture) }
        // receiveResult sends the result back against the intent that was started, so the request
        // code need not be given here.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))

        assertArrayEquals(picture, savedPicture().readBytes())
    }

    @Test
    fun theCameraAsksForEachPermissionInTurnAndSaysWhenOneIsDeniedForGood() {
        select(R.id.take_img_camera)
        // With no permissions granted, only CAMERA is asked for first.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Code 300 answers the camera request; a denial there brings the settings toast and no
        // capture.
        activity.onRequestPermissionsResult(300, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("You have forcefully denied some of the required permissions for this action. Please open settings, go to permissions and allow them.", ShadowToast.getTextOfLatestToast())
        assertFalse(startedActions().contains(MediaStore.ACTION_IMAGE_CAPTURE))

        grant(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(300, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once camera is granted, storage is asked for in a request of its own, answered here with
        // code 400.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(400, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Granted", ShadowToast.getTextOfLatestToast())
        // The earlier startedActions call emptied the queue, so last() is the capture started
        // after the final grant.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, startedActions().last())
    }

    /**
     * Each call takes the next started intent off the shadow's queue, and the sequence ends at the
     * first null, so calling it empties the queue.
     */
    private fun startedActions() = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent?.action }.toList()
}
