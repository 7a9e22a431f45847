/*
 * Keeps the given resolvers and stores storageManager.f() once as cache.
 */
package sam.resolver

class SamWithReceiverContainer(storageManager: Y1.n, private val samWithReceiverResolvers: Iterable<Any>): ResolverContainer {
    private val cache = storageManager.f()
}
