/*
 * Manages a TCP link to a fixed port on a configurable host. It turns SocketClient callbacks into
 * connection state, a background delivery thread and a periodic outgoing heartbeat. connect() only
 * starts an attempt and sets connecting; the client then reports through onStart, onStop and
 * onData, which update the flags, notify the Callback and create or halt the ReceiveThread.
 * Incoming bytes are copied, queued by onData and handed one packet at a time to the DataProvider
 * on the receiver thread. startHeartbeat uses the client, so it must follow connect(); its timer
 * writes through that client until stopHeartbeat or onStop cancels it.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ultrasound.DeviceConnection;

public class SocketConnection3 extends Source implements ProbeListener2 {
    public final String defaultHost = DeviceConnection.HOST;
    public final int port = 52001;

    public String host;
    public SocketClient client;
    public Callback callback;
    public DataProvider dataProvider;
    public boolean connecting, connected;
    public boolean running;
    public Timer timer;
    public int counter;

    /**
     * Guards the create-or-halt of receiver in onStart and onStop, so those two callbacks cannot
     * both create or both halt a thread.
     */
    public final Object lock = new Object();
    public ReceiveThread receiver = null;

    public SocketConnection3(String host1) {
        super();
        host = host1;

        connecting = false;
        connected = false;
    }

    public SocketConnection3() {
        host = defaultHost;

        connecting = false;
        connected = false;
    }

    @Override
    public void setCallback(Callback cb) {
        callback = cb;
    }

    @Override
    public void setDataProvider(DataProvider provider) {
        dataProvider = provider;
    }

    /**
     * A single consumer that drains the packets queued by onData and delivers each one to
     * dataProvider in arrival order. queue and queuedBytes are touched only while holding the
     * queue's monitor.
     */
    public class ReceiveThread extends Thread {
        public ArrayList<byte[]> queue = new ArrayList<byte[]>();
        public int queuedBytes = 0;
        public volatile boolean stopped = false;

        public void enqueue(byte[] data) {
            boolean flag;
            synchronized (queue) {
                queue.add(data);
                queuedBytes += data.length;
                // The check runs after the add, so enqueue drops nothing. Once more than 84000
                // bytes are waiting, each further enqueue costs the calling thread a 10 ms sleep,
                // taken outside the lock.
                flag = queuedBytes > 84000;
            }
            // Slow the producer down while too much data is waiting
            if (flag) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Queued packets are discarded, not delivered. The thread ends at its next loop check, so
         * an onUpdate already in progress still completes.
         */
        public void halt() {
            synchronized (queue) {
                queue.clear();
                queuedBytes = 0;
            }
            stopped = true;
        }

        @Override
        public void run() {
            super.run();

            int busyCount = 0;
            int size = 0;

            while (!stopped) {
                byte[] data = null;
                // Only the dequeue is locked. onUpdate runs outside the lock, so enqueue never waits
                // for delivery.
                synchronized (queue) {
                    if (queue.size() > 0) {
                        size = queue.get(0).length;
                        data = queue.get(0);
                        queue.remove(0);
                        queuedBytes -= size;
                    }
                }

                // pause and period set the sleep after this iteration: 10 ms when nothing was
                // dequeued, 1 ms after every tenth packet in a row, and none otherwise. For
                // example, with a steady backlog, packets 1 to 9 go out with no sleep and packet
                // 10 is followed by 1 ms.
                boolean pause = true;
                int period = 10;

                if (data != null) {
                    if (dataProvider != null) {
                        // Each delivery gets a fresh map whose only entry is the packet under the
                        // key socket.
                        Map<String, Object> extras = new HashMap<>();
                        extras.put("socket", data);
                        dataProvider.onUpdate(extras);
                    }

                    // While data keeps coming, yield briefly after every tenth packet
                    if (++busyCount >= 10) {
                        busyCount = 0;
                        period = 1;
                    } else
                        pause = false;
                } else
                    busyCount = 0;

                if (pause) {
                    try {
                        Thread.sleep(period);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onData(byte[] data, long ticks, int len) {
        if (len > 0) {
            // Only the first len bytes go into a new array, so the queued packet does not share
            // the caller's buffer. When there is no receiver, before onStart or after onStop, the
            // packet is dropped.
            byte[] temp = new byte[len];
            System.arraycopy(data, 0, temp, 0, len);
            if (receiver != null)
                receiver.enqueue(temp);
        }

        // While the heartbeat runs, every onData call, even one with len 0, pushes the client
        // timeout back to 5000 ms.
        if (running)
            client.setTimeout(5000);
    }

    @Override
    public void onEvent(String cmd, int bytes) {
    }

    @Override
    public void onStart() {
        // Acts only on an attempt started by connect(); an onStart without one changes nothing.
        if (connecting) {
            connecting = false;

            if (!connected) {
                connected = true;

                if (callback != null)
                    callback.onConnected();
            }

            synchronized (lock) {
                if (receiver == null) {
                    receiver = new ReceiveThread();
                    receiver.start();
                }
            }
        }
    }

    @Override
    public void onTimestamp(long offset) {
    }

    @Override
    public void onStop() {
        // A stop while an attempt is still pending reports onDisconnected and clears both flags.
        if (connecting) {
            connecting = false;
            connected = false;

            if (callback != null)
                callback.onDisconnected();
        }

        // A stop on an established link also ends the heartbeat and halts the receiver, which
        // drops whatever it still has queued.
        if (connected) {
            stopHeartbeat();
            connecting = false;
            connected = false;

            if (callback != null)
                callback.onDisconnected();

            synchronized (lock) {
                if (receiver != null) {
                    receiver.halt();
                    receiver = null;
                }
            }
        }
    }

    @Override
    public void connect(int timeout) {
        if (!connected && client == null) {
            client = new SocketClient(this);
        }

        // The result of the attempt arrives later through onStart or onStop.
        if (!connected && client != null && !client.isConnected()) {
            connecting = true;
            connected = false;

            client.connect(host, port, timeout);
        }
    }

    @Override
    public void disconnect() {
        if (client != null) {
            client.disconnect();
            // The next connect() builds a new SocketClient. The flags change only through
            // onStop.
            client = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnecting() {
        return connecting;
    }

    @Override
    public void startHeartbeat() {
        synchronized (this) {
            // If the heartbeat is already running, this does nothing and the existing timer stays.
            // Otherwise any leftover timer is cancelled before a new one is made.
            if (!running) {
                running = true;

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    counter = 0;
                }

                timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendHeartbeat();
                    }
                };
                // The first heartbeat fires after 500 ms, then one every 50 ms on the timer's own
                // thread. client is dereferenced just below, so connect() must have run first.
                timer.schedule(timerTask, 500, 50);

                client.setTimeout(5000);
            }
        }
    }

    @Override
    public void stopHeartbeat() {
        synchronized (this) {
            if (running) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                    counter = 0;
                }
                running = false;
            }
        }
    }

    public void sendHeartbeat() {
        if (dataProvider != null) {
            String cmd = "";
            // counter rises on every tick, and HEART_BEAT is chosen only on even ticks, which is
            // every 100 ms. On tick 1 cmd stays empty; on tick 2 it is HEART_BEAT. Nothing is
            // written when the provider returns null or no bytes.
            if (++counter % 2 == 0)
                cmd = Command.HEART_BEAT.toString();

            byte[] data = dataProvider.getBytes(cmd);

            // client is read once into c, so a disconnect() that nulls the field between the check
            // and the write cannot cause a null dereference.
            SocketClient c = client;
            if (c != null && data != null && data.length > 0) {
                c.write(data, 1000);
            }
        }
    }
}
