/*
 * Runs IcmpPinger against the IPv4 and IPv6 loopback addresses under Robolectric. Each round-trip
 * time the listener reports is collected, and the tests check how many arrived and whether they
 * count as replies. Separately, the packet builder's header bytes are compared with a
 * hand-computed checksum.
 */
package com.startapp.networkTest.ping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IcmpPingerTest {
    /**
     * A copy-on-write list, so entries added from whichever thread calls the listener can be read
     * safely by the test.
     */
    private final List<Long> rtts = new CopyOnWriteArrayList<>();

    private IcmpPinger pinger(String target, int count, int payloadSize) throws Exception {
        IcmpPinger pinger = new IcmpPinger(InetAddress.getByName(target), count, 50, 1000, payloadSize);
        pinger.setListener((elapsedMs, rttMs) -> rtts.add(rttMs));
        return pinger;
    }

    private void assertReplies(int count) {
        assertEquals(count, rtts.size());
        for (long rtt : rtts) {
            // Replies carry non-negative times; -1 means no reply came.
            assertTrue("rtt " + rtt, rtt >= 0);
        }
    }

    @Test
    public void pingsIpv4Loopback() throws Exception {
        pinger("127.0.0.1", 3, 56).ping();
        assertReplies(3);
    }

    @Test
    public void pingsIpv6LoopbackWithIcmpv6() throws Exception {
        pinger("::1", 3, 56).ping();
        assertReplies(3);
    }

    @Test
    public void stopEndsSendingWithoutAddingFailures() throws Exception {
        IcmpPinger pinger = new IcmpPinger(InetAddress.getByName("127.0.0.1"), 20, 100, 1000, 56);
        pinger.setListener((elapsedMs, rttMs) -> {
            rtts.add(rttMs);
            // Stopping from inside the first callback must end the run with just that one result
            // and no -1 entries for the pings that were never sent.
            pinger.stop();
        });
        pinger.ping();
        assertReplies(1);
    }

    @Test
    public void unsendablePacketsReportMinusOneEach() throws Exception {
        // The 65508-byte payload plus the 8-byte header makes 65516 bytes, more than the 65515 an
        // IPv4 datagram can carry after its 20-byte header. So both sends fail and each reports
        // -1.
        pinger("127.0.0.1", 2, 65508).ping();
        assertEquals(List.of(-1L, -1L), rtts);
    }

    @Test
    public void echoRequestHeaderCarriesFieldsAndChecksum() {
        ByteBuffer packet = new IcmpPacketBuilder((byte) 8).build((short) 1, (short) 0x7777, new byte[] {1, 2, 3});
        assertEquals(0, packet.position());
        byte[] bytes = new byte[packet.limit()];
        packet.get(bytes);
        // 0x0800 + 0x7777 + 0x0001 + 0x0102 + 0x0300 = 0x837A, so the checksum is 0x7C85.
        assertArrayEquals(new byte[] {8, 0, 0x7C, (byte) 0x85, 0x77, 0x77, 0, 1, 1, 2, 3}, bytes);
    }
}
