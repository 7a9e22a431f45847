/*
 * Holds the layout resource ids under the names the code uses, so callers reach R.layout through
 * this one object. Every member is a compile-time constant that points straight at a generated
 * layout id. Because these are consts, their values are inlined where they are used.
 */
package com.miberen.mapapp

/**
 * Layout resources by the names the code uses. The former per-area holders (AppLayoutIds,
 * MapAppLayouts, LayoutResourceIds, routing.RoutingLayoutIds) are this class, imported under
 * their old names.
 */
object LayoutIds {
    /**
     * const val compiles only while the R.layout fields are final constants, as they are in an
     * application module. In a library module those fields are not final, so these members would
     * have to become plain vals.
     */
    const val activityMap = R.layout.activity_map
    const val activityMapToolbarBottom = R.layout.activity_map_toolbar_bottom
    const val mapStatus = R.layout.map_status
    const val datafieldItem = R.layout.datafield_item
    const val fragment_animated_map = R.layout.fragment_animated_map
    const val fragment_tile_map = R.layout.fragment_tile_map
    const val fragmentBulkDownload = R.layout.fragment_bulk_download
    const val pathFragment = R.layout.fragment_path
    const val webViewLayout = R.layout.web_view_layout
    const val track_stats = R.layout.track_stats
    const val activity_set_image_frame = R.layout.activity_set_image_frame
    const val search_result_group = R.layout.search_result_group
    const val search_result_item = R.layout.search_result_item
    const val attributionOverlayView = R.layout.attribution_overlay_view
    const val googleOverlayView = R.layout.google_overlay_view
    const val bing_maps_cache_overlay = R.layout.bing_maps_cache_overlay
    const val esri_maps_cache_overlay = R.layout.esri_maps_cache_overlay
    const val waypointInfo = R.layout.waypoint_info
    const val route_info = R.layout.route_info
    const val featureInfoFragment2 = R.layout.feature_info_fragment2
    /**
     * Names keep their mixed camelCase and snake_case spelling because callers refer to them
     * exactly as written. Renaming one breaks every user.
     */
    const val V11_route_style = R.layout.v11_route_style
    const val V11_route_nav_style = R.layout.v11_route_nav_style
    const val edit_route_stats = R.layout.edit_route_stats
    const val edit_route_bottom = R.layout.edit_route_bottom
    const val textButton = R.layout.text_button
    const val routeTypeButton = R.layout.route_type_button
    const val waypointPickerDialog = R.layout.waypoint_picker_dialog
    const val waypointPickerRow = R.layout.waypoint_picker_row
}
