// Part of the Rime engine stand-in (see Rime): what the engine hands out after a key.
package com.belvebex.trime.core

/** The text that keys committed. */
class RimeCommit(val commitText: String)

/** One candidate of the menu. */
class CandidateListItem(val comment: String, val text: String)

/** The input being composed. */
class RimeComposition(val length: Int, val cursorPos: Int, val selStart: Int, val selEnd: Int, val preedit: String)

/** The page of candidates shown. */
class RimeMenu(
    val pageSize: Int,
    val pageNo: Int,
    val isLastPage: Boolean,
    val highlightedCandidateIndex: Int,
    val candidates: Array<CandidateListItem>
) {
    val numCandidates: Int get() = candidates.size
}

class RimeContext(
    val composition: RimeComposition,
    val menu: RimeMenu,
    val commitTextPreview: String?,
    val selectLabels: Array<String>
)
