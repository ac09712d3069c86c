package com.startapp.networkTest.ping;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Builds ICMP echo requests: the 8-byte header (type, code, checksum, identifier, sequence, in
 * network byte order) followed by the payload.
 */
class IcmpPacketBuilder
{
    private static final Random random = new Random();

    private final byte type;

    IcmpPacketBuilder(byte type)
    {
        this.type = type;
    }

    static byte[] randomPayload(int size)
    {
        byte[] payload = new byte[size];
        random.nextBytes(payload);
        return payload;
    }

    /**
     * Returns the packet ready to send: position 0, limit 8 + payload length.
     */
    ByteBuffer build(short sequence, short identifier, byte[] payload)
    {
        ByteBuffer packet = ByteBuffer.allocate(8 + payload.length);
        packet.put(type).put((byte) 0).putShort((short) 0).putShort(identifier).putShort(sequence).put(payload);
        packet.putShort(2, checksum(packet.array()));
        packet.flip();
        return packet;
    }

    /**
     * The Internet checksum: the ones' complement of the ones' complement sum of 16-bit words.
     */
    private static short checksum(byte[] data)
    {
        long sum = 0;
        for(int i = 0; i < data.length; i += 2)
        {
            int low = i + 1 < data.length? data[i+1] & 0xFF: 0;
            sum += ((data[i] & 0xFF) << 8) | low;
        }
        while((sum >> 16) != 0)
        {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (short) ~sum;
    }
}
