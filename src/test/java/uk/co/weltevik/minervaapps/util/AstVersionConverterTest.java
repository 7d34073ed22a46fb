/*
 * Checks the AstVersionConverter command-line tool on a temporary folder that holds one .cmp model
 * and one .ast model. After main runs on the folder, the .cmp file must be gone, and both models
 * must load from .ast files with instance version 999.
 */
package uk.co.weltevik.minervaapps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.co.weltevik.minerva.model.Model;

/** The converter renames .cmp models to .ast and writes them with version 999. */
class AstVersionConverterTest {

	/**
	 * Model.version is static and shared, so each test instance captures it before the run and
	 * puts it back afterwards, keeping the value other tests see.
	 */
	private final double version = Model.version;

	@AfterEach
	void restoreVersion() {
		Model.version = version;
	}

	@Test
	void renamesAndReversionsTheModelsOfAFolder(@TempDir Path product, @TempDir Path dir) throws Exception {
		ToolModels.testProduct(product);
		ToolModels.labelled(dir.resolve("a.cmp").toString());
		ToolModels.simulated(dir.resolve("b.ast").toString());

		AstVersionConverter.main(new String[] { dir.toString() });

		assertFalse(Files.exists(dir.resolve("a.cmp")));
		assertEquals(999.0, Model.load(dir.resolve("a.ast").toString()).getModelInstanceVersion());
		assertEquals(999.0, Model.load(dir.resolve("b.ast").toString()).getModelInstanceVersion());
	}
}
