/*
 * Holds buffered events in insertion order and keeps a running total of their estimated sizes,
 * which callers compare against batch limits; nothing in this class subtracts from that total.
 */
package analytics.sink;

import app.analytics.Event;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

// 缓存队列
public class EventQueue implements Iterable<Event> {

    public Queue<Event> queue = new LinkedList<>();
    public long byteSize;

    // 在队列中生效
    public boolean enqueue(Event event) {
        if (queue.offer(event)) {//增加byteSize值
            byteSize += event.estimateSize();
            return true;
        }
        return false;
    }

    public int size() {
        return queue.size();
    }

    @Override
    public Iterator<Event> iterator() {
        return queue.iterator();
    }

    public long getByteSize() {
        return byteSize;
    }
}
