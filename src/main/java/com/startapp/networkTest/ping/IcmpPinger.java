/*
 * Measures ICMP echo round-trip times over a datagram ICMP socket. ping sends count echo requests
 * from the calling thread, spaced intervalMs apart, while a ReplyReceiver thread polls the same
 * socket and matches each reply to its send time. The match key is a hash of the random payload,
 * stored in sentTimes under that map's own lock. resultCount, incremented under the pinger's
 * monitor, counts reported results so that both threads know when all are accounted for. Each
 * result goes to the listener as (ms since start, rtt), with -1 for a loss; setListener must be
 * called before ping, because listener is used without a null check.
 */
package com.startapp.networkTest.ping;

import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;
import android.util.SparseArray;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class IcmpPinger
{
    private static final String LOG = IcmpPinger.class.getSimpleName();
    /**
     * Serves both as the event mask requested from poll and as the exact revents value that the
     * receiver accepts.
     */
    private static final short pollInValue = (short) (OsConstants.POLLIN == 0? 1: OsConstants.POLLIN);
    
    private InetAddress target;
    private int timeoutMs;
    private int count;
    private int intervalMs; // In milliseconds
    private int payloadSize;
    private int bufferSize;
    /**
     * Incremented once per packet; as a short it wraps to negative after 32767.
     */
    private short sequence = 1;
    private short identifier = 0x7777;
    private IcmpPacketBuilder packetBuilder;
    private SparseArray<Long> sentTimes;
    private volatile boolean stopped = false;
    private PingListener listener;
    private volatile boolean running = false;
    private long startTime;
    /**
     * Written by both the sending thread and the receiver, always inside
     * synchronized(IcmpPinger.this); volatile lets the receiver's loop condition see the updates.
     */
    private volatile int resultCount;

    public IcmpPinger(InetAddress target, int count, int intervalMs, int timeoutMs, int payloadSizeInBytes)
    {
        this.target = target;
        this.timeoutMs = timeoutMs;
        this.count = count;
        this.intervalMs = intervalMs;
        
        // ICMP type 8 is the IPv4 echo request and 128 the ICMPv6 echo request.
        int type = (target instanceof Inet6Address)? 128: 8; // If IPv6, 128 = echo request
        packetBuilder = new IcmpPacketBuilder((byte)type);

        payloadSize = payloadSizeInBytes;
        // Example: a 56-byte payload gives a 64-byte receive buffer; the receiver hashes the bytes
        // after the first 8.
        bufferSize = payloadSize+8; // 8 bytes for ICMP header
        sentTimes = new SparseArray<>();
    }

    public final void setListener(PingListener listener) {
        this.listener = listener;
    }

    public final void ping() {
        stopped = false;
        int family, protocol;
        if(target instanceof Inet6Address) {
            family = OsConstants.AF_INET6;
            protocol = OsConstants.IPPROTO_ICMPV6;
        }
        else {
            family = OsConstants.AF_INET;
            protocol = OsConstants.IPPROTO_ICMP;
        }

        // Set here so that elapsed times are defined even when the socket cannot be opened; it is
        // reset just before sending begins.
        startTime = SystemClock.elapsedRealtime();

        try
        {
            FileDescriptor fd;
            try
            {
                fd = Os.socket(family, OsConstants.SOCK_DGRAM, protocol);
            }
            catch(ErrnoException e)
            {
                // An invalid descriptor skips sending, so every slot is reported as -1 below.
                fd = new FileDescriptor();
            }

            if(fd.valid()) {
                try
                {
                    // From API 26 the call is made directly; below that, the method is looked up
                    // by reflection and any failure is ignored.
                    if(Build.VERSION.SDK_INT >= 26)
                    {
                        Os.setsockoptInt(fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, 0x10); //suggest small delay
                    }
                    else
                    {
                        try
                        {
                            Method setsockoptInt = Os.class.getMethod("setsockoptInt",
                                    FileDescriptor.class, int.class, int.class, int.class);
                            setsockoptInt.invoke(null, fd, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, 0x10);
                        } catch(Throwable e) {
                            // TOS is only a hint; ignore failures
                        }
                    }

                    //prepare polling structures to wait for reception
                    StructPollfd pollfd = new StructPollfd();

                    pollfd.fd = fd;
                    pollfd.events = pollInValue;
                    StructPollfd[] polls = new StructPollfd[] {pollfd};
                    ReplyReceiver receiver = new ReplyReceiver(polls);

                    // Set before the receiver starts, so that its loop condition holds from its
                    // first check.
                    running = true;
                    startTime = SystemClock.elapsedRealtime();
                    receiver.start();

                    for(int i = 0; i < count; i++)
                    {
                        if(stopped)
                        {
                            break;
                        }

                        byte[] payload = IcmpPacketBuilder.randomPayload(payloadSize);
                        ByteBuffer packetBuf = packetBuilder.build(sequence++, identifier, payload);

                        try
                        {
                            // The reply carries the same payload back, so the receiver recomputes
                            // this hash from the received bytes to find the send time.
                            int token = Arrays.hashCode(payload);
                            long now = SystemClock.elapsedRealtime();
                            synchronized(sentTimes)
                            {
                                // Recorded before sendto, so a fast reply cannot arrive before its
                                // entry exists.
                                sentTimes.put(token, now);
                            }

                            // A negative return ends sending early; the slots that are still
                            // missing are filled with -1 after the loop.
                            if(Os.sendto(fd, packetBuf, 0, target, 7) < 0)
                            {
                                break;
                            }
                        }
                        catch(Throwable e)
                        {
                            // A send that throws counts as a result with rtt -1, and sending
                            // continues with the next packet.
                            long elapsed = SystemClock.elapsedRealtime() - startTime;
                            listener.onResult(elapsed, -1);
                            synchronized(IcmpPinger.this)
                            {
                                resultCount++;
                            }
                        }

                        // No sleep follows the last packet; e.g. count 4 with intervalMs 1000
                        // sleeps three times, about 3 s of sending.
                        if(i < count-1) // If it is not last packet
                        {
                            try { Thread.sleep(intervalMs); } catch(Throwable e) {}
                        }
                    }

                    // Clearing running makes the receiver exit once its current poll returns,
                    // which takes up to timeoutMs; join then waits for it, so resultCount is final
                    // before the -1 fill below.
                    running = false;
                    if(receiver.isAlive())
                    {
                        receiver.join();
                    }
                }
                finally
                {
                    // The socket is closed even when sending or joining throws.
                    Os.close(fd);
                    running = false;
                }
            }
            if(!stopped)
            {
                // resultCount counts both received replies and send errors. The remaining slots
                // are reported as -1, so the listener normally gets count results in total.
                for(int i = resultCount; i < count; i++)
                {
                    long elapsed = SystemClock.elapsedRealtime() - startTime;
                    listener.onResult(elapsed, -1);
                }
            }
        } catch(Throwable e) {}
    }


    public final void stop()
    {
        stopped = true;
    }

    final class ReplyReceiver extends Thread {
        private StructPollfd[] pollfds;

        ReplyReceiver(StructPollfd[] pollfds) {
            this.pollfds = pollfds;
        }

        @Override
        public final void run() {
            StructPollfd pollfd = pollfds[0];
            FileDescriptor fd = pollfd.fd;
            byte[] packetData = new byte[bufferSize];

            // Exits when sending has finished, when stop was called, or when every packet already
            // has a result.
            while(running && !stopped && resultCount<count) {
                try {
                    // Waits up to timeoutMs; on a timeout poll returns 0, revents stays 0, and the
                    // loop checks its conditions again.
                    int readyCount = Os.poll(pollfds, timeoutMs);
                    if(stopped) {
                        return;
                    }

                    // Clearing revents keeps a stale POLLIN from triggering another read after the
                    // next poll.
                    if(readyCount >= 0 && pollfd.revents == pollInValue) {
                        pollfd.revents = 0;
                        Os.recvfrom(fd, packetData, 0, bufferSize, 64, null);

                        // Hashes everything after the 8-byte ICMP header up to the full buffer
                        // length, which matches the sent payload when the reply fills the buffer.
                        byte[] realData = Arrays.copyOfRange(packetData, 8, packetData.length);
                        int token = Arrays.hashCode(realData);
                        Long sentTime;
                        synchronized(sentTimes) {
                            sentTime = sentTimes.get(token);
                            // Removing the entry makes a duplicate reply find null, so it is not
                            // counted twice.
                            sentTimes.remove(token);
                        }

                        // Null for replies to packets this pinger did not send
                        if(sentTime != null) {
                            long rtt = SystemClock.elapsedRealtime() - sentTime;
                            long elapsed = SystemClock.elapsedRealtime() - startTime;

                            listener.onResult(elapsed, rtt);
                            synchronized(IcmpPinger.this) {
                                resultCount++;
                            }
                        }
                    }
                } catch(Throwable e) {
                }
            }
        }
    }

}
