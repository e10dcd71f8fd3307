package uts.dlbvideotolivephoto.android

// Counts rows scanned for the current page; a row arriving after the limit is
// reached marks that another page exists.
class AlbumPageWindow(
  private val offset: Int,
  private val limit: Int,
) {
  var consumed = 0
    private set
  var hasMore = false
    private set

  /**
   * The offset of the next page; e.g. offset 20 with 10 rows consumed gives 30.
   */
  fun getNextOffset(): Int {
    return offset + consumed
  }

  fun consume(): Boolean {
    // This is reached only when the query returned the extra row past the limit, which marks that
    // more exist.
    if (consumed == limit) {
      hasMore = true
      return false
    }
    consumed += 1
    return true
  }
}
