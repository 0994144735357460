/*
 * Checks Pagination's page arithmetic. 45 rows at 20 a page make 3 pages, with page 3 starting at
 * row 40. Asking for a page past the end falls back to page 1 at row 0. The default page size of
 * 20 gives 0 pages for 0 rows and 2 for 40.
 */
package com.mivaro.framework.dal.pagination;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaginationTest {

    @Test
    public void pageCountFirstRowAndFallBack() {
        Pagination page = new Pagination(20, 3);
        page.setTotalRows(45);
        assertEquals(3, page.getPageCount());
        assertEquals(40, page.getFirstRowIndex());

        Pagination pastTheEnd = new Pagination(20, 5);
        pastTheEnd.setTotalRows(45);
        assertEquals(1, pastTheEnd.getCurrentPage());
        assertEquals(0, pastTheEnd.getFirstRowIndex());

        Pagination empty = new Pagination();
        empty.setTotalRows(0);
        assertEquals(0, empty.getPageCount());
        assertEquals(20, empty.getPagesize());
        empty.setTotalRows(40);
        assertEquals(2, empty.getPageCount());
    }
}
