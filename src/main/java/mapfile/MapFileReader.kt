package mapfile

import mapheader.MapFileHeaderInfo
import org.mapsforge.map.reader.MapFile
import java.io.File

/** Reads a Mapsforge `.map` file. */
class MapFileReader(private val file: File) {

    /** The file's header; throws [org.mapsforge.map.reader.header.MapFileException] if it is no map file. */
    fun readHeader(): MapFileHeaderInfo? {
        val mapFile = MapFile(file)
        try {
            val info = mapFile.mapFileInfo ?: return null
            val bb = info.boundingBox
            val title = info.comment?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension
            return MapFileHeaderInfo(
                MapFileHeaderInfo.Bounds(bb.minLatitude, bb.minLongitude, bb.maxLatitude, bb.maxLongitude),
                title
            )
        } finally {
            mapFile.close()
        }
    }
}
