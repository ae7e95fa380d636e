/*
 * Applet that installs and launches a native client from a jar served by the page's host. init
 * reads the applet parameters and builds an install folder under the user's home and an https
 * source URL. start then downloads or refreshes the jar through copyFiles, unpacks it with
 * VTExtracter and runs the unpacked executable with a long positional argument list; stop runs the
 * same executable in disconnect mode. Fields set in init are shared by every later step, so init
 * must run before start and stop. Failures are logged to standard error and shown to the user in
 * dialogs.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class VTInstaller extends JApplet
{
	static final long serialVersionUID = 0;
	private String strURL = null; // URL of the Source machine
	private String strHostIP = null; // IP address of the Source machine
	private String strCompanyName = null;
	private String strDisplayName = null;
	private String strProductName = null; // name of the product company is using
	private String strFolderName = null;
	/**
	 * Mode codes passed as the third command-line argument: launch here, disconnect in
	 * DISCONNECT_VT.
	 */
	private final String LAUNCH_VT = "1";
	private final String DISCONNECT_VT = "2";
	/**
	 * Second argument of every command line, placed right after the executable path.
	 */
	private final String FILE_ARG_DELIMITER = ";";
	/**
	 * Port used in the source URL and passed to the executable; replaced by the server_port
	 * parameter when present.
	 */
	private String strServerPort = "443";
	/**
	 * Install folder ending in a separator; copyFiles sets it to null when the folder cannot be
	 * created.
	 */
	private String strInstallDir = null;
	/**
	 * Executable expected among the extracted jar entries, run from the install folder.
	 */
	private final String strVirtualTransport = "VTJavaInstall.exe";
	private String strFileSeparator = System.getProperty("file.separator");
	private final String strUserHome = System.getProperty("user.home");
	private String strFileName = null;
	/**
	 * Install folder as a File, used for the existence, creation and write checks in copyFiles.
	 */
	private File objFile = null;
	private boolean blnIsFileCorrupted = false;
	private boolean blnIsUpdatePending = false;
	
	/**
	 * Constructor
	 */
	public VTInstaller() 
	{
		
	}
	/**
	 * Reads the applet parameters and prepares the install location and source URL.
	 */
	public void 	init()
	{
		VTDebug.logMessage("OS : " + System.getProperty("os.name"));
		VTDebug.logMessage("Arch : " + System.getProperty("os.arch"));
		VTDebug.logMessage("Home : " + strUserHome);
		
		strDisplayName = getParameter("display_name");
		strCompanyName = getParameter("company_name");
		strProductName = getParameter("product_name");
		
		VTDebug.logMessage("Display Name is:" + strDisplayName);
		VTDebug.logMessage("Company Name is:" + strCompanyName);
		VTDebug.logMessage("Product Name is:" + strProductName);

		
		// Company and display names are joined without a separator. Example: home /home/u, company
		// C and display D give /home/u/CD/; a missing parameter contributes the text null.
		strInstallDir = strUserHome  + strFileSeparator + strCompanyName+strDisplayName + strFileSeparator;

		strHostIP = getDocumentBase().getHost();
		
		VTDebug.logMessage("getDocumentBase().getHost() : " + strHostIP);
		
		// The document host can be empty, for example when the page comes from a local file, so
		// the host parameter is the fallback.
		if(strHostIP == null || 0 == strHostIP.trim().length())
		{
			strHostIP = getParameter("host");			
			VTDebug.logMessage("getParameter : " + strHostIP);
		}
		
		VTDebug.logMessage("server_port : " + getParameter("server_port"));
		VTDebug.logMessage("getDocumentBase().getPort() : " + getDocumentBase().getPort());
		
		if(getParameter("server_port") != null) strServerPort = getParameter("server_port");
		if(getParameter("host") != null)
			strURL = "https://" + strHostIP + ":" + strServerPort + "/";
		else strURL = "https://" + getDocumentBase().getHost() + ":" + strServerPort + "/";
		
		VTDebug.logMessage("Source URL : " + strURL);

		strFileName = getParameter("connect_jar");
		// The jar name is later appended to both the source URL and the install folder.
		if(strFileName == null || 0 == strFileName.trim().length()) strFileName = "WindowsVTConnect.jar";

		objFile = new File(strInstallDir);
	}
	/**
	 * Returns the token_no-th space separated token of text, or an empty string if there is none.
	 */
	private String getToken(String text,int token_no)
	{
		String strToken = "";
		StringTokenizer parser = new StringTokenizer(text," ",false);
		// Out-of-range numbers return the empty string before any token is consumed.
		if(token_no <= 0 || token_no > parser.countTokens())return strToken;
		// Skips token_no - 1 tokens. Example: text "a b c" with token_no 2 consumes a, then
		// returns b.
		for(;token_no > 1;token_no--)
		{
			strToken = parser.nextToken();
		}
		strToken = parser.nextToken();
		return strToken;
	}
	
	/**
	 * Appends the nsp_count value as text, then for each index i below it the first two
	 * space-separated tokens of parameter nsplist<i>. Absent entries are skipped, so fewer pairs
	 * than the count can follow. A missing count appends 0 and no pairs; a non-numeric count
	 * throws NumberFormatException out of the method.
	 */
	private void getNSPEntries(ArrayList al)
	{
		final String TOKEN_TEXT = "nsplist";
		int entries = 0;
		String strParam = getParameter("nsp_count");
		if(strParam != null)
		{
			entries = Integer.parseInt(strParam);
		}
		String strParam1 = null;
		VTDebug.logMessage("No of NSP entries : " + entries);
		al.add("" + entries);
		for(int i = 0;i < entries;i++)
		{
			strParam1 = getParameter(TOKEN_TEXT + i);
			if(strParam1 == null) continue;
			// A value with one token yields an empty second element, so each appended entry stays
			// two elements wide.
			al.add(getToken(strParam1,1));
			al.add(getToken(strParam1,2));
			strParam1 = null;
		}
	}
	/**
	 * Same layout as getNSPEntries, read from lsp_count and lsplist<i>, and appended after the NSP
	 * block.
	 */
	private void getLSPEntries(ArrayList al)
	{
		final String TOKEN_TEXT = "lsplist";
		int entries = 0;
		String strParam = getParameter("lsp_count");
		if(strParam != null)
		{
			entries = Integer.parseInt(strParam);
		}
		String strParam1 = null;
		VTDebug.logMessage("No of LSP entries : " + entries);
		al.add("" + entries);
		for(int i = 0;i < entries;i++)
		{
			strParam1 = getParameter(TOKEN_TEXT + i);
			if(strParam1 == null) continue;
			al.add(getToken(strParam1,1));
			al.add(getToken(strParam1,2));
			strParam1 = null;
		}
	}
	/**
	 * Builds the launch command line in a fixed positional order: executable path, delimiter,
	 * mode, names, host, then applet parameters passed through as given, port, domain, cipher, and
	 * the NSP and LSP blocks. Adding or moving an element shifts every later argument. An absent
	 * parameter becomes a null element, which makes Runtime.exec throw; execSystem turns that into
	 * -1 and the error dialog.
	 */
	private void invokeVT()
	{
		ArrayList arParams = new ArrayList();
		arParams.add(strInstallDir + strVirtualTransport); //name of the physical exe
		arParams.add(FILE_ARG_DELIMITER); // exe parameters	
		arParams.add(LAUNCH_VT);//sets the mode of execution(Launch VT)
		arParams.add(strCompanyName); //company name
		arParams.add(strProductName); //name of the product
		arParams.add(strDisplayName); //friendly name
		arParams.add(strHostIP); //IP address
		arParams.add(getParameter("session")); //session
		arParams.add(getParameter("enable_log")); //Enable Log
		arParams.add(getParameter("log_level")); //Log Level
		arParams.add(getParameter("set_passive_ftp")); // set passive FTP mode
		arParams.add(getParameter("select_uninstall"));//Default value is Enable Autouninstall when VT disconnect
		arParams.add(getParameter("IsCertRootValidate"));//Enable Server CN and Trusted host validation when connecting to VT
		arParams.add(getParameter("EnableFTPAlg"));
		arParams.add(getParameter("FtpPort"));
		arParams.add(strServerPort);//Server Port
		String strDomainName = null;
		// Defaults apply when domain_name or cipher is absent; both values are also echoed to
		// standard output.
		if((strDomainName = getParameter("domain_name")) == null)
			strDomainName = "EasyAccess";
		System.out.println(strDomainName);
		arParams.add(strDomainName);
		strDomainName = null;
		String strCipher = null;
		if((strCipher = getParameter("cipher")) == null)
			strCipher = "DES-CBC-SHA";
		System.out.println(strCipher);
		arParams.add(strCipher);
		strCipher = null;		
		getNSPEntries(arParams);//Get NSP entries
		getLSPEntries(arParams);//Get LSP entries
		String [] strParams = (String[])arParams.toArray(new String[arParams.size()]);
		// Extracted files are written as plain files, so the executable permission is set before
		// running it.
		new File(strParams[0]).setExecutable(true);
		// Without waiting, only a failure to start the process counts as failure; its exit code is
		// never checked.
		if(execSystem(strParams,false) == 0)
			VTDebug.logMessage(strParams[0] + " successfully invoked");
		else
		{
			VTDebug.logMessage(strParams[0] + " execution failed...!");
			reportVirtualTransportExeError();
		}		
	}
	private void reportInstallError()
	{
		JOptionPane.showMessageDialog(null,"Error : Check if..\n\n" +
		"\t1. you have administrative privileges on your system \n\t2. there is sufficient disk space",
		"Installation Failed",JOptionPane.ERROR_MESSAGE);
	}
	private void reportVirtualTransportExeError()
	{
		JOptionPane.showMessageDialog(null,"Error : Virtual Transport Execution Failed","Installation Failed",JOptionPane.ERROR_MESSAGE);
	}
	private void reportDownloadError()
	{
		JOptionPane.showMessageDialog(null,"An error occured while downloading VTClient.\n" +
		"Uninstall and then try installing again.","Error downloading files",JOptionPane.ERROR_MESSAGE);
	}
	/**
	 * Shown when a newer jar exists but the folder is not writable; start still launches the
	 * installed copy afterwards.
	 */
	private void updateAvailable()
	{
		JOptionPane.showMessageDialog(null,"An updated version of VTClient is available." + 
		"To update, just click on the\n \"Launch\" icon after logging in with administrative privilege.","Update Available...!",JOptionPane.INFORMATION_MESSAGE);	
	}
	private void reportFileCorrupted()
	{
		JOptionPane.showMessageDialog(null,"VTClient has been found to be corrupted and needs to be reinstalled"
		,"Error extracting installation files",JOptionPane.ERROR_MESSAGE);
	}
	/**
	 * Extracts the jar into the install folder itself, so its entries land next to the jar.
	 */
	private boolean unzipSuccess()
	{
		VTExtracter objVTExtracter = new VTExtracter();
		return objVTExtracter.extractFiles(strInstallDir + strFileName, strInstallDir);
	}
	public void start()
	{
		// Codes 0 (jar present and current) and 1 (fresh download) take the default branch. -1 and
		// -2 stop with a dialog. -3 warns that an update could not be written, then launches the
		// existing installation.
		int iRetVal = copyFiles();
		switch(iRetVal)
		{
			default:
				VTInitialize();
				break;
			case -1:
				reportInstallError();
				break;
			case -2:
				reportDownloadError();
				break;
			case -3:
				updateAvailable();
				VTInitialize();
				break;
		}		
	}
	private void VTInitialize()
	{
		// The launch runs only when every entry was extracted; otherwise the user is told to
		// reinstall.
		if(unzipSuccess()) invokeVT();
		else reportFileCorrupted();
	}
 	/**
 	 * Collects lines from the process's output or error stream until the stream ends, dropping
 	 * empty lines and ending each kept line with a newline. Read errors are logged and the text
 	 * gathered so far is returned. It blocks until the process closes that stream.
 	 */
 	private String readStream(Process objProcess,boolean blnErrorStream)
	{
		StringBuffer strMsg = new StringBuffer();
		String strOut = null;
		BufferedReader bufInput = null;
		try
		{
			if(!blnErrorStream)
				bufInput = new BufferedReader(new InputStreamReader(objProcess.getInputStream()));
			else
				bufInput = new BufferedReader(new InputStreamReader(objProcess.getErrorStream()));
			while((strOut = bufInput.readLine()) != null)
			{
				if(strOut.length() > 0)
				{
					strMsg.append(strOut);
					strMsg.append("\n");
				}
				strOut = null;
			}
			bufInput.close();
		}catch(Exception ex)
		{
			VTDebug.logMessage(ex.toString());
		}
		return strMsg.toString();
	}
	private void logParameters(String[] strParams)
	{
		StringBuffer textBuffer = new StringBuffer();
		for(int i = 0; i < strParams.length;i++)
		{
			textBuffer.append(strParams[i]);
			textBuffer.append(" ");
		}
		VTDebug.logMessage("About to execute : " + textBuffer.toString());
	}
	/**
	 * Returns 0 when the process started and, if blnWait is set, exited with 0. It returns the
	 * nonzero exit code otherwise, or -1 when exec or waiting threw. With blnWait false the
	 * process is left running and its output is unread.
	 */
	private int execSystem(String[] strParams,boolean blnWait)
	{
		StringBuffer strMsg = new StringBuffer();
		int iRetVal = 0;
		try
		{
			Runtime objRTime = Runtime.getRuntime();
			logParameters(strParams);
            Process objProcess = objRTime.exec(strParams);
			if(blnWait)
			{
 				// Standard output is drained before waitFor; the error stream is read only after a
 				// nonzero exit.
 				strMsg.append(readStream(objProcess,false));
				VTDebug.logMessage("Waiting for " + strParams[0] + " to finish...");
				objProcess.waitFor();
				if((iRetVal = objProcess.exitValue()) != 0)
				{
					strMsg.append("Error : \n");
					strMsg.append(readStream(objProcess,true));
				}
			}

			VTDebug.logMessage(strMsg.toString());
            
		}
		catch(Exception ex)
		{
			iRetVal = -1;
			VTDebug.logMessage(ex.toString());	
		}
		return iRetVal;	
	}
	/**
	 * Compares the Version attribute in the named section of the installed jar's manifest with the
	 * jar_version parameter. It returns false only on an exact match. A missing manifest, section,
	 * attribute or parameter, or an unreadable jar, all count as an available update.
	 */
	private boolean isUpdateAvailable(String strSourceURL,String strDestination)
	{
		boolean blnRetVal = true;
		JarFile objJarFile = null;
		Manifest objManifest = null;
		Attributes objAttribs = null;
		String strClientJarVersion = null;
		//First obtain the version of the .jar file on the client machine(stored on system)
		try
		{
				objJarFile = new JarFile(strDestination);
				if(objJarFile.getManifest() == null)
				{
					VTDebug.logMessage("Could not find Manifest file");
					// Returning here still runs the finally block, which closes the jar.
					return blnRetVal;
				}
				objManifest = objJarFile.getManifest();
				objAttribs = objManifest.getAttributes("Virtual Transport");
				if(objAttribs == null)
				{
					VTDebug.logMessage("Could not read Entry");
					return blnRetVal;
				}
				strClientJarVersion = objAttribs.getValue("Version");
				if(strClientJarVersion == null)
				{
					VTDebug.logMessage("Could not read Version");
					return blnRetVal;
				}
				if(strClientJarVersion.equals(getParameter("jar_version"))) blnRetVal = false; 
		}catch(Exception ex)
		{
			VTDebug.logMessage(ex.toString());
		}
		finally
		{
			try
			{
				if(objJarFile != null) objJarFile.close();
			}
			catch(Exception ex)
			{
				VTDebug.logMessage(ex.toString());
			}
		}
		VTDebug.logMessage("Server Jar Version : " + getParameter("jar_version"));
		VTDebug.logMessage("Client Jar Version : " + strClientJarVersion);
		VTDebug.logMessage("Update Available : " + blnRetVal);
		return blnRetVal;
	}
	/**
	 * Returns 0 when the jar is present and current, or 1 after a successful download (iRetVal++
	 * turns 0 into 1). It returns -1 when the folder cannot be created, or is not writable for a
	 * first download. It returns -2 when a download fails, and -3 when an update exists but the
	 * folder is not writable.
	 */
	private int copyFiles()
	{
		int iRetVal = 0;
		
		VTDebug.logMessage(strInstallDir + " exists : " + objFile.exists());
	
		// mkdir creates only the last folder level, so a missing parent also leads to -1.
		if(!objFile.exists())
			if(!objFile.mkdir())
			{
				// Nulling the path skips the download block below and leaves -1 as the result.
				strInstallDir = null;
				iRetVal = -1;
			}
		
		VTDebug.logMessage("Created Directory : " + strInstallDir);
		if(strInstallDir != null)
		{
			// No jar in the folder means a first install, so the download is unconditional.
			if(!new File(strInstallDir + strFileName).exists()) //if file not found
			{
				if(!objFile.canWrite())return -1;
				if(copyURL(strURL + strFileName,strInstallDir + strFileName) == 0)
					iRetVal++;
				else
					iRetVal = -2;
			}
			else
			{
				if(isUpdateAvailable(strURL + strFileName,strInstallDir + strFileName))
				{
					if(!objFile.canWrite()) return -3;
					if(copyURL(strURL + strFileName,strInstallDir + strFileName) == 0)
						iRetVal++;
					else
						iRetVal = -2;
				}
			}
		}
		return iRetVal;
	}
	/**
	 * Downloads the URL to the destination one byte at a time and returns 0, or -1 after logging
	 * any exception. The target file is created or overwritten only after the source stream has
	 * opened.
	 */
	private int copyURL(String strSource,String strDestination)
	{
		InputStream bufInStrm = null;
		FileOutputStream fileOutStrm = null;
		URL objSource = null;
		URLConnection objConnection = null;
		int iRetVal = 0, iByteCount = 0;
		try
		{
			objSource = new URL(strSource);
			VTDebug.logMessage("Opening connection to " + strSource + "...");
			objConnection = objSource.openConnection();
			VTDebug.logMessage("URL.openStream . . .");
			bufInStrm = objSource.openStream();
			VTDebug.logMessage("Resource type : " + objConnection.getContentType());
			Date objDate = new Date(objConnection.getLastModified());
			VTDebug.logMessage("Last modified on : " + 
			DateFormat.getDateInstance().format(objDate));
			// The content length is only logged. The loop counts bytes itself and reads until end
			// of stream, so an unknown length of -1 does no harm.
			iByteCount = objConnection.getContentLength();
			VTDebug.logMessage("File size : " + iByteCount);
			System.out.flush();
			int c;
			iByteCount = 0;
			fileOutStrm = new FileOutputStream(new File(strDestination));
			VTDebug.logMessage("Copying " + strSource + " to " + strDestination);
			while((c = bufInStrm.read()) != -1) 
			{
				fileOutStrm.write(c);
				iByteCount++;
			}
			bufInStrm.close();
			fileOutStrm.close();
			VTDebug.logMessage(iByteCount + " byte(s) copied");
		}
		catch(Exception exception)
		{
			iRetVal = -1;
			VTDebug.logMessage(exception.toString());	
		}
		finally
		{
			try
			{
				if(bufInStrm != null) bufInStrm.close();
				if(fileOutStrm != null) fileOutStrm.close();
			}
			catch(Exception ex)
			{
				VTDebug.logMessage(ex.toString());
			}
		}
		return iRetVal;
	}
	/**
	 * Asks the Virtual Transport executable to disconnect.
	 */
	 public void 	stop()
	 {
		 System.err.println("VT disconnect invoked");
		 ArrayList arParams = new ArrayList();
		 // Only the path, delimiter and disconnect mode are passed; the path comes from the
		 // install folder set in init.
		 arParams.add(strInstallDir + strVirtualTransport); 
		 arParams.add(FILE_ARG_DELIMITER); 
		 arParams.add(DISCONNECT_VT);
	
		 String [] strParams = (String[])arParams.toArray(new String[arParams.size()]);
		 // The process is not waited on, so only a failure to start it is logged.
		 if(execSystem(strParams,false) == 0)
			 VTDebug.logMessage(strParams[0] + " successfully invoked");
		 else
			 VTDebug.logMessage(strParams[0] + " execution failed...!");		 
	 }
}
