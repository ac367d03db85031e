package com.landarix.java.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ManagedStreamProvider is an object that generates streams of bytes via the
 * {@link OutputStream} interface. Listener for this stream can register to
 * selectively receive data from this provider.
 * <p>
 * The purpose is to feed several listeners at the same time from one OutputStream
 * provider, without the risk of having several threads running in parallel.
 * <p>
 * The lifespan of this object is defined by the {@link ManagedStreamProvider#setProvider}
 * and {@link ManagedStreamProvider#destroy()} methods. Clients should be very careful
 * to not trigger any costly operations in the constructor of this object, so
 * that it can be safely instantiated.
 *
 */
public class ManagedStreamProvider
{

    private static final Logger logger = Logger.getLogger("SmartStreamProvider");
    private static final int DEFAULT_SIZE = 1024;

    static
    {
        // All output is suppressed by default. Callers can raise the level through getLogger().
        logger.setLevel(Level.OFF);
    }

    /**
     * Get the logger used by this class
     *
     * @return a logger object
     */
    public static Logger getLogger()
    {
        return logger;
    }
    private ByteProvider provider;
    /**
     * Every change and every iteration happens under lock; the list reference itself is never
     * reassigned. Callbacks go to a copy, so a listener may remove itself in one without
     * cutting off the listeners after it.
     */
    private volatile List<ByteListener> byteListeners = new ArrayList<>();
    private volatile boolean isProcessing = false;
    private volatile boolean isDestroyed = false;
    private Object lock = new Object();
    /**
     * Given to doInBackground. Each write fans out to all listeners while holding lock, so a slow
     * listener stalls the producer and blocks add/remove until delivery ends.
     */
    private final OutputStream redirectedOutputStream = new OutputStream()
    {
        @Override
        public void write(int b) throws IOException
        {
            synchronized (lock)
            {
                for (ByteListener bl : new ArrayList<>(byteListeners))
                {
                    bl.receive(b);
                }
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            synchronized (lock)
            {
                for (ByteListener bl : new ArrayList<>(byteListeners))
                {
                    bl.receive(b, off, len);
                }
            }
        }

        @Override
        public void close() throws IOException
        {
            // Runs once per processing run, from the executor thread, sending onClose to every
            // current listener.
            super.close();
            synchronized (lock)
            {
                for (ByteListener bl : new ArrayList<>(byteListeners))
                {
                    bl.onClose();
                }
            }
        }
    };
    /**
     * A single thread runs onCreate, every processing run and onDestroy strictly in submission
     * order, so two doInBackground calls never overlap.
     */
    private final ExecutorService executor;

    /**
     * Source of the bytes that are forwarded to the registered listeners.
     */
    public static abstract class ByteProvider
    {

        /**
         * volatile because stop() is called from other threads while doInBackground polls
         * isStopped().
         */
        private volatile boolean shouldStop = false;

        /**
         * This method is invoked once the ByteProvider is added to the
         * StreamProvider. This is where potentially costly operation can be
         * started.
         */
        public void onCreate()
        {
        }

        /**
         * This method is called immediately before the execution of the
         * {@link ByteProvider#doInBackground} method. Sub-classes must call
         * super.onStart() at the beginning.
         */
        public void onStart()
        {
            // Reset so a provider stopped in an earlier run can run again.
            this.shouldStop = false;
        }

        /**
         * This method is called after the {@link ByteProvider#doInBackground}
         * method has finished and the stream has been closed.
         */
        public void onStop()
        {
        }
        
        /**
         * Request the provider to stop producing bytes.
         */
        public void stop()
        {
            shouldStop = true;
        }

        /**
         * Query if the provider received the stop request.
         *
         * @return <b>true</b> if this provider is <b>stopped</b>; <b>false</b>
         * otherwise
         */
        public boolean isStopped()
        {
            return shouldStop;
        }

        /**
         * This method is invoked once the ManagedStreamProvider is destroyed.
         */
        public void onDestroy()
        {
        }

        /**
         * This method is invoked within a new thread to write information synchronously
         * to an OutputStream. The outputStream can be safely passed to other
         * methods to chain several other StreamProviders.
         *
         * @param os the OutputStream to be the underlying provider of data
         * @throws IOException in case of any problem
         */
        public abstract void doInBackground(OutputStream os) throws IOException;
    }

    /**
     * Listener interface to get notified of new bytes successfully written.
     */
    public static interface ByteListener
    {

        /**
         * Informs the listener that a new byte has been received and should be
         * processed, if it is still relevant
         *
         * @param oneByte the single byte that was just received
         */
        void receive(int oneByte);

        /**
         * Informs the listener that several bytes are ready to be processed,
         * the given arguments can be used or must be copied immediately
         *
         * @param buffer the bulk data buffer
         * @param offset the offset in the buffer, where to start
         * @param length the number of bytes to use
         */
        void receive(byte[] buffer, int offset, int length);

        /**
         * Informs the listener that a problem occurred. This terminates the
         * stream, so that the underlying resources are cleaned up.
         *
         * @param ex error detected that shuts down the stream
         */
        void onErrorDetected(IOException ex);

        /**
         * Informs the listener the end of the input stream was reached.
         */
        void onClose();

        /**
         * Query whether this listener must be unregistered upon closure, or
         * removed by hand.
         *
         * @return <b>true</b> if this listener must be removed upon closure;
         * <b>false</b> otherwise
         */
        boolean removeOnClose();
    }

    /**
     * Create a nameless instance of a ManagedStreamProvider object. The
     * thread-name will be set to the class name.
     */
    public ManagedStreamProvider()
    {
        this("ManagedStreamProvider", null);
    }

    /**
     * Create a ManagedStreamProvider passed the thread name used by this
     * stream. The provider object will have to be configured by means of the
     *{@link #setProvider} method.
     *
     * @param threadName the name to be used for the underlying thread
     */
    public ManagedStreamProvider(String threadName)
    {
        this(threadName, null);
    }

    /**
     * Constructor passing a ByteProvider. The thread-name will be set to the
     * class name.
     *
     * @param provider the provider providing bytes to this object
     */
    public ManagedStreamProvider(ByteProvider provider)
    {
        this("ManagedStreamProvider", provider);
    }

    /**
     * Constructor passing a ByteProvider and a name to be used as the thread
     * name.
     *
     * @param threadName the name to be used for the underlying thread
     * @param provider the provider providing bytes to this object
     */
    public ManagedStreamProvider(String threadName, ByteProvider provider)
    {
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                return new Thread(r, threadName);
            }
        });

        // Without a provider here, setProvider() must be called before the first
        // addByteListener(), since the run calls into provider.
        if (provider != null)
        {
            setProvider(provider);
        }
    }

    /**
     * Set the provider for this stream. Only one provider can be added to this
     * stream. The provider is created when set and destroyed with this object.
     *
     * @param provider the byte provider to use
     * @throws IllegalStateException if a providers has already been set
     */
    public void setProvider(final ByteProvider provider)
    {
        if (this.provider != null)
        {
            throw new IllegalStateException("Provider already set");
        }
        this.provider = provider;

        // onCreate runs on the executor thread, so costly setup does not block the caller.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                provider.onCreate();
            }
        });
    }
    
    /**
     * This method should be called as soon as the ManagedStreamProvider is
     * not needed any longer.
     */
    public void destroy()
    {
        // The stop request comes first, so onDestroy, queued behind the current run, executes
        // after doInBackground returns. A run that has not started yet stops on isDestroyed.
        isDestroyed = true;
        stopProcessing();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                provider.onDestroy();
            }
        });
        // Queued tasks still run, but a later addByteListener() that needs a new run makes
        // execute() throw RejectedExecutionException.
        executor.shutdown();
    }

    /**
     * Add a byte listener that will receive asynchronously the written bytes.
     * This method can be invoked while the stream is being processed. The pool
     * of listeners cannot be modified while the sending of events is being done
     * by the provider. Modifications will be done only ones the consequences of
     * the previous modification of the pool have been processed.
     *
     * @param bl the listener to add
     */
    public void addByteListener(final ByteListener bl)
    {
        synchronized (lock)
        {
            // First listener: wait until the previous run's cleanup has emptied the list, then
            // start a fresh run. lock.wait() inside releases lock so that cleanup can proceed.
            if (byteListeners.size() == 0)
            {
                waitForNextProcessingEnd();
                byteListeners.add (bl);
                startProcessing();
            }
            else
            {
                // A listener joining a running stream only sees bytes written after this point.
                byteListeners.add (bl);
            }
        }
    }

    /**
     * Remove a previously added listener. Processing is stopped once no
     * listener is left.
     *
     * @param bl the listener to remove
     */
    public void removeByteListener(final ByteListener bl)
    {
        synchronized (lock)
        {
            // Removing the last listener only requests a stop; the run ends when doInBackground
            // honours isStopped().
            byteListeners.remove(bl);
            if (byteListeners.size() == 0)
            {
                stopProcessing();
            }
        }
    }

    private void startProcessing()
    {
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                isProcessing = true;
                logger.info ("Processor Thread Start");
                // The cleanup below runs however the run ends, also on an unchecked exception from
                // the provider or a listener, so a later first addByteListener() does not wait
                // forever.
                try
                {
                    provider.onStart();
                    synchronized (lock)
                    {
                        // A stop asked for before this run started was skipped (isProcessing was
                        // still false) or cleared by onStart, so it is asked for again here.
                        if (byteListeners.size() == 0 || isDestroyed)
                        {
                            provider.stop();
                        }
                    }
                    try
                    {
                        provider.doInBackground(redirectedOutputStream);
                    }
                    catch (IOException ex)
                    {
                        // After an error, listeners still get onClose from the close below, so
                        // onErrorDetected is always followed by onClose.
                        logger.info("Processor Thread Error");
                        synchronized (lock)
                        {
                            for (ByteListener bl : new ArrayList<>(byteListeners))
                            {
                                bl.onErrorDetected(ex);
                            }
                        }
                    }
                    finally
                    {
                        try
                        {
                            redirectedOutputStream.close();
                        }
                        catch (IOException ex)
                        {
                            throw new RuntimeException("Should never happen", ex);
                        }
                    }
                    provider.onStop();
                }
                finally
                {
                    synchronized (lock)
                    {
                        // Listeners that ask for it are dropped after each run, so the next
                        // addByteListener() finds an empty list and starts a new run.
                        final Iterator<ByteListener> itr = byteListeners.iterator();
                        while (itr.hasNext())
                        {
                            final ByteListener bl = itr.next();
                            if (bl.removeOnClose())
                            {
                                itr.remove();
                            }
                        }
                        isProcessing = false;
                        // Wakes any addByteListener() waiting in waitForNextProcessingEnd().
                        lock.notifyAll();
                    }
                }
                logger.info("Processor Thread End");
            }
        };
        executor.execute(runnable);
    }

    private void stopProcessing()
    {
        if (isProcessing)
        {
	    provider.stop();
        }
    }

    /**
     * Wait for one notification of the end of the current processing, retrying
     * when interrupted.
     */
    private void waitForNextProcessingEnd()
    {
        synchronized (lock)
        {
            // An interrupt is swallowed and the wait repeats. After the first notification it
            // returns, whether or not isProcessing is still true.
            while (isProcessing)
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException e)
                {
                    continue;
                }
                break;
            }
         }
    }

    /**
     * Get the status of the internal process.
     *
     * @return <b>true</b> while the provider is processing
     */
    public boolean isProcessing()
    {
        return isProcessing;
    }

    /**
     * Add a buffer to this stream of bytes. The client must make sure to close
     * this buffer once done with it, so that its listener is removed.
     *
     * @return a new buffered input stream fed by this provider
     */
    public ManagedBufferedInputStream getBufferedInputStream()
    {
        // The new stream registers itself while being constructed, so this call may block until a
        // previous run ends.
        return new ManagedBufferedInputStream(this);
    }

    public ManagedCircularInputStream getCircularInputStream(int bufferSize)
    {
        return new ManagedCircularInputStream(this, bufferSize);
    }
}
