// Part of the stand-in for the app's server, that can't be had.
// This file: paging by pageNo (1-based) and maximumRows, as the app's paged lists ask.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

final class Page {

    final int pageNo;
    final int totalPages;
    final int rows;
    /** 0-based index of the first row of this page in the whole list. */
    final int from;
    final int to;

    private Page(int pageNo, int total, int rows) {
        this.rows = rows;
        this.totalPages = Math.max(1, (total + rows - 1) / rows);
        this.pageNo = pageNo;
        this.from = Math.min(total, (pageNo - 1) * rows);
        this.to = Math.min(total, from + rows);
    }

    /** The page the request asks for over total rows (maximumRows defaults to 10). */
    static Page of(Request request, int total) {
        int rows = Math.max(1, request.intParam("maximumRows", 10));
        int pageNo = Math.max(1, request.intParam("pageNo", 1));
        return new Page(pageNo, total, rows);
    }

    /** This page's part of the list. */
    <T> List<T> slice(List<T> all) {
        return all.subList(from, to);
    }

    /** 1-based row number across pages of the i-th row of this page. */
    int rowIndex(int i) {
        return from + i + 1;
    }

    /** A reply with pageno, totalpages and the page's rows under listKey. */
    JSONObject reply(String listKey, JSONArray rows) {
        return Json.obj("pageno", pageNo, "totalpages", totalPages, listKey, rows);
    }
}
