/*
 * Persists a device backup overview through MongoTemplate.save, which inserts a new document or
 * replaces the one with the same id; cloudId is not consulted.
 */
package com.parablu.pcbd.dao;

import org.springframework.data.mongodb.core.MongoTemplate;

import com.parablu.pcbd.domain.DeviceBackupOverView;

public class BackupOverViewDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public void saveDeviceBackupOverView(int cloudId, DeviceBackupOverView deviceBackupOverView) {
		mongoTemplate.save(deviceBackupOverView);
	}
}
