package quarivia.sync.filter

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import quarivia.sync.syncconnection.SyncConnectionManager

class PathFilterEngineTest {
    @Test
    fun `a selection is parsed into rules and written back`() {
        val rules = SelectionParser.parseSelection("+**,-**/*.tmp")
        assertEquals(listOf(PathRule(true, "**"), PathRule(false, "**/*.tmp")), rules)
        assertEquals("+**,-**/*.tmp", SelectionParser.stringifySelection(rules))
        assertFailsWith<IllegalStateException> { SelectionParser.parseSelection("+**,*.tmp") }
        assertEquals(emptyList(), SelectionParser.parseSelection(SelectionParser.stringifySelection(emptyList())))
    }

    @Test
    fun `the default selection leaves out hidden and temporary files`() {
        val filter = PathFilterEngine(SelectionParser.parseSelection(SyncConnectionManager.defaultSyncSelection))
        assertTrue(filter.isFileIncluded("a.txt"))
        assertTrue(filter.isFileIncluded("dir/sub/a.txt"))
        assertFalse(filter.isFileIncluded(".hidden"))
        assertFalse(filter.isFileIncluded("dir/.hidden"))
        assertFalse(filter.isFileIncluded("dir/a.tmp"))
        assertTrue(filter.isDirectoryIncluded("dir"))
        assertFalse(filter.isDirectoryIncluded(".git"))
        assertFalse(filter.isDirectoryIncluded("dir/.git"))
    }

    @Test
    fun `the last matching rule decides, an unmatched file is left out and an unmatched directory is scanned`() {
        val filter = PathFilterEngine(SelectionParser.parseSelection("+docs/**,-docs/logs/**,+docs/logs/keep.log"))
        assertTrue(filter.isFileIncluded("docs/a.txt"))
        assertFalse(filter.isFileIncluded("docs/logs/a.log"))
        assertTrue(filter.isFileIncluded("docs/logs/keep.log"))
        assertFalse(filter.isFileIncluded("other.txt"))
        assertTrue(filter.isDirectoryIncluded("docs"))
        assertFalse(filter.isDirectoryIncluded("docs/logs/old"))
    }
}
