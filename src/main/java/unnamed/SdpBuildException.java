/*
 * Message-less checked exception; SdpBuilder.buildSdp catches it, frees taken port pairs, returns
 * null.
 */
package unnamed;

public class SdpBuildException extends Exception
{ 	
}
