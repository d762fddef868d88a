/*
 * Passes EventType signals from producer threads to one consumer that blocks until an event is
 * available. take polls directly when the queue looks nonempty; otherwise it waits on lock until
 * put adds an item and notifies. Because put notifies while holding the same lock, a waiting
 * consumer wakes up.
 */
package jalbeno;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class EventQueue
{
    private final Object lock = new Object();
    private ConcurrentLinkedQueue queue;


    public EventQueue()
    {
        queue = new ConcurrentLinkedQueue();
    }


    public final EventType take()
    {
        if ( queue.size() != 0 )
            return (EventType)queue.poll();

        synchronized(lock)
        {
            try
            {
                while ( queue.size() == 0 )
                    lock.wait();
            }
            catch (InterruptedException u){}
        }

        return (EventType)queue.poll();
    }


    public final void put(EventType object)
    {
        queue.add(object);
        synchronized(lock)
        {
            lock.notify();
        }

    }
}
