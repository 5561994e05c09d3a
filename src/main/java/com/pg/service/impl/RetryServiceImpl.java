/*
 * Implements RetryService over an injected RetryPolicyDao. It loads a RetryPolicyTable or fills in
 * defaults, turns the table into a Failsafe RetryPolicy, and runs suppliers under that policy. The
 * OdbIdLookup methods only forward to the same DAO. Between calls it keeps no state other than the
 * DAO reference.
 */
package com.pg.service.impl;

import com.parablu.pcbd.dao.RetryPolicyDao;
import com.parablu.pcbd.domain.OdbIdLookup;
import com.parablu.pcbd.domain.RetryPolicyTable;
import com.pg.service.RetryService;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RetryServiceImpl<T> implements RetryService<T> {
    @Autowired
    private RetryPolicyDao retryPolicyDao;

    public RetryPolicyDao getRetryPolicyDao() {
        return retryPolicyDao;
    }

    public void setRetryPolicyDao(RetryPolicyDao retryPolicyDao) {
        this.retryPolicyDao = retryPolicyDao;
    }

    enum BACKOFF_TYPES {
        NONE,
        FIXED,
        RANDOM,
        EXPONENTIAL
    }

    @Override
    public RetryPolicyTable getRetryPolicyTable(int cloudId, String policyName) {
        // A stored policy is returned as found, and a new one is filled in only when none exists.
        // Each default applies only while the fresh object still holds zero or empty, which gives
        // FIXED backoff, a 5 second delay, a 300 second cap and 5 retries.
        RetryPolicyTable retryPolicyTable = retryPolicyDao.getRetryPolicy(cloudId, policyName);
        if(retryPolicyTable == null) {
            retryPolicyTable = new RetryPolicyTable();
            if(retryPolicyTable.getDelayInSecs()==0) {
                retryPolicyTable.setDelayInSecs(5);
            }
            if(StringUtils.isEmpty(retryPolicyTable.getBackoffType())) {
                retryPolicyTable.setBackoffType(BACKOFF_TYPES.FIXED.toString());
            }
            if(retryPolicyTable.getMaxDurationInSecs() == 0) {
                retryPolicyTable.setMaxDurationInSecs(300);
            }
            if(retryPolicyTable.getMaxRetries() == 0) {
                retryPolicyTable.setMaxRetries(5);
            }
        }
        return retryPolicyTable;
    }

    @Override
    public void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicy) {
        retryPolicyDao.saveRetryPolicy(cloudId, retryPolicy);
    }

    @Override
    public RetryPolicy<T> valueOf(RetryPolicyTable policy) {
        RetryPolicy<T> failSafePolicy = new RetryPolicy<>();

        // Backoff names are matched exactly, so an unknown value falls to default and behaves like
        // FIXED. For EXPONENTIAL with delay 2, max 60 and factor 2, the waits run 2, 4, 8, 16 and
        // 32 seconds, then 60.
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

        // A zero limit means unset and leaves the library default in place.
        if (policy.getMaxDurationInSecs() != 0) {
            failSafePolicy.withMaxDuration(Duration.ofSeconds(policy.getMaxDurationInSecs()));
        }

        if (policy.getMaxRetries() != 0) {
            failSafePolicy.withMaxRetries(policy.getMaxRetries());
        }

        // Jitter here is an absolute duration, unlike the fixed 0.25 factor in RetryPolicyFactory:
        // a 10 second delay with jitterInSecs 2 waits between 8 and 12 seconds. RANDOM delays are
        // already random and get no jitter.
        if (policy.getJitterInSecs() != 0 && !BACKOFF_TYPES.RANDOM.toString().equals(policy.getBackoffType())) {
            failSafePolicy.withJitter(Duration.ofSeconds(policy.getJitterInSecs()));
        }

        // Any thrown Exception is retried, but unlike RetryPolicyFactory, no returned value counts
        // as a failure.
        failSafePolicy.handle(Exception.class);

        return failSafePolicy;
    }

    /**
     * Returns the supplier's first successful result, and once the policy gives up, the last
     * failure is thrown to the caller.
     */
    @Override
    public T executeWithRetry(CheckedSupplier<T> supplier, RetryPolicy<T> retryPolicy) {
        return Failsafe.with(retryPolicy).get(supplier);
    }

    @Override
    public List<OdbIdLookup> getOdbIdsForLookup(int cloudId, String userName) {
        return retryPolicyDao.getOdbIdsForLookup(cloudId, userName);
    }

    @Override
    public String getuserNameFromOdbFolderName(int cloudId, String folderName) {
        return retryPolicyDao.getuserNameForOdbFoldernName(cloudId, folderName);
    }

    @Override
    public void saveOdbIdsForLookup(int cloudId, OdbIdLookup odbIdLookup) {
        retryPolicyDao.saveOdbIdLookup(cloudId, odbIdLookup);
    }
}
