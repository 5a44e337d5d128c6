/*
 * Starts one Cloud per test class in @BeforeAll and closes it in @AfterAll. reset clears what each
 * previous test left.
 */
package com.vallelia.jaws.billing;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * The stand-ins for one test class, with the database, mailboxes and sample data reset before
 * each test.
 */
abstract class JobsTestBase {
	static Cloud cloud;

	@BeforeAll
	static void start() throws Exception {
		cloud = new Cloud();
	}

	@AfterAll
	static void stop() {
		cloud.close();
	}

	@BeforeEach
	void reset() throws Exception {
		cloud.reset();
	}
}
