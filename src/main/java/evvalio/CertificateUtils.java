/*
 * Lettura dei certificati X.509 e registrazione del provider Bouncy Castle.
 */
package evvalio;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CertificateUtils
{
	/**
	 * Certificati dati come testo PEM o come Base64 senza intestazioni.
	 */
	public static X509Certificate[] mkCertificates(String[] certs) throws Exception
	{
		X509Certificate[] result = new X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++)
		{
			// Any string containing "-----BEGIN" goes to the factory as PEM text. Every other
			// string is treated as bare Base64 and decoded to DER first.
			byte[] bytes = certs[i].contains("-----BEGIN") ? certs[i].getBytes("US-ASCII") : Base64.decode(certs[i]);
			result[i] = makeX509Cert(bytes);
		}
		return result;
	}

	public static X509Certificate makeX509Cert(byte[] bytes) throws Exception
	{
		// A fresh factory comes from the default provider order on each call; no provider is named
		// here.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
	}

	public static void installBCProvider()
	{
		// The check by name keeps repeated calls from adding a second instance. addProvider
		// appends at the lowest priority, so "BC" is chosen mainly when code asks for it by name.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}
}
