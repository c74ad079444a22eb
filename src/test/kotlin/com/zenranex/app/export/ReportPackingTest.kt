package com.zenranex.app.export

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.zalravik.shared.report.ReportPacking

/** Page breaks: each page takes the first section that still fits its room. */
class ReportPackingTest {

    @Test
    fun smallerLaterSectionFillsTheRoomLeftOnAPage() {
        // Page 1 (room 8): 6, then 2 fits the 2 left; 5 opens page 2.
        assertEquals(listOf(0, 2, 1), ReportPacking.order(listOf(6.0, 5.0, 2.0), firstPage = 8.0, page = 10.0))
    }

    @Test
    fun newPageTakesTheFirstSectionLeftAndAnOversizedOneLeavesNoRoom() {
        // 3 fits page 1; page 2 takes 14 (not the fitting 8), which fills it; 8 goes to page 3.
        assertEquals(listOf(1, 0, 2), ReportPacking.order(listOf(14.0, 3.0, 8.0), firstPage = 10.0, page = 10.0))
        assertEquals(listOf(0), ReportPacking.order(listOf(99.0), firstPage = 1.0, page = 1.0))
    }
}
