// Stand-in for Minecraft's Util: the millisecond clock, over a time source a test may swap.
package net.minecraft;

import java.util.function.LongSupplier;

public class Util {
    public static LongSupplier timeSource = System::nanoTime;

    public static long getMillis() {
        return timeSource.getAsLong() / 1000000L;
    }
}
