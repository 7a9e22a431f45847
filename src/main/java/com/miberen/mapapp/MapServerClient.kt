package com.miberen.mapapp

import geo.GeoPoint3
import model.Waypoint

import android.content.Context

import app.util.ErrorLogger
import app.util.ExceptionMessages
import app.util.Downloader
import app.util.NetworkUtils
import app.util.PolylineDecoder
import app.util.RouteMetrics

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import res.AppStrings

object MapServerClient {
    private val routeCache: Downloader by lazy {
        Downloader()
    }

    private val geoCache: PolylineDecoder by lazy {
        PolylineDecoder()
    }

    private var endpointConfig: EndpointConfig? = null

    /**
     * Provide server URLs
     */
    private fun obtainEndpointConfig(ctx: Context): EndpointConfig =
        endpointConfig?.takeIf { it.isFor(ctx) } ?: synchronized(this) {
            EndpointConfig(ctx.resources.getInteger(AuxResourceIds.NUMBER_MAP_SERVER), EndpointConfig.baseUrl(ctx))
                .also {
                    endpointConfig = it
                }
        }

    /** The service URL to be used. */
    fun getServiceUrl(ctx: Context): String = obtainEndpointConfig(ctx).getUrl(10)

    fun getAltServiceUrl(ctx: Context): String = obtainEndpointConfig(ctx).getUrl(11)

    fun isOnline(ctx: Context): Boolean = NetworkUtils.isOnline(ctx)

    /**
     * Checks if the result is OK.
     *
     * Result is considered to be OK as soon as no error ("errorMessage" property) is returned from server and [org.json.JSONObject.has]("result") return true.
     *
     * @param obj The result object.
     * @return Returns "false" if the result object is an error message or it does not have a result property.
     */
    @Throws(JSONException::class)
    fun isResultOk(obj: JSONObject?): Boolean {
        // An empty "result" array counts as OK, and so does a null first element. Only the first
        // element is checked for "errorMessage"; a missing "result" key gives false.
        return if (obj?.has("result") == true) {
            val r = obj.getJSONArray("result")
            if (r.length() > 0) {
                val rObj = r.getJSONObject(0)
                rObj == null || !rObj.has("errorMessage")
            } else {
                true
            }
        } else false
    }

    @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun openConnection2(ctx: Context, urlStr: String): HttpURLConnection {

        val usePlainConnection =
            ctx.resources.getInteger(AuxResourceIds.NUMBER_MAP_SERVER) == 3 ||
                    urlStr.startsWith("https://tc2")

        return if (usePlainConnection) {
            URL(urlStr).openConnection() as HttpURLConnection
        } else {
            openSslConnection(ctx, urlStr)
        }
    }

    private var sslContext: SSLContext? = null

    @Throws(IOException::class, KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    private fun openSslConnection(ctx: Context, urlStr: String): HttpURLConnection {
        // Load CAs from an InputStream
        if (sslContext == null) {
            // (could be from a resource or ByteArrayInputStream or ...)
            val cf = CertificateFactory.getInstance("X.509")

            val ca = ctx.resources.openRawResource(AppResourceIds.res7small).use {
                cf.generateCertificate(it) as X509Certificate
            }

            // Create a KeyStore containing our trusted CAs
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with null creates an empty keystore. setCertificateEntry throws
            // KeyStoreException on a keystore that was never loaded.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            // Create a TrustManager that trusts the CAs in our KeyStore
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)

            // Create an SSLContext that uses our TrustManager
            val context = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered. A null SecureRandom selects
            // the default source.
            context.init(null, tmf.trustManagers, null)

            sslContext = context
        }

        // Tell the URLConnection to use a SocketFactory from our SSLContext
        val url = URL(urlStr)
        val urlConnection = url.openConnection() as HttpsURLConnection
        // The socket factory is set on this connection only, so other HTTPS connections in the
        // process keep the default factory.
        urlConnection.setSSLSocketFactory(sslContext!!.socketFactory)

        return urlConnection
    }

    /**
     * Posts the request to the server.
     *
     * @param points The points of the route as lat/lon coordinates.
     * @return The calculation result as a JSON formatted String.
     */
    fun postRoutePoints(ctx: Context, points: List<GeoPoint3>, withMinDist: Boolean): String? {
        try {
            // Without withMinDist, 0.0 is passed, so buildPointsJson omits "minDist" entirely.
            return postRequest(ctx, obtainEndpointConfig(ctx).getUrl(12),
                buildPointsJson(points, if (withMinDist) 90.0 else 0.0), "application/json")
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return null
    }

    /**
     * Posts the request to the server.
     *
     * @param points The points of the route as lat/lon coordinates.
     * @return The calculation result as a JSON formatted String.
     */
    fun postPoints(ctx: Context, points: List<GeoPoint3>): String? {
        try {
            // Servers numbered below 3 get a form body "latLonCoords=[[lat,lon],...]" with no
            // content type. Number 3 and above get the JSON object.
            val useOldFormat = ctx.resources.getInteger(AuxResourceIds.NUMBER_MAP_SERVER) < 3
            return postRequest(ctx, obtainEndpointConfig(ctx).getUrl(1),
                if (useOldFormat) buildLatLonCoords(points) else buildPointsJson(points), if (useOldFormat) null else "application/json")
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }
        return null
    }

    /**
     * Builds the coordinates in the old request format.
     *
     * @param points The marker coordinates.
     * @return The "latLonCoords" parameter with the coordinates as JSON array.
     */
    @Throws(JSONException::class)
    fun buildLatLonCoords(points: List<GeoPoint3>): String {
        val jLatLongArr = JSONArray()
        points.forEach { p ->
            val jLatLonArr = JSONArray()
            jLatLonArr.put(0, p.getLatitude())
            jLatLonArr.put(1, p.getLongitude())
            jLatLongArr.put(jLatLonArr)
        }
        // The JSON array is appended as is, without URL encoding.
        return "latLonCoords=$jLatLongArr"
    }

    /**
     * Builds the data object for sending points to the server.
     *
     * @param points The list of points to send.
     * @return The data object.
     */
    @Throws(JSONException::class)
    fun buildPointsJson(points: List<GeoPoint3>, minDist: Double = 0.0, dpe: Double = 0.0): String {
        val jo = JSONObject()

        val jLatLongArr = JSONArray()
        points.forEach { p ->
            val jLatLonArr = JSONArray()
            jLatLonArr.put(0, p.getLatitude())
            jLatLonArr.put(1, p.getLongitude())
            jLatLongArr.put(jLatLonArr)
        }

        jo.put("latLonCoords", jLatLongArr)

        // Zero or negative values leave the key out. With minDist 90 and dpe 0, the body holds
        // only "latLonCoords" and "minDist".
        if (minDist > 0.0) {
            jo.put("minDist", minDist)
        }
        if (dpe > 0.0) {
            jo.put("dpe", dpe)
        }

        return jo.toString()
    }

    /**
     * Reports the given url and type to the server.
     *
     * @param url The reported url.
     * @param type The reported type.
     */
    fun reportUsage(ctx: Context, url: String, type: String) {
        // Usage is only reported when this boolean resource is true. The work is launched on IO in
        // a fresh scope, so the caller never waits for it.
        if (ctx.resources.getBoolean(DimenIds.dimenMarkerSize)) {
            val packageName = ctx.applicationContext.packageName

            CoroutineScope(Dispatchers.IO).launch {
                withTimeoutOrNull(1000L) {
                    // No "?" is added before "url=", so the base URL from getUrl(8) must already
                    // end in a query separator. Both timeouts are 1000.
                    val urlStr = StringBuilder(obtainEndpointConfig(ctx).getUrl(8))
                        .append("url=").append(URLEncoder.encode(url, "UTF-8")).append("&type=$type").append("&app=$packageName").toString()
                    routeCache.fetchString(urlStr, 1000, 1000)
                }
            }
        }
    }

    fun fetchAsync(ctx: Context, r: String, onResultListener: ResultListener, onErrorListener: ErrorReporter) {

        // The fetch runs on IO and all listener calls run on Main. The scope is not tied to any
        // lifecycle, so the request finishes even if the caller is gone.
        CoroutineScope(Dispatchers.Main).launch {
            val response = withContext(Dispatchers.IO) {
                fetchResponse(ctx, r)
            }

            if (response != null) {
                val data = response.json
                val error = response.error
                if (data != null) {
                    try {
                        val obj = JSONObject(data)

                        // A top-level "errorMessage" is routed to the error listener even though
                        // the JSON is valid. Unparsable text is reported as OTHER with the
                        // exception's description.
                        if (obj.has("errorMessage")) {
                            onErrorListener.onError(ErrorReporter.ErrorCode.OTHER, obj.getString("errorMessage"))
                        } else {
                            onResultListener.onResult(obj)
                        }

                    } catch (e: JSONException) {
                        onErrorListener.onError(ErrorReporter.ErrorCode.OTHER, ExceptionMessages.describe(e))
                    }
                } else if (error != null) {
                    onErrorListener.onError(ErrorReporter.ErrorCode.OTHER, error)
                }
            } else {
                onErrorListener.onError(ErrorReporter.ErrorCode.OTHER, ctx.getString(AppStrings.no_network))
            }
        }
    }

    fun fetchByLocation(ctx: Context, lat: Double, lon: Double, onResultListener: ResultListener, onErrorListener: ErrorReporter) {
        val urlStr = buildLatLonUrl(ctx, lat, lon)
        fetchAsync(ctx, urlStr, onResultListener, onErrorListener)
    }

    fun fetchByGeoPoint(ctx: Context, geoPoint: GeoPoint3, onResultListener: ResultListener, onErrorListener: ErrorReporter) {
        fetchByLocation(ctx, geoPoint.getLatitude(), geoPoint.getLongitude(), onResultListener, onErrorListener)
    }

    /**
     * Sync call: Fetches the data.
     *
     * @param r The URL to fetch.
     */
    fun fetchText(ctx: Context, r: String): String? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, r)
            // On success the text is returned. Every failure is logged and yields null, and the
            // finally block disconnects in both cases.
            BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                val txt = it.readText()
                return txt
            }
        } catch (e: CertificateException) {
            ErrorLogger.logError(e)
        } catch (e: NoSuchAlgorithmException) {
            ErrorLogger.logError(e)
        } catch (e: KeyStoreException) {
            ErrorLogger.logError(e)
        } catch (e: KeyManagementException) {
            ErrorLogger.logError(e)
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    /**
     * Build the URL to query the server for a waypoint.
     *
     * @param wp Defines the name and position to build the URL.
     * @return The URL for the waypoint query.
     */
    @Throws(UnsupportedEncodingException::class)
    fun buildWaypointUrl(ctx: Context, wp: Waypoint): String {
        val loc = wp.getLocation()

        // The name is URL-encoded as UTF-8. The coordinates are formatted by
        // RouteMetrics.formatCoordinate and are not encoded.
        return StringBuilder(obtainEndpointConfig(ctx).getUrl(3)).append("?name=")
            .append(URLEncoder.encode(wp.getName(), "utf-8")).append("&lat=").append(RouteMetrics.formatCoordinate(loc.getLatitude()))
            .append("&lon=").append(RouteMetrics.formatCoordinate(loc.getLongitude())).toString()
    }

    fun buildLayerUrl(ctx: Context, vararg layerIds: String): String {
        val sb = StringBuilder(obtainEndpointConfig(ctx).getUrl(5))

        layerIds.forEachIndexed { i, layerId ->
            val delimiter = if (i == 0) "?" else "&"
            sb.append(delimiter).append("ld=$layerId")
        }

        return sb.toString()
    }

    /**
     * Parameter formation for lookups based on lat/lon values.
     */
    fun buildLatLonUrl(ctx: Context, lat: Double, lon: Double) = buildLocationUrl(
        ctx, RouteMetrics.formatCoordinate(lat),
        RouteMetrics.formatCoordinate(lon)
    )

    /**
     * Formation of the URL based on longitude and latitude.
     */
    private fun buildLocationUrl(ctx: Context, lat: String, lon: String): String =
        StringBuilder(obtainEndpointConfig(ctx).getUrl(0))
            .append("?lat=").append(lat).append("&lon=").append(lon)
            .toString()

    /**
     * Fetch an interpolated path for the given points.
     *
     * @param route The points of the path.
     */
    fun fetchInterpolatedPath(ctx: Context, route: List<GeoPoint3>, distance: Double): String? {

        try {
            // The route is encoded as a polyline string and then URL-encoded as the form parameter
            // "gpoly". No content type is sent.
            val geoPolyRepr = geoCache.encode(route)
            return postRequest(
                ctx, obtainEndpointConfig(ctx).getUrl(EndpointConfig.INTERPOLATE_PATH),
                "gpoly=" + URLEncoder.encode(geoPolyRepr, "UTF-8")
            )
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        }

        return null
    }

    /**
     * Does a post request synchronously to the server.
     *
     * @param url The server URL.
     * @param request The request as a string.
     * @return The result as a string.
     */
    fun postRequest(ctx: Context, url: String, request: String, contentType: String? = null): String? {
        var connection: HttpURLConnection? = null
        try {
            connection = openConnection2(ctx, url)
            connection.setRequestMethod("POST")
            connection.setDoInput(true)
            connection.setDoOutput(true)

            // Content-Type and Accept are set to the same value. When contentType is null, neither
            // header is sent.
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType)
                connection.setRequestProperty("Accept", contentType)
            }

            val os = connection.getOutputStream()
            // Closing the writer closes the connection's output stream and completes the body.
            // This must happen before the response code is read.
            BufferedWriter(OutputStreamWriter(os, "UTF-8")).use {
                it.write(request)
                it.flush()
            }

            // Any status other than 200 returns null, and the error body is not read.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return BufferedReader(InputStreamReader(connection.inputStream)).use { input ->
                    input.readText()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(e)
        } finally {
            connection?.disconnect()
        }
        return null
    }

    private fun fetchResponse(ctx: Context, urlStr: String): ServerResponse? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, urlStr)
            BufferedReader(InputStreamReader(urlConnection.inputStream)).use {
                val txt = it.readText()
                return ServerResponse(txt)
            }
        } catch (e: IOException) {
            return ServerResponse(error = ctx.getString(AppStrings.no_network))
        } catch (e: CertificateException) {
            ErrorLogger.logError(e)
        } catch (e: NoSuchAlgorithmException) {
            ErrorLogger.logError(e)
        } catch (e: KeyStoreException) {
            ErrorLogger.logError(e)
        } catch (e: KeyManagementException) {
            ErrorLogger.logError(e)
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    /**
     * Wrapper class for server responses.
     */
    private class ServerResponse(val json: String? = null, val error: String? = null)
}
