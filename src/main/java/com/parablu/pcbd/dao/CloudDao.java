/*
 * Reads cloud records: every Cloud document, or the first CloudProperties document whose cloudId
 * field equals the given number, null when none matches. The MongoTemplate must be set before
 * either call.
 */
package com.parablu.pcbd.dao;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudProperties;

public class CloudDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public List<Cloud> getAllClouds() {
		return mongoTemplate.findAll(Cloud.class);
	}

	public CloudProperties getCloudProperties(int cloudId) {
		return mongoTemplate.findOne(new Query(Criteria.where("cloudId").is(cloudId)), CloudProperties.class);
	}
}
