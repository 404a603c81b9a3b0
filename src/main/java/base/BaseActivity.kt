/*
 * Gives every activity built on it its own DialogManager, made with the activity instance and gone
 * with it.
 */
package base

import androidx.appcompat.app.AppCompatActivity
import app.DialogManager

open class BaseActivity : AppCompatActivity() {
    val dialogManager = DialogManager()
}
