package R

import model.RouteInfo
import app.routing.RouteOption
import com.miberen.mapapp.LayoutIds as RoutingLayoutIds
import app.util.FragmentNavigator
import app.waypoint.ui.DbItemActionsFragment
import dialogs.InputDialog as RouteActionDialog
import res.AppStrings
import common.CommonStrings
import res.DimenRes
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import android.content.Context

object RouteDialogHelper {

    /**
     * "ret.itemId" carries the route id, so the receiver of the dialog result knows which route
     * was edited.
     */
    fun newRouteDialog(ctx: Context, routeInfo: RouteInfo, action: Int, focused: Int = 0): DialogFragment {
        val frag = RouteActionDialog()

        val args = Bundle()
        args.putInt("action", action)
        args.putString("title", ctx.getString(AppStrings.routeDialogTitle))
        args.putStringArray("text.hints", arrayOf(ctx.getString(CommonStrings.name), ctx.getString(CommonStrings.description)))
        args.putStringArray("text.sugs", arrayOf(routeInfo.name(), routeInfo.description()))
        // 0 means no preference, so the "focused" key is left out rather than stored as 0.
        if (focused != 0) {
            args.putInt("focused", focused)
        }
        args.putLong("ret.itemId", routeInfo.id)
        frag.arguments = args

        return frag
    }

    fun createTextButton(ctx: Context, label: String, group: ViewGroup?): Button {
        // Inflating with the group but attachToRoot false applies the group's layout params
        // without adding the button to it.
        val appCompButton = LayoutInflater.from(ctx).inflate(RoutingLayoutIds.textButton, group, false) as Button
        appCompButton.text = label
        appCompButton.contentDescription = label

        return appCompButton
    }

    /**
     * Creates a `Button` to be used as a route type selector.
     *
     * @param ctx The Context to be used.
     * @param routeType The `RouteOption` instance.
     * @param smallIcon `true` to show only the first character of the label.
     * @param group The container the button will be added.
     */
    fun createRouteTypeButton(ctx: Context, routeType: RouteOption, smallIcon: Boolean, group: ViewGroup?): Button {
        val appCompButton = LayoutInflater.from(ctx).inflate(RoutingLayoutIds.routeTypeButton, group, false) as Button
        // With smallIcon the label must not be empty, since subSequence(0, 1) throws on an empty
        // label.
        appCompButton.text = if (smallIcon) routeType.label.subSequence(0, 1) else (routeType.label)
        appCompButton.contentDescription = routeType.label

        if (routeType.isCustomized) {
            // For customized route types, priority is passed as a drawable resource id.
            val icon = ContextCompat.getDrawable(ctx, routeType.priority)
            if (icon != null) {
                val iconSize = ctx.resources.getDimensionPixelSize(DimenRes.iconSize)
                // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized
                // to the icon dimension here.
                icon.setBounds(0, 0, iconSize, iconSize)
                appCompButton.setCompoundDrawables(icon, null, null, null)
            }
            if (smallIcon) {
                // Removes the gap between icon and the single-character label to keep the button
                // narrow.
                appCompButton.compoundDrawablePadding = 0
            }
        }

        return appCompButton
    }

    fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
        val frag = DbItemActionsFragment()
        val args = Bundle()
        // Unlike exportRoute, this sets "export_only" to true.
        args.putBoolean("export_only", true)
        // 3 = route item type
        args.putInt("dbItemType", 3)
        args.putLongArray("dbItemIDs", routeIDs)
        frag.setArguments(args)

        FragmentNavigator.show(activity, frag)
    }

    /**
     * Same arguments as exportRoutes for a single id, without the "export_only" flag.
     */
    fun exportRoute(activity: FragmentActivity, routeId: Long) {
        val frag = DbItemActionsFragment()
        val args = Bundle()
        args.putInt("dbItemType", 3)
        args.putLongArray("dbItemIDs", longArrayOf(routeId))
        frag.setArguments(args)

        FragmentNavigator.show(activity, frag)
    }

    /**
     * Shows the route dialog for the given fragment.
     *
     * @param fragment The calling Fragment, also used as target fragment.
     * @param routeInfo The corresponding `RouteInfo` instance.
     * @param action The action, also used as request code.
     * @param focused The view that should have the focus, only passed on if not 0.
     */
    fun showRouteDialog(fragment: Fragment, routeInfo: RouteInfo, action: Int, focused: Int = 0) {
        val ctx = fragment.requireContext()
        val frag = newRouteDialog(ctx, routeInfo, action, focused)
        // The request code equals the action, so the target fragment can tell which action a
        // result belongs to.
        frag.setTargetFragment(fragment, action)
        FragmentNavigator.show(fragment, frag)
    }
}
