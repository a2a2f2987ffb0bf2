/*
 * Adapter over the viewer's text where position n shows viewer.getLine(n), styled from the
 * viewer's text size, line spacing and color indexes. As a SectionIndexer it maps fast-scroll
 * positions to whole percentages. Binding a row also asks viewer.workerHandler to load nearby
 * pages that pageCache lacks.
 */
package com.gardenor.textviewer;

import android.content.Context;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;

/** Provides a page of text as a list item. */
class PageAdapter extends ArrayAdapter implements SectionIndexer {
    private Context mContext;
    private LinedTextView lineView;
    private String[] percentLabels;
    final CWTextViewer viewer;

    public PageAdapter(CWTextViewer textViewer, Context context,
            int textResourceId, ArrayList pages) {
        super(context, textResourceId, pages);
        viewer = textViewer;
        mContext = context;
        // Creates 105 labels, with indexes from 100 to 104 all reading 100%, so an index slightly
        // past 100 still gets a label.
        percentLabels = new String[105];
        for (int i = 0; i < percentLabels.length; ++i)
            percentLabels[i] = String.valueOf(Math.min(100, i)) + "%";
    }

    private void prefetchPage(int page) {
        // Sends a message whose what is the page index. It does so only for pages within
        // lineOffsets that are not in pageCache, and only once workerHandler exists.
        if (page >= 0 && page < viewer.lineOffsets.size()
                && !viewer.pageCache.containsKey(page)) {
            if (viewer.workerHandler != null) {
                Message msg = viewer.workerHandler.obtainMessage(page);
                viewer.workerHandler.sendMessage(msg);
            }
        }
    }

    public int getLineHeight() {
        return lineView != null ? lineView.getLineHeight() : 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // Example: with 250 rows, section 40 maps to 250 * 40 / 100 = 100.
        return getCount() * section / 100;
    }

    @Override
    public int getSectionForPosition(int pos) {
        // Inverse of getPositionForSection: position 100 of 250 gives 40. getCount() must not be 0
        // here.
        return pos * 100 / getCount();
    }

    @Override
    public Object[] getSections() {
        return percentLabels;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        LinedTextView itemView;
        if (v == null) {
            itemView = (LinedTextView) LayoutInflater.from(mContext).inflate(
                    R.layout.text_item, parent, false);
        } else {
            itemView = (LinedTextView) v;
        }

        itemView.setText(viewer.getLine(position));
        itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                CWTextViewer.textSizes[viewer.textSizeIdx]);
        itemView.setLineSpacing(CWTextViewer.lineSpaceSizes[viewer.lineSpaceIdx], 1);
        itemView.setBackgroundColor(viewer.mColors[viewer.bgColorIdx]);
        itemView.setTextColor(viewer.mColors[viewer.textColorIdx]);
        // Keeps the last bound view so that getLineHeight can report its line height;
        // getLineHeight returns 0 before any row is bound.
        lineView = itemView;

        // Asks workerHandler for the two pages on each side unless already cached. prefetchPage
        // skips indexes outside 0..pages.size()-1.
        prefetchPage(position + 1);
        prefetchPage(position + 2);
        prefetchPage(position - 1);
        prefetchPage(position - 2);
        return itemView;
    }
}
