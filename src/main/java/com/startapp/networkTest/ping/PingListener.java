package com.startapp.networkTest.ping;

/**
 * Receives one result per echo request sent by IcmpPinger.
 */
public interface PingListener
{
    /**
     * @param elapsedMs ms since the ping started
     * @param rttMs     round-trip time in ms, or -1 when no reply came
     */
    void onResult(long elapsedMs, long rttMs);
}
