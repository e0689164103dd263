/*
 * Reads plugins.config from the class path and checks each line that is neither blank nor a #
 * comment: the menu field must be Plugins>BoxTools, and the class in the third field must load and
 * be a PlugIn or PlugInFilter. The command names, with quotes removed, must also appear in exactly
 * the listed order.
 */
package de.daldafen.ij.boxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.plugin.PlugIn;
import ij.plugin.filter.PlugInFilter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PluginsConfigTest {

	/** plugins.config puts the six plug-ins under Plugins > BoxTools, each a class ImageJ can run. */
	@Test
	public void menuListsTheSixPlugIns() throws Exception {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream("/plugins.config"), "UTF-8"));
		List<String> commands = new ArrayList<String>();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			String[] parts = line.split(",");
			assertEquals("Plugins>BoxTools", parts[0].trim());
			commands.add(parts[1].trim().replace("\"", ""));
			// Class.forName throws when the class is missing, which fails the test before the type
			// check runs.
			Class<?> plugin = Class.forName(parts[2].trim());
			assertTrue(line, PlugIn.class.isAssignableFrom(plugin) || PlugInFilter.class.isAssignableFrom(plugin));
		}
		assertEquals(Arrays.asList("BoxTrainer", "BoxPicker", "BoxLabler", "BoxImporter", "BoxExporter", "SimplePicker"),
				commands);
	}
}
