/*
 * Holds a page size, a current page number and a total row count, and derives from them the total
 * page count and the zero-based offset of the current page's first row. Setting the total row
 * count recomputes the page count and moves the current page back to 1 when it lies past the last
 * page.
 */
package com.mivaro.framework.dal.pagination;

public class Pagination {
    public static final int PAGESIZE = 20;

    /**
     * 获取第一行索引
     */
    public int getFirstRowIndex() {
        // Page 3 at 20 rows per page gives (3 - 1) * 20 = 40; page 1 always gives 0.
        return (getCurrentPage() - 1) * getPagesize();
    }

    public Pagination() {
        // Defaults to 20 rows per page, starting on page 1.
        this(PAGESIZE, 1);
    }

    public Pagination(int pageSize, int currentPage) {
        this.pagesize = pageSize;
        this.currentPage = currentPage;
    }

    /**
     * 每页大小
     */
    private int pagesize;
    /**
     * 总行数
     */
    private int totalRows;

    /**
     * 当前页码
     * 
     */
    private int currentPage = 1;

    /**
     * @return pagesize
     */
    public int getPagesize() {
        return pagesize;
    }

    /**
     * @return totalRows
     */
    public int getTotalRows() {
        return totalRows;
    }

    /**
     * @return currentPage
     */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 设置总行数，当前页码超出总页数时重置为第一页
     * 
     * @param totalRows
     *            要设置的 totalRows
     */
    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
        // With zero rows the page count is 0, so the current page is set to 1.
        if (this.getCurrentPage() > this.getPageCount()) {
            this.setCurrentPage(1);
        }
    }

    /**
     * @param pageSize
     *            要设置的 pagesize
     */
    public void setPagesize(int pageSize) {
        // Only the size changes here; the current page is not rechecked against the new page
        // count.
        this.pagesize = pageSize;
    }

    /**
     * @param currentPage
     *            要设置的 currentPage
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * 获取总页数
     * 
     * @return 页面总数
     */
    public int getPageCount() {
        int iPageCount = 0;
        if (this.getTotalRows() > 0) {
            // Rounds up: 45 rows at 20 per page gives 2 + 1 = 3 pages, while 40 rows gives exactly
            // 2.
            iPageCount =
                    totalRows / pagesize + (totalRows % pagesize == 0 ? 0 : 1);
        }
        return iPageCount;
    }

}
