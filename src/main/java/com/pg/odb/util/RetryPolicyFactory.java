/*
 * Builds a Failsafe retry policy from the retry settings stored for cloud 1 under the GRAPHCALLS
 * operation, falls back to built-in defaults when none are stored, and runs suppliers under that
 * policy. getFailSafePolicy rebuilds the policy and republishes it to the shared volatile field on
 * every call. The one-argument executeWithRetry builds it only when the field is still null. The
 * DAO must be set through setRetryPolicyDao before either of them runs.
 */
package com.pg.odb.util;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.helper.constant.PCHelperConstant;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RetryPolicyFactory {
    private static Logger logger = LogManager.getLogger(RetryPolicyFactory.class);

    enum BACKOFF_TYPES {
        NONE,
        FIXED,
        RANDOM,
        EXPONENTIAL
    }

    private volatile RetryPolicy<Object> failSafePolicy;

    public RetryPolicy<Object> getFailSafePolicy() {

        RetryPolicyTable policy = retryPolicyDao.getRetryPolicy(1, PCHelperConstant.RETRY_POLICY_OPERATION.GRAPHCALLS.toString());
        if (policy == null) {
            // no stored policy: the defaults of RetryServiceImpl.getRetryPolicyTable
            policy = new RetryPolicyTable();
            policy.setBackoffType(BACKOFF_TYPES.FIXED.toString());
            policy.setDelayInSecs(5);
            policy.setMaxDurationInSecs(300);
            policy.setMaxRetries(5);
        }

        // built whole before it is published, as executeWithRetry on other threads reads the field
        RetryPolicy<Object> failSafePolicy = new RetryPolicy<>();
        // The backoff string picks the shape of the delay, and any value outside the four names is
        // treated like FIXED, using delayInSecs.
        switch (policy.getBackoffType()) {
            case "NONE":
                break;
            case "FIXED":
                failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
                break;
            case "RANDOM":
                failSafePolicy.withDelay(policy.getRandomMinValInSecs(), policy.getRandomMaxValInSecs(), ChronoUnit.SECONDS);
                break;
            case "EXPONENTIAL":
                failSafePolicy.withBackoff(policy.getDelayInSecs(), policy.getExponentialMaxSleepInSecs(), ChronoUnit.SECONDS,
                        policy.getExponentialFactor());
                break;
            default:
                failSafePolicy.withDelay(Duration.ofSeconds(policy.getDelayInSecs()));
                break;
        }

        // Zero means unset for both limits, so the library's own default is left in place instead
        // of a zero cap.
        if (policy.getMaxDurationInSecs() != 0) {
            failSafePolicy.withMaxDuration(Duration.ofSeconds(policy.getMaxDurationInSecs()));
        }

        if (policy.getMaxRetries() != 0) {
            failSafePolicy.withMaxRetries(policy.getMaxRetries());
        }

        // Only whether jitterInSecs is non-zero matters here, because the jitter is a fixed factor
        // of 0.25: a 5 second FIXED delay becomes a random wait between 3.75 and 6.25 seconds.
        // RANDOM already varies its delay and gets no jitter.
        if (policy.getJitterInSecs() != 0 && !BACKOFF_TYPES.RANDOM.toString().equals(policy.getBackoffType())) {
            failSafePolicy.withJitter(0.25) ;
        }

        // A returned String "429" counts as a failure to retry, and so does any thrown Exception.
        failSafePolicy.handleResultIf(result -> result instanceof String && result.equals("429"));
        failSafePolicy.handle(Exception.class);

        logger.debug("$$PVN.....policyType:" + policy.getPolicyName());

        this.failSafePolicy = failSafePolicy;
        return failSafePolicy;
    }

    /**
     * Uses only the policy passed in, and the stored policy is neither read nor built.
     */
    public <R> R executeWithRetry(CheckedSupplier<R> supplier, RetryPolicy<R> retryPolicy) {
        return Failsafe.with(retryPolicy).get(supplier);
    }

    public <R> R executeWithRetry(CheckedSupplier<R> supplier) {
        if(failSafePolicy == null) {
            getFailSafePolicy();
        }
        return Failsafe.with(failSafePolicy).get(supplier);
    }

    private RetryPolicyDao retryPolicyDao;

    public RetryPolicyDao getRetryPolicyDao() {
        return retryPolicyDao;
    }

    public void setRetryPolicyDao(RetryPolicyDao retryPolicyDao) {
        this.retryPolicyDao = retryPolicyDao;
    }

}
