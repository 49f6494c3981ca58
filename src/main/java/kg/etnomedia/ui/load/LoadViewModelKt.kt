package kg.etnomedia.ui.load

/**
 * Shared page size; as a top-level const it is inlined at each use.
 */
const val PAGE_LIMIT = 15
