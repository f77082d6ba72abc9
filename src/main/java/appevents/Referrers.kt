/*
 * Declares two empty types: a callback interface and a store class.
 */
package appevents

interface ReferrerCallback

/**
 * Stores the install referrer. Its class is the crash-guard key of that write.
 */
class ReferrerStore
