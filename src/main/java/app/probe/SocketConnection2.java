/*
 * Runs a TCP client on a background thread. open stores the target and starts a ReadThread, which
 * connects, reports onStart, then loops sending queued bytes and reading data into the listener
 * until the stream ends, an error occurs, the socket is closed or the thread is interrupted.
 * Writers never touch the socket: writeData queues bytes in the thread's pending buffer, and
 * setTimeout arms the next read. socketLock guards the socket reference and threadLock guards
 * readThread with the target fields; close drops both and then calls listener.onStop.
 */
package app.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection2 {
    public String host;
    public int port;
    public int timeout;
    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public ReadThread readThread;
    public ProbeListener2 listener;
    public final Object threadLock = new Object();
    public final Object socketLock = new Object();
    /**
     * Passed to listener.onData with each read; the value 2 switches reads to non-blocking polling
     * with adaptive throttling.
     */
    public int state;

    public SocketConnection2(ProbeListener2 listener) {
        super();
        this.listener = listener;
        state = 0;
        socket = null;
    }

    /**
     * A connected old socket is closed first, then any previous reader is interrupted and
     * replaced; an old thread still finishing cannot close the new connection because
     * closeIfCurrent sees a different readThread.
     */
    public synchronized void open(String host, int port, int timeout) {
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
            this.timeout = timeout;
            if (readThread != null) {
                readThread.interrupt();
            }
            readThread = new ReadThread();
            readThread.start();
        }
    }

    /**
     * socket.close runs outside socketLock, so a reader blocked in read wakes with an exception,
     * while nulling the field waits for any connect in progress. onStop is called outside the
     * monitor on every call, even when nothing was open.
     */
    public void close() {
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                synchronized (socketLock) {
                    socket = null;
                }
            }
            synchronized (threadLock) {
                if (readThread != null && readThread.isAlive()) {
                    readThread.interrupt();
                    readThread = null;
                }
            }
        }
        listener.onStop();
    }


    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    /**
     * Does nothing without a reader thread; otherwise the thread sets the socket timeout and arms
     * one read.
     */
    public void setTimeout(int timeoutMS) {
        synchronized (threadLock) {
            if (readThread != null) {
                readThread.applyTimeout(timeoutMS);
            }
        }
    }

    /**
     * Bytes are only queued; the read loop sends them on its next pass, and with no thread they
     * are dropped.
     */
    public void writeData(byte[] data, int offset) {
        synchronized (threadLock) {
            if (readThread != null) {
                readThread.appendData(data, offset);
            }
        }
    }

    public class ReadThread extends Thread {
        public static final int BUFFER_SIZE = 8192;
        public byte[] readBuffer;
        /**
         * Set by applyTimeout or by a read timeout and cleared by a read that returns data; the
         * loop reads only while it is true.
         */
        public volatile boolean pending = false;
        public volatile int timeoutMillis = -1;
        /**
         * Sum of timeoutMillis over consecutive read timeouts; any completed read resets it, and
         * 4000 ends the loop.
         */
        public volatile int retryCount = 0;
        /**
         * Outgoing queue guarded by its own monitor: appendData fills it and the loop drains it
         * into outBuf.
         */
        public byte[] pendingBuffer = new byte[BUFFER_SIZE];
        public int pendingLength = 0;
        public int sampleLimit = 20;
        public int sampleCount = 0;


        @Override
        public void run() {
            boolean isConnected = false;
            boolean connectFailed = false;
            // Connecting while holding socketLock makes applyTimeout and the socket nulling in
            // close wait until the connect succeeds or fails.
            synchronized (socketLock) {
                socket = new Socket();
                InetSocketAddress socketAddress = new InetSocketAddress(SocketConnection2.this.host, SocketConnection2.this.port);
                try {
                    readBuffer = new byte[65536];
                    socket.setReceiveBufferSize(65536);
                    socket.connect(socketAddress, timeout);
                    // The pre-connect request is 65536; after connecting the buffer is set to
                    // 131072 unless the socket already reports that size.
                    int size=socket.getReceiveBufferSize();
                    if (size != 131072) {
                        socket.setReceiveBufferSize(131072);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // close() runs once socketLock is released, so the check below fails and
                    // onStart is never sent.
                    connectFailed = true;
                }

                if (!connectFailed && socket != null && socket.isConnected()) {
                    isConnected = true;
                    try {
                        // Stream failures are only logged; isConnected stays true, so the loop
                        // still starts.
                        SocketConnection2.this.inputStream = socket.getInputStream();
                        SocketConnection2.this.outputStream = socket.getOutputStream();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (connectFailed) {
                closeIfCurrent();
            }
            if (isConnected) {
                // onStart is sent before the state check below, so the listener sees it even when
                // the socket was closed meanwhile; the loop then never runs.
                listener.onStart();
                boolean isStart = true;
                synchronized (socketLock) {
                    if (isInterrupted() || socket == null || !socket.isConnected()) {
                        isStart = false;
                    }
                }
                long lastSpeedCheckTime = 0;
                int samplePacketCount = 0;
                int totalBytesSinceLastCheck = 0;
                int packetCount = 0;
                boolean isHighSpeed = true;
                int sleepInterval = 13;
                byte[] outBuf = null;
                while (isStart) {
                    // Bytes whose write threw stay in outBuf and are retried on the next pass
                    // before any newly queued bytes are taken.
                    if (outBuf == null) {
                        synchronized (pendingBuffer) {
                            if (outputStream != null && pendingLength > 0) {
                                outBuf = new byte[pendingLength];
                                System.arraycopy(pendingBuffer, 0, outBuf, 0, pendingLength);
                                pendingLength = 0;
                            }
                        }
                    }
                    if (outBuf != null && outputStream != null) {
                        try {
                            outputStream.write(outBuf);
                            outBuf = null;
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (pending) {
                        try {
                            if(inputStream!=null){
                                final int size;
                                int avLength=inputStream.available();
                                // In state 2 a read happens only when available() reports bytes,
                                // so the loop never blocks on an idle socket; other states block
                                // until data, end of stream or the timeout.
                                if(state==2){
                                   if(avLength>0){
                                       size=inputStream.read(readBuffer);
                                   }else {
                                       size=0;
                                   }
                                }else {
                                    size = inputStream.read(readBuffer);
                                }
                                // A negative size means the peer ended the stream; leaving the
                                // loop leads to closeIfCurrent.
                                if (size < 0) {
                                    break;
                                }
                                if (size > 0) {
                                    // Clearing pending makes the next read wait for another
                                    // setTimeout call, whereas a zero-size poll in state 2 leaves
                                    // it set so polling continues.
                                    pending = false;
                                    listener.onData(readBuffer, state, size);
                                    // In state 2, throttle reads and adapt the pause to the measured throughput
                                    if (state == 2 && isHighSpeed) {
                                        Thread.sleep(sleepInterval);
                                        // Rate tracking starts at the tenth packet; from then on
                                        // bytes are summed, and every tenth packet the rate over
                                        // the time since the previous check sets the pause. E.g.
                                        // 300000 bytes in 100 ms gives 300000/100*1000/1024 = 2929
                                        // KB/s, so the pause drops to 8 ms.
                                        if (++packetCount >= 10) {
                                            totalBytesSinceLastCheck += size;
                                            if (packetCount % 10 == 0) {
                                                // The first check only records a start time, because
                                                // lastSpeedCheckTime is still 0.
                                                if (lastSpeedCheckTime > 0) {
                                                    long timeElapsed = System.currentTimeMillis() - lastSpeedCheckTime;
                                                    int speedKBps = (int) (totalBytesSinceLastCheck / timeElapsed * 1000 / 1024);
                                                    if (speedKBps < 1200) {
                                                        sleepInterval = 20;
                                                    } else if (speedKBps < 2100) {
                                                        sleepInterval = 13;
                                                    } else if (speedKBps > 2100) {
                                                        sleepInterval = 8;
                                                    }
                                                }
                                                lastSpeedCheckTime = System.currentTimeMillis();
                                                totalBytesSinceLastCheck = 0;
                                            }
                                            if (size > samplePacketCount) {
                                                samplePacketCount = size;
                                            }
                                            // samplePacketCount is the largest packet seen since
                                            // the tenth; if none reached 20000 bytes by packet 31,
                                            // throttling stops for the rest of this connection.
                                            if (packetCount > 30&& samplePacketCount < 20000) {
                                                isHighSpeed = false;
                                            }
                                        }
                                    }

                                }
                                retryCount = 0;
                            }
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            pending = true;
                            // Each timeout adds its configured length and leaves pending set so
                            // the read is retried; at 1000 ms the fourth consecutive timeout
                            // reaches 4000 and ends the loop.
                            retryCount += timeoutMillis;
                            if (retryCount >= 4000) {
                                break;
                            }
                        } catch (Exception e) {
                            // Any other failure, including an InterruptedException from the
                            // throttle sleep, ends the loop.
                            e.printStackTrace();
                            break;
                        }

                    } else {
                        try {
                            // Idle wait while no read is armed; an interrupt here ends the loop.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Checked after every pass, so close() or an interrupt from open() stops the
                    // loop at the end of the current pass.
                    synchronized (socketLock) {
                        if (isInterrupted() || socket == null || !socket.isConnected()) {
                            isStart = false;
                        }
                    }
                }
                // Reached on every loop exit; closes the connection unless open() has already
                // installed a newer reader.
                closeIfCurrent();
            }
        }

        /**
         * Skips close() once open() has started a newer thread.
         */
        private void closeIfCurrent() {
            synchronized (threadLock) {
                if (readThread != null && readThread != this) {
                    return;
                }
            }
            SocketConnection2.this.close();
        }

        /**
         * setSoTimeout is called only when the value changes, but every call with a socket present
         * sets pending and so arms one more read; without a socket the call does nothing.
         */
        public void applyTimeout(int timeoutMS) {
            synchronized (socketLock) {
                if (socket != null) {
                    if (timeoutMillis != timeoutMS) {
                        timeoutMillis = timeoutMS;
                        try {
                            socket.setSoTimeout(timeoutMillis);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    pending = true;
                }
            }
        }

        /**
         * Data that would make the queue reach BUFFER_SIZE is dropped whole, not truncated: with
         * 8000 bytes queued a 192-byte array (total 8192) is discarded while 191 bytes fit.
         */
        public synchronized void appendData(byte[] data, int offset) {
            synchronized (pendingBuffer) {
                if ((data.length + pendingLength) < BUFFER_SIZE) {
                    System.arraycopy(data, 0, pendingBuffer, pendingLength, data.length);
                    pendingLength += data.length;
                }
            }

        }
    }

}
