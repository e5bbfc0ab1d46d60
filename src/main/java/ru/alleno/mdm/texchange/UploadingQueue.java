package ru.alleno.mdm.texchange;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

/**
 * Upload queue kept in memory in sending order and stored in TExchangeDatabaseHelper, so it
 * survives restarts. remove() only takes the head off the memory copy: its row stays until the
 * file is confirmed, so a file whose sending broke off is sent again after the next load().
 */
public class UploadingQueue {
    private final TExchangeDatabaseHelper _database;
    private final LinkedList<String> _queue = new LinkedList<>();

    public UploadingQueue(Context context) {
        _database = new TExchangeDatabaseHelper(context);
        load();
    }

    public synchronized void load() {
        _queue.clear();
        _queue.addAll(_database.getQueue());
    }

    public synchronized boolean isEmpty() {
        return _queue.isEmpty();
    }

    public synchronized boolean contains(String filePath) {
        return _queue.contains(filePath);
    }

    public synchronized void add(String filePath) {
        _database.insertOrReplace(filePath);
        _queue.remove(filePath);
        _queue.addLast(filePath);
    }

    public synchronized void addFirst(String filePath) {
        _database.insertOrMoveToFirst(filePath);
        _queue.remove(filePath);
        _queue.addFirst(filePath);
    }

    /**
     * Throws NoSuchElementException when the queue is empty.
     */
    public synchronized String remove() {
        return _queue.removeFirst();
    }

    /**
     * The file was sent (or dropped by the rules): its row goes.
     */
    public synchronized void confirm(String filePath) {
        _queue.remove(filePath);
        _database.delete(filePath);
    }

    /**
     * The file can't be sent (lost or refused): its row goes as well.
     */
    public synchronized void confirmExceptioned(String filePath) {
        confirm(filePath);
    }

    /**
     * The stored queue, read afresh: files not yet confirmed, the one being sent among them.
     */
    public synchronized List<String> getQueue() {
        return _database.getQueue();
    }
}
