/*
 * STAND-IN for the certification authority that answers a PKCS#10 request with a certificate.
 * It is not part of the library: the real authority is an outside party. This class makes its own
 * CA key pair and self-signed CA certificate, and signs a request with them through Bouncy Castle,
 * giving the issued certificate the key usage the caller asks for:
 *   "signature"  -> digitalSignature + nonRepudiation
 *   "encryption" -> keyEncipherment
 * main(request-file, certificate-file, usage) writes the issued certificate (DER) for a request file.
 */
package ca;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import evvalio.CertificateUtils;

public class CertificationAuthority
{
	private static final long YEAR = 365L * 24 * 60 * 60 * 1000;
	private final X500Name name = new X500Name("C=IT, O=Stand-in CA, CN=Stand-in CA");
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private long serial = System.currentTimeMillis();

	public CertificationAuthority() throws Exception
	{
		CertificateUtils.installBCProvider();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(2048);
		caKeys = kpg.generateKeyPair();
		Date now = new Date();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial++),
				now, new Date(now.getTime() + YEAR), name, caKeys.getPublic())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
				.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		caCert = sign(builder);
	}

	public X509Certificate getCertificate()
	{ return caCert; }

	/** Issues the certificate for a DER PKCS#10 request; usage is "signature" or "encryption". */
	public X509Certificate issue(byte[] request, String usage) throws Exception
	{
		JcaPKCS10CertificationRequest req = new JcaPKCS10CertificationRequest(request).setProvider("BC");
		if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(req.getPublicKey())))
			throw new Exception("request signature does not verify");
		int bits;
		if (usage.equals("signature")) bits = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
		else if (usage.equals("encryption")) bits = KeyUsage.keyEncipherment;
		else throw new IllegalArgumentException("usage must be signature or encryption: " + usage);
		Date now = new Date();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name, BigInteger.valueOf(serial++),
				now, new Date(now.getTime() + YEAR), req.getSubject(), req.getSubjectPublicKeyInfo())
				.addExtension(Extension.keyUsage, true, new KeyUsage(bits));
		return sign(builder);
	}

	private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception
	{
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(caKeys.getPrivate());
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(builder.build(signer));
	}

	public static void main(String[] args) throws Exception
	{
		X509Certificate cert = new CertificationAuthority().issue(Files.readAllBytes(Paths.get(args[0])), args[2]);
		FileOutputStream fos = new FileOutputStream(args[1]);
		fos.write(cert.getEncoded());
		fos.close();
		System.out.println("Issued " + cert.getSubjectX500Principal() + " (" + args[2] + ") to " + args[1]);
	}
}
