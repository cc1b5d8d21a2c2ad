/*
 * Builds a settings screen from the fragment_setting layout: two switches take their state from
 * the private "preferences" store, and each change is written back to it. Both switches get their
 * stored state before any listener is attached, so building the view writes nothing. Changing the
 * theme switch also recreates the host activity, and tapping the about label opens AboutActivity.
 */
package edu.dordevik.justinanime.Fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.fragment.app.Fragment

import edu.dordevik.justinanime.AboutActivity
import edu.dordevik.justinanime.R

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SettingFragment : Fragment() {

    /**
     * Set in onCreateView from the host activity. The listeners below capture it, so they read and
     * write the same "preferences" store.
     */
    lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_setting, container, false)
        sharedPreferences = activity!!.getSharedPreferences("preferences", Context.MODE_PRIVATE)

        // A missing DayTheme key counts as day. The switch is checked for night, so true gives an
        // unchecked switch and the label "Theme: Day".
        if(sharedPreferences.getBoolean("DayTheme",true)){
            view.findViewById<TextView>(R.id.txt_theme).text = "Theme: Day"
            view.findViewById<Switch>(R.id.toogle_theme).isChecked = false
        }
        else{
            view.findViewById<TextView>(R.id.txt_theme).text = "Theme: Night"
            view.findViewById<Switch>(R.id.toogle_theme).isChecked = true
        }

        // Notified also defaults to true when the key is absent, so a first launch shows the
        // notifications switch on.
        if(sharedPreferences.getBoolean("Notified",true)){
            view.findViewById<Switch>(R.id.toogle_notifications).isChecked = true
        }else{
            view.findViewById<Switch>(R.id.toogle_notifications).isChecked = false
        }

        // Attached only after both switches got their stored state above. Setting isChecked
        // earlier does not fire this listener, so loading the screen neither writes nor recreates.
        view.findViewById<Switch>(R.id.toogle_theme).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                // commit writes synchronously, so the new value is stored before recreate rebuilds
                // the activity and this fragment's view.
                sharedPreferences.edit().putBoolean("DayTheme",false).commit()
                view.findViewById<TextView>(R.id.txt_theme).text = "Theme: Night"
                activity!!.recreate()
            }else{
                sharedPreferences.edit().putBoolean("DayTheme",true).commit()
                view.findViewById<TextView>(R.id.txt_theme).text = "Theme: Day"
                activity!!.recreate()
            }
        }

        // Stores the switch state directly: checked means Notified is true.
        view.findViewById<Switch>(R.id.toogle_notifications).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                sharedPreferences.edit().putBoolean("Notified",true).commit()
            }else{
                sharedPreferences.edit().putBoolean("Notified",false).commit()
            }
        }

        view.findViewById<TextView>(R.id.txt_about).setOnClickListener {
            val intent = Intent(activity, AboutActivity::class.java)
            startActivity(intent)
        }
        return view
    }
}
