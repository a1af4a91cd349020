/*
 * Opens a TCP client socket on a background thread, then runs one writer thread and one reader
 * thread. The reader hands received chunks to a ProbeListener2, and the writer drains a queued
 * byte buffer to the socket. connect records the target, detaches any previous threads and starts
 * the connect thread, which calls listener.onStart once the socket reports connected and both
 * threads are started. A read happens only after setReadTimeout arms the reader, and each
 * delivered chunk disarms it again. readLock guards the socket and thread references shared by all
 * these threads, and disconnect closes the socket, interrupts live threads and calls
 * listener.onStop on every call.
 */
package app.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP socket connection with background reader and writer threads.
 */
public class SocketConnection
{

    /**
     * Replaced by a new Socket on each connect thread and set to null by disconnect; both worker
     * loops test it under readLock and stop once it is null or not connected.
     */
    public Socket socket;
    public String host;
    public int port;
    /**
     * Connect timeout in milliseconds passed to Socket.connect, where zero means wait without
     * limit.
     */
    public int timeout;
    /**
     * Length of the reader's buffer, and the receive buffer size requested before connecting;
     * after connecting, twice this size is requested.
     */
    public int bufferSize = 65536;
    public ProbeListener2 listener;
    /**
     * Guards socket, reader and writer across the connect thread, disconnect and both worker
     * loops.
     */
    public final Object readLock = new Object();
    public final Object writeLock = new Object();
    /**
     * Serializes write calls while they read the writer reference.
     */
    public final Object sendLock = new Object();
    /**
     * Serializes setReadTimeout calls; the reader's setSoTimeout takes readLock inside it as well.
     */
    public final Object timeoutLock = new Object();

    /**
     * Passed with every chunk to listener.onData; value 2 makes the reader poll without blocking
     * and pace itself. Only the constructor assigns it in this class.
     */
    public int state;
    /**
     * Set by the connect thread after connecting; the reader copies the reference into a local
     * before each use.
     */
    public InputStream inputStream;
    public OutputStream outputStream;
    public ReaderThread reader;
    public WriterThread writer;

    /**
     * Starts with no socket and state 0; nothing connects until connect is called.
     */
    public SocketConnection(ProbeListener2 listener)
    {
        this.listener = listener;
        this.state = 0;
        this.socket = null;
    }

    /**
     * Returns at once: under readLock it closes a connected socket, marks the current threads
     * detached and stores the target, then the socket is opened on a new thread.
     */
    public void connect(String host, int port, int timeout)
    {
        synchronized (readLock)
        {
            if (this.socket != null)
            {
                if (this.socket.isConnected())
                {
                    try
                    {
                        this.socket.close();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    this.socket = null;
                }
            }

            if (reader != null)
            {
                // A detached thread ends at its next loop check and skips disconnect, so it cannot
                // close the connection opened after it.
                reader.detached = true;
                reader = null;
            }
            if (writer != null)
            {
                writer.detached = true;
                writer = null;
            }

            this.host = host;
            this.port = port;
            this.timeout = timeout;

        }

        // asynchronous connect
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                // Records success so listener.onStart runs after readLock is released.
                boolean res = false;
                synchronized (readLock)
                {
                    // The socket is created and connected while holding readLock, so disconnect
                    // and the worker loop checks wait until connecting succeeds, fails or times
                    // out.
                    socket = new Socket();
                    InetSocketAddress sockaddr = new InetSocketAddress(SocketConnection.this.host, SocketConnection.this.port);

                    try
                    {
                        // Set before connecting so the requested size can apply to the TCP window;
                        // afterwards, if the reported size is not 2 * bufferSize (131072 with the
                        // default 65536), that doubled size is requested.
                        socket.setReceiveBufferSize(bufferSize);
                        socket.connect(sockaddr, SocketConnection.this.timeout);
                        if (socket.getReceiveBufferSize() != bufferSize * 2)
                        {
                            socket.setReceiveBufferSize(bufferSize * 2);
                        }
                    } catch (Exception e)
                    {
                        // Java monitors are reentrant, so this nested disconnect does not
                        // deadlock; it nulls socket and calls listener.onStop, and the check below
                        // then skips starting the threads.
                        disconnect();
                        e.printStackTrace();
                    }
                    if (socket != null && socket.isConnected() == true)
                    {

                        try
                        {
                            inputStream = socket.getInputStream();
                            outputStream = socket.getOutputStream();
                        } catch (Exception e)
                        {
                            disconnect();
                            e.printStackTrace();
                        }

                        // Both threads start with a check under readLock, which this thread still
                        // holds, so neither loop runs before the connect thread leaves the lock.
                        writer = new WriterThread();
                        writer.start();

                        reader = new ReaderThread();
                        reader.start();

                        res = true;
                    }
                }

                if (res)
                {
                    // Called outside readLock, so the listener can call back into this class
                    // without waiting.
                    listener.onStart();
                }
            }

        }).start();

    }

    /**
     * Called by users, by the connect thread on failure and by either worker thread when its loop
     * ends; each call reaches listener.onStop, even when nothing was open.
     */
    public void disconnect()
    {

        synchronized (readLock)
        {
            if (this.socket != null)
            {
                try
                {
                    this.socket.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Set in finally so a failing close still leaves socket null, which ends both
                    // worker loops at their next check.
                    this.socket = null;
                }
            }
            // Only live threads are interrupted and cleared; a thread that already ended keeps its
            // reference until the next connect.
            if (writer != null && writer.isAlive())
            {
                writer.interrupt();
                writer = null;
            }
            if (reader != null && reader.isAlive())
            {
                reader.interrupt();
                reader = null;
            }
        }

        listener.onStop();

    }

    /**
     * Reads the field once so all three checks see the same Socket; this locks the instance, not
     * readLock.
     */
    public synchronized boolean isConnected()
    {
        Socket s = socket;
        return s != null && s.isClosed() == false && s.isConnected();
    }

    /**
     * Arms the reader for one more delivered chunk and applies the timeout; does nothing when no
     * reader exists yet or any longer.
     */
    public void setReadTimeout(int millis)
    {

        synchronized (timeoutLock)
        {
            if (this.reader != null)
            {
                this.reader.setSoTimeout(millis);
            }
        }
    }

    // Queue payload for TCP write.
    public void write(byte[] data, int count)
    {
        // With no writer, as before connecting finishes or after disconnect, the data is dropped.
        synchronized (sendLock)
        {
            if (writer != null)
            {
                writer.append(data, count);
            }
        }
    }

    // socket data receiver
    public class ReaderThread extends Thread
    {

        // set when a read is requested, cleared once data was delivered
        public volatile boolean reading = false;

        /**
         * Last timeout applied to the socket; starting at -1, any other first value is applied.
         * Each read timeout also adds it to idleCount.
         */
        public volatile int timeoutMillis = -1;

        /**
         * Allocated with bufferSize bytes when run starts and reused for every read, so the
         * listener gets the same array each time and must use its first nb bytes before the next
         * read overwrites them.
         */
        public byte[] readBuffer;

        // accumulated read timeout in milliseconds
        public volatile int idleCount = 0;

        // set when a later connect replaces this connection
        public volatile boolean detached = false;

        /**
         * Calls Socket.setSoTimeout only when the value changed, but sets reading on every call
         * while a socket exists, so each call permits one more delivered chunk.
         */
        public void setSoTimeout(int millis)
        {
            synchronized (readLock)
            {

                if (socket != null)
                {
                    if (timeoutMillis != millis)
                    {
                        timeoutMillis = millis;
                        try
                        {

                            socket.setSoTimeout(millis);
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    reading = true;
                }
            }
        }

        @Override
        public void run()
        {
            boolean adaptive = true; // turned off after 30 reads if no read exceeded 20000 bytes
            int readCount = 0;

            long t1 = 0;
            int rate = 0;
            // Milliseconds to sleep after each chunk in state 2; starts at 13 and is retuned every
            // tenth read from the measured rate.
            int keepalive = 13;
            int nbytes = 0;
            int maxreadc = 0;

            readBuffer = new byte[bufferSize];

            boolean on = false;
            synchronized (readLock)
            {
                on = (isInterrupted() == false && socket != null && socket.isConnected());
            }
            System.currentTimeMillis();

            while (on == true)
            {
                // read only while a read is requested
                if (reading)
                {
                    try
                    {
                        InputStream inputStream = SocketConnection.this.inputStream;
                        if (inputStream != null)
                        {
                            int av = inputStream.available();
                            int nb = -1;
                            if (state == 2) // in state 2 read only when data is available
                            {
                                if (av > 0)
                                {
                                    nb = inputStream.read(readBuffer);
                                }
                            }
                            else
                            {
                                // Outside state 2 this blocks up to the socket timeout; end of
                                // stream returns -1 and leaves the loop.
                                nb = inputStream.read(readBuffer);
                                if (nb < 0) break;
                            }

                            if (nb > 0)
                            {
                                // Cleared before delivery, so a listener that calls setReadTimeout
                                // inside onData re-arms for the next chunk instead of being
                                // overwritten.
                                reading = false;
                                listener.onData(readBuffer, state, nb);
                                if (state == 2 && adaptive == true)
                                {
                                    // pause between reads, adjusted to the measured data rate
                                    Thread.sleep(keepalive);
                                    readCount++;
                                    // Reads 1 to 9 only count. From read 10 on, bytes accumulate,
                                    // and every tenth read ends a measurement window.
                                    if (readCount >= 10)
                                    {
                                        nbytes += nb;
                                        if (readCount % 10 == 0)
                                        {
                                            if (t1 > 0)
                                            {
                                                // Bytes per elapsed millisecond times 1000/1024,
                                                // roughly KiB per second, with whole-number
                                                // division: 30000 bytes in 12 ms gives 2500 * 1000 /
                                                // 1024 = 2441, above 2100, so keepalive becomes 8. A
                                                // rate of exactly 2100 matches no branch and keeps
                                                // the old value.
                                                rate = (int) (nbytes / (System.currentTimeMillis() - t1) * 1000L / 1024L);
                                                if (rate < 1200)
                                                {
                                                    keepalive = 20;
                                                }
                                                else if (rate < 2100)
                                                {
                                                    keepalive = 13;
                                                }
                                                else if (rate > 2100)
                                                {
                                                    keepalive = 8;
                                                }
                                            }
                                            // Set on every tenth read, so read 10 only starts the
                                            // clock and read 20 yields the first rate.
                                            t1 = System.currentTimeMillis();
                                            nbytes = 0;
                                        }
                                        if (nb > maxreadc) maxreadc = nb;
                                        // After more than 30 reads, if no chunk from read 10 on
                                        // reached 20000 bytes, pacing stops for good and later
                                        // chunks are read without sleeping.
                                        if (readCount > 30 && maxreadc < 20000)
                                            adaptive = false;
                                    }
                                }
                            }
                            // Reset after any read attempt that did not throw, including a state-2
                            // pass that read nothing.
                            idleCount = 0;
                        }

                    } catch (SocketTimeoutException e)
                    {
                        e.printStackTrace();
                        // Stays armed and accumulates the timeout; with 1000 ms, the fourth
                        // consecutive timeout reaches 4000 and ends the loop.
                        reading = true;
                        idleCount += timeoutMillis;
                        if (idleCount >= 4000) // 4 sec
                        {
                            break;
                        }
                    } catch (Exception e)
                    {
                        // Any other failure ends the loop, including an interrupt from disconnect
                        // arriving during the pacing sleep.
                        e.printStackTrace();
                        break;
                    }
                }

                // idle 5 msec while no read is requested
                else
                {
                    try
                    {
                        // Polls every 5 ms for re-arming. An interrupt here clears the interrupt
                        // flag, so after disconnect the loop ends through the null socket check
                        // instead.
                        Thread.sleep(5);
                    } catch (Exception e)
                    {
                    }
                }

                synchronized (readLock)
                {
                    // Detached, or a socket that is null or not connected, ends the loop.
                    on = (isInterrupted() == false && !detached && socket != null && socket.isConnected());
                }
            }

            // A detached thread exits without disconnecting, leaving the newer connection intact.
            if (!detached) disconnect();

        }

    }

    // socket data transmitter
    public class WriterThread extends Thread
    {

        /**
         * append keeps the total strictly below this, so at most 8191 bytes wait at once.
         */
        public static final int BUFFER_SIZE = 8192;
        /**
         * Its own monitor is shared by append and run.
         */
        public byte[] buffer;
        public int bufferLength;

        // set when a later connect replaces this connection
        public volatile boolean detached = false;

        public WriterThread()
        {
            buffer = new byte[BUFFER_SIZE];
            bufferLength = 0;
        }

        // data that does not fit into the buffer is dropped
        public synchronized void append(byte[] data, int nbytes)
        {

            // With 8000 bytes queued, a 200-byte array is dropped whole because 8200 is not below
            // 8192, while a 191-byte one fits.
            synchronized (buffer)
            {
                if (data.length + bufferLength < BUFFER_SIZE)
                {
                    System.arraycopy(data, 0, buffer, bufferLength, data.length);
                    bufferLength += data.length;
                }
            }

        }

        @Override
        public void run()
        {
            boolean on = false;
            byte[] txdata = null;
            synchronized (readLock)
            {
                on = (isInterrupted() == false && socket != null && socket.isConnected());
            }

            while (on == true)
            {

                // A new snapshot is taken only when nothing is pending.
                if (txdata == null)
                {
                    synchronized (buffer)
                    {

                        if (outputStream != null && bufferLength > 0)
                        {
                            // Copies and empties the queue inside the lock, so the socket write
                            // below does not block append.
                            txdata = new byte[bufferLength];
                            System.arraycopy(buffer, 0, txdata, 0, bufferLength);
                            bufferLength = 0;
                        }
                    }

                }
                if (txdata != null) // pending txdata
                {

                    try
                    {
                        OutputStream out = outputStream;
                        if (out != null)
                        {
                            // Cleared only after a write that returned normally; any exception
                            // ends the loop.
                            out.write(txdata);
                            txdata = null;
                        }
                    } catch (SocketTimeoutException e)
                    {
                        e.printStackTrace();
                        break;
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }
                }

                {
                    try
                    {
                        // Data appended during this pause goes out together in the next write.
                        Thread.sleep(25);
                    } catch (Exception e)
                    {
                    }
                }

                synchronized (readLock)
                {
                    on = (isInterrupted() == false && !detached && socket != null && socket.isConnected());
                }
            }
            // As in the reader, only a thread that is not detached disconnects.
            if (!detached) disconnect();
        }

    }

}
