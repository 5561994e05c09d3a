/*
 * Declares storage and execution of retry settings, generic in the result type T so that a policy
 * from valueOf fits executeWithRetry for the same T. It also declares per-cloud lookups and saves
 * of OdbIdLookup records.
 */
package com.pg.service;

import com.parablu.pcbd.domain.OdbIdLookup;
import com.parablu.pcbd.domain.RetryPolicyTable;

import java.util.List;

import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.function.CheckedSupplier;

public interface RetryService<T> {
    RetryPolicyTable getRetryPolicyTable(int cloudId, String operation);

    void saveRetryPolicy(int cloudId,RetryPolicyTable retryPolicyTable);

    RetryPolicy<T> valueOf(RetryPolicyTable retryPolicyTable);

    List<OdbIdLookup> getOdbIdsForLookup(int cloudId, String userName);

    String getuserNameFromOdbFolderName(int cloudId, String folderName);

    void saveOdbIdsForLookup(int cloudId, OdbIdLookup odbIdLookup);

    T executeWithRetry(CheckedSupplier<T> supplier, RetryPolicy<T> retryPolicy);
}
