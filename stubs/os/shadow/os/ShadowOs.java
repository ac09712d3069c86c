// Stand-in for the device's socket calls: under Robolectric, android.system.Os opens no sockets.
// This shadow hands the calls that IcmpPinger makes to the machine's libc through JNA, so real
// ICMP datagram ("ping") sockets are used. Linux only; the source address of recvfrom is not
// reported.
package shadow.os;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructPollfd;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(Os.class)
public class ShadowOs {
    private static final int AF_INET = 2;
    private static final int AF_INET6 = 10;

    private interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int socket(int domain, int type, int protocol) throws LastErrorException;

        int setsockopt(int fd, int level, int option, IntByReference value, int length) throws LastErrorException;

        NativeLong sendto(int fd, byte[] buffer, NativeLong length, int flags, byte[] address, int addressLength) throws LastErrorException;

        int poll(Pointer fds, NativeLong count, int timeoutMs) throws LastErrorException;

        NativeLong recvfrom(int fd, byte[] buffer, NativeLong length, int flags, Pointer address, Pointer addressLength) throws LastErrorException;

        int close(int fd) throws LastErrorException;
    }

    private static Field fdField() {
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int descriptor(FileDescriptor fd) throws IllegalAccessException {
        return fdField().getInt(fd);
    }

    private static ErrnoException errno(String function, LastErrorException e) {
        return new ErrnoException(function, e.getErrorCode());
    }

    @Implementation
    protected static FileDescriptor socket(int domain, int type, int protocol) throws Exception {
        try {
            FileDescriptor fd = new FileDescriptor();
            fdField().setInt(fd, LibC.INSTANCE.socket(domain, type, protocol));
            return fd;
        } catch (LastErrorException e) {
            throw errno("socket", e);
        }
    }

    @Implementation
    protected static void setsockoptInt(FileDescriptor fd, int level, int option, int value) throws Exception {
        try {
            LibC.INSTANCE.setsockopt(descriptor(fd), level, option, new IntByReference(value), 4);
        } catch (LastErrorException e) {
            throw errno("setsockopt", e);
        }
    }

    /** Sends the buffer's remaining bytes and advances its position by the count sent. */
    @Implementation
    protected static int sendto(FileDescriptor fd, ByteBuffer buffer, int flags, InetAddress address, int port) throws Exception {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        byte[] ip = address.getAddress();
        boolean v6 = address instanceof Inet6Address;
        ByteBuffer sockaddr = ByteBuffer.allocate(v6 ? 28 : 16).order(ByteOrder.nativeOrder());
        sockaddr.putShort((short) (v6 ? AF_INET6 : AF_INET));
        sockaddr.put((byte) (port >> 8)).put((byte) port);
        if (v6) {
            sockaddr.putInt(0).put(ip).putInt(((Inet6Address) address).getScopeId());
        } else {
            sockaddr.put(ip);
        }
        try {
            int sent = LibC.INSTANCE.sendto(descriptor(fd), data, new NativeLong(data.length), flags,
                    sockaddr.array(), sockaddr.capacity()).intValue();
            buffer.position(buffer.position() + sent);
            return sent;
        } catch (LastErrorException e) {
            throw errno("sendto", e);
        }
    }

    /** Waits on struct pollfd {int fd; short events; short revents;} and copies revents back. */
    @Implementation
    protected static int poll(StructPollfd[] fds, int timeoutMs) throws Exception {
        Memory structs = new Memory(8L * fds.length);
        for (int i = 0; i < fds.length; i++) {
            structs.setInt(8L * i, descriptor(fds[i].fd));
            structs.setShort(8L * i + 4, fds[i].events);
            structs.setShort(8L * i + 6, (short) 0);
        }
        try {
            int ready = LibC.INSTANCE.poll(structs, new NativeLong(fds.length), timeoutMs);
            for (int i = 0; i < fds.length; i++) {
                fds[i].revents = structs.getShort(8L * i + 6);
            }
            return ready;
        } catch (LastErrorException e) {
            throw errno("poll", e);
        }
    }

    /**
     * In this stub, srcAddress is never written and keeps whatever it held, whereas
     * android.system.Os.recvfrom fills a non-null srcAddress with the sender's address.
     */
    @Implementation
    protected static int recvfrom(FileDescriptor fd, byte[] bytes, int byteOffset, int byteCount, int flags,
            InetSocketAddress srcAddress) throws Exception {
        byte[] received = new byte[byteCount];
        try {
            int count = LibC.INSTANCE.recvfrom(descriptor(fd), received, new NativeLong(byteCount), flags, null, null).intValue();
            System.arraycopy(received, 0, bytes, byteOffset, count);
            return count;
        } catch (LastErrorException e) {
            throw errno("recvfrom", e);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws Exception {
        try {
            LibC.INSTANCE.close(descriptor(fd));
            fdField().setInt(fd, -1);
        } catch (LastErrorException e) {
            throw errno("close", e);
        }
    }
}
