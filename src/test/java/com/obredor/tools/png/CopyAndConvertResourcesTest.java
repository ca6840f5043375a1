/*
 * Tests a PNG conversion tool by starting its main in a separate JVM for each case, building
 * inputs in a temporary folder and checking the files and console output it leaves. The png and
 * text helpers write a 2x2 RGB image with one coloured pixel, or a plain text file.
 * assertConverted checks that a result gained an alpha channel but kept the same pixels. run fails
 * the test unless the child exits with code 0, and returns its merged output so the cases can
 * check printed messages.
 */
package com.obredor.tools.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**Runs the tool's main in a JVM of its own for each case, since its static fields are never reset*/
public class CopyAndConvertResourcesTest {

	private static final int PIXEL = 0x336699;
	private static final String HELP = "You can specify an input and an output directory";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**Starts the tool in the given working directory and returns what it printed*/
	private static String run(File workDir, String... args) throws Exception {
		// The classpath is the location the tool class was loaded from, and the java binary comes
		// from java.home, so the child runs the same compiled classes on the same runtime.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				CopyAndConvertResources.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
				CopyAndConvertResources.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; that
		// output also becomes the failure message if the exit code is not 0.
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/**Writes a 2x2 PNG without alpha channel*/
	private static File png(File dir, String name) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 1, PIXEL);
		ImageIO.write(img, "png", file);
		// Without this check, an image that already had alpha would make assertConverted pass
		// without any conversion.
		assertFalse(ImageIO.read(file).getColorModel().hasAlpha());
		return file;
	}

	private static File text(File dir, String name) throws IOException {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "data of " + name);
		return file;
	}

	/**A converted PNG has an alpha channel and the pixels of the original*/
	private static void assertConverted(File file) throws IOException {
		BufferedImage img = ImageIO.read(file);
		assertTrue(file + " has no alpha", img.getColorModel().hasAlpha());
		// PIXEL 0x336699 must read back as 0xFF336699: an opaque alpha byte is added and the
		// colour is unchanged, while the unset pixel stays opaque black.
		assertEquals(0xFF000000 | PIXEL, img.getRGB(1, 1));
		assertEquals(0xFF000000, img.getRGB(0, 0));
	}

	@Test
	public void convertsThePngsOfInputIntoOutput() throws Exception {
		File in = tmp.newFolder("in");
		File out = new File(tmp.getRoot(), "out");
		png(in, "a.png");
		png(in, "sub/b.png");
		text(in, "c.txt");
		// The name ends in .png but the content is text, so the image read fails; the tool must
		// report the file as skipped and write nothing for it.
		text(in, "broken.png");

		String output = run(tmp.getRoot(), in.getPath(), out.getPath());

		assertConverted(new File(out, "a.png"));
		assertTrue(output, output.contains("Skipped file <broken.png>"));
		// Without the third argument, sub/b.png, c.txt and broken.png all stay out of the output,
		// leaving a.png alone.
		assertEquals(Arrays.asList("a.png"), Arrays.asList(out.list()));
	}

	@Test
	public void walksSubfoldersOnlyWhenAskedTo() throws Exception {
		File in = tmp.newFolder("in");
		png(in, "a.png");
		png(in, "sub/deeper/b.png");
		File txt = text(in, "sub/c.txt");

		File out = new File(tmp.getRoot(), "out");
		run(tmp.getRoot(), in.getPath(), out.getPath(), "true");
		assertConverted(new File(out, "a.png"));
		assertConverted(new File(out, "sub/deeper/b.png"));
		// With "true", non-PNG files are copied byte for byte into the matching subfolder.
		assertArrayEquals(Files.readAllBytes(txt.toPath()), Files.readAllBytes(new File(out, "sub/c.txt").toPath()));

		File flat = new File(tmp.getRoot(), "flat");
		run(tmp.getRoot(), in.getPath(), flat.getPath(), "false");
		assertEquals(Arrays.asList("a.png"), Arrays.asList(flat.list()));

		File missingOut = new File(tmp.getRoot(), "missingOut");
		// A missing input still exits with code 0, because run asserts that; the case is seen only
		// through the message, and no output folder may be created.
		String output = run(tmp.getRoot(), new File(tmp.getRoot(), "missing").getPath(), missingOut.getPath(), "true");
		assertTrue(output, output.contains("The input directory probably doesn't exist!"));
		assertFalse(missingOut.exists());
	}

	@Test
	public void skipsAnUnreadableSubfolderAndConvertsTheRest() throws Exception {
		File in = tmp.newFolder("in");
		png(in, "a.png");
		File locked = png(in, "locked/b.png").getParentFile();
		locked.setReadable(false);
		try{
			// A user such as root may still list a folder without read permission; the case is
			// then skipped rather than failed.
			assumeTrue("this user can still list a locked folder", null == locked.list());
			File out = new File(tmp.getRoot(), "out");
			String output = run(tmp.getRoot(), in.getPath(), out.getPath(), "true");
			assertTrue(output, output.contains("Skipped directory <locked>"));
			assertConverted(new File(out, "a.png"));
		}finally{
			// Restoring the permission lets TemporaryFolder delete the folder afterwards.
			locked.setReadable(true);
		}
	}

	@Test
	public void convertsInPlaceWithOnlyAnInput() throws Exception {
		File in = tmp.newFolder("in");
		File a = png(in, "a.png");
		run(tmp.getRoot(), in.getPath());
		assertConverted(a);
	}

	@Test
	public void usesTheWorkingDirectoryWithoutArguments() throws Exception {
		File project = tmp.newFolder("project");
		png(project, "a.png");
		String output = run(project);
		assertTrue(output, output.contains(HELP) && output.contains("this directory is going to be used"));
		// With no arguments, the output goes to a sibling folder named after the working directory
		// plus "_temp".
		assertConverted(new File(tmp.getRoot(), "project_temp/a.png"));
	}

	@Test
	public void printsHelpAndWritesNothing() throws Exception {
		File project = tmp.newFolder("project");
		File a = png(project, "a.png");
		for(String arg : new String[]{"?", "-?", "-h"}){
			String output = run(project, arg);
			assertTrue(output, output.contains(HELP) && !output.contains("this directory is going to be used"));
		}
		assertUntouched(project, a);
	}

	@Test
	public void refusesMoreThanThreeArguments() throws Exception {
		File project = tmp.newFolder("project");
		File a = png(project, "a.png");
		String output = run(project, project.getPath(), "out", "true", "extra");
		assertTrue(output, output.startsWith("ERROR: too many arguments!") && output.contains(HELP));
		assertUntouched(project, a);
	}

	private void assertUntouched(File project, File a) throws IOException {
		assertFalse(ImageIO.read(a).getColorModel().hasAlpha());
		// Only "project" may remain in the root, so no "_temp" sibling or other output was
		// created.
		assertEquals(Arrays.asList("project"), Arrays.asList(tmp.getRoot().list()));
		assertEquals(Arrays.asList("a.png"), Arrays.asList(project.list()));
	}
}
