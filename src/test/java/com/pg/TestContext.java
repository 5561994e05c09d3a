package com.pg;

import java.net.InetSocketAddress;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

// the program's own context, once per test run, over an in-process MongoDB stand-in
public final class TestContext {

	private static ClassPathXmlApplicationContext context;

	private TestContext() {
	}

	public static synchronized ClassPathXmlApplicationContext get() {
		if (context == null) {
			InetSocketAddress mongo = new MongoServer(new MemoryBackend()).bind();
			System.setProperty("mongo.uri", "mongodb://localhost:" + mongo.getPort());
			// the tests call the jobs' work themselves; the triggers stay out of the way
			System.setProperty("job.start.delay", "3600000");
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	public static <T> T bean(Class<T> type) {
		return get().getBean(type);
	}

	// an empty database for each test
	public static MongoTemplate cleanDatabase() {
		MongoTemplate mongoTemplate = bean(MongoTemplate.class);
		mongoTemplate.getDb().drop();
		return mongoTemplate;
	}
}
