package unnamed;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import prineto.util.OS;

public class CopyrightNotice {
	
	private static final boolean DEBUG = false;

	/**
	 * Starts with a newline because getCopyrightNotice adds the combined notice straight after the
	 * application name with no separator, so this newline is what puts the notices on their own
	 * lines.
	 */
	public static final String COMPANY_COPYRIGHT = "\n"
		+ "Copyright (c)1998-2006 Exampleco Ltd,\n"
		+ "www.exampleco.example\n"
		+ "All rights reserved.\n\n";

	public static final String REGENTS_COPYRIGHT = "Copyright (c) 1991-1995 Regents " +
	    "of the University of California.\n";  
	public static final String TU_BERLIN_COPYRIGHT = "Copyright 1992, 1993, 1994 " +
	    "by Jane Roe and Rick Moe, Technische Universitaet Berlin\n";
	public static final String BERKELEY_JPEG_CREDITS = "\n" +
	    "This product includes software developed by the University of California, " +
	    "Berkeley and the\nNetwork Research Group at LawrenceBerkeley Laboratory.\n\n" +
      "This software is based in part on the work of the Independent JPEG Group.\n\n";
    public static final String XEROX_COPYRIGHT = "Copyright (c) 1992 Xerox Corporation\n";
  public static final String GIPS_TRADEMARK_NOTICE = "GIPS, the GIPS Logo, SoundWare, "
	    + "iLBC, iPCM, VoiceEngine, and all GIPS-based trademarks and logos are\n"
      + "trademarks of Global IP Sound AB, and may be registered in the United States "
      +"and other countries.\n"
      + "Patents and Patents Pending, Global IP Sound AB.\n"
      + "Portions Copyright \u00A9 1999-2006, Global IP Sound AB.\n\n";
	public static final String AVC_LICENSE_NOTICE =
		"This product is licensed under the AVC patent " +
		"portfolio license for the personal and\n" +
		"non-commercial use of a consumer to (i) encode video " +
		"in compliance with the AVC standard\n" +
		"(AVC VIDEO) and/or (ii) decode AVC video that was encoded by a consumer engaged in a " +
		"personal\n" +
		"and non-commercial activity and/or was obtained from a " +
		"video provider licensed to provide AVC\n" +
		"video. No license is granted or shall be implied for any other use. " +
		"Additional information may\n" +
		"be obtained from MPEG LA, L.L.C. See http://www.mpegla.com\n\n";
	public static final String DTS_THANKS =
		"Exampleco wishes to thank DTS at Apple for their contribution.\n\n";
	public static final String UCL_COPYRIGHT =
		"Copyright (c) 1996 Sam Porter\n" +
		"Copyright (c) 1996 Nina Falk (University College London)\n";
	public static final String REGENTS_1997_COPYRIGHT =
		"Copyright (c) 1997 Regents of Ken TANAKA, ken@university.example\n";
	public static final String OSXVNC_NOTICE =
		"This product includes: OSXvnc - VNC server for Mac OS X\n"
		+ "Copyright (c) 2002-2003 Redstone Software\n"
		+ "Copyright (c) 2002 Omar Reyes\n"
		+ "Copyright (c) 2001 Paul Hart\n"
		+ "See also http://www.redstonesoftware.com/osxvnc\n\n";
	public static final String VNC_WIN32_NOTICE =
		"This product includes: VNC 4 - VNC Server for Win32\n"
		+ "Copyright (c) 2002-2004 RealVNC Ltd.\n\n";
	public static final String X11VNC_NOTICE =
		"This product includes: x11vnc - VNC server for real X displays\n"
		+ "See also http://www.x11vnc.example/x11vnc/index.html\n\n";
	
	/**
	 * Every combined notice below, including the default one, ends with this fragment, so it is
	 * always the last line of the text shown.
	 */
	public static final String INSTALL_DIRECTORY_NOTICE =
		"More detailed copyright and license information can be found in the " +
		"installation directory.\n";


	/**
	 * Compared with the Solaris notice, this one also carries REGENTS_1997_COPYRIGHT and
	 * X11VNC_NOTICE; the order of the fragments here is the order they appear in the dialog.
	 */
	public static final String LINUX_NOTICE =
		COMPANY_COPYRIGHT
			+ GIPS_TRADEMARK_NOTICE
			+ AVC_LICENSE_NOTICE
			+ REGENTS_1997_COPYRIGHT
			+ REGENTS_COPYRIGHT
			+ TU_BERLIN_COPYRIGHT
			+ XEROX_COPYRIGHT
			+ BERKELEY_JPEG_CREDITS
			+ X11VNC_NOTICE
			+ INSTALL_DIRECTORY_NOTICE;


	/**
	 * This is the shortest combined notice, with only the fragments shared by all platforms and no
	 * platform-specific server notice.
	 */
	public static final String SOLARIS_NOTICE =
		COMPANY_COPYRIGHT
			+ GIPS_TRADEMARK_NOTICE
			+ AVC_LICENSE_NOTICE
			+ REGENTS_COPYRIGHT
			+ TU_BERLIN_COPYRIGHT
			+ XEROX_COPYRIGHT
			+ BERKELEY_JPEG_CREDITS
			+ INSTALL_DIRECTORY_NOTICE;


	/**
	 * Adds UCL_COPYRIGHT and VNC_WIN32_NOTICE to the fragments shared with Solaris.
	 */
	public static final String WINDOWS_NOTICE =
		COMPANY_COPYRIGHT
			+ GIPS_TRADEMARK_NOTICE
			+ AVC_LICENSE_NOTICE
			+ UCL_COPYRIGHT
			+ REGENTS_COPYRIGHT
			+ TU_BERLIN_COPYRIGHT
			+ XEROX_COPYRIGHT
			+ BERKELEY_JPEG_CREDITS
			+ VNC_WIN32_NOTICE
			+ INSTALL_DIRECTORY_NOTICE;


	/**
	 * Adds DTS_THANKS and OSXVNC_NOTICE, after the shared fragments and before the closing
	 * install-directory line.
	 */
	public static final String MACINTOSH_NOTICE =
		COMPANY_COPYRIGHT
			+ GIPS_TRADEMARK_NOTICE
			+ AVC_LICENSE_NOTICE
			+ REGENTS_COPYRIGHT
			+ TU_BERLIN_COPYRIGHT
			+ XEROX_COPYRIGHT
			+ BERKELEY_JPEG_CREDITS
			+ DTS_THANKS
			+ OSXVNC_NOTICE
			+ INSTALL_DIRECTORY_NOTICE;
			
	// Used when the operating system is not recognized
	public static final String DEFAULT_NOTICE =
		COMPANY_COPYRIGHT
			+ GIPS_TRADEMARK_NOTICE
			+ AVC_LICENSE_NOTICE
			+ UCL_COPYRIGHT
			+ REGENTS_1997_COPYRIGHT
			+ REGENTS_COPYRIGHT
			+ TU_BERLIN_COPYRIGHT
			+ XEROX_COPYRIGHT
			+ BERKELEY_JPEG_CREDITS
			+ INSTALL_DIRECTORY_NOTICE;


	public static final String BSD_LICENSE =
		"\n\nRedistribution and use in source and binary forms, with or without\n"
			+ "modification, are permitted provided that the following conditions\n"
			+ "are met:\n"
			+ "1. Redistributions of source code must retain the above copyright\n"
			+ "   notice, this list of conditions and the following disclaimer.\n"
			+ "2. Redistributions in binary form must reproduce the above copyright\n"
			+ "   notice, this list of conditions and the following disclaimer in the\n"
			+ "   documentation and/or other materials provided with the distribution.\n"
			+ "3. The name of the author may not be used to endorse or promote products\n"
			+ "   derived from this software without specific prior written permission.\n\n"
			+ "THIS SOFTWARE IS PROVIDED BY THE AUTHOR `AS IS'' AND ANY EXPRESS OR\n"
			+ "IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED\n"
			+ "WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE\n"
			+ "DISCLAIMED.  IN NO EVENT SHALL THE AUTHOR BE LIABLE FOR ANY DIRECT,\n"
			+ "INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES\n"
			+ "(INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR\n"
			+ "SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION)\n"
			+ "HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT,\n"
			+ "STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN\n"
			+ "ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE\n"
			+ "POSSIBILITY OF SUCH DAMAGE.\n";
	
	/**
	 * When this stays null, JOptionPane falls back to the standard look-and-feel icon for an
	 * information message.
	 */
	private ImageIcon icon = null;
	/**
	 * Both constructors overwrite this default. If a caller passes null, the string concatenation
	 * in getCopyrightNotice begins the text with the word "null".
	 */
	private String applicationName = "application"; 
	
	/**
	 * Delegates with a null icon, so the dialog uses the standard information icon.
	 */
	public CopyrightNotice(String applicationName) {
		this(applicationName, null);
	}
    
	public CopyrightNotice(String applicationName, ImageIcon icon) {
		this.applicationName = applicationName;
		this.icon = icon;
	}
	
	// Application name followed by the notice for the current operating system
	public String getCopyrightNotice(){
        // Example: with the name "Viewer" on Linux, the result is "Viewer", then a newline from
        // COMPANY_COPYRIGHT, then the rest of LINUX_NOTICE.
        String copyright = applicationName;
		// The first check that matches decides the notice, so if more than one OS check could
		// match, the platform tested earlier wins.
		if (OS.isLinux())
			copyright += LINUX_NOTICE;
		else if (OS.isSolaris())
			copyright += SOLARIS_NOTICE;
		else if (OS.isWindows())
			copyright += WINDOWS_NOTICE;
		else if (OS.isMacintosh())
			copyright += MACINTOSH_NOTICE;
		else
        {
			// Written to standard error on every call, not only once, and the default notice is
			// then used.
			System.err.println("Copyright, unknown OS: "+OS.getOS());
            copyright += DEFAULT_NOTICE;
        }
        
        return copyright;
    }       
    
    public void showCopyrightDialog(){
    	// A new owner is made for each call, so nothing is shared between dialogs shown one after
    	// another.
    	IconFrame owner = new IconFrame();
    	try {
    		// showMessageDialog is modal and returns only when the user closes the dialog, so the
    		// owner stays alive the whole time the dialog is on screen.
    		JOptionPane.showMessageDialog(owner,getCopyrightNotice(),
    				"Copyright notice", JOptionPane.INFORMATION_MESSAGE,icon);
    	} finally {
    		// Runs in finally so the owner is disposed even if building the text or showing the
    		// dialog throws.
    		owner.dispose();
    	}
    }

    private static void debug(Object message) {}
}
