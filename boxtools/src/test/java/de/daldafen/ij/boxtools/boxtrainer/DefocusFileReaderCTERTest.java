/*
 * Checks DefocusFileReaderCTER on a CTER results file: defocus comes from the first column and the
 * image name from the last, with any directory stripped. Spaces and tabs both separate columns and
 * a blank line gives no entry. For a stack, slice labels match names whatever their extension, and
 * slices without a match get 0.
 */
package de.daldafen.ij.boxtools.boxtrainer;

import static org.junit.Assert.assertArrayEquals;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefocusFileReaderCTERTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsDefocusFirstAndFileNameLastAndMatchesSlicesByLabel() throws Exception {
		File partres = tmp.newFile("partres.txt");
		Files.write(partres.toPath(), Arrays.asList("1.25  2.7 300 1.1 0.05 /data/mics/a.mrc",
				"\t2.5\t2.7\t300\t1.1\t0.07\t/data/mics/b.mrc", "", "0.75 2.7 300 1.1 0.1 c.tif"));
		DefocusFileReaderCTER reader = new DefocusFileReaderCTER();

		assertArrayEquals(new double[] { 1.25, 2.5, 0.75 }, reader.getDefocusValues(partres.getPath()), 0);
		assertArrayEquals(new String[] { "a.mrc", "b.mrc", "c.tif" }, reader.getImageNames(partres.getPath()));

		ImageStack stack = new ImageStack(10, 10);
		stack.addSlice("c.mrc", new ByteProcessor(10, 10));
		stack.addSlice("other", new ByteProcessor(10, 10));
		stack.addSlice("a", new ByteProcessor(10, 10));
		// "c.mrc" matches c.tif and "a" matches a.mrc by base name, while "other" matches nothing
		// and gets 0.
		assertArrayEquals(new double[] { 0.75, 0, 1.25 },
				reader.getDefocusValues(partres.getPath(), new ImagePlus("stack", stack)), 0);
	}
}
