/*
 * Runs a TCP client whose connection lives on a background IoThread: connect() closes any
 * connected socket, records the target and starts a fresh IoThread, which opens the socket and
 * calls listener.onStart(). Writes are queued through write() into the thread's buffer and flushed
 * from its loop, while a read happens only after setTimeout() has requested one, with the bytes
 * handed to listener.onData(). socketLock guards the socket, threadLock guards ioThread and the
 * target fields, and the client's own monitor serialises connect, disconnect and isConnected.
 * disconnect() closes the socket, interrupts a live thread and calls listener.onStop().
 */
package app.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketClient {
    public final Object socketLock = new Object();
    public final Object threadLock = new Object();
    public int port;
    public String host;
    public int connectTimeout;
    public ProbeListener2 listener;
    public Socket socket;
    public int channelId;
    public IoThread ioThread;
    public InputStream inputStream;
    public OutputStream outputStream;

    public SocketClient(ProbeListener2 listener) {
        this.listener = listener;
        channelId = 0;
        socket = null;
    }

    /**
     * Only a socket that reports connected is closed here; the new thread later assigns its own
     * Socket to the shared socket field when it runs.
     */
    public synchronized void connect(String host, int port, int timeout) {
        synchronized (socketLock) {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }
        synchronized (threadLock) {
            this.host = host;
            this.port = port;
            this.connectTimeout = timeout;
            ioThread = new IoThread();
            ioThread.start();
        }
    }

    /**
     * Takes the client monitor and then threadLock, the same order connect() uses;
     * listener.onStop() runs after both are released and fires on every call, even when nothing
     * was open.
     */
    public void disconnect() {
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
            synchronized (threadLock) {
                if (ioThread != null && ioThread.isAlive()) {
                    ioThread.interrupt();
                    ioThread = null;
                }
            }
        }
        listener.onStop();
    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    /**
     * Does nothing before connect() has created a thread; otherwise the thread applies the timeout
     * and, once its socket exists, requests one read.
     */
    public void setTimeout(int timeout) {
        synchronized (threadLock) {
            if (ioThread != null) {
                ioThread.setReadTimeout(timeout);
            }
        }
    }

    /**
     * Data written while no thread exists is dropped; otherwise it waits in the thread's buffer
     * until the loop flushes it once the output stream is available.
     */
    public void write(byte[] data, int channel) {
        synchronized (threadLock) {
            if (ioThread != null) {
                ioThread.appendWrite(data, channel);
            }
        }
    }

    /**
     * readPending and timeoutMs are volatile, so values written by setReadTimeout on a caller's
     * thread are seen by run().
     */
    public class IoThread extends Thread {
        public static final int BUFFER_SIZE = 8192;
        public volatile boolean readPending = false;
        public volatile int timeoutMs = -1;
        public int timeoutElapsed = 0;
        public byte[] readBuffer;
        public byte[] writeBuffer = new byte[BUFFER_SIZE];
        public int writeBufferLength = 0;
        public int writeRetries;
        public int idleLimit = 20;
        public int unusedOffset = 0;

        /**
         * setSoTimeout is called only when the value changes, but readPending is set on every
         * call, so each call asks the loop for one more read.
         */
        public void setReadTimeout(int timeout) {
            synchronized (socketLock) {
                if (socket != null) {
                    if (timeoutMs != timeout) {
                        timeoutMs = timeout;
                        try {
                            socket.setSoTimeout(timeout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    readPending = true;
                }
            }
        }

        public synchronized void appendWrite(byte[] data, int channel) {
            // Pending bytes must total less than BUFFER_SIZE: with 8000 bytes queued, a 192-byte
            // write would make exactly 8192 and is dropped whole, while a 191-byte write fits.
            synchronized (writeBuffer) {
                // Data that would overflow the pending buffer is dropped.
                if (data.length + writeBufferLength < BUFFER_SIZE) {
                    System.arraycopy(data, 0, writeBuffer, writeBufferLength, data.length);
                    writeBufferLength += data.length;
                }
            }
        }

        @Override
        public void run() {
            InetSocketAddress address;
            boolean isConnected = false;
            boolean failed = false;
            synchronized (socketLock) {
                socket = new Socket();
                address = new InetSocketAddress(host, port);
                try {
                    // The receive buffer is requested before connecting and checked again
                    // afterwards, being set once more when the reported size differs from 58400.
                    readBuffer = new byte[29200];
                    socket.setReceiveBufferSize(29200);
                    socket.connect(address, connectTimeout);
                    if (socket.getReceiveBufferSize() != 58400) {
                        socket.setReceiveBufferSize(58400);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure disconnect() is called once socketLock is released; it clears
                    // socket and calls listener.onDisconnected(). The check below then fails, and
                    // the thread ends without onConnected().
                    failed = true;
                }
                if (!failed && socket != null && socket.isConnected()) {
                    isConnected = true;
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (failed) {
                disconnect();
            }
            if (!isConnected) {
                return;
            }
            // onStart fires only after a successful connect, and outside socketLock.
            listener.onStart();
            boolean isReading = true;
            synchronized (socketLock) {
                if (isInterrupted() || socket == null || !socket.isConnected()) {
                    isReading = false;
                }
            }
            // A drained batch stays in outputBuffer until its write succeeds, and no new batch is
            // drained while one is pending.
            byte[] outputBuffer = null;
            while (isReading) {
                boolean isSleeping;
                if (outputBuffer == null) {
                    synchronized (writeBuffer) {
                        // Draining copies the pending bytes out and empties the buffer under its
                        // lock, so appendWrite can queue more while the socket write runs.
                        if (outputStream != null && writeBufferLength > 0) {
                            outputBuffer = new byte[writeBufferLength];
                            System.arraycopy(writeBuffer, 0, outputBuffer, 0, writeBufferLength);
                            writeBufferLength = 0;
                        }
                    }
                }
                if (outputBuffer != null) {
                    try {
                        if (outputStream != null) {
                            outputStream.write(outputBuffer);
                            writeRetries = 0;
                            outputBuffer = null;
                        }
                    } catch (SocketTimeoutException timeout) {
                        timeout.printStackTrace();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                isSleeping = true;
                // readPending is cleared before the read and set again after a timeout, so a
                // timed-out read is retried on the next pass while a completed read waits for the
                // next setTimeout call.
                if (readPending) {
                    readPending = false;
                    isSleeping = false;
                    try {
                        if (inputStream != null) {
                            int bytesRead = inputStream.read(readBuffer);
                            if (bytesRead > 0) {
                                listener.onData(readBuffer, channelId, bytesRead);
                            }
                            // Any read that returns, including end of stream, restarts the count;
                            // with a 500 ms timeout the loop ends after eight timeouts in a row.
                            timeoutElapsed = 0;
                        }
                    } catch (SocketTimeoutException timeout) {
                        timeout.printStackTrace();
                        readPending = true;
                        // Stop after about four seconds of consecutive read timeouts.
                        timeoutElapsed += timeoutMs;
                        if (timeoutElapsed >= 4000) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // The 5 ms sleep happens only on passes that attempted no read, so an idle loop
                // checks the write queue about every 5 ms.
                if (isSleeping) {
                    try {
                        sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // disconnect() clearing socket is enough to end the loop here, checked under
                // socketLock after each pass.
                synchronized (socketLock) {
                    if (isInterrupted() || socket == null || !socket.isConnected()) {
                        isReading = false;
                    }
                }
            }
            // Every exit from the loop, including write errors and repeated read timeouts, ends in
            // disconnect() and so in listener.onDisconnected(), unless connect() has since started
            // a newer IoThread.
            boolean current;
            // ioThread == null also counts as current, so a thread stopped by an outside
            // disconnect() calls disconnect() again, which finds nothing to close and calls
            // listener.onStop() a second time.
            synchronized (threadLock) {
                current = ioThread == null || ioThread == this;
            }
            if (current) {
                disconnect();
            }
        }
    }
}
