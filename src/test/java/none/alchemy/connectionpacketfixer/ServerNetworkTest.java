/*
 * Runs the network cases against the single loopback server from TestSupport, over real sockets
 * from 127.0.0.x source addresses. Cases send framed packets through Client. They judge the server
 * by whether it closes the socket, stays silent or answers a login. Two cases use connectionOf to
 * find the server-side Connection of a client's socket, then drive its Netty channel on its event
 * loop. Each case writes its own config first, so the settings it checks are the ones it set.
 */
package none.alchemy.connectionpacketfixer;

import static none.alchemy.connectionpacketfixer.TestSupport.compressed;
import static none.alchemy.connectionpacketfixer.TestSupport.config;
import static none.alchemy.connectionpacketfixer.TestSupport.entry;
import static none.alchemy.connectionpacketfixer.TestSupport.hello;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import net.minecraft.network.Connection;
import net.minecraft.network.SkipPacketException;
import net.minecraft.network.VarInt;

import none.alchemy.connectionpacketfixer.TestSupport.Client;
import none.alchemy.connectionpacketfixer.access.ConnectionAccess;

import org.junit.jupiter.api.Test;

// The guard keeps its counts for the JVM's life, so each case connects from an address of its own.
class ServerNetworkTest {
    // Sends one malformed packet a connection; returns how many were closed before one was left frozen.
    private static int malformedUntilFrozen(String address) throws Exception {
        // A return of 30 means no attempt was left open, which the tests read as never blocked.
        // Each client is closed before the next one opens.
        for (int i = 0; i < 30; i++) {
            try (Client client = new Client(address)) {
                // Sends packet id 0x7F with no body. closedWithin returning false means the server
                // held the socket open and silent for 2000 ms.
                if (!client.send(TestSupport.packet(0x7F)).closedWithin(2000)) {
                    return i;
                }
            }
        }
        return 30;
    }

    private static Connection connectionOf(Client client) {
        // Connections still connecting have no channel yet, so they are filtered out before
        // remoteAddress is called. The server's remote address for a client is that client's local
        // address.
        return TestSupport.server.getConnections().stream().filter(c -> !c.isConnecting() && ((ConnectionAccess) c)
                .connectionPacketFixer$getChannel().remoteAddress().equals(client.socket.getLocalSocketAddress())).findFirst().orElseThrow();
    }

    @Test
    void repeatedMalformedTrafficBlocksTheAddressAndFreezesItsNextConnection() throws Exception {
        config("{}");
        // Opened before any failure, so the address already has a live connection when the block
        // happens.
        try (Client open = new Client("127.0.0.2")) {
            // The threshold is 25 while the failure rate is low; a higher rate lowers it, to 3 at the least.
            int closed = malformedUntilFrozen("127.0.0.2");
            assertTrue(closed >= 3 && closed <= 25, "blocked after " + closed);
            Channel channel = ((ConnectionAccess) connectionOf(open)).connectionPacketFixer$getChannel();
            ByteBuf read = Unpooled.buffer();
            // Runs the read on the channel's event loop and waits for it, so the check below sees
            // the pipeline's handling. The new buffer starts at a reference count of 1, and the
            // test expects it released to 0.
            channel.eventLoop().submit(() -> channel.pipeline().fireChannelRead(read)).sync();
            assertEquals(0, read.refCnt());
        }
    }

    @Test
    void failuresDoNotBlockAnAuthenticatedOrWhitelistedAddressOrWhileDetectionIsOff() throws Exception {
        config("{}");
        try (Client client = new Client("127.0.0.3")) {
            assertEquals("Ann", client.send(hello("Ann")).loginName());
        }
        assertEquals(30, malformedUntilFrozen("127.0.0.3"));
        // Each config call replaces the whole file, so here only the whitelist differs from the
        // defaults.
        config("{\"malformedtraffic\":{\"proxywhitelist\":[\"127.0.0.4\"]}}");
        assertEquals(30, malformedUntilFrozen("127.0.0.4"));
        config("{\"malformedtraffic\":{\"enabled\":false}}");
        assertEquals(30, malformedUntilFrozen("127.0.0.5"));
    }

    @Test
    void twentyNetworkErrorsEndAConnectionThatTheGameWouldKeep() throws Exception {
        config("{}");
        try (Client client = new Client("127.0.0.6")) {
            client.send(hello("Sam")).loginName();
            Connection connection = connectionOf(client);
            Channel channel = ((ConnectionAccess) connection).connectionPacketFixer$getChannel();
            // fireExceptionCaught from this thread is queued onto the event loop. Syncing on an
            // empty task queued after it waits until that handling has run.
            for (int i = 1; i <= 20; i++) {
                channel.pipeline().fireExceptionCaught(new SkipPacketException(new IllegalStateException("unencodable")));
                channel.eventLoop().submit(() -> { }).sync();
                // The channel must stay open through errors 1 to 19 and be closed by the 20th,
                // even though Connection's exceptionCaught keeps it open for this exception type.
                assertEquals(i < 20, channel.isOpen());
            }
            assertEquals("Too many network errors", connection.getDisconnectionDetails().reason().getString());
        }
    }

    @Test
    void disconnectTimeoutClosesAnIdleConnection() throws Exception {
        // No packet is sent. With disconnectTimeout 1, the server must close the idle socket
        // within 5000 ms.
        config(entry("disconnectTimeout", 1));
        try (Client client = new Client("127.0.0.7")) {
            assertTrue(client.closedWithin(5000));
        }
    }

    @Test
    void compressedPacketBelowTheThresholdIsAcceptedOnlyWhilePacketLimitsAreOff() throws Exception {
        config("{}");
        try (Client client = new Client("127.0.0.8")) {
            // The compressed hello declares its plain size of 5 bytes for "Kim": id, length byte
            // and three letters. CompressionDecoder rejects a declared size under its threshold
            // when validating. Under the defaults the login must still finish, but with
            // disablePacketLimits false the socket must be closed.
            assertEquals("Kim", client.send(compressed(hello("Kim"))).loginName());
        }
        config(entry("disablePacketLimits", false));
        try (Client client = new Client("127.0.0.9")) {
            assertTrue(client.send(compressed(hello("Kim"))).closedWithin(5000));
        }
    }

    @Test
    void oversizedQueryAnswerIsDiscardedOnlyWhileLoginLimitsAreOff() throws Exception {
        // A query answer: id 0x02, VarInt 1, a boolean true, then 1048577 zero bytes.
        ByteBuf answer = VarInt.write(TestSupport.packet(0x02), 1).writeBoolean(true).writeZero(1048577);
        config("{}");
        try (Client client = new Client("127.0.0.10")) {
            // copy() leaves answer readable for the second client, since send drains the readable
            // bytes of the buffer it is given. Under the defaults the oversized answer must be
            // passed over and the login completed.
            assertEquals("Lee", client.send(answer.copy()).send(hello("Lee")).loginName());
        }
        config(entry("disableLoginLimits", false));
        try (Client client = new Client("127.0.0.11")) {
            assertTrue(client.send(answer).closedWithin(5000));
        }
    }
}
