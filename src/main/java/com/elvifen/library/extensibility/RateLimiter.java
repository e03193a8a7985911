package com.elvifen.library.extensibility;

import android.support.v4.util.CircularArray;

/**
 * A rate-limiting class. Rate limiters limit the number of allowed uses of an API based on how many accesses this
 * instance has made in the last N seconds.
 */
public class RateLimiter
{
  /** The timespan in seconds we wish to observe. */
  public final int _timespan;

  /** The maximum number of uses allowed during this.timespan. */
  public final int _limit;

  /** A queue of access times in nanoseconds, newest first. */
  public final CircularArray<Long> _timestamps = new CircularArray<>();

  /**
   * Constructs a new RateLimiter instance
   *
   * @param limit    The number of permissible accesses in one given timespan.
   * @param timespan The duration to observe, in seconds.
   */
  public RateLimiter(int limit, int timespan)
  {
    _limit = limit;
    _timespan = timespan;
  }

  /**
   * Checks whether the endpoint is accessed too frequently. If it is not, the current time is recorded in the
   * internal array of timestamps.
   *
   * @return Whether _limit has been exceeded.
   */
  public boolean isLimited()
  {
    long now = System.nanoTime();
    // Once _limit timestamps are held, only the oldest one matters. With (60, 60), a 61st call
    // within 60 s of the oldest is refused, and a refused call is not recorded.
    if (_timestamps.size() >= _limit)
    {
      long before = _timestamps.getLast();
      // The int _timespan is widened to long before multiplying, so 60 s becomes 60,000,000,000 ns
      // without int overflow.
      if (now - before < _timespan * 1000000000L) // 1 billion nanoseconds in a second
        return true;
      else
        _timestamps.popLast(); // Pop the oldest timestamp so we can put the new one on the top.
    }
    _timestamps.addFirst(now);
    return false;
  }
}
