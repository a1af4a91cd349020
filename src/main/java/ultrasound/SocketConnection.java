/*
 * Runs one TCP connection on a dedicated reader thread. The thread connects, then loops writing
 * queued bytes and reading only when asked, reporting events to a DeviceConnection listener.
 * Callers queue output with queueWrite and request a read with setReadTimeout; the loop consumes
 * the request and retries timed-out reads until 4000 ms have passed in total. The instance monitor
 * guards connect, disconnect and isConnected; socketLock covers opening and checking the socket;
 * threadLock guards the reader reference. A reader that ends while still current calls disconnect.
 */
package ultrasound;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection {
    public DeviceConnection listener;
    public String host;
    public int port, timeout, state;
    public Socket socket;
    /**
     * socketLock is held while the reader opens and checks the socket and in connect and
     * setSocketTimeout; threadLock guards which ReaderThread is current.
     */
    public Object threadLock = new Object(), socketLock = new Object();
    public ReaderThread reader;
    public OutputStream output;
    public InputStream input;

    /**
     * Returns before the connection is made, because the new thread opens the socket itself.
     */
    public synchronized void connect(String host, int port, int timeout) {
        synchronized (socketLock) {
            if(socket!=null && socket.isConnected() ) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                socket = null;
            }
        }
        synchronized (threadLock) {
            if (this.reader != null) {
                // The old reader is interrupted but not joined. Since reader is replaced below,
                // its exit check finds it is no longer current and skips disconnect.
                this.reader.interrupt();
            }
            this.host = host;
            this.port = port;
            this.timeout = timeout;
            this.reader = new ReaderThread();
            this.reader.setPriority(Thread.NORM_PRIORITY);
            this.reader.start();
        }
    }

    /**
     * Disconnect and send an onSocketClosed to the DeviceConnection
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
                // Clearing reader makes the interrupted thread's exit check fail, so it does not
                // call disconnect again.
                if (reader != null && reader.isAlive()) {
                    reader.interrupt();
                    reader = null;
                }
            }
        }
        // The listener is called outside the locks. The reader thread also reaches this point when
        // its loop ends while it is still the current reader.
        listener.onSocketClosed(this);
    }

    public boolean isConnected() {
        synchronized (this) {
            // Between new Socket() and a finished connect, the socket is non-null but not
            // connected, so this returns false.
            return socket != null && !socket.isClosed() && socket.isConnected();
        }
    }

    public SocketConnection(DeviceConnection listener) {
        this.listener = listener;
        state = 0;
        socket = null;
    }

    /**
     * Set the socket read timeout and request a read from the reader thread.
     *
     * @param timeout Read timeout in ms
     */
    public void setReadTimeout(int timeout) {
        // The read request is dropped when no reader exists.
        synchronized (threadLock) {
            if (reader != null) {
                reader.setSocketTimeout(timeout);
            }
        }
    }

    public void queueWrite(byte[] data, int length) {
        // Writes are dropped without notice when no reader exists.
        synchronized (threadLock) {
            if (reader != null) {
                reader.queueBytes(data, length);
            }
        }
    }

    public class ReaderThread extends Thread {
        public static final int BUFFER_SIZE = 8192;
        /**
         * readBuffer is allocated in run before connecting. writeBuffer collects queued bytes and
         * is also the lock between queueBytes and the loop that drains it.
         */
        public byte[] readBuffer, writeBuffer = new byte[BUFFER_SIZE];

        /**
         * Set by setSocketTimeout, cleared when the loop starts a read, and set again after a read
         * timeout so the read is retried.
         */
        public volatile boolean readPending = false;
        public volatile int timeoutMs = -1;
        /**
         * Sum of the timeouts seen since the last completed read; reaching 4000 ends the loop.
         */
        public volatile int timeoutElapsed = 0;
        public int writeCount = 0;

        /**
         * SO_TIMEOUT changes only when it differs from the last value, then one read is requested.
         * While the socket is null neither happens, so a request made before the reader creates
         * the socket is lost.
         */
        public void setSocketTimeout(int ms) {
            synchronized (socketLock) {
                if (socket != null) {
                    if (timeoutMs != ms) {
                        timeoutMs = ms;
                        try {
                            socket.setSoTimeout(ms);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    readPending = true;
                }
            }
        }

        public synchronized void queueBytes(byte[] data, int length) {
            synchronized (writeBuffer) {
                // Queued data must fit below 8192 bytes together with what is already pending, or
                // the whole array is dropped. For example, with 8000 bytes pending, a 200-byte
                // write is discarded. data.length bytes are copied.
                if (data.length + writeCount < writeBuffer.length) {
                    System.arraycopy(data, 0, writeBuffer, writeCount, data.length);
                    writeCount += data.length;
                }
            }
        }

        @Override
        public void run() {
            boolean screwed = false;

            synchronized (socketLock) {
                // Creating and connecting happen under socketLock, so connect() and
                // setSocketTimeout block until the connect finishes or times out.
                socket = new Socket();
                InetSocketAddress sa = new InetSocketAddress(host, port);
                try {
                    // The receive buffer is set before connecting and set again afterwards if the
                    // socket reports a size other than 29200.
                    socket.setReceiveBufferSize(14600);
                    readBuffer = new byte[14600];
                    socket.connect(sa, timeout);
                    if (socket.getReceiveBufferSize() != 29200) {
                        socket.setReceiveBufferSize(29200);
                    }
                } catch (Exception ex) {
                    // On any failure the socket is closed and nulled, screwed stays false, and the
                    // thread falls through to the exit check.
                    ex.printStackTrace();
                    try {
                        socket.close();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                    socket = null;
                }
                if (socket != null && socket.isConnected()) {
                    try {
                        input = socket.getInputStream();
                        output = socket.getOutputStream();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // screwed is the loop flag: true while the thread should keep servicing the
                    // socket.
                    screwed = true;
                }
            }
            if (screwed) {
                // Inform device connection of connected state
                listener.onSocketStateChanged(SocketConnection.this);

                synchronized (socketLock) {
                    // Re-checked after the callback, which may have disconnected the socket or
                    // interrupted the thread.
                    screwed = !isInterrupted() && socket != null && socket.isConnected();
                }

                byte[] writeData = null;
                while (screwed) {
                    // Unwritten writeData is kept across iterations, so after a write timeout the
                    // same bytes are retried before newer queued data is taken.
                    if (writeData == null) {
                        // Write queued byte array, if any
                        synchronized (writeBuffer) {
                            if (output != null && writeCount > 0) {
                                writeData = new byte[writeCount];
                                System.arraycopy(writeBuffer, 0, writeData, 0, writeCount);
                                // Copying and resetting the count under the writeBuffer lock lets
                                // queueBytes keep appending while the write runs outside the lock.
                                writeCount = 0;
                            }
                        }
                    }

                    if (writeData != null) {
                        try {
                            if (output != null) {
                                output.write(writeData);
                                writeData = null;
                            }
                        } catch (SocketTimeoutException ste) {
                            ste.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            break;
                        }
                    }

                    // Reads happen only on request; otherwise the loop sleeps 5 ms, and incoming
                    // data waits in the socket buffer.
                    if (readPending) {
                        readPending = false;
                        try {
                            if (input != null) {
                                int bytesRead = input.read(readBuffer);
                                // -1 means the peer closed the stream, which ends the loop.
                                if (bytesRead < 0) {
                                    break;
                                }
                                if (bytesRead > 0) {
                                    listener.onDataReceived(SocketConnection.this, readBuffer, bytesRead);
                                }
                                timeoutElapsed = 0;
                            }
                        } catch (SocketTimeoutException ste) {
                            ste.printStackTrace();
                            readPending = true;
                            // With a 500 ms timeout, for example, the eighth timeout in a row
                            // brings the total to 4000 and stops the loop.
                            timeoutElapsed += timeoutMs;
                            if (timeoutElapsed >= 4000) {
                                break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }
                    } else {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ie) {
                            // An interrupt during the sleep ends the loop.
                            ie.printStackTrace();
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    synchronized (socketLock) {
                        screwed = !isInterrupted() && socket != null && socket.isConnected();
                    }
                }
            }
            // End of thread, or a failed connect.
            boolean current;
            // Only the current reader tears down; a reader replaced by connect() or cleared by
            // disconnect() exits without further action.
            synchronized (threadLock) {
                current = reader == this;
            }
            if (current) {
                disconnect();
            }
        }
    }
}
