/*
 * Builds local tile paths as base/zoom/x/y followed by the extension as given, e.g.
 * "tiles/12/2200/1343.png", adding a missing trailing slash to the base.
 */
package app.util

abstract class TileSource(localBasePath: String, imgFileExt: String) : TilePathBuilder {
  private val extension: String = imgFileExt;
  private val basePath = if (localBasePath.endsWith("/")) localBasePath else localBasePath + "/";

  override fun buildPath(x: Long, y: Long, zoom: Int): String {
    return this.basePath + zoom + "/" + x + "/" + y + this.extension;
  }

  public class DefaultTileSource(localBasePath: String, imgFileExt: String?)
    : TileSource(localBasePath, imgFileExt ?: "");
}
