/*
 * Looks up User and OfficeBackupPolicy documents through an injected MongoTemplate, which must be
 * set before use. A user document holds two policy-name fields: exchangePolicyName is read when
 * the type is "Exchange", ignoring case, and policyName otherwise. Documents with site set to true
 * stand apart from users in the policy queries. getOfficeBackupPolicyForUserName chains
 * getUserByName with a policy query that uses the name taken from that user.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;

public class UserDao {

	/**
	 * Compared with equalsIgnoreCase, so "exchange" and "EXCHANGE" choose the same field.
	 */
	private static final String EX_POLICY_TYPE = "Exchange";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	// sites (site == true) of a SharePoint policy
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.find(new Query(Criteria.where("site").is(true).and("policyName").is(policyName)),
				User.class);
	}

	public List<User> getAllUsers(int cloudId, String cloudName) {
		// findAll loads every User document into memory, including those with site set to true.
		return mongoTemplate.findAll(User.class);
	}

	// users (not sites) of a policy: exchangePolicyName for Exchange policies, policyName otherwise
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName, String productType) {
		// Example: productType "exchange" selects exchangePolicyName, while "OneDrive" or null
		// selects policyName, since equalsIgnoreCase returns false for null.
		String field = EX_POLICY_TYPE.equalsIgnoreCase(productType) ? "exchangePolicyName" : "policyName";
		// ne(true) also matches documents whose site field is false or absent, so users saved
		// without the flag are still included.
		return mongoTemplate.find(new Query(Criteria.where(field).is(policyName).and("site").ne(true)), User.class);
	}

	// the policy of the given type that the user is assigned to
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName, String policyType) {
		User user = getUserByName(cloudId, userName);
		if (user == null) {
			// An unknown user gives null rather than an exception, so callers see the same result
			// as for a missing policy.
			return null;
		}
		// Uses the same case-insensitive choice as getAllUsersForOfficeBackupPolicy, but reads the
		// field from the loaded user.
		String policyName = EX_POLICY_TYPE.equalsIgnoreCase(policyType) ? user.getExchangePolicyName()
				: user.getPolicyName();
		// Both the name and the type must match, so policies that share a name but differ in type
		// stay apart. Returns null when none match.
		return mongoTemplate.findOne(
				new Query(Criteria.where("policyName").is(policyName).and("policyType").is(policyType)),
				OfficeBackupPolicy.class);
	}

	public User getUserByName(int cloudId, String userName) {
		// Returns null when no user has the name. If several users match, findOne returns one of
		// them.
		return mongoTemplate.findOne(new Query(Criteria.where("userName").is(userName)), User.class);
	}

	public User getUserDetailsForEmail(int cloudId, String emailId) {
		return mongoTemplate.findOne(new Query(Criteria.where("emailId").is(emailId)), User.class);
	}

	public User getUserInfoByName(int cloudId, String cloudName, String userName) {
		// Returns the same result as getUserByName for the same userName.
		return getUserByName(cloudId, userName);
	}

	// marks the user's mailbox as not found on the Office 365 side
	public void updateFailedMailBox(int cloudId, String userName) {
		// updateFirst changes only the first matching user and creates no document when none
		// match. The other fields of the user are left untouched.
		mongoTemplate.updateFirst(new Query(Criteria.where("userName").is(userName)),
				Update.update("failedMailBox", true), User.class);
	}
}
