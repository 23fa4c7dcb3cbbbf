/*
 * Immutable page number and page size, fixed in the constructor with no range check.
 */
package com.evtetec.db.module;

/**
 * 分页信息：页号（从1开始）及每页记录数
 */
public class Pages {
	private int page;
	private int pageSize;

	public Pages(int page, int pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}

	public int getPage() {
		return page;
	}

	public int getPageSize() {
		return pageSize;
	}
}
