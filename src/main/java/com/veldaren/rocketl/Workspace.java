package com.veldaren.rocketl;

import android.view.View;
import android.view.ViewGroup;

import com.veldaren.rocketl.customcontent.RightSwipeContentView;

import java.util.ArrayList;
import java.util.List;

/** The launcher's pages; page 0 is the inbox. One page shows at a time. */
public class Workspace {
    /** Picks a view of the pages: its ItemInfo tag (or null) and the view. */
    public interface ItemOperator {
        boolean evaluate(ItemInfo info, View view);
    }

    private final List<View> pages = new ArrayList<>();
    private int currentPage;

    public void addPage(View page) {
        pages.add(page);
        page.setVisibility(pages.size() - 1 == currentPage ? View.VISIBLE : View.GONE);
    }

    /** Shows that page and hides the one before, telling content pages of both. */
    public void setCurrentPage(int page) {
        if (page != currentPage && currentPage < pages.size()) {
            View old = pages.get(currentPage);
            old.setVisibility(View.GONE);
            if (old instanceof RightSwipeContentView) ((RightSwipeContentView) old).onContentHidden();
        }
        boolean changed = page != currentPage;
        currentPage = page;
        if (page < pages.size()) {
            View shown = pages.get(page);
            shown.setVisibility(View.VISIBLE);
            if (changed && shown instanceof RightSwipeContentView) ((RightSwipeContentView) shown).onContentShown(false);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public View getPage(int page) {
        return page < pages.size() ? pages.get(page) : null;
    }

    /** The first view of the pages that the operator picks, or null. */
    public View getFirstMatch(ItemOperator operator) {
        for (View page : pages) {
            View match = firstMatch(page, operator);
            if (match != null) return match;
        }
        return null;
    }

    private static View firstMatch(View view, ItemOperator operator) {
        Object tag = view.getTag();
        if (operator.evaluate(tag instanceof ItemInfo ? (ItemInfo) tag : null, view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = firstMatch(group.getChildAt(i), operator);
                if (match != null) return match;
            }
        }
        return null;
    }
}
