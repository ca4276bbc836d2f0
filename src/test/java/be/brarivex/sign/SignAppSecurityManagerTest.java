/*
 * Tests SignAppSecurityManager's socket gate and the PolicyProxy wrapper. The first test checks
 * that connections are refused through both checkConnect and checkPermission until
 * setAllowExternalConnection(true) is called, while a file permission passes throughout. The
 * second wraps a stub Policy and checks that implies and getPermissions give the stub's answers.
 */
package be.brarivex.sign;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

import org.junit.Test;

/**
 * The security manager that refuses sockets until allowed, and the policy proxy.
 */
@SuppressWarnings("removal")
public class SignAppSecurityManagerTest {

	private static void assertRefused(Runnable check) {
		try {
			check.run();
			// A normal return fails the test; the AssertionError from fail is not a
			// SecurityException, so the catch below does not swallow it.
			fail("not refused");
		} catch (SecurityException e) {
			// refused
		}
	}

	@Test
	public void socketsAreRefusedUntilAllowed() {
		SignAppSecurityManager manager = new SignAppSecurityManager();
		assertRefused(() -> manager.checkConnect("127.0.0.1", 80));
		assertRefused(() -> manager.checkPermission(new SocketPermission("127.0.0.1:80", "connect")));
		// A file read passes with no exception even while sockets are refused.
		manager.checkPermission(new FilePermission("/tmp/x", "read"));

		manager.setAllowExternalConnection(true);
		// After allowing, the same two socket checks must return normally.
		manager.checkConnect("127.0.0.1", 80);
		manager.checkPermission(new SocketPermission("127.0.0.1:80", "connect"));
	}

	@Test
	public void thePolicyProxyDelegates() {
		final Permissions granted = new Permissions();
		granted.add(new RuntimePermission("granted"));
		Policy original = new Policy() {
			@Override
			public PermissionCollection getPermissions(CodeSource codesource) {
				return granted;
			}

			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				return granted.implies(permission);
			}
		};
		PolicyProxy proxy = new PolicyProxy(original);
		// The null domain is enough, since the stub ignores the domain and answers from granted
		// alone.
		assertTrue(proxy.implies(null, new RuntimePermission("granted")));
		assertFalse(proxy.implies(null, new RuntimePermission("other")));
		// assertSame checks that the proxy hands back the stub's own collection object.
		assertSame(granted, proxy.getPermissions((CodeSource) null));
	}
}
