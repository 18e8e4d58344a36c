/*
 * Exercises GameInstaller on a simulated device with mounted storage of 1000 free blocks and a
 * connected Wi-Fi. Each test registers one package and drives either the whole install through
 * execute or a single stage such as download, previous-OBB search or unpack. Files come from a
 * DownloadServer on port 18765 or from an in-process HttpServer. Results are checked by the MD5 of
 * the written file, by which files remain under the OBB directory, and by the order of listener
 * callbacks.
 */
package com.calranor.uaf;

import static com.calranor.uaf.TestSupport.*;
import static org.junit.Assert.*;

import com.calranor.uaf.install.FileUtility;
import com.calranor.uaf.install.GameInstaller;
import com.calranor.uaf.install.GameInstallerProgressListener;
import com.calranor.uaf.install.GamePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import downloadserver.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest
{
	/**
	 * Expected MD5 of the DATA copy of ww1.zip, compared against whatever file an install or
	 * download leaves behind.
	 */
	private static final String MD5 = "c2e82714cd6dff61a41b4ada539bd69a";

	/**
	 * Sets the static manifest package name before constructing the installer, which runs without
	 * a progress listener; creating the required directories up front lets tests write package and
	 * marker files straight away.
	 */
	private static GameInstaller installer()
	{
		device(1000);
		GameInstaller.setManifestPackageName(app().getPackageName());
		GameInstaller installer = new GameInstaller(app(), null);
		installer.createRequiredDirectories();
		return installer;
	}

	@Test
	public void aPartialDownloadResumesAndCompletesStepByStep() throws Exception
	{
		// Callbacks may be added from the installer's worker while waitFor reads the list on the
		// test thread, so a copy-on-write list avoids concurrent modification.
		List<String> steps = new CopyOnWriteArrayList<String>();
		// Records the name of every listener method called, in call order, whatever its arguments.
		GameInstallerProgressListener listener = (GameInstallerProgressListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { GameInstallerProgressListener.class }, (proxy, method, args) -> steps.add(method.getName()));
		device(1000);
		GameInstaller installer = new GameInstaller(app(), listener);
		installer.createRequiredDirectories();
		GamePackage pkg = installer.addPackage("ww1", "main.1." + app().getPackageName() + ".obb", 4304, "http://localhost:18765/ww1.zip", MD5, false);
		byte[] whole = Files.readAllBytes(new File(DATA, "ww1.zip").toPath());
		// Seeds the download temp file with only the first 1000 bytes of the archive, so the
		// installer starts from a partial download rather than an empty one.
		Files.write(new File(pkg.getDownloadTempName()).toPath(), Arrays.copyOf(whole, 1000));
		DownloadServer server = new DownloadServer(18765, DATA);
		try
		{
			// a server answering the whole file again would break the resumed size and fail the install
			installer.execute((String[]) null);
			// Fails with a timeout after 10 s if the install never reports it finished.
			waitFor(() -> steps.contains("onInstallFinished"));
		}
		finally
		{
			server.stop();
		}
		// distinct() keeps only the first appearance of each callback, so repeated progress calls
		// do not affect the expected order.
		assertEquals(Arrays.asList("onPackageBegin", "onPackageDownload", "onPackageVerify", "onPackageDone", "onInstallFinished"),
				steps.stream().distinct().collect(Collectors.toList()));
		// The full-path file matching the whole archive's MD5 shows the seeded 1000 bytes and the
		// resumed remainder were joined in the right order.
		assertEquals(MD5, FileUtility.calcFileMD5(pkg.getFullPath()));
	}

	@Test
	public void aPackageSentWithoutItsLengthIsDownloadedWhole() throws Exception
	{
		GameInstaller installer = installer();
		byte[] whole = Files.readAllBytes(new File(DATA, "ww1.zip").toPath());
		// Port 0 lets the system pick a free port, which is read back when building the package
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked: no Content-Length
			// Closing the body ends the chunked response; without it the client would keep waiting
			// for more data.
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(whole);
			}
		});
		server.start();
		try
		{
			// The expected size is still given, but the response carries no length. Only the
			// download stage runs, so the result stays at the temp name.
			GamePackage pkg = installer.addPackage("ww1", "ww1.zip", 4304, "http://localhost:" + server.getAddress().getPort() + "/ww1.zip", MD5, false);
			assertTrue(installer.downloadCurrentPackage(pkg));
			assertEquals(MD5, FileUtility.calcFileMD5(pkg.getDownloadTempName()));
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void aPreviousObbIsRenamedWhenItsMd5MatchesAndDeletedWhenNot() throws Exception
	{
		GameInstaller installer = installer();
		String suffix = "." + app().getPackageName() + ".obb";
		// The wanted package is main.3; main.2 and main.1 act as older versions of the same OBB in
		// that directory.
		GamePackage pkg = installer.addPackage("ww1", "main.3" + suffix, 4304, "http://localhost:18765/ww1.zip", MD5, false);
		// Creates the package's marker file under markers/, so the later checkGameInstallation
		// assertion runs with a marker in place.
		assertTrue(new File(obbDir(), "markers/" + pkg.getFileMarker()).createNewFile());
		File previous = new File(obbDir(), "main.2" + suffix);
		File other = new File(obbDir(), "main.1" + suffix);
		// The previous OBB gets the real archive, so its MD5 matches; the other gets ten zero
		// bytes, so its MD5 cannot match.
		Files.copy(new File(DATA, "ww1.zip").toPath(), previous.toPath());
		Files.write(other.toPath(), new byte[10]);

		installer.tryToFindPrevObb();

		// Neither old name survives: the matching file ends up under the main.3 name, and the
		// non-matching one is gone.
		assertFalse(previous.exists());
		assertFalse(other.exists());
		assertEquals(MD5, FileUtility.calcFileMD5(pkg.getFullPath()));
		assertTrue(installer.checkGameInstallation());
	}

	@Test
	public void anUnpackedZipStaysInsideItsDirectory() throws Exception
	{
		GameInstaller installer = installer();
		// Size 0 and a null MD5, with the last flag true marking the package for unpacking; the
		// zip is written straight to its full path.
		GamePackage pkg = installer.addPackage("pack", "pack.zip", 0, "http://localhost:18765/pack.zip", null, true);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg.getFullPath())))
		{
			// Only "level/" has a directory entry. "other/deep/note.txt" has none, so unpacking
			// must create its parent folders itself.
			zip.putNextEntry(new ZipEntry("level/"));
			zip.putNextEntry(new ZipEntry("level/map.txt"));
			zip.write("map".getBytes());
			zip.putNextEntry(new ZipEntry("other/deep/note.txt"));
			zip.write("note".getBytes());
			// Resolving this entry literally would place the file one level above the unpack
			// directory.
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.write("out".getBytes());
		}
		// Entries are expected to land relative to the folder holding the zip.
		File dir = new File(pkg.getFullPath()).getParentFile();

		// The escaping entry does not make the unpack fail; the other entries are still written.
		assertTrue(installer.unpackCurrentPackage(pkg));

		assertEquals("map", new String(Files.readAllBytes(new File(dir, "level/map.txt").toPath())));
		assertEquals("note", new String(Files.readAllBytes(new File(dir, "other/deep/note.txt").toPath())));
		// escaped.txt would appear in the parent of dir if the "../" were followed.
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
	}
}
