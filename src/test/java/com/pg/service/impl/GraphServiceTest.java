package com.pg.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.User;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.pg.TestContext;
import com.pg.service.GraphService;

// GraphService over the Graph client, answered by the Microsoft 365 stand-in (stubs/tenant.json)
public class GraphServiceTest {

	private final GraphService graphService = TestContext.bean(GraphService.class);

	@Test
	public void usersDrivesAndSitesOfTheTenant() {
		User alice = graphService.getUser("a1b2c3d4-1111-4aaa-8bbb-000000000001");
		assertEquals("Alice Adams", alice.displayName);
		assertEquals("alice@contoso.example", alice.mail);
		// Reaches the drive through the user's sign-in name rather than an id.
		assertEquals("b!u-bob-drive", graphService.users("bob@contoso.example").drive().buildRequest().get().id);
		// Compares the first page alone with the count of users in the tenant file, so every user
		// must fit on one page.
		assertEquals(TestContext.m365().getTenant().getJSONArray("users").length(),
				graphService.users().buildRequest().get().getCurrentPage().size());

		// A delta query on the drive's root lists every item under it in one page.
		DriveItemDeltaCollectionPage delta = graphService.drives("b!u-alice-drive").root().delta().buildRequest().get();
		List<String> names = new ArrayList<>();
		for (DriveItem item : delta.getCurrentPage()) {
			names.add(item.name);
		}
		// Expects 8 items in all, among them a named file and a named folder, with the full list
		// printed on failure.
		assertTrue(names.toString(), names.contains("budget.xlsx") && names.contains("Reports") && names.size() == 8);
		// A delta link marks the final page, and the next delta call would start from it.
		assertNotNull(delta.deltaLink());

		// Looks the site up by its composite id and checks the display name returned for it.
		assertEquals("Projects", graphService.sites(
				"contoso.sharepoint.com,5e4d3c2b-1a09-4f8e-9d7c-6b5a4e3d2c1b,0f1e2d3c-4b5a-4968-8776-a5b4c3d2e1f0")
				.buildRequest().get().displayName);
	}
}
