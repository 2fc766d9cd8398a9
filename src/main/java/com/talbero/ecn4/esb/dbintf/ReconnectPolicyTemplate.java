package com.talbero.ecn4.esb.dbintf;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.mule.api.retry.RetryPolicy;
import org.mule.retry.PolicyStatus;
import org.mule.retry.policies.AbstractPolicyTemplate;

/**
 * Retry policy template that allows a fixed number of reconnect attempts with a delay between them,
 * sharing one attempt counter across all created retry instances.
 */
public class ReconnectPolicyTemplate extends AbstractPolicyTemplate {


    /**
     * Each call returns a new policy, but all of them share the one counter of this template, so
     * attempts add up across connectors until resetReconnectPolicy is called.
     */
    public RetryPolicy createRetryInstance() {
        return new CustomRetryPolicy();
    }

    /**
     * Sets the maxium number of retry attempts that can be attempted to connect before the policyis exhausted.
     *
     * @param inMaxRetries maxium number of retry attempts, with <b>-1</b> for infinate retry
     */
    public void setMaxRetries(long inMaxRetries) {
        _maxRetries = inMaxRetries;
    }

    /**
     * The connecting thread will sleep for this length of time, in milliseconds,
     * between reconnection attempts.
     *
     * @param inDelay Delay between reconnection attempts in milliseconds
     */
    public void setDelay(long inDelay) {
        _delay = inDelay;
    }

    protected class CustomRetryPolicy implements RetryPolicy {

        public PolicyStatus applyPolicy(Throwable inCause) {
            // The counter is compared before it is incremented, so maxRetries attempts pass and
            // the next one is exhausted. With -1 the limit is not applied, so retries go
            // on without end; 0 exhausts at once. Once past the limit every further attempt is
            // exhausted as well.
            if (_counter.getAndIncrement() >= _maxRetries && _maxRetries >= 0) {
                LOGGER.warn(String.format("Connection error: %s\nReconnect policy exhausted. Manual reconnect required", inCause.getMessage()));

                return PolicyStatus.policyExhausted(inCause);
            }

            try {
                // An interrupted wait keeps the interrupt flag set and ends the retries.
                TimeUnit.MILLISECONDS.sleep(_delay);
            } catch (InterruptedException inEx) {
                Thread.currentThread().interrupt();
                return PolicyStatus.policyExhausted(inCause);
            }

            if (LOGGER.isInfoEnabled()) {
                // The logged attempt number is the counter after the increment, so the first retry
                // is logged as attempt 1.
                LOGGER.info(String.format("Connection error: %s\nReconnect attempt %s out of %s", inCause.getMessage(), _counter.get(), _maxRetries));
            }
            return PolicyStatus.policyOk();
        }
    }

    /**
     * Calling this method resets reconnect policy to the initial state, allowing {@code maxRetries} repeated attempts
     */
    public void resetReconnectPolicy() {
        // Resetting to 0 lets the full number of attempts run again.
        _counter.set(0);
    }

    private final AtomicLong _counter = new AtomicLong();
    private long _maxRetries;
    private long _delay;
    private final static Logger LOGGER = Logger.getLogger(ReconnectPolicyTemplate.class);
}
