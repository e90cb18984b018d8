package unnamed;

import static org.junit.Assert.*;

import java.awt.AWTPermission;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.junit.Test;

/**
 * The client's policy keeps the program its files, windows and sockets, and leaves code of
 * another class loader (the viewer's downloaded components) to the previous policy.
 */
public class SandboxPolicyTest {

  @Test
  public void programKeepsItsPermissionsForeignCodeIsConfined() throws Exception {
    SandboxPolicy policy = new SandboxPolicy(Policy.getPolicy());

    ProtectionDomain program = SandboxPolicy.class.getProtectionDomain();
    assertTrue(policy.implies(program, new FilePermission("/etc/hosts", "read,write")));
    assertTrue(policy.implies(program, new SocketPermission("127.0.0.1:50500", "connect,accept,listen")));
    assertTrue(policy.implies(program, new AWTPermission("showWindowWithoutWarningBanner")));

    URLClassLoader foreign = new URLClassLoader(new URL[0], null);
    ProtectionDomain downloaded = new ProtectionDomain(
        new CodeSource(new URL("http://127.0.0.1/components/"), (Certificate[]) null), null, foreign, null);
    assertFalse(policy.implies(downloaded, new FilePermission("/etc/hosts", "read")));
    assertFalse(policy.implies(downloaded, new SocketPermission("127.0.0.1:50500", "connect")));
    foreign.close();
  }

  @Test
  public void readOnlyMediaPermissionsTakeNoMore() {
    PermissionCollection media = new MediaPermission("/media/", "read").newPermissionCollection();
    media.add(new MediaPermission("/media/", "read"));
    media.setReadOnly();
    try {
      media.add(new MediaPermission("/media/", "write"));
      fail("added to a read-only collection");
    } catch (SecurityException expected) {
    }
    assertFalse(media.implies(new MediaPermission("/media/clip", "write")));
  }
}
