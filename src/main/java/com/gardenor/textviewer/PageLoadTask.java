package com.gardenor.textviewer;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class PageLoadTask extends AsyncTask {
    final CWTextViewerDictionary dictionary;

    /**
     * Sets dictionary.word before onPreExecute shows it as the title. With no word, page indexes
     * words. A NullPointerException, such as from unloaded words, leaves word unchanged.
     */
    public PageLoadTask(CWTextViewerDictionary viewer, String word, int page) {
        dictionary = viewer;
        try {
            if (word != null) {
                dictionary.word = word;
            } else {
                dictionary.word = dictionary.words[page];
            }
        } catch (NullPointerException ignored) {
        }
    }

    protected void showBitmap(Integer result) {
        Bitmap bitmap = dictionary.fetchPageBitmap();
        dictionary.pageImage.setImageBitmap(bitmap);
        dictionary.progressBar
                .setVisibility(android.view.View.INVISIBLE);
        dictionary.pageImage.setVisibility(android.view.View.VISIBLE);
        dictionary.loadTask = null;
    }

    /**
     * args are the word, word index and page, as strings. A non-null word reloads the word list
     * first, so words and wordIndexes match it before rendering. Always returns null.
     */
    protected Integer fetchPage(String... args) {
        try {
            String word = args[0];
            int idx = Integer.parseInt(args[1]);
            int page = Integer.parseInt(args[2]);
            if (word != null) {
                dictionary.loadWords(word, page);
            }
            dictionary.requestRender(dictionary.words[idx], dictionary.wordIndexes[idx], page);
        } catch (NullPointerException ignored) {
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPage((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Integer) result);
    }

    @Override
    protected void onPreExecute() {
        dictionary.progressBar
                .setVisibility(android.view.View.VISIBLE);
        dictionary.pageImage.setVisibility(android.view.View.INVISIBLE);
        dictionary.setTitleText(dictionary.word);
    }
}
