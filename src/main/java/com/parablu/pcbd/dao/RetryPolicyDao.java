/*
 * Reads and writes two kinds of MongoDB documents through one injected MongoTemplate: retry
 * policies keyed by cloudId plus policyName, and lookup records that pair a userName with a
 * folderName. setMongoTemplate must run before any other method, because every query goes through
 * that field. Saving a policy is two separate calls: a remove, then a save.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.parablu.pcbd.domain.OdbIdLookup;
import com.parablu.pcbd.domain.RetryPolicyTable;

public class RetryPolicyDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	// the policy stored for an operation (policyName holds the operation, e.g. GRAPHCALLS)
	public RetryPolicyTable getRetryPolicy(int cloudId, String operation) {
		// findOne returns null when no document matches, so callers must handle a missing policy.
		return mongoTemplate.findOne(
				new Query(Criteria.where("cloudId").is(cloudId).and("policyName").is(operation)),
				RetryPolicyTable.class);
	}

	// stores the policy as the cloud's; it replaces the one stored under the same name
	public void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicy) {
		// The cloudId is set on the object before saving, so the stored document carries the same
		// key that getRetryPolicy queries on.
		retryPolicy.setCloudId(cloudId);
		// The remove must come before the save; in the other order, the document just saved would
		// match this query and be deleted.
		mongoTemplate.remove(new Query(Criteria.where("cloudId").is(cloudId).and("policyName")
				.is(retryPolicy.getPolicyName())), RetryPolicyTable.class);
		mongoTemplate.save(retryPolicy);
	}

	public List<OdbIdLookup> getOdbIdsForLookup(int cloudId, String userName) {
		// Matches on userName and returns every record found, or an empty list when none match.
		return mongoTemplate.find(new Query(Criteria.where("userName").is(userName)), OdbIdLookup.class);
	}

	public String getuserNameForOdbFoldernName(int cloudId, String folderName) {
		OdbIdLookup odbIdLookup = mongoTemplate.findOne(new Query(Criteria.where("folderName").is(folderName)),
				OdbIdLookup.class);
		// Yields null both when no record has the folderName and when the matched record has no
		// userName.
		return odbIdLookup == null ? null : odbIdLookup.getUserName();
	}

	public void saveOdbIdLookup(int cloudId, OdbIdLookup odbIdLookup) {
		// save inserts a new document, or overwrites the one whose id matches the object's id.
		mongoTemplate.save(odbIdLookup);
	}
}
