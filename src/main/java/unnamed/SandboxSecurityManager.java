package unnamed;

/**
 * The security manager of the client. Every check goes to the installed policy (SandboxPolicy),
 * which confines code that the program did not load itself.
 */
public class SandboxSecurityManager extends SecurityManager
{
}
