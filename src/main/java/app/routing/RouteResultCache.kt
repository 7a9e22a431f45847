/*
 * Keeps up to ten results keyed by request string, evicting the least recently used entries beyond
 * that.
 */
package app.routing

import androidx.collection.LruCache

class RouteResultCache {

    private val cache = LruCache<String, RouteResult2>(10)

    operator fun get(request: String): RouteResult2? {
        return cache.get(request)
    }

    operator fun set(request: String, result: RouteResult2) {
        cache.put(request, result)
    }
}
