package app.mbtiles

/**
 * What a page's check of the source found: [isValid] lets the screen go on, to the next page while
 * [hasNext], or closes it once [isDone].
 */
class CheckResult(val isValid: Boolean, val hasNext: Boolean = true, val isDone: Boolean = false)
