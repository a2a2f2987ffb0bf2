package com.gardenor.textviewer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

class PageLoadTask extends AsyncTask<String, Void, Integer> {
    final CWTextViewerDictionary dictionary;

    /**
     * Sets dictionary.word before onPreExecute shows it as the title. With no word, wordIndex
     * indexes words. A NullPointerException, such as from unloaded words, leaves word unchanged.
     */
    public PageLoadTask(CWTextViewerDictionary viewer, String word, int wordIndex) {
        dictionary = viewer;
        try {
            if (word != null) {
                dictionary.word = word;
            } else {
                dictionary.word = dictionary.words[wordIndex];
            }
        } catch (NullPointerException ignored) {
        }
    }

    protected void showBitmap(Integer result) {
        Bitmap bitmap = dictionary.fetchPageBitmap();
        dictionary.pageImage.setImageBitmap(bitmap);
        dictionary.progressBar
                .setVisibility(View.INVISIBLE);
        dictionary.pageImage.setVisibility(View.VISIBLE);
        dictionary.loadTask = null;
    }

    /**
     * args are the word, word index and dictionary id, as strings. A non-null word reloads the
     * word list first, so words and wordIndexes match it before rendering. Always returns null.
     */
    protected Integer fetchPage(String... args) {
        try {
            String word = args[0];
            int wordIndex = Integer.parseInt(args[1]);
            int dictId = Integer.parseInt(args[2]);
            if (word != null) {
                dictionary.loadWords(word, dictId);
            }
            dictionary.requestRender(dictionary.words[wordIndex], dictionary.wordIndexes[wordIndex], dictId);
        } catch (NullPointerException ignored) {
        }
        return null;
    }

    @Override
    protected Integer doInBackground(String... params) {
        return fetchPage(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        showBitmap(result);
    }

    @Override
    protected void onPreExecute() {
        dictionary.progressBar
                .setVisibility(View.VISIBLE);
        dictionary.pageImage.setVisibility(View.INVISIBLE);
        dictionary.setTitleText(dictionary.word);
    }
}
