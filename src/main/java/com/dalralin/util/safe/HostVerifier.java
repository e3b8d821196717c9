/*
 * Decides whether a TLS peer may be accepted for a host name. It looks only at the first
 * certificate of the peer chain, checking its DNS subject alternative names first and then the CN
 * attributes of its subject. Both checks compare names case-insensitively, and a failure to get or
 * parse the certificate rejects the host.
 */
package com.dalralin.util.safe;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a connection only if the host name is one of the DNS names in the peer certificate's
 * subject alternative names, or its common name.
 */
public class HostVerifier implements HostnameVerifier {

	/**
	 * In X.509 general names, tag 2 is the dNSName choice. Other entries, such as IP addresses
	 * (tag 7), are skipped by the loop below.
	 */
	private static final int DNS_NAME = 2;

	public boolean verify(String hostname, SSLSession session) {
		if (hostname == null) {
			return false;
		}
		try {
			Certificate[] chain = session.getPeerCertificates();
			// Only the leaf certificate is checked. An empty chain or a non-X.509 certificate
			// rejects the host.
			if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
				return false;
			}
			X509Certificate cert = (X509Certificate) chain[0];
			Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for (List<?> altName : altNames) {
					// Matching is exact apart from case. An entry such as "*.host.example" matches
					// only a host name spelled the same way, not names under it.
					if (((Integer) altName.get(0)).intValue() == DNS_NAME
							&& hostname.equalsIgnoreCase((String) altName.get(1))) {
						return true;
					}
				}
			}
			// Reached when no DNS alternative name matched, even if the certificate lists some.
			// Every CN in the subject is then tried, so a certificate with alternative names can
			// still be accepted through its CN.
			for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
				if ("CN".equalsIgnoreCase(rdn.getType()) && hostname.equalsIgnoreCase(rdn.getValue().toString())) {
					return true;
				}
			}
		} catch (SSLPeerUnverifiedException e) {
			return false;
		} catch (CertificateParsingException e) {
			return false;
		} catch (InvalidNameException e) {
			return false;
		}
		return false;
	}
}
