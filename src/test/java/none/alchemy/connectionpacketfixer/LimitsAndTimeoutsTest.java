/*
 * Checks each lifted limit and each timeout against the game classes directly, without a listening
 * server. Every limit case first reads oversized data under the defaults from config("{}"), where
 * it must be accepted and consumed. It then switches that one key off and expects the game's
 * exception. The timeout cases drive a login Connection on an EmbeddedChannel by ticking it by
 * hand. The keep-alive case also replaces Util's clock, so time moves only when the test sets it.
 */
package none.alchemy.connectionpacketfixer;

import static none.alchemy.connectionpacketfixer.TestSupport.config;
import static none.alchemy.connectionpacketfixer.TestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.Util;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.NbtAccounterException;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.protocol.common.ClientboundKeepAlivePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.login.ClientboundCustomQueryPacket;
import net.minecraft.network.protocol.login.ServerboundHelloPacket;
import net.minecraft.network.protocol.login.custom.DiscardedQueryPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerLoginPacketListenerImpl;

import none.alchemy.connectionpacketfixer.access.ConnectionAccess;

import org.junit.jupiter.api.Test;

class LimitsAndTimeoutsTest {
    /**
     * One byte over 1 << 20, which is 1048576.
     */
    private static final int OVER_LOGIN_LIMIT = 1048577;
    /**
     * 3145728 bytes, which is above the 2097152 allowed by both the chunk constant and the quota
     * that readNbt(ByteBuf) creates.
     */
    private static final int THREE_MIB = 3 << 20;

    @Test
    void oversizedUnknownLoginQueryIsDiscardedOnlyWhileLoginLimitsAreOff() throws Exception {
        config("{}");
        FriendlyByteBuf data = query(OVER_LOGIN_LIMIT);
        assertEquals(new DiscardedQueryPayload(ResourceLocation.parse("modid:handshake")), ClientboundCustomQueryPacket.read(data).payload());
        // Nothing left unread shows the oversized payload was skipped over rather than left for a
        // later read.
        assertEquals(0, data.readableBytes());
        config(entry("disableLoginLimits", false));
        // A fresh buffer is built here, since the one above has been read to its end.
        assertThrows(IllegalArgumentException.class, () -> ClientboundCustomQueryPacket.read(query(OVER_LOGIN_LIMIT)));
    }

    private static FriendlyByteBuf query(int payloadBytes) {
        // A VarInt 3, read as the transaction id, comes before the identifier and the payloadBytes
        // zero bytes. Both FriendlyByteBuf views write into this same buf.
        ByteBuf buf = VarInt.write(Unpooled.buffer(), 3);
        new FriendlyByteBuf(buf).writeUtf("modid:handshake");
        return new FriendlyByteBuf(buf.writeZero(payloadBytes));
    }

    @Test
    void networkNbtQuotaIsLiftedOnlyWhilePacketLimitsAreOff() throws Exception {
        config("{}");
        // With the quota lifted, the whole 3145728-byte array comes back.
        assertEquals(THREE_MIB, ((ByteArrayTag) FriendlyByteBuf.readNbt(byteArrayTag())).data().length);
        config(entry("disablePacketLimits", false));
        // Under the 2097152 quota the accounter accepts the first 24 bytes, then throws on the
        // array, since 24 + 3145728 is over the quota.
        assertThrows(NbtAccounterException.class, () -> FriendlyByteBuf.readNbt(byteArrayTag()));
    }

    private static ByteBuf byteArrayTag() {
        // Type byte 7, which NbtIo.readAnyTag reads as a byte array, followed by the int length
        // and that many zero bytes.
        return Unpooled.buffer().writeByte(7).writeInt(THREE_MIB).writeZero(THREE_MIB);
    }

    @Test
    void chunkBufferLimitIsLiftedOnlyWhilePacketLimitsAreOff() throws Exception {
        config("{}");
        RegistryFriendlyByteBuf chunk = chunkData();
        new ClientboundLevelChunkPacketData(chunk, 0, 0);
        // The assertion expects the VarInt length and all 3145728 data bytes to have been
        // consumed.
        assertEquals(0, chunk.readableBytes());
        config(entry("disablePacketLimits", false));
        // RuntimeException is broad enough to match whatever the constructor throws at the limit.
        assertThrows(RuntimeException.class, () -> new ClientboundLevelChunkPacketData(chunkData(), 0, 0));
    }

    private static RegistryFriendlyByteBuf chunkData() {
        // A VarInt length of 3145728 followed by that many zero bytes, which is more than the
        // 2097152 constant.
        return new RegistryFriendlyByteBuf(VarInt.write(Unpooled.buffer(), THREE_MIB).writeZero(THREE_MIB));
    }

    private static Connection loginConnection() {
        Connection connection = new Connection();
        // Registering the connection with an EmbeddedChannel makes the channel active, and
        // channelActive is what sets Connection's channel. Without it, isConnected would stay
        // false and send would hit a null channel.
        new EmbeddedChannel(connection);
        connection.setListener(new ServerLoginPacketListenerImpl(connection));
        return connection;
    }

    @Test
    void loginTimeoutEndsALoginAfterItsTicks() throws Exception {
        // With logintimeout 2, the test expects the login to survive exactly 40 ticks and be
        // closed on the 41st.
        config(entry("logintimeout", 2));
        Connection connection = loginConnection();
        for (int i = 0; i < 40; i++) {
            connection.tick();
        }
        assertTrue(connection.isConnected());
        connection.tick();
        assertFalse(connection.isConnected());
    }

    @Test
    void disconnectTimeoutHoldsOffTheKeepAliveDisconnect() throws Exception {
        config(entry("disconnectTimeout", 60));
        // A one-element array lets the lambda read a clock the test moves. Multiplying by 1000000
        // makes Util.getMillis return millis[0] exactly.
        long[] millis = {0L};
        Util.timeSource = () -> millis[0] * 1000000L;
        try {
            Connection connection = loginConnection();
            EmbeddedChannel channel = (EmbeddedChannel) ((ConnectionAccess) connection).connectionPacketFixer$getChannel();
            channel.writeInbound(new ServerboundHelloPacket("Pat"));
            // Drops whatever the hello made the server send, so the next readOutbound sees the
            // keep-alive.
            channel.readOutbound();
            millis[0] = 15000L;
            // At 15000 ms the tick must send a keep-alive.
            connection.tick();
            assertInstanceOf(ClientboundKeepAlivePacket.class, channel.readOutbound());
            // No answer is ever sent. With disconnectTimeout 60, the connection must still be open
            // at 57900 ms (42900 after the keep-alive) and closed at 58000 ms (43000 after).
            millis[0] += 42900L;
            connection.tick();
            assertTrue(connection.isConnected());
            millis[0] += 100L;
            connection.tick();
            assertFalse(connection.isConnected());
        } finally {
            // Restores the real clock, since Util.timeSource is static and later tests in the same
            // JVM read it.
            Util.timeSource = System::nanoTime;
        }
    }
}
