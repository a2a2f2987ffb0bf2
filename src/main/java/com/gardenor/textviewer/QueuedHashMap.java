/*
 * HashMap capped at a fixed size, where a FIFO queue of inserted keys decides which entry goes
 * first.
 */
package com.gardenor.textviewer;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class QueuedHashMap extends HashMap {

    private static final long serialVersionUID = 1L;

    private int mMaxSize;
    private LinkedBlockingQueue mKeyQueue;

    public QueuedHashMap(int maxSize) {

        super();

        mMaxSize = maxSize;
        mKeyQueue = new LinkedBlockingQueue();

    }

    // Evicts the oldest inserted key once the map reaches its maximum size.
    @Override
    public Object put(Object key, Object value) {

        // With max 2, putting a, b, c removes a before c goes in; maxSize must be at least 1, or
        // remove() on the empty queue throws NoSuchElementException.
        if(mKeyQueue.size() >= mMaxSize)
            super.remove(mKeyQueue.remove());

        mKeyQueue.add(key);
        return super.put(key, value);

    }

}
