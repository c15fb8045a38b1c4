/*
 * Base for the membership product screens: on creation it fixes the orientation from
 * MembershipManager's config, then inflates the subclass's layout.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.pinkfongid.membership.MembershipManager

/** Sets the orientation that the membership Config asks for and the layout [layoutId]. */
abstract class BaseProductActivity : AppCompatActivity() {
    abstract val layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sensor variants still let the device flip between the two portrait, or the two
        // landscape, directions.
        requestedOrientation = if (MembershipManager.config.isScreenVertical) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        setContentView(layoutId)
    }
}
