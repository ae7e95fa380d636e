/**
 * Writes each diagnostic message as one line on standard error for the installer classes.
 */
class VTDebug
{
	/**
	* Constructor
	*/
	VTDebug()
	{
	
	}
	static void logMessage(String text)
	{
		System.err.println(text);		
	}
}
