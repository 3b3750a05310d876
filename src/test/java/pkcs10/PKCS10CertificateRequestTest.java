/*
 * Exercises PKCS10CertificateRequest end to end inside a JUnit temporary folder.
 * generateCertificate writes a PKCS#10 request file and a PKCS#12 keystore. The tests parse the
 * request with Bouncy Castle and check its signature, subject, key size and challenge password,
 * then have CertificationAuthority sign it and pass the issued certificate back through
 * importCertificate. The rule gives each test a fresh folder, so request and keystore files never
 * carry over between tests.
 */
package pkcs10;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ca.CertificationAuthority;
import evvalio.parameters;

public class PKCS10CertificateRequestTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final PKCS10CertificateRequest p10 = new PKCS10CertificateRequest();

	/**
	 * Reads the request file's DER bytes from dir and parses them, binding the BC provider used
	 * for later key extraction and signature checks.
	 */
	private JcaPKCS10CertificationRequest request(File dir, String name) throws Exception
	{ return new JcaPKCS10CertificationRequest(Files.readAllBytes(new File(dir, name).toPath())).setProvider("BC"); }

	@Test
	public void requestCarriesSubjectChallengeAndKeySize() throws Exception
	{
		File dir = tmp.getRoot();
		// The subject is the DN prefix joined with the identifier; the expected subject below
		// shows that the space after the comma in the prefix does not survive parsing.
		p10.generateCertificate("AAABBB00A01X000Z", "pw", "sfida", "k.p12", "firma", dir.getPath(), "req.p10", "C=IT, CN=", 1024);
		JcaPKCS10CertificationRequest req = request(dir, "req.p10");
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(req.getPublicKey())));
		assertEquals("C=IT,CN=AAABBB00A01X000Z", req.getSubject().toString());
		assertEquals(1024, ((RSAPublicKey) req.getPublicKey()).getModulus().bitLength());
		// The challenge password travels as a PKCS#9 attribute, and the string sits in the first
		// value of the first matching attribute.
		Attribute[] challenge = req.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
		assertEquals("sfida", ((ASN1String) challenge[0].getAttrValues().getObjectAt(0)).getString());

		// the form without partOfDN and keySize: PAR_ENROLLDN prefix, 2048 bits
		p10.generateCertificate("CF2", "pw", "sfida", "k.p12", "cifra", dir.getPath(), "req2.p10");
		req = request(dir, "req2.p10");
		assertEquals(parameters.PAR_ENROLLDN + "CF2", req.getSubject().toString());
		assertEquals(2048, ((RSAPublicKey) req.getPublicKey()).getModulus().bitLength());
	}

	@Test
	public void importKeepsIssuedCertificateAndOriginalKey() throws Exception
	{
		File dir = tmp.getRoot();
		p10.generateCertificate("CF", "pw", "sfida", "k.p12", "firma", dir.getPath(), "req.p10", "CN=", 1024);
		CertificationAuthority ca = new CertificationAuthority();
		// The issued certificate takes its subject and public key from the request, so it matches
		// the key pair generated under alias firma.
		X509Certificate issued = ca.issue(Files.readAllBytes(new File(dir, "req.p10").toPath()), "signature");
		File cer = new File(dir, "cifra.cer");
		FileOutputStream fos = new FileOutputStream(cer);
		fos.write(issued.getEncoded());
		fos.close();
		// Import reuses the keystore, password and alias from generation, so the private key
		// already stored there is paired with the new certificate.
		p10.importCertificate(cer.getPath(), "pw", "k.p12", "firma", dir.getPath());

		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		FileInputStream fis = new FileInputStream(new File(dir, "k.p12"));
		ks.load(fis, "pw".toCharArray());
		fis.close();
		X509Certificate cert = (X509Certificate) ks.getCertificate("firma");
		assertEquals(issued, cert);
		cert.verify(ca.getCertificate().getPublicKey());
		// Signing with the stored private key and verifying with the imported certificate proves
		// that the two still form one key pair.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign((PrivateKey) ks.getKey("firma", "pw".toCharArray()));
		s.update("dati".getBytes());
		byte[] sig = s.sign();
		s.initVerify(cert);
		s.update("dati".getBytes());
		assertTrue(s.verify(sig));
	}

	@Test
	public void importIntoAliasWithoutKeyFails() throws Exception
	{
		File dir = tmp.getRoot();
		p10.generateCertificate("CF", "pw", "sfida", "k.p12", "firma", dir.getPath(), "req.p10", "CN=", 1024);
		byte[] issued = new CertificationAuthority().issue(Files.readAllBytes(new File(dir, "req.p10").toPath()), "signature").getEncoded();
		try {
			// Alias altro holds no key in k.p12, so import must throw; this call uses the
			// byte-array overload instead of a file path.
			p10.importCertificate(issued, "pw", "k.p12", "altro", dir.getPath());
			fail("import senza chiave");
		} catch (Exception e) {
			// The failure message must name the alias that lacks a key.
			assertTrue(e.getMessage().contains("altro"));
		}
	}
}
