/*
 * Fetches HTTP resources as text or into a file, and offers query-string helpers. Both fetch
 * methods catch every exception, log it through ErrorLogger and report failure in their return
 * value: fetchString returns a DownloadResult holding the exception, and downloadFile returns
 * null.
 */
package app.util

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class Downloader {
  companion object UrlHelper {
    /**
     * Adds "?" when the text has neither "?" nor "&", adds "&" when it has one but does not end in
     * it, and otherwise adds nothing; "/p" gets "?", "/p?a=1" gets "&".
     */
    public fun appendQuerySeparator(sb: StringBuilder): Unit {
      val scheme = sb.toString();
      if (!scheme.endsWith("?") && !scheme.endsWith("&")) {
        if (!scheme.contains("?") && !scheme.contains("&")) {
          sb.append("?");
        } else {
          sb.append("&");
        }
      }
    }

    /**
     * Case-insensitive; true when param follows a "?" or "&" anywhere in url.
     */
    public fun hasQueryParam(url: String, param: String): Boolean {
      val lc = url.lowercase(Locale.ROOT);
      val prm = param.lowercase(Locale.ROOT);

      return lc.contains("&" + prm) or lc.contains("?" + prm);
    }
  }

  class DownloadResult {
    private val result: String?;
    private var status: Int = -1;
    private val exception: Exception?;

    public fun getResult(): String? {
      return this.result;
    }

    /** The body text; null when the download failed. */
    public fun getBody(): String? = this.result

    public fun getException(): Exception? {
      return this.exception;
    }

    constructor(result: String) {
      this.result = result;
      this.exception = null;
    }

    constructor(exception: Exception) {
      this.result = null;
      this.exception = exception;
    }
  }

  fun fetchString(
    query: String,
    connectTimeout: Int = 5000,
    readTimeout: Int = 5000,
    enc: String = "utf8"
  ): DownloadResult {
    try {
      val url = URL(query);

      val con = url.openConnection() as HttpURLConnection;
      con.connectTimeout = connectTimeout;
      con.readTimeout = readTimeout;

      // use closes the reader; an error status makes getInputStream throw, which lands in the
      // catch below.
      return BufferedReader(InputStreamReader(con.getInputStream(), enc))
        .use { reader ->
          val text = reader.readText();
          DownloadResult(text);
        };
    } catch (e: Exception) {
      ErrorLogger.error(e)
      return DownloadResult(e);
    }
  }

  /**
   * Overwrites outFile and returns the connection, already read, so status and headers can be
   * inspected; a failure mid-copy can leave the file partly written.
   */
  public fun downloadFile(urlString: String, outFile: File): HttpURLConnection? {
    try {
      val connection = URL(urlString)
        .openConnection() as HttpURLConnection;
      connection.inputStream.use { inputStream ->
        FileOutputStream(outFile).use({ outstream ->
          val inp = BufferedInputStream(inputStream);
          inp.copyTo(outstream);
        });
      }
      return connection;
    } catch (e: Exception) {
      ErrorLogger.error(e)
      return null;
    }
  }
}
