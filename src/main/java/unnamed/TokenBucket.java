package unnamed;

/** Token bucket for providing bandwidth limits.<br>
 *
 *  Properties:
 *    (1) <b>RATE</b> The token refill rate, in tokens per second. Set at time
 *        of construction and stored in the variable <code>rate</code>.
 *    (2) <b>BUCKET SIZE</b> The maximum number of tokens that can be
 *        accumulated. Once this number is reached no more tokens are
 *        added. Also the upper size limit on requested tokens. Stored in
 *        the variable <code>bucketSize</code>.
 *
 **/

public class TokenBucket
{

  /** Wait for tokens, only return when satisfied. * */

  public static final int MODE_WAIT = 0;


  /** Fail when insufficient tokens are available. * */

  public static final int MODE_FAIL_FAST = 1;


  /** Allow debt. Tokens are taken while the count is positive; otherwise
   *  waits until the debt is repaid.
   *  Only returns after tokens request fulfilled.
   *
   **/

  public static final int MODE_DEBT = 2;


  /** Return immediately, without any waits. * */

  public static final int MODE_NON_BLOCKING = 3;


  /** Reset the token bucket to 0, always returns true. * */

  public static final int MODE_RESET = 4;


  /** Default mode. * */

  private static final int DEFAULT_MODE = MODE_WAIT;


  /** Maximum valid mode. * */

  private static final int MODE_MAX = MODE_RESET;


  /**
   * Tokens per second.
   */
  private int rate;

  private int bucketSize;

  private double tokensPerMs;

  private int tokens;

  private long lastRefill;

  private int mode = DEFAULT_MODE;


  public TokenBucket() {
    // 12500 tokens per second, with room for 5000.
    this(12500, 5000);
  }


  public TokenBucket(int rate, int bucketSize) {
    // reset must come last. It zeroes the tokens and starts the refill clock at construction time,
    // undoing whatever the setters' refill did.
    setRate(rate);
    setBucketSize(bucketSize);
    reset();
  }

  public int getRate() {
    return rate;
  }


  public void setRate(int rate) {
    // An unchanged rate skips the refill, so repeated calls do not move the refill clock.
    if (rate == this.rate) {
      return;
    }

    // Tokens earned so far are credited at the old rate before the new rate applies.
    refill();
    this.rate = rate;
    tokensPerMs = ((double)rate) / 1000;
  }


  public int getBucketSize() {
    return bucketSize;
  }


  public void setBucketSize(int bucketSize) {
    this.bucketSize = bucketSize;
    // Shrinking the bucket discards tokens above the new size.
    if (tokens > bucketSize) {
     tokens = this.bucketSize;
    }
  }


  public int getMode() {
    return mode;
  }


  public void setMode(int mode) {
    // Valid modes run from MODE_WAIT (0) to MODE_RESET (4).
    if (mode < 0 || mode > MODE_MAX) {
      throw new IllegalArgumentException("Illegal mode: " + mode);
    }

    this.mode = mode;
  }


  /** Resets the token bucket to 0. * */

  public void reset() {
    tokens = 0;
    // Restarting the clock means time before the reset earns no tokens.
    lastRefill = System.currentTimeMillis();
  }


  /** Retrieve the current number of tokens available. Refills first. * */

  public int getTokens() {
    refill();
    return tokens;
  }


  /** Request the given number of tokens. Returns true if the request
   *  could be satisfied immediately. In the case of a request that cannot
   *  be satisfied immediately, the return value depends on the operating
   *  mode.
   *
   **/

  public boolean takeTokens(int nTokens) {
    refill();

    // Take the requested number only if they are available.
    // Mode independent.

    if (tokens >= nTokens) {
      tokens -= nTokens;
      return true;
    }
    else {

      // Tokens not available, wait or return false depending on mode.

      switch (mode) {

        // Wait mode.
        //
        // If requested tokens > bucket size, throw Exception.
        // If requested tokens <= bucket size, wait appropriately.

        case MODE_WAIT: {
          if (nTokens > bucketSize) {
            throw new IllegalArgumentException(
                "Requested tokens (" + nTokens + ") > bucket size (" + bucketSize + ")");
          } else {
            // Sleeps roughly until enough tokens accrue, then retries. At 12500 tokens/s (12.5 per
            // ms), 100 missing tokens give 8 ms, raised to the 10 ms minimum sleep. A shortfall
            // under one millisecond's worth retries without sleeping.
            double needed = (double)(nTokens-tokens);
            long waitMs = (long)(needed / tokensPerMs);
            if (waitMs != 0) {
              long sleepMs = Math.max(10, waitMs);
              try {
                Thread.sleep(sleepMs);
              }
              catch (InterruptedException e) {
                System.err.println("TokenBucket interrupted while waiting.");
              }
            }

            // An interrupt only shortens the wait; the request is retried regardless, so this mode
            // returns true or throws.
            return takeTokens(nTokens);
          }
        }

        // Fail fast mode.
        //
        // Throws Exception if the requested tokens exceed the bucket size.
        // Otherwise returns false.

        case MODE_FAIL_FAST: {
          // Returns without waiting or taking any tokens.
          if (nTokens > bucketSize) {
            throw new IllegalArgumentException(
                "Requested tokens (" + nTokens + ") > bucket size (" + bucketSize + ")");
          } else {
            return false;
          }
        }


        // Debt mode.
        //
        // Takes tokens while the count is positive, else waits for the
        // debt to be repaid and retries.

        case MODE_DEBT: {
          // Any positive balance covers the whole request, so tokens may go negative. Example: 10
          // tokens and a request of 1000 leave -990. At 12.5 per ms, the next caller then waits
          // about 79 ms.
          if (tokens > 0) {
            tokens -= nTokens;
            return true;
          } else {
            double needed = Math.abs(tokens);
            long waitMs = (long)(needed / tokensPerMs);
            if (waitMs != 0) {
              long sleepMs = Math.max(10, waitMs);
              try {
                Thread.sleep(sleepMs);
              }
              catch (InterruptedException e) {
                System.err.println("TokenBucket interrupted while waiting.");
              }
            }

            return takeTokens(nTokens);
          }
        }


        // Non blocking mode.
        //
        // Takes tokens while the count is positive, else returns false.

        case MODE_NON_BLOCKING: {
          // Like debt mode, but returns false instead of waiting once the balance is zero or
          // negative.
          if (tokens > 0) {
            tokens -= nTokens;
            return true;
          }
          else {
            return false;
          }
        }

        // Reset mode.
        //
        // Always returns true.

        case MODE_RESET: {
          // Discards the balance and reports success without charging anything.
          tokens = 0;
          return true;
        }

        default: {
          return false;
        }
      }
    }
  }


  /** Refill the buckets with added tokens since last invocation.
   *
   **/

  private void refill() {

    // Add tokens generated since last refill to token count.
    long now = System.currentTimeMillis();
    long interval = now - lastRefill;
    // Whole tokens earned since the last refill, with fractions dropped; 40 ms at 12.5 per ms adds
    // 500. A negative balance is repaid the same way, and the result is then capped at bucketSize.
    int tokenAdd = (int)(tokensPerMs * (double)interval);
    tokens += tokenAdd;


    // Not more than bucket size.
    tokens = Math.min(bucketSize, tokens);

    // Set the last refill time.
    lastRefill = now;
  }

}
