// Stand-in for the SpotsDialog library, which is not served here: its Builder gives a plain
// AlertDialog that shows the message.
package dmax.dialog

import android.app.AlertDialog
import android.content.Context

class SpotsDialog {
    class Builder {
        private var context: Context? = null
        private var message: String? = null
        private var cancelable = true

        fun setContext(context: Context) = apply { this.context = context }
        fun setMessage(message: String) = apply { this.message = message }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun build(): AlertDialog = AlertDialog.Builder(context).setMessage(message).setCancelable(cancelable).create()
    }
}
