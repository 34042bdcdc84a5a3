/*
 * Three providers convert between Instant and a long count since the epoch in nanoseconds,
 * microseconds or milliseconds, and they share methods that read the current time, wait past an
 * instant and build timers. getTime() truncates Instant.now() to each provider's unit, so a value
 * converted to a long and back compares equal to the original.
 */
package org.janusgraph.diskstorage.util.time;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * 替换 janusgraph-core 0.5.3 中的同名类（本项目的类在 classpath 中排在它前面）。
 * 在 Java 9 及以上，Instant.now() 精确到微秒，原实现返回的时间未截断到时间单位，
 * 同一时刻写入与读回的锁时间戳不一致，每次提交 schema 都会抛出
 * PermanentLockingException ... mismatched timestamps（JanusGraph issue 1979）。
 * 本类依据 TimestampProvider 接口重新编写，getTime() 截断到各自的单位。
 */
public enum TimestampProviders implements TimestampProvider {

    NANO {
        @Override
        public Instant getTime(long sinceEpoch) {
            // ofEpochSecond normalizes the nanosecond adjustment; for example, 1500000000 ns
            // becomes 1 s plus 500000000 ns.
            return Instant.ofEpochSecond(0, sinceEpoch);
        }

        @Override
        public ChronoUnit getUnit() {
            return ChronoUnit.NANOS;
        }

        @Override
        public long getTime(Instant timestamp) {
            // Example: 2 s and 5 ns gives 2000000005. A signed long of nanoseconds overflows
            // roughly 292 years after the epoch.
            return timestamp.getEpochSecond() * 1000000000L + timestamp.getNano();
        }
    },

    MICRO {
        @Override
        public Instant getTime(long sinceEpoch) {
            // Example: 1500001 µs gives 1 s and 500001000 ns. For -1 µs, both / and % truncate
            // toward zero, giving 0 s and -1000 ns, which ofEpochSecond normalizes to -1 s plus
            // 999999000 ns.
            return Instant.ofEpochSecond(sinceEpoch / 1000000L, (sinceEpoch % 1000000L) * 1000L);
        }

        @Override
        public ChronoUnit getUnit() {
            return ChronoUnit.MICROS;
        }

        @Override
        public long getTime(Instant timestamp) {
            // Sub-microsecond digits are dropped; for example, 2 s and 1999 ns gives 2000001.
            return timestamp.getEpochSecond() * 1000000L + timestamp.getNano() / 1000;
        }
    },

    MILLI {
        @Override
        public Instant getTime(long sinceEpoch) {
            return Instant.ofEpochMilli(sinceEpoch);
        }

        @Override
        public ChronoUnit getUnit() {
            return ChronoUnit.MILLIS;
        }

        @Override
        public long getTime(Instant timestamp) {
            return timestamp.toEpochMilli();
        }
    };

    /**
     * 当前时间，截断到本提供者的单位
     */
    @Override
    public Instant getTime() {
        // With MILLI, a clock reading of 10.123456 s becomes 10.123 s, which is exactly what
        // getTime(toLong) would rebuild.
        return Instant.now().truncatedTo(getUnit());
    }

    /**
     * 等待直到当前时间晚于给定时间，返回等待后的当前时间
     */
    @Override
    public Instant sleepPast(Instant futureTime) throws InterruptedException {
        Instant now = getTime();
        // The loop uses a strict isAfter, so an equal time keeps waiting; it repeats because a
        // sleep rounded down to whole milliseconds can end before the target.
        while (!now.isAfter(futureTime)) {
            long millis = Duration.between(now, futureTime).toMillis();
            // At least 1 ms, so a gap under a millisecond (toMillis is 0) sleeps instead of
            // spinning.
            Thread.sleep(Math.max(1L, millis));
            now = getTime();
        }
        return now;
    }

    @Override
    public void sleepFor(Duration duration) throws InterruptedException {
        if (!duration.isZero() && !duration.isNegative()) {
            // The duration is split into whole milliseconds plus the leftover 0 to 999999 ns that
            // Thread.sleep(long, int) accepts; zero or negative durations return at once.
            Thread.sleep(duration.toMillis(), (int) (duration.toNanos() % 1000000L));
        }
    }

    @Override
    public Timer getTimer() {
        return new Timer(this);
    }

    @Override
    public String toString() {
        // Returns the constant name, such as MICRO, not any unit text.
        return name();
    }
}
