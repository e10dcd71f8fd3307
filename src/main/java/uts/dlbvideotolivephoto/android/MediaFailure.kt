package uts.dlbvideotolivephoto.android

/**
 * The failure that every media job ends in; its code and message become the task's error event.
 */
class MediaFailure(val code: String, override val message: String) : Exception(message)
