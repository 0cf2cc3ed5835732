package io.evbenor.core

import java.util.Collections

/**
 * A mutable map whose single operations are synchronized, so it can be read and written from
 * several threads. Compound steps (check then put) are not atomic.
 */
class ThreadSafeMap<K, V> : MutableMap<K, V> by Collections.synchronizedMap(HashMap<K, V>())
