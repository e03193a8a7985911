/*
 * Tracks the current search under "dps.search." keys: term, result count and position.
 */
package com.elvifen.library.analytics.metrics;

public class SearchMetrics extends AnalyticsMetrics {
    @Override
    public String getPrefix() {
        return "dps.search.";
    }

    public void setSearchTerm(String searchTerm) {
        setData("term", searchTerm);
    }

    public String getSearchTerm() {
        Object searchTerm = getData("term");
        // Returns the stored term as text, or null when none is set.
        return searchTerm!=null? searchTerm.toString():null;
    }

    public void setSearchResultCount(int searchResultCount) {
        // Negative values remove the entry, as the reset methods do; zero is stored.
        if (searchResultCount < 0) {
            setData("resultCount", null);
        } else {
            setData("resultCount", searchResultCount);
        }
    }

    public void setSearchPosition(int searchPosition) {
        if (searchPosition < 0) {
            setData("position", null);
        } else {
            setData("position", searchPosition);
        }
    }

    public void resetSearchPosition() {
        setData("position", null);
    }

    public void resetSearchResultCount() {
        setData("resultCount", null);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    @Override
    public String getPageName() {
        // Matches the name CollectionMetrics.setSearchCollectionMetrics gives the search
        // collection for the same term.
        return "Search Collection for " + getSearchTerm();
    }
}
