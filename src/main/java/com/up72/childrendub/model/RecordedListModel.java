/*
 * Gson model of one page of works: the items, each with a title and url, and whether this page is
 * the final one.
 */
package com.up72.childrendub.model;

import java.util.List;

/**
 * 作品列表的一页
 */
public class RecordedListModel {
    private List<ContentBeanX> content;
    private boolean last;

    public List<ContentBeanX> getContent() {
        return content;
    }

    public boolean isLast() {
        return last;
    }

    public static class ContentBeanX {
        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
