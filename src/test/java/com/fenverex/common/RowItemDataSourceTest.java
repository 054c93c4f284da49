/*
 * Checks that two RowItemDataSource instances, one on the favorites helper and one on the recents
 * helper, keep separate rows. Items added to one are read back only from it, a delete removes just
 * that item, and clear empties favorites while recents keep their row.
 */
package com.fenverex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenverex.delvvapp.RowItem;

@RunWith(RobolectricTestRunner.class)
public class RowItemDataSourceTest {

	/**
	 * Only id, name and latitude vary; every item has the same longitude, so the longitude check
	 * shows the value round-trips, not which row was found.
	 */
	private static RowItem item(String id, String name, double lat) {
		RowItem ri = new RowItem();
		ri.id = id;
		ri.name = name;
		ri.type = "link";
		ri.keywords = Arrays.asList("bay", "food");
		ri.latitude = lat;
		ri.longitude = -122.419415;
		return ri;
	}

	@Test
	public void favoritesAndRecentsKeepTheirItemsApart() {
		RowItemDataSource favorites = new RowItemDataSource(RuntimeEnvironment.getApplication(),
				new FavoritesHelper(RuntimeEnvironment.getApplication()));
		RowItemDataSource recents = new RowItemDataSource(RuntimeEnvironment.getApplication(),
				new RecentRecsHelper(RuntimeEnvironment.getApplication()));
		favorites.open();
		recents.open();
		favorites.createRowItem(item("1", "Golden Gate", 37.8199286));
		favorites.createRowItem(item("2", "Ferry Building", 37.7955));
		recents.createRowItem(item("3", "Pier 39", 37.8087));

		List<RowItem> all = favorites.getAllRowItems();
		assertEquals(2, all.size());
		// The order of getAllRowItems is not relied on; the item with id 1 is picked either way.
		RowItem first = all.get(0).id.equals("1") ? all.get(0) : all.get(1);
		assertEquals("Golden Gate", first.name);
		// Doubles are compared within a tolerance of 1e-9.
		assertEquals(37.8199286, first.latitude, 1e-9);
		assertEquals(-122.419415, first.longitude, 1e-9);
		assertEquals(1, recents.getAllRowItems().size());

		favorites.deleteRowItem(first);
		assertEquals(1, favorites.getAllRowItems().size());
		assertEquals("2", favorites.getAllRowItems().get(0).id);

		favorites.clear();
		assertTrue(favorites.getAllRowItems().isEmpty());
		// Clearing favorites must leave the recents row in place.
		assertEquals(1, recents.getAllRowItems().size());
	}
}
