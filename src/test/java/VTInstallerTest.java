/*
 * Drives VTInstaller through init, start and stop the way an applet host would, against a loopback
 * HTTPS server that serves jars built in memory from the stubs/ directory, then checks what the
 * launched client writes to vt.log. startPortal runs once before all tests: it makes a self-signed
 * key, points the JVM's key store and trust store at it so the applet's downloads accept the
 * server, and fills mapFiles. Each test gives the applet a fresh user.home through initApplet,
 * runs start while a helper thread records and closes dialogs, then polls vt.log. iRequests lets a
 * test tell whether a download happened.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.SSLContext;
import javax.swing.JDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs VTInstaller as an applet host does (init, start, stop) against a local HTTPS portal serving connect jars made from stubs/.
 */
public class VTInstallerTest
{
	/**
	 * Expected first line of vt.log; %d takes the server's port, which is known only after
	 * startPortal binds port 0.
	 */
	private static final String LAUNCH_LINE = "; 1 Acme AcmeVPN Demo localhost S1 1 3 0 1 0 1 21 %d EasyAccess DES-CBC-SHA 2 net0 mask0 net1 mask1 2 lsp1 lmask1";
	/**
	 * Keyed by request path without its leading slash; any other path gets a 404.
	 */
	private static final Map<String,byte[]> mapFiles = new HashMap<String,byte[]>();
	private static HttpsServer objServer = null;
	/**
	 * Volatile because the server's handler threads write it while test threads read it; tests
	 * only compare before and after values.
	 */
	private static volatile int iRequests = 0;

	@Rule
	public TemporaryFolder objTemp = new TemporaryFolder();

	@BeforeClass
	public static void startPortal() throws Exception
	{
		File objKeyStore = File.createTempFile("portal", ".p12");
		objKeyStore.deleteOnExit();
		// createTempFile leaves an empty file, which keytool would refuse as a keystore; deleting
		// it lets keytool create a new one at this path.
		objKeyStore.delete();
		Process objKeytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", objKeyStore.getPath(),
			"-storepass", "changeit", "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
		assertEquals(0, objKeytool.waitFor());
		// One file serves as both key store and trust store, so the self-signed localhost
		// certificate is also a trusted root; this has to happen before SSLContext.getDefault() is
		// first called below.
		for(String strStore : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"})
		{
			System.setProperty(strStore, objKeyStore.getPath());
			System.setProperty(strStore + "Password", "changeit");
		}
		// A valid connect jar, one with no client entry and one that is not a zip at all;
		// errorsAreReported asks for the last two through connect_jar.
		mapFiles.put("WindowsVTConnect.jar", makeJar("VTJavaInstall.exe"));
		mapFiles.put("noclient.jar", makeJar("readme.txt"));
		mapFiles.put("corrupt.jar", "not a jar".getBytes());
		// Port 0 lets the system pick a free port on the loopback address only.
		objServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		objServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		objServer.createContext("/", objExchange ->
		{
			iRequests++;
			// substring(1) strips the leading slash, so "/WindowsVTConnect.jar" looks up
			// "WindowsVTConnect.jar".
			byte[] arData = mapFiles.get(objExchange.getRequestURI().getPath().substring(1));
			// A length of -1 sends the status with no body.
			if(arData == null) objExchange.sendResponseHeaders(404, -1);
			else
			{
				objExchange.sendResponseHeaders(200, arData.length);
				objExchange.getResponseBody().write(arData);
			}
			objExchange.close();
		});
		objServer.start();
	}

	@AfterClass
	public static void stopPortal()
	{
		objServer.stop(0);
	}

	/**
	 * A connect jar with the manifest of stubs/ and the given entries, each holding the stand-in client.
	 */
	private static byte[] makeJar(String... arEntries) throws Exception
	{
		ByteArrayOutputStream objBytes = new ByteArrayOutputStream();
		JarOutputStream objJar = new JarOutputStream(objBytes, new Manifest(new FileInputStream("stubs/MANIFEST.MF")));
		for(String strEntry : arEntries)
		{
			objJar.putNextEntry(new JarEntry(strEntry));
			// Every entry gets the same bytes, the contents of stubs/VTJavaInstall.exe, whatever
			// the entry is named.
			objJar.write(Files.readAllBytes(new File("stubs/VTJavaInstall.exe").toPath()));
		}
		objJar.close();
		return objBytes.toByteArray();
	}

	/**
	 * Makes the applet with user.home at objHome and a page's parameters (lsplist0 left out; "name=value" overrides), then calls init().
	 */
	private VTInstaller initApplet(File objHome, String... arOverrides) throws Exception
	{
		final Map<String,String> mapParams = new HashMap<String,String>();
		String[] arParams = {"display_name=Demo", "company_name=Acme", "product_name=AcmeVPN", "server_port=" + objServer.getAddress().getPort(),
			"jar_version=1.0", "session=S1", "enable_log=1", "log_level=3", "set_passive_ftp=0", "select_uninstall=1", "IsCertRootValidate=0",
			"EnableFTPAlg=1", "FtpPort=21", "nsp_count=2", "nsplist0=net0 mask0", "nsplist1=net1 mask1", "lsp_count=2", "lsplist1=lsp1 lmask1"};
		// split keeps only the text between the first and second '=', so values must not contain
		// '='.
		for(String strParam : arParams) mapParams.put(strParam.split("=")[0], strParam.split("=")[1]);
		// Applied after the defaults, so "jar_version=2.0" replaces "1.0"; a new name such as
		// connect_jar is simply added.
		for(String strParam : arOverrides) mapParams.put(strParam.split("=")[0], strParam.split("=")[1]);
		// Document base and code base are both the server root.
		final URL objBase = new URL("https://localhost:" + objServer.getAddress().getPort() + "/");
		// user.home is JVM-wide and each call replaces it, so these tests cannot run in parallel.
		System.setProperty("user.home", objHome.getPath());
		VTInstaller objApplet = new VTInstaller();
		objApplet.setStub(new AppletStub()
		{
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return objBase; }
			public URL getCodeBase() { return objBase; }
			public String getParameter(String strName) { return mapParams.get(strName); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int iWidth, int iHeight) { }
		});
		objApplet.init();
		return objApplet;
	}

	/**
	 * Calls start() and returns the titles of the message boxes it showed, closing each.
	 */
	private List<String> start(VTInstaller objApplet) throws Exception
	{
		final List<String> lstTitles = new ArrayList<String>();
		// start() can block on a modal dialog; every 100 ms this thread records and disposes any
		// showing JDialog, which lets start() return.
		Thread objCloser = new Thread(() ->
		{
			while(true)
			{
				for(Window objWindow : Window.getWindows())
				{
					if(objWindow instanceof JDialog && objWindow.isShowing())
					{
						lstTitles.add(((JDialog)objWindow).getTitle());
						objWindow.dispose();
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException ex)
				{
					return;
				}
			}
		});
		objCloser.start();
		objApplet.start();
		// Interrupting ends the loop at its next sleep, and join makes sure no title is still
		// being added when the list is returned.
		objCloser.interrupt();
		objCloser.join();
		return lstTitles;
	}

	/**
	 * Waits for the stand-in client to have written iLines lines to vt.log in objDir, and returns them.
	 */
	private List<String> waitForLog(File objDir, int iLines) throws Exception
	{
		File objLog = new File(objDir, "vt.log");
		// Polls at most 100 times at 100 ms, about ten seconds, then reads whatever is there; if
		// vt.log never appeared, readAllLines throws.
		for(int i = 0; i < 100 && (!objLog.exists() || Files.readAllLines(objLog.toPath()).size() < iLines); i++) Thread.sleep(100);
		return Files.readAllLines(objLog.toPath());
	}

	/**
	 * Whether this process still holds objFile open, as /proc/self/fd shows.
	 */
	private boolean isOpen(File objFile) throws Exception
	{
		// Relies on Linux's /proc, where each descriptor is a link whose canonical path is the
		// open file.
		for(File objFd : new File("/proc/self/fd").listFiles())
			if(objFd.getCanonicalPath().equals(objFile.getCanonicalPath())) return true;
		return false;
	}

	@Test
	public void firstInstallLaunchesClientWithPageArguments() throws Exception
	{
		File objHome = objTemp.newFolder();
		// An empty list means start() showed no dialog.
		assertEquals(new ArrayList<String>(), start(initApplet(objHome)));
		File objInstall = new File(objHome, "AcmeDemo");
		assertTrue(new File(objInstall, "WindowsVTConnect.jar").exists());
		assertEquals(String.format(LAUNCH_LINE, objServer.getAddress().getPort()), waitForLog(objInstall, 1).get(0));
	}

	@Test
	public void returnVisitDownloadsOnlyAnotherVersion() throws Exception
	{
		File objHome = objTemp.newFolder();
		File objInstall = new File(objHome, "AcmeDemo");
		start(initApplet(objHome));
		waitForLog(objInstall, 1);
		// Everything after this point must not reach the server while jar_version is unchanged.
		int iBefore = iRequests;
		assertEquals(new ArrayList<String>(), start(initApplet(objHome)));
		assertEquals(iBefore, iRequests);
		// The installed jar must not still be held open by this process once start() returns.
		assertFalse(isOpen(new File(objInstall, "WindowsVTConnect.jar")));
		assertEquals(2, waitForLog(objInstall, 2).size());
		// A different jar_version must trigger a download and another launch, a third log line.
		assertEquals(new ArrayList<String>(), start(initApplet(objHome, "jar_version=2.0")));
		assertTrue(iRequests > iBefore);
		assertEquals(3, waitForLog(objInstall, 3).size());
	}

	@Test
	public void stopAsksClientToDisconnect() throws Exception
	{
		File objHome = objTemp.newFolder();
		File objInstall = new File(objHome, "AcmeDemo");
		VTInstaller objApplet = initApplet(objHome);
		start(objApplet);
		waitForLog(objInstall, 1);
		objApplet.stop();
		// The first line is the launch; stop() must add "; 2".
		assertEquals("; 2", waitForLog(objInstall, 2).get(1));
	}

	@Test
	public void errorsAreReported() throws Exception
	{
		// A user.home that does not exist, a 404, a non-zip jar and a jar without the client each
		// map to their own dialog title.
		assertEquals(List.of("Installation Failed"), start(initApplet(new File(objTemp.getRoot(), "missing"))));
		assertEquals(List.of("Error downloading files"), start(initApplet(objTemp.newFolder(), "connect_jar=absent.jar")));
		assertEquals(List.of("Error extracting installation files"), start(initApplet(objTemp.newFolder(), "connect_jar=corrupt.jar")));
		assertEquals(List.of("Installation Failed"), start(initApplet(objTemp.newFolder(), "connect_jar=noclient.jar")));
	}

	@Test
	public void extracterLeavesOutManifestAndRefusesEntryOutside() throws Exception
	{
		File objJar = objTemp.newFile("connect.jar");
		File objDestination = objTemp.newFolder("install");
		Files.write(objJar.toPath(), makeJar("VTJavaInstall.exe"));
		// The destination ends with the separator, as the applet passes it; only the client entry,
		// not META-INF, may appear.
		assertTrue(new VTExtracter().extractFiles(objJar.getPath(), objDestination.getPath() + File.separator));
		assertArrayEquals(new String[] {"VTJavaInstall.exe"}, objDestination.list());
		Files.write(objJar.toPath(), makeJar("../outside.txt"));
		// objDestination sits directly in objTemp's root, so "../outside.txt" would land there;
		// extraction must fail and write nothing outside.
		assertFalse(new VTExtracter().extractFiles(objJar.getPath(), objDestination.getPath() + File.separator));
		assertFalse(new File(objTemp.getRoot(), "outside.txt").exists());
	}
}
