package solrafen.frameworks.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.EventListenerList;

/** The Dispatcher is used for thread marshalling. Instead of invoking calls simply, a thread would call {@code
 * postEvent} or {@code invokeLater} to queue an event for processing. The Dispatcher runs a loop that executes events
 * in the order they were received. This allows executing calls on a separate thread and adds added safety to the caller
 * as the {@code postEvent} and {@code invokeLater} calls never block.
 */
public class Dispatcher extends Thread implements ThreadInvoker {

    private static final String RUNNABLE_EVENT = "Runnable Event";
    private LinkedBlockingQueue<DispatchEvent> eventQueue = new LinkedBlockingQueue<DispatchEvent>();
    private AtomicBoolean isStop = new AtomicBoolean(false);
    private EventListenerList listeners = new EventListenerList();

    /** Creates a new Dispatcher with a default listener */
    public Dispatcher() {

        super("solrafen.frameworks.util.Dispatcher");

        // The default listener runs the Runnable carried as the source of a runnable event.
        addListener(new DispatchEventListener() {
            public void handleEvent(final DispatchEvent pEvent) {
                // Reference comparison works because invokeLater always passes this same constant.
                if (pEvent.getType() == Dispatcher.RUNNABLE_EVENT) {
                    ((Runnable)pEvent.getSource()).run();
                    pEvent.setHandled(true);
                }
            }
        });
    }

    /** Registers a DispatchEvent listener.
     * @param    listener        listener to be registered
     */
    public void addListener(final DispatchEventListener listener) {

        listeners.add(DispatchEventListener.class, listener);
    }

    /** {@inheritDoc} */
    public void invokeLater(final Runnable pRunnable) {
        postEvent(new DispatchEvent(RUNNABLE_EVENT, pRunnable));
    }

    /**
     * Dispatches the DispatchEvent to all the listeners. Listeners are
     * called in reverse order of registration. A listener may
     * "consume" an event, which stops notification.
     * The last listener is known as the "default" listener.
     *
     * @param pEvent the event to dispatch
     */
    void notifyListeners(final DispatchEvent pEvent) {

        Object[] aListeners = listeners.getListenerList();
        // The listener list stores class/listener pairs, so stepping back by 2 visits the
        // listeners last-registered first, ending with the default listener added in the
        // constructor.
        for (int i = aListeners.length - 2; i >= 0; i -= 2) {
            ((DispatchEventListener)aListeners[i + 1]).handleEvent(pEvent);
            if (pEvent.isHandled()) {
                break;
            }
        }
    }

    /** Post a new event to the Dispatcher's event queue. All calls to invokeLater eventually post
     * DispatchEvents with a Runnable as the data. Events posted after stopping are dropped.
     * @param e The DispatchEvent to be added to the queue.
     */
    public void postEvent(final DispatchEvent e) {
        while (true) {
            try {
                // Checked on each retry, so a post interrupted after stopDispatching is dropped.
                if (isStop.get()) {
                    return;
                }
                eventQueue.put(e);
                return;
            } catch (InterruptedException ex) {
                // Retry.
            }
        }
    }

    /** Deregisters a DispatchEvent listener.
     * @param    pListener        listener to be removed
     */
    public void removeListener(final DispatchEventListener pListener) {

        listeners.remove(DispatchEventListener.class, pListener);
    }

    public void run() {
        // Keeps draining queued events after stop; the bounded wait lets an empty queue see the
        // stop within a tenth of a second.
        while ((eventQueue.size() > 0) || (!isStop.get())) {
            try {
                DispatchEvent e = eventQueue.poll(100, TimeUnit.MILLISECONDS);
                if (e != null) {
                    notifyListeners(e);
                }
            } catch (InterruptedException e) {
                // Retry.
            }
        }
    }

    /** Stops the Dispatcher from adding more events to its queue. Any events inside the queue
     * will be processed.
     */
    public void stopDispatching() {

        isStop.set(true);
    }
}
