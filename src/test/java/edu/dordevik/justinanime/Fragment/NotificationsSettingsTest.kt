/*
 * Tests the notifications tab, the alarms it sets for coming entries, the notification posted when
 * one fires, and the settings tab's switches and about link, all with Robolectric. addNotification
 * writes entries under Notification as calendar fields counted from now, and tab builds the main
 * screen and moves its pager to a page. Alarms are read back from the shadow AlarmManager. A fired
 * alarm's saved intent is passed by hand to AlarmReceiver, and the service intent it starts is
 * then run by NotificationService. The first test changes the default time zone, which tearDown
 * puts back.
 */
package edu.dordevik.justinanime.Fragment

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import edu.dordevik.justinanime.AboutActivity
import edu.dordevik.justinanime.Activity.MainContainerActivity
import edu.dordevik.justinanime.Activity.ResultActivity
import edu.dordevik.justinanime.Model.Notification
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.freshStart
import edu.dordevik.justinanime.utility.AlarmReceiver
import edu.dordevik.justinanime.utility.NotificationService
import edu.dordevik.justinanime.waitFor

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class NotificationsSettingsTest {
    /**
     * Read when the test instance is built, before any test changes the default, so tearDown can
     * restore it.
     */
    private val timeZone = TimeZone.getDefault()
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the alarm service as it is at that moment.
     */
    private val alarms get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Set anew by tab; the theme test reads it again after the screen is recreated to reach the
     * new instance.
     */
    private lateinit var controller: ActivityController<MainContainerActivity>

    @Before
    fun setUp() {
        freshStart()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("note@example.com", "secret1")
    }

    @After
    fun tearDown() = TimeZone.setDefault(timeZone)

    private fun addNotification(description: String, minutesFromNow: Int) {
        // Fields are read in the default zone at call time, so the zone has to be set before
        // entries are added.
        val time = Calendar.getInstance().apply { add(Calendar.MINUTE, minutesFromNow) }
        val ref = FirebaseDatabase.getInstance().getReference("Notification")
        // The pushed key serves both as the child's name and as the entry's own id.
        val key = ref.push().key!!
        // Calendar.MONTH counts from 0 and is stored as read.
        ref.child(key).setValue(Notification(key, description, time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.MONTH),
            time.get(Calendar.YEAR), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
    }

    private fun tab(position: Int): MainContainerActivity {
        controller = Robolectric.buildActivity(MainContainerActivity::class.java).setup()
        // In these tests page 3 is the notifications tab and page 4 the settings tab.
        controller.get().findViewById<ViewPager>(R.id.view_pager).currentItem = position
        waitFor { true }
        return controller.get()
    }

    private fun settings(activity: MainContainerActivity) = activity.settingFragment.view!!

    @Test
    fun theTabListsTheLastSevenDaysAtAnyTimeOfDayAndSetsAnAlarmForWhatIsToCome() {
        // an afternoon here, whatever the hour on this machine
        val hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Picks an offset from -12 to +11 hours that puts local time near 15:00: at 10 UTC, (15 -
        // 10 + 36) % 24 - 12 = 5 gives GMT+05:00; at 20 UTC it gives -5, so GMT-05:00, again
        // 15:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format((15 - hour + 36) % 24 - 12)))
        // a minute more, as the list truncates the seconds of the two times it reads
        addNotification("An hour ago", -61)
        addNotification("Three days ago", -3 * 24 * 60 - 1)
        // Ten days back is out of the seven-day window; the two future entries are not listed
        // either but get alarms.
        addNotification("Ten days ago", -10 * 24 * 60)
        addNotification("Tomorrow", 24 * 60)
        addNotification("In two days", 2 * 24 * 60)
        val activity = tab(3)
        val list = activity.notificationFragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        val rows = (0..1).map { position ->
            list.findViewHolderForAdapterPosition(position)!!.itemView.let {
                it.findViewById<TextView>(R.id.txt_desc).text.toString() + ": " + it.findViewById<TextView>(R.id.txt_time).text
            }
        }
        // The rows are sorted before the comparison, so their order in the list is not checked.
        assertEquals(listOf("An hour ago: 1 hour(s) ago", "Three days ago: 3 day(s) ago"), rows.sorted())

        // each entry to come has an alarm of its own
        val scheduled = alarms.scheduledAlarms.filter { !shadowOf(it.operation).isCanceled }
        assertEquals(listOf("In two days", "Tomorrow"), scheduled.map { shadowOf(it.operation).savedIntent.getStringExtra("description") }.sorted())
        val alarm = scheduled.single { shadowOf(it.operation).savedIntent.getStringExtra("description") == "Tomorrow" }
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DATE, 1) }.timeInMillis
        // The trigger has to fall within two minutes of now plus one day, room for the truncated
        // seconds.
        assertTrue(Math.abs(alarm.triggerAtTime - tomorrow) < 120_000)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, fired.component!!.className)
        assertEquals("Tomorrow", fired.getStringExtra("description"))
    }

    @Test
    fun aFiredAlarmPostsANotificationThatOpensResultActivityWithItsMessage() {
        addNotification("Episode 6 of Neon Harbor airs now", 30)
        tab(3)
        // The one entry, 30 minutes ahead, gives the one alarm read here.
        val fired = shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent
        // The receiver is called directly with the saved intent and has to start
        // NotificationService, which is then run by hand on that service intent.
        AlarmReceiver().onReceive(context, fired)
        val service = shadowOf(context).nextStartedService
        assertEquals(NotificationService::class.java.name, service.component!!.className)
        Robolectric.buildIntentService(NotificationService::class.java, service).handleIntent()

        // Exactly one notification is posted, its text being the entry's description.
        val notification = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Episode 6 of Neon Harbor airs now", shadowOf(notification).contentText)
        val opened = shadowOf(notification.contentIntent).savedIntent
        // Its content intent, started as is, has to open ResultActivity showing "Notification" as
        // title and the description as message.
        val result = Robolectric.buildActivity(ResultActivity::class.java, opened).setup().get()
        assertEquals("Notification", result.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals("Episode 6 of Neon Harbor airs now", result.findViewById<TextView>(R.id.txt_message).text.toString())
    }

    @Test
    fun theThemeSwitchStoresTheThemeAndRecreatesTheScreenInIt() {
        val day = tab(4)
        assertEquals("Theme: Day", settings(day).findViewById<TextView>(R.id.txt_theme).text.toString())
        settings(day).findViewById<Switch>(R.id.toogle_theme).performClick()
        // Waits until the controller holds a different instance, which shows the click recreated
        // the screen.
        waitFor { controller.get() !== day }
        val night = controller.get()
        // The default passed is true, so only a DayTheme actually written as false passes.
        assertFalse(context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("DayTheme", true))
        val toolbar = night.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's background is a plain color, the night primary dark one.
        assertEquals(night.getColor(R.color.colorNightPrimaryDark), (toolbar.background as ColorDrawable).color)
        // the pager keeps its page, with the settings fragment the screen had
        assertEquals(4, night.findViewById<ViewPager>(R.id.view_pager).currentItem)
        assertEquals("Theme: Night", night.findViewById<TextView>(R.id.txt_theme).text.toString())
        // In the night theme the switch shows as checked, so its state follows the stored theme
        // after recreation.
        assertTrue(night.findViewById<Switch>(R.id.toogle_theme).isChecked)
    }

    @Test
    fun withNotificationsSwitchedOffNoAlarmIsSet() {
        val activity = tab(4)
        val switch = settings(activity).findViewById<Switch>(R.id.toogle_notifications)
        assertTrue(switch.isChecked)
        switch.performClick()
        // As with DayTheme, the default passed is true, so only a Notified written as false
        // passes.
        assertFalse(context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("Notified", true))
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 3
        waitFor { activity.notificationFragment.view != null }
        // The entry is added only once the notifications tab is up, and still no alarm may be set.
        addNotification("Tomorrow", 24 * 60)
        waitFor { true }
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun aboutOpensTheAboutScreen() {
        val activity = tab(4)
        settings(activity).findViewById<TextView>(R.id.txt_about).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, started.component!!.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()
        // The app name has to appear somewhere in the text of the about screen's whole view tree.
        assertTrue(shadowOf(about.window.decorView.rootView).innerText().contains(about.getString(R.string.app_name)))
    }
}
