package com.talbero.ecn4.esb.mule;

import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;
import org.mule.retry.policies.AbstractPolicyTemplate;

public final class Ecn4ConnectionRetryPolicy extends AbstractPolicyTemplate {

  private int _maxRetryCount;

  /**
   * <p>Number of milliseconds to wait between retries.</p>
   */
  private long _frequency;

  /**
   * {@inheritDoc}
   */
  @Override
  public RetryPolicy createRetryInstance() {
    // Each retry instance gets its own copy of the count, so its countdown doesn't touch the
    // template's setting.
    return new Ecn4RetryPolicy(_maxRetryCount, _frequency);
  }

  /**
   * Counts down the retries left. -1 retries forever, 0 is exhausted, and any other value sleeps
   * and decrements, so a count of 3 allows three retries before policyExhausted.
   */
  protected static class Ecn4RetryPolicy implements RetryPolicy {

    private int _maxRetryCount;
    private final long _frequency;

    protected Ecn4RetryPolicy(final int inMaxRetryCount, final long inFrequency) {
      _maxRetryCount = inMaxRetryCount;
      _frequency = inFrequency;
    }

    /**
     * {@inheritDoc}
     */
    public PolicyStatus applyPolicy(final Throwable inCause) {
      // -1 means retry forever
      if (_maxRetryCount == -1) {
        try {
          // An interrupted sleep keeps the interrupt flag set and ends the retries.
          Thread.sleep(_frequency);
        } catch (InterruptedException ignore) {
          Thread.currentThread().interrupt();
          return PolicyStatus.policyExhausted(inCause);
        }
        return PolicyStatus.policyOk();
      }

      if (_maxRetryCount == 0) {
        return PolicyStatus.policyExhausted(inCause);
      }

      try {
        _maxRetryCount--;
        Thread.sleep(_frequency);
      } catch (InterruptedException ignore) {
      }
      return PolicyStatus.policyOk();
    }
  }

  /**
   * <p>The maximum number of retries to attempt before failing completely
   * and returning the exception that triggered the retry to the caller.</p>
   */
  public int getMaxRetryCount() {
    return _maxRetryCount;
  }

  /**
   * <p>The maximum number of retries to attempt before failing completely
   * and returning the exception that triggered the retry to the caller.</p>
   */
  public void setMaxRetryCount(final int inMaxRetryCount) {
    _maxRetryCount = inMaxRetryCount;
  }

  /**
   * <p>Number of milliseconds to wait between retries.</p>
   */
  public long getFrequency() {
    return _frequency;
  }

  /**
   * <p>Number of milliseconds to wait between retries.</p>
   */
  public void setFrequency(final long inFrequency) {
    _frequency = inFrequency;
  }
}
