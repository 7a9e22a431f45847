package mapheader

/** What the header of a Mapsforge `.map` file tells: the area it covers and its title. */
class MapFileHeaderInfo(val bounds: Bounds, val title: String?) {

    class Bounds(val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double)
}
