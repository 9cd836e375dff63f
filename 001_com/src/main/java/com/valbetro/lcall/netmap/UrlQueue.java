/*
 * First-in first-out list of URLs to visit over a LinkedList, with no locking of its own.
 */
package com.valbetro.lcall.netmap;

import java.util.LinkedList;

/**
 * 待访问url的队列(先进先出)
 */
public class UrlQueue {
    private LinkedList queue = new LinkedList();

    public void clear() {
        queue.clear();
    }

    public void enqueue(Object url) {
        queue.addLast(url);
    }

    // 队列为空时返回null
    public Object poll() {
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    public boolean contains(Object url) {
        // Linear scan using the elements' equals, such as MyUrl's text comparison.
        return queue.contains(url);
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
