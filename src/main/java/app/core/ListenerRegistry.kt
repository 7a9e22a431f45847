package app.core

/** Marks a store that keeps change listeners (it has its own addListener/removeListener). */
interface ListenerRegistry
