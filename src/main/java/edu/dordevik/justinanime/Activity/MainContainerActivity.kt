/*
 * The main screen after sign-in: a five-page ViewPager kept in step with a bottom navigation bar,
 * a toolbar and bottom bar coloured from a stored day or night flag, and a drawer whose header
 * shows and edits the signed-in user's name and picture. On create it attaches a lasting listener
 * on the Firebase Users node that fills the header from the entry whose email matches the current
 * account, or writes a new entry. Changing the picture starts from drawer items: the camera path
 * checks the camera permission and then the storage permission before launching capture into a new
 * file, and the gallery path opens a picker. onActivityResult uploads the image to Firebase
 * Storage under the user's uid, shows the download URL in the header and writes it to the matching
 * Users entry.
 */
package edu.dordevik.justinanime.Activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import edu.dordevik.justinanime.Adapter.ViewPagerAdapter
import edu.dordevik.justinanime.Fragment.DiscoverFragment
import edu.dordevik.justinanime.Fragment.FavoriteFragment
import edu.dordevik.justinanime.Fragment.HomeFragment
import edu.dordevik.justinanime.Fragment.NotificationFragment
import edu.dordevik.justinanime.Fragment.SettingFragment
import edu.dordevik.justinanime.Model.Users
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.utility.NotificationUtils

import java.io.File
import java.io.FileInputStream
import java.util.Calendar

/**
 * Implements the drawer's item listener, so onNavigationItemSelected below handles drawer taps,
 * while the bottom bar uses the separate listener object declared further down.
 */
class MainContainerActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    lateinit var drawerContainer: RelativeLayout
    lateinit var sharedPreferences: SharedPreferences;
    lateinit var toolbar: Toolbar
    /**
     * The five pages are added to the pager in onCreate in the order home, discover, favorite,
     * notification, setting, and that order fixes the indices 0 to 4 used by both the bottom-bar
     * listener and onPageSelected.
     */
    var discoverFragment = DiscoverFragment()
    var homeFragment = HomeFragment()
    var notificationFragment = NotificationFragment()
    var settingFragment = SettingFragment()
    var favoriteFragment = FavoriteFragment()

    /**
     * The first two codes come back in onActivityResult, and the last two come back in
     * onRequestPermissionsResult.
     */
    private val GALLERY_REQUEST_CODE = 100
    private val CAMERA_REQUEST_CODE  = 200
    private val REQUEST_CAMERA_CODE  = 300
    private val REQUEST_WRITE_ES_CODE  = 400

    /**
     * Maps each bottom-bar item to a pager index: tapping favorites, for example, sets currentItem
     * to 2. Returning true lets the bar mark the item as selected, and returning false for any
     * other id leaves the selection unchanged. The page change then reaches onPageSelected, which
     * checks the same item again.
     */
    private val onNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    findViewById<ViewPager>(R.id.view_pager).currentItem = 0
                    return true
                }
                R.id.navigation_discover -> {
                    findViewById<ViewPager>(R.id.view_pager).currentItem = 1
                    return true
                }
                R.id.navigation_favorites -> {
                    findViewById<ViewPager>(R.id.view_pager).currentItem = 2
                    return true
                }
                R.id.navigation_notifications -> {
                    findViewById<ViewPager>(R.id.view_pager).currentItem = 3
                    return true
                }
                R.id.navigation_settings -> {
                    findViewById<ViewPager>(R.id.view_pager).currentItem = 4
                    return true
                }
            }
            return false
        }

    }

    /**
     * imageFilePath is set by createImageFile and read back when the camera result arrives;
     * usersListener is kept only so onDestroy can detach it.
     */
    private lateinit var selectedImage: Uri
    private lateinit var imageFilePath: String
    private lateinit var usersListener: ValueEventListener

    /**
     * Starts as the "image_upload" reference, but onActivityResult replaces it with a reference
     * named by the user's uid before every upload.
     */
    private lateinit var storageReference: StorageReference
    /**
     * Holds the bottom-bar item checked last so onPageSelected can uncheck it when the page
     * changes.
     */
    lateinit var prevMenuItem: MenuItem
    lateinit var img_profile: ImageView

    // The camera's file path outlives the screen, which the system may recreate while the camera
    // app is open.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::imageFilePath.isInitialized) outState.putString("imageFilePath", imageFilePath)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_container)
        // Restoring the saved path lets a camera result delivered to a recreated activity still
        // find the captured file.
        savedInstanceState?.getString("imageFilePath")?.let { imageFilePath = it }

        storageReference = FirebaseStorage.getInstance().getReference("image_upload")
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        val bottomNav = findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        bottomNav.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        // Starts at the first item, which matches the pager's starting page 0.
        prevMenuItem = bottomNav.menu.getItem(0);

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationView>(R.id.nav_view)

        drawerContainer = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<RelativeLayout>(R.id.drawer_container)
        sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // A missing "DayTheme" key defaults to true, so the day colours are used until the flag is
        // stored as false.
        if(sharedPreferences.getBoolean("DayTheme", true)){
            setTheme(R.style.AppDayTheme)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorDayPrimary))
            toolbar.setTitleTextColor(resources.getColor(R.color.colorDayText))
            findViewById<BottomNavigationView>(R.id.bottom_nav_view).itemBackground = resources.getDrawable(R.drawable.bottom_nav_background_day, theme)
            findViewById<BottomNavigationView>(R.id.bottom_nav_view).background = resources.getDrawable(R.drawable.bottom_nav_background_day, theme)

        } else{
            setTheme(R.style.AppNightTheme)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorNightPrimaryDark))
            toolbar.setTitleTextColor(resources.getColor(R.color.colorNightText))
            findViewById<BottomNavigationView>(R.id.bottom_nav_view).itemBackground = resources.getDrawable(R.drawable.bottom_nav_background_night, theme)
            findViewById<BottomNavigationView>(R.id.bottom_nav_view).background = resources.getDrawable(R.drawable.bottom_nav_background_night, theme)

        }
        // The toggle puts the drawer button in the toolbar. It must be registered as a drawer
        // listener and synced, as below, so the icon follows the drawer's open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)

        val viewPagerAdapter =  ViewPagerAdapter(supportFragmentManager)
        viewPagerAdapter.addFragment(homeFragment)
        viewPagerAdapter.addFragment(discoverFragment)
        viewPagerAdapter.addFragment(favoriteFragment)
        viewPagerAdapter.addFragment(notificationFragment)
        viewPagerAdapter.addFragment(settingFragment)
        findViewById<ViewPager>(R.id.view_pager).adapter = viewPagerAdapter
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Runs when a page settles, whether from a swipe or from the bottom bar setting
            // currentItem. Swiping from page 0 to page 3, for example, unchecks home, checks
            // notifications and remembers notifications for the next change.
            override fun onPageSelected(position: Int) {
                if(prevMenuItem != null){
                    prevMenuItem.isChecked = false
                }
                else
                {
                    bottomNav.menu.getItem(0).isChecked = true
                }
                bottomNav.menu.getItem(position).isChecked = true
                prevMenuItem = bottomNav.menu.getItem(position)
            }

        })
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)
        // Header view 0 holds the edit button, the name field and text, and the profile image used
        // throughout this class.
        val btnEditProfile = navView.getHeaderView(0).findViewById(R.id.btn_editProfile) as Button
        val edtChangeUsername = navView.getHeaderView(0).findViewById(R.id.edt_change_username) as EditText
        val txtUsername = navView.getHeaderView(0).findViewById(R.id.txt_username) as TextView

        img_profile = navView.getHeaderView(0).findViewById(R.id.imageView) as ImageView
        // The !! throws when no account is signed in, so this screen depends on a user being
        // present when it is created.
        var currentUser = FirebaseAuth.getInstance().currentUser!!
        var myEmail = currentUser.email

        var usersDB = FirebaseDatabase.getInstance().getReference("Users")
        // Set once the signed-in user has a matching entry; otherwise a new entry is created.
        var userFound: Boolean = false
        // This listener stays attached until the screen is destroyed, so it runs again on every
        // change under Users. Each run scans all entries and takes the first one whose email
        // matches, and creates one when none does, also while the Users node is empty.
        usersListener = usersDB.addValueEventListener(object: ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }

            override fun onDataChange(p0: DataSnapshot) {
                if(p0.exists()) {
                    // The loop stops at the first matching entry, so any later entries with the
                    // same email are never read or shown.
                    for (h in p0.children) {
                        val users = h.getValue(Users::class.java)
                        if (users?.email.equals(myEmail)) {
                            txtUsername!!.setText(users?.name)
                            Glide.with(baseContext).load(users?.imgSource).into(img_profile)
                            userFound = true
                            break
                        }
                    }
                }
                if (!userFound) {
                    // push() makes a new unique key on the client. The new entry is stored under
                    // that key and carries the key as its id, and the later name and picture
                    // updates use that id as the child path. The entry also holds the account
                    // email in two fields, an empty string and a default picture link.
                    val key = usersDB.push().key.toString()
                    val user = Users(key, FirebaseAuth.getInstance().currentUser?.email!!, FirebaseAuth.getInstance().currentUser?.email!!, "", "https://images4.alphacoders.com/476/thumb-350-47698.png")
                    usersDB.child(key).setValue(user)
                }
            }

        })
        // The button switches between two modes by its label. In edit mode the name text is hidden
        // and an editable field, filled with the current name, is shown. Pressing again copies the
        // field back to the text, restores the label and saves the name. Because the label is
        // compared with the literal "Edit Username", editing starts only if the button's text
        // equals that string exactly.
        btnEditProfile.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if(findViewById<Button>(R.id.btn_editProfile).text == "Edit Username"){
                    edtChangeUsername.visibility = View.VISIBLE
                    txtUsername.visibility = View.GONE
                    edtChangeUsername.setText(txtUsername.text)
                    findViewById<Button>(R.id.btn_editProfile).text = "Save Username"
                } else{
                    txtUsername.text = edtChangeUsername.text.toString()
                    txtUsername.visibility = View.VISIBLE
                    edtChangeUsername.visibility = View.GONE
                    findViewById<Button>(R.id.btn_editProfile).text = "Edit Username"
                    // Reads Users once, finds the user's entry by email, then writes the name under
                    // that entry's id.
                    FirebaseDatabase.getInstance().getReference("Users").addListenerForSingleValueEvent(object: ValueEventListener
                    {
                        override fun onCancelled(p0: DatabaseError) {
                        }

                        override fun onDataChange(p0: DataSnapshot) {
                            if(p0.exists()){
                                for(h in p0.children){
                                    var users = h.getValue(Users::class.java)
                                    if(users?.email.equals(myEmail)){
                                        // Only the name child is written, so the entry's other
                                        // fields stay as they are.
                                        FirebaseDatabase.getInstance().getReference("Users").child(users?.id!!).child("name").setValue(txtUsername.text)
                                        break
                                    }
                                }
                            }
                        }

                    })
                }
            }

        })

    }

    /**
     * Detaching here stops the lasting Users listener from updating the views of a destroyed
     * screen or from writing new entries.
     */
    override fun onDestroy() {
        super.onDestroy()
        FirebaseDatabase.getInstance().getReference("Users").removeEventListener(usersListener)
    }

    /**
     * Back closes an open drawer first, and leaves the screen only when the drawer is already
     * closed.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()

        }

    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_container, menu)
        return true
    }

    /**
     * Only the search item is handled here, by opening SearchActivity. Any other id returns false
     * so other handlers can take it.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> {
                val intent = Intent(this, SearchActivity::class.java)
                startActivity(intent)
                return true
            }
        }

        return false
    }

    /**
     * The camera item goes through the permission checks, the gallery item opens the picker
     * directly, and sign-out ends both the Firebase and the Facebook sessions before finish
     * replaces this screen with the login screen. The drawer closes for every item, and true marks
     * the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.take_img_camera -> {
                checkPermission()
            }
            R.id.take_img_gallery -> {
                chooseFromGallery()
            }
            R.id.sign_out -> {
                FirebaseAuth.getInstance().signOut()
                LoginManager.getInstance().logOut()
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Asks for one permission at a time, the camera first and then storage, and opens the camera
     * only when both are already granted. onRequestPermissionsResult carries on the chain after
     * each answer. The annotation silences the API-level lint check on requestPermissions.
     */
    @SuppressLint("NewApi")
    fun checkPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
        {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_CODE);
        }
        else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_ES_CODE);
        }
        else
        {
            cameraIntent()
        }
    }

    @SuppressLint("NewApi")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == REQUEST_CAMERA_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_ES_CODE);
                }
                else
                {
                    cameraIntent()
                }
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permissions[0])) {
                Toast.makeText(this, "You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them.", Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == REQUEST_WRITE_ES_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Granted", Toast.LENGTH_LONG).show();
                cameraIntent()
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(permissions[0])) {
                Toast.makeText(this, "You have forcefully denied some of the required permissions " + "for this action. Please open settings, go to permissions and allow them.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The output file is created first and passed as a FileProvider content URI in EXTRA_OUTPUT,
     * so the camera app writes the full picture into that file. The authority string must match
     * the provider declared for the app. The result intent is not read; the image is found again
     * through imageFilePath.
     */
    fun cameraIntent(){
        val intent =  Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        val image_file = createImageFile();
        if (image_file != null) {
            val photoUri = FileProvider.getUriForFile(this, "edu.dordevik.justinanime.fileprovider", image_file)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(intent, CAMERA_REQUEST_CODE)
        }
    }

    /**
     * createTempFile inserts a generated number between the uid prefix and ".jpg", so each capture
     * gets a new file in the app's external pictures directory. Storing the absolute path here is
     * what lets the camera branch of onActivityResult open that file.
     */
    fun createImageFile(): File{

        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(FirebaseAuth.getInstance().currentUser!!.uid, ".jpg", storageDir)
        imageFilePath = image.absolutePath
        return image
    }

    fun chooseFromGallery(){
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"

        val mimeTypes = arrayOf("image/jpeg", "image/png")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY_REQUEST_CODE)
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture or pick does nothing. Both branches upload
     * to the same Storage path named by the uid, so each new picture replaces the object stored
     * there before.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(resultCode == RESULT_OK)
        {
            storageReference = FirebaseStorage.getInstance().getReference(FirebaseAuth.getInstance().currentUser!!.uid)

            if(requestCode == CAMERA_REQUEST_CODE)
            {

                // The camera branch streams the file that createImageFile made, found through the
                // path restored in onCreate if the screen was recreated.
                selectedImage = Uri.parse(imageFilePath)
                val stream = FileInputStream(File(imageFilePath))
                val uploadTask = storageReference.putStream(stream)

                // continueWithTask starts the download-URL request once the upload task completes,
                // so urlTask ends with the public URL of the uploaded object.
                val urlTask = uploadTask.continueWithTask {task ->
                    if (!task.isSuccessful) {
                        Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show()
                    }
                    storageReference.downloadUrl
                }
                // On success the URL is shown in the header at once and stored as imgSource in the
                // user's entry, which is found by email in a one-time read. The lasting Users
                // listener then sees the change as well.
                urlTask.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        val mURL = downloadUri!!.toString()
                        Glide.with(this@MainContainerActivity)
                            .load(mURL)
                            .into(img_profile)
                        val currentUser = FirebaseAuth.getInstance().currentUser!!
                        var myEmail = currentUser.email
                        FirebaseDatabase.getInstance().getReference("Users").addListenerForSingleValueEvent(object: ValueEventListener
                        {
                            override fun onCancelled(p0: DatabaseError) {
                            }

                            override fun onDataChange(p0: DataSnapshot) {
                                if(p0.exists()){
                                    for(h in p0.children){
                                        var users = h.getValue(Users::class.java)
                                        if(users?.email.equals(myEmail)){
                                            FirebaseDatabase.getInstance().getReference("Users").child(users?.id!!).child("imgSource").setValue(mURL)
                                            break
                                        }
                                    }
                                }
                            }

                        })
                    }
                }
            }
            else if(requestCode == GALLERY_REQUEST_CODE)
            {
                // The gallery result's content URI is uploaded directly with putFile. The !!
                // operators throw if the picker returns no data or no URI.
                selectedImage = data!!.data!!
                val uploadTask = storageReference.putFile(selectedImage)

                // The same chain as the camera branch: first the upload, then the download URL,
                // then the header and the database update.
                val urlTask = uploadTask.continueWithTask { task ->
                    if (!task.isSuccessful) {
                        Toast.makeText(this, "Failed", Toast.LENGTH_SHORT).show()
                    }
                    storageReference.downloadUrl
                }
                urlTask.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val downloadUri = task.result
                        val mURL = downloadUri!!.toString()
                        Glide.with(this@MainContainerActivity)
                            .load(mURL)
                            .into(img_profile)
                        val currentUser = FirebaseAuth.getInstance().currentUser!!
                        var myEmail = currentUser.email
                        FirebaseDatabase.getInstance().getReference("Users").addListenerForSingleValueEvent(object: ValueEventListener
                        {

                            override fun onCancelled(p0: DatabaseError) {
                            }

                            override fun onDataChange(p0: DataSnapshot) {
                                if(p0.exists()){
                                    for(h in p0.children){
                                        var users = h.getValue(Users::class.java)
                                        if(users?.email.equals(myEmail)){
                                            FirebaseDatabase.getInstance().getReference("Users").child(users?.id!!).child("imgSource").setValue(mURL)
                                            break
                                        }
                                    }
                                }
                            }

                        })
                    }
                }
            }
        }

    }

    /**
     * Schedules a notification about 100 ms from now through NotificationUtils, but only while
     * "Notified" is true. A missing key counts as true.
     */
    fun notifyUser(){
        var mNotificationTime = Calendar.getInstance().getTimeInMillis() + 100
        if(sharedPreferences.getBoolean("Notified", true)){
            NotificationUtils().setNotification(mNotificationTime, this, "tes")
        }
    }
}
