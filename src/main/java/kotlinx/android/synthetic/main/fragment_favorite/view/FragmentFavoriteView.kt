// Written by hand: the Kotlin Android Extensions plugin that generated these view accessors has no
// Maven build. Views of fragment_favorite.xml, looked up on the inflated view.
package kotlinx.android.synthetic.main.fragment_favorite.view

import android.view.View
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import edu.dordevik.justinanime.R

val View.recycler_view: RecyclerView get() = findViewById(R.id.recycler_view)
val View.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)
