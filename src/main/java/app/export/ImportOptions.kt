package app.export

/** Settings for reading a track file: points closer than [minPointDistance] metres to the last kept one are skipped. */
class ImportOptions(val minPointDistance: Double = 0.0)
