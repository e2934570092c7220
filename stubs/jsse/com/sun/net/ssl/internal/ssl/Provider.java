/*
 * STAND-IN: the old JSSE provider class that nige.LDAP adds, gone from JDK 17.
 * It offers the JDK's own SunJSSE services under the same name, so adding it
 * changes nothing where SunJSSE is already installed, as the original did.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;
import java.util.Set;

public final class Provider extends java.security.Provider {
	private static final long serialVersionUID = 1L;

	private final java.security.Provider sunJsse = Security.getProvider("SunJSSE");

	public Provider() {
		super("SunJSSE", "17", "Stand-in offering the JDK's SunJSSE services");
	}

	public Service getService(String type, String algorithm) {
		return sunJsse.getService(type, algorithm);
	}

	public Set<Service> getServices() {
		return sunJsse.getServices();
	}
}
