package com.pg.main;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

// starts the back end: the Spring context creates the DAOs, the services and the Quartz jobs
public class BackendMain {

	private static Logger logger = LogManager.getLogger(BackendMain.class);

	public static void main(String[] args) {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
		context.registerShutdownHook();
		logger.debug("....back end started....");
	}
}
