/*
 * Counts malformed pre-login traffic per source and blocks a source once its count reaches a
 * threshold that falls as the server-wide error rate rises. Callers report channel lifecycle
 * through channelActive and channelInactive and each failure through recordFailure, and they check
 * isBlocked before handling data. markAuthenticated exempts a source that has logged in. A blocked
 * channel behind a whitelisted proxy is frozen and closed later; any other blocked channel is
 * closed at once. All state sits in static concurrent collections and atomics shared by Netty
 * threads.
 */
package none.alchemy.connectionpacketfixer.net;

import io.netty.channel.Channel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import none.alchemy.connectionpacketfixer.ConnectionPacketFixer;
import none.alchemy.connectionpacketfixer.config.FixerConfig;

/**
 * Determines whether malformed pre-login traffic will be blocked.
 */
public final class MalformedTrafficGuard {
    /**
     * Marks a channel as already frozen, so freeze sets it up and schedules its close only once.
     */
    private static final AttributeKey<Boolean> FROZEN = AttributeKey.valueOf("connectionpacketfixer:frozen");
    private static final Set<String> BLOCKED = ConcurrentHashMap.newKeySet();
    private static final Set<String> AUTHENTICATED = ConcurrentHashMap.newKeySet();
    /**
     * Pending failure counts per identifier; an entry is removed when its source is blocked or
     * authenticated.
     */
    private static final ConcurrentMap<String, Integer> ERROR_COUNTS = new ConcurrentHashMap<>();
    private static final AtomicInteger ACTIVE_CHANNELS = new AtomicInteger();
    /**
     * Failures since the last rate update, folded into MOVING_ERROR_RATE about once per second.
     */
    private static final AtomicInteger WINDOW_ERRORS = new AtomicInteger();
    private static final AtomicLong LAST_RATE_UPDATE = new AtomicLong(System.currentTimeMillis());
    /**
     * Smoothed failures per second across all sources; threshold reads it.
     */
    private static final AtomicReference<Double> MOVING_ERROR_RATE = new AtomicReference<>(0.0);

    private MalformedTrafficGuard() {}

    public static void channelActive(ChannelHandlerContext ctx) {
        ACTIVE_CHANNELS.incrementAndGet();
        // Clears a block stored under the channel's own string, which is the key identifier uses
        // for whitelisted proxy channels.
        BLOCKED.remove(ctx.channel().toString());
    }

    public static void channelInactive(ChannelHandlerContext ctx) {
        ACTIVE_CHANNELS.decrementAndGet();
    }

    /**
     * Returns false whenever detection is off in the config, even if BLOCKED still holds the
     * identifier.
     */
    public static boolean isBlocked(ChannelHandlerContext ctx) {
        return FixerConfig.get().enableMalformedTrafficDetection && BLOCKED.contains(identifier(ctx.channel()));
    }

    public static void recordFailure(ChannelHandlerContext ctx) {
        if (!FixerConfig.get().enableMalformedTrafficDetection) {
            return;
        }

        String identifier = identifier(ctx.channel());
        // Logged-in sources are exempt, and an already blocked source is neither counted nor
        // closed again.
        if (AUTHENTICATED.contains(identifier) || BLOCKED.contains(identifier)) {
            return;
        }

        updateErrorRate();
        // merge starts an unseen identifier at 1 and adds 1 atomically on each later failure.
        int count = ERROR_COUNTS.merge(identifier, 1, Integer::sum);

        if (count >= threshold()) {
            ERROR_COUNTS.remove(identifier);
            BLOCKED.add(identifier);
            ConnectionPacketFixer.LOG.warn("Blocking repeated malformed pre-login traffic from {}", identifier);
            closeOrFreeze(ctx);
        }
    }

    public static void markAuthenticated(Channel channel) {
        String identifier = identifier(channel);
        AUTHENTICATED.add(identifier);
        ERROR_COUNTS.remove(identifier);
    }

    public static void freeze(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        // Returns early when the channel is already frozen, so no second close is scheduled.
        if (channel.attr(FROZEN).get() != null) {
            return;
        }

        channel.attr(FROZEN).set(Boolean.TRUE);
        setAutoRead(channel, false);
        // Reading stops and both socket buffers shrink to 16 KiB so the held channel uses little
        // memory until the scheduled close; each setting is best effort.
        setBufferSize(channel, ChannelOption.SO_RCVBUF, 16 * 1024);
        setBufferSize(channel, ChannelOption.SO_SNDBUF, 16 * 1024);
        // The delayed close runs on the channel's event loop, and the delay shortens as the number
        // of active channels grows.
        ctx.executor().schedule(() -> {
            if (channel.isOpen()) {
                ctx.close();
            }
        }, freezeTimeoutSeconds(), TimeUnit.SECONDS);
    }

    private static void closeOrFreeze(ChannelHandlerContext ctx) {
        Channel channel = ctx.channel();
        setAutoRead(channel, false);

        // Reads are off, so the read timeout would fire; removing it leaves a frozen channel to
        // freeze's own scheduled close.
        try {
            ctx.pipeline().remove(ReadTimeoutHandler.class);
        } catch (NoSuchElementException | IllegalArgumentException ignored) {
            // The handler may already be absent from the pipeline.
        }

        String remoteAddress = remoteIp(channel);
        // Traffic from a whitelisted proxy is frozen rather than closed at once.
        if (remoteAddress != null && FixerConfig.get().proxyWhitelist.contains(remoteAddress)) {
            freeze(ctx);
        } else {
            ctx.close();
        }
    }

    private static void updateErrorRate() {
        WINDOW_ERRORS.incrementAndGet();

        long now = System.currentTimeMillis();
        long previous = LAST_RATE_UPDATE.get();
        long elapsed = now - previous;

        // The window is folded only after more than one second and only by the thread whose
        // compareAndSet succeeds. Example: 30 errors over 1500 ms give 20 per second, so a
        // smoothed rate of 0 becomes 0 * 0.9 + 20 * 0.1 = 2.0.
        if (elapsed > 1000L && LAST_RATE_UPDATE.compareAndSet(previous, now)) {
            int errors = WINDOW_ERRORS.getAndSet(0);
            double rate = errors * 1000.0 / elapsed;
            MOVING_ERROR_RATE.updateAndGet(oldRate -> oldRate * 0.9 + rate * 0.1);
        }
    }

    /**
     * Failures allowed before blocking, clamped between 3 and 25. Example: rate 0 gives ceil(25 /
     * 1) = 25, rate 2 gives ceil(12.5) = 13, rate 18 gives ceil(2.5) = 3, and higher rates stay at
     * 3.
     */
    private static int threshold() {
        double rate = MOVING_ERROR_RATE.get();
        int calculated = (int) Math.ceil(25.0 / (1.0 + rate / 2.0));
        return Math.max(3, Math.min(25, calculated));
    }

    /**
     * Freeze delay: 30 s below 2,000 active channels, 15 s below 3,000, 7 s below 5,000, otherwise
     * 3 s.
     */
    private static int freezeTimeoutSeconds() {
        int channels = ACTIVE_CHANNELS.get();
        if (channels < 2_000) {
            return 30;
        }
        if (channels < 3_000) {
            return 15;
        }
        if (channels < 5_000) {
            return 7;
        }
        return 3;
    }

    /**
     * Tracks most sources by IP, so reconnecting does not reset a count. Whitelisted proxy
     * channels are keyed per channel, so one client behind the proxy does not block the others.
     * Non-IP addresses get a "local:" key.
     */
    private static String identifier(Channel channel) {
        String remoteIp = remoteIp(channel);
        if (remoteIp == null) {
            return "local:" + channel.remoteAddress();
        }
        if (FixerConfig.get().proxyWhitelist.contains(remoteIp)) {
            return channel.toString();
        }
        return remoteIp;
    }

    private static String remoteIp(Channel channel) {
        SocketAddress address = channel.remoteAddress();
        if (address instanceof InetSocketAddress inet) {
            // An unresolved address has no InetAddress, so its host string is used instead.
            return inet.getAddress() == null ? inet.getHostString() : inet.getAddress().getHostAddress();
        }
        return null;
    }

    private static void setAutoRead(Channel channel, boolean autoRead) {
        try {
            channel.config().setAutoRead(autoRead);
        } catch (RuntimeException ignored) {
            // Channel configuration may be unavailable; best effort only.
        }
    }

    /**
     * The type parameter ties each value to its option's type; as in setAutoRead, a failure is
     * ignored.
     */
    private static <T> void setBufferSize(Channel channel, ChannelOption<T> option, T value) {
        ChannelConfig config = channel.config();
        try {
            config.setOption(option, value);
        } catch (RuntimeException ignored) {
            // Channel configuration may be unavailable; best effort only.
        }
    }
}
