/*
 * Constant aliases of string resource ids for overlay layers. Each layer has a name string and an
 * Info string with its description, except publicConservation, which has only a name.
 */
package res

import com.miberen.mapapp.R

/** Names and descriptions of the overlay layers. */
object LayerIds {
    const val docHuntingPermitAreas = R.string.layer_doc_hunting_permit_areas
    const val docHuntingPermitAreasInfo = R.string.layer_doc_hunting_permit_areas_info
    const val docTracks = R.string.layer_doc_tracks
    const val docTracksInfo = R.string.layer_doc_tracks_info
    const val docFishing = R.string.layer_doc_fishing
    const val docFishingInfo = R.string.layer_doc_fishing_info
    const val docHuts = R.string.layer_doc_huts
    const val docHutsInfo = R.string.layer_doc_huts_info
    const val docManagedCampsites = R.string.layer_doc_managed_campsites
    const val docManagedCampsitesInfo = R.string.layer_doc_managed_campsites_info
    const val docCampingRestrictions = R.string.layer_doc_camping_restrictions
    const val docCampingRestrictionsInfo = R.string.layer_doc_camping_restrictions_info
    /**
     * parcelBounds follows the same name and Info pairing as the doc layers above it.
     */
    const val parcelBounds = R.string.layer_parcel_bounds
    const val parcelBoundsInfo = R.string.layer_parcel_bounds_info
    const val publicConservation = R.string.layer_public_conservation
}
