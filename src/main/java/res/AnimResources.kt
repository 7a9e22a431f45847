/*
 * Constants that alias R.anim ids; enterAnim, exitAnim and activityExit reuse the same enter and
 * exit animations.
 */
package res

import com.miberen.mapapp.R

/** Screen and sheet transitions. */
object AnimResources {
    const val enter = R.anim.enter
    const val exit = R.anim.exit
    const val enterAnim = R.anim.enter
    const val exitAnim = R.anim.exit
    const val activityExit = R.anim.exit
}
