/*
 * These tests check encrypterutil by opening every envelope it produces with the recipient's
 * private key through chiavitest.decifra. Before any test runs, a signing store and an encryption
 * store are built in one temporary folder. The encryption certificate (key usage bit 2) and its
 * private key are kept in static fields that every test reads. The cases cover the byte, stream
 * and file entry points, recipients given as certificates or as PEM or Base64 text, the handling
 * of certificates without keyEncipherment and of null entries, and streamed output longer than one
 * buffer.
 */
package evvalio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class encrypterutilTest
{
	/**
	 * The folder is created once for the class and removed after its last test, so the stores
	 * built in chiavi() stay valid for every test.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static X509Certificate firma, cifra;
	static PrivateKey chiaveCifra;
	static final byte[] DATI = "dati da cifrare".getBytes();

	@BeforeClass
	public static void chiavi() throws Exception
	{
		// Index 1 is the nonRepudiation bit. The signing certificate is kept only to check that it
		// is refused as a recipient.
		firma = chiavitest.vault(tmp.getRoot(), "FIRMA", "signature").getCertificate(1);
		Vault v = chiavitest.vault(tmp.getRoot(), "CIFRA", "encryption");
		// The certificate and the private key are looked up with the same bit, index 2
		// (keyEncipherment), so both come from the same key entry.
		cifra = v.getCertificate(2);
		chiaveCifra = v.getPrivateKey(2);
	}

	private File file(String name, byte[] content) throws Exception
	{ return Files.write(new File(tmp.getRoot(), name).toPath(), content).toFile(); }

	private byte[] leggi(String path) throws Exception
	{ return Files.readAllBytes(new File(path).toPath()); }

	@Test
	public void encryptOpensWithRecipientKey() throws Exception
	{
		// Both text forms accepted for String[] recipients are built from the same certificate:
		// PEM with header and footer, and bare Base64.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.toBase64String(cifra.getEncoded()) + "\n-----END CERTIFICATE-----\n";
		String b64 = Base64.toBase64String(cifra.getEncoded());
		// The byte-array overload returns the envelope directly; decrypting it must give back
		// exactly DATI.
		assertArrayEquals(DATI, chiavitest.decifra(encrypterutil.encrypt(DATI, new X509Certificate[] { cifra }), chiaveCifra));
		assertArrayEquals(DATI, chiavitest.decifra(encrypterutil.encrypt(DATI, new String[] { pem }), chiaveCifra));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream overload writes the envelope to out, and the bytes collected there must form
		// a complete envelope.
		encrypterutil.encrypt(new ByteArrayInputStream(DATI), out, new X509Certificate[] { cifra });
		assertArrayEquals(DATI, chiavitest.decifra(out.toByteArray(), chiaveCifra));

		String in = file("in.txt", DATI).getPath(), enc = tmp.getRoot() + "/in.txt.enc";
		// The file overload reads in and writes enc, taking recipients as bare Base64 strings.
		encrypterutil.encrypt(in, enc, new String[] { b64 });
		assertArrayEquals(DATI, chiavitest.decifra(leggi(enc), chiaveCifra));
		// The expected algorithm is the default of parameters.PAR_ENCRYPTION_ALG, which no test
		// changes.
		assertEquals(CMSEnvelopedDataGenerator.AES256_CBC, new CMSEnvelopedData(leggi(enc)).getEncryptionAlgOID());
	}

	@Test
	public void recipientsNeedKeyEncipherment() throws Exception
	{
		try {
			// When the only recipient lacks keyEncipherment, the whole call is expected to fail
			// with the exact message below.
			encrypterutil.encrypt(DATI, new X509Certificate[] { firma });
			fail("certificato di sola firma accettato");
		} catch (Exception e) {
			assertEquals("I certificati specificati non sono adeguati per la cifra", e.getMessage());
		}
		// In a mixed array the signing certificate and the null are expected to be skipped rather
		// than fatal, which leaves exactly one recipient.
		byte[] enc = encrypterutil.encrypt(DATI, new X509Certificate[] { firma, null, cifra });
		assertEquals(1, new CMSEnvelopedData(enc).getRecipientInfos().size());
		assertArrayEquals(DATI, chiavitest.decifra(enc, chiaveCifra));

		// un certificato senza estensione key usage non ha limiti d'uso
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
		kpg.initialize(1024);
		KeyPair kp = kpg.generateKeyPair();
		X500Name n = new X500Name("CN=Senza key usage");
		// A v1 certificate has no extensions, so getKeyUsage() returns null for it. It is still
		// expected to be accepted as a recipient.
		X509Certificate senzaKu = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				new JcaX509v1CertificateBuilder(n, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), n, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		assertArrayEquals(DATI, chiavitest.decifra(encrypterutil.encrypt(DATI, new X509Certificate[] { senzaKu }), kp.getPrivate()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// stream_encrypt is expected to follow the same rule as encrypt for a certificate without
		// key usage.
		encrypterutil.stream_encrypt(new ByteArrayInputStream(DATI), out, new X509Certificate[] { senzaKu });
		assertArrayEquals(DATI, chiavitest.decifra(out.toByteArray(), kp.getPrivate()));
	}

	@Test
	public void streamEncryptWritesCompleteEnvelope() throws Exception
	{
		// The payload is 3 * 8192 + 5 = 24,581 bytes with the default buffer. That gives three
		// full reads and a final read of 5 bytes.
		byte[] grandi = new byte[3 * parameters.PAR_STREAMBUFFERSIZE + 5];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A leading null recipient is expected to be skipped, the same as in the middle of the
		// array.
		encrypterutil.stream_encrypt(new ByteArrayInputStream(grandi), out, new X509Certificate[] { null, cifra });
		// Parsing only succeeds if stream_encrypt wrote the envelope through to its end.
		CMSEnvelopedData ed = new CMSEnvelopedData(out.toByteArray());
		assertEquals(CMSEnvelopedDataGenerator.AES256_CBC, ed.getEncryptionAlgOID());
		assertArrayEquals(grandi, chiavitest.decifra(out.toByteArray(), chiaveCifra));

		String in = file("s.txt", DATI).getPath(), enc = tmp.getRoot() + "/s.enc";
		// stream_encrypt reads from a file path and writes to a file path here.
		encrypterutil.stream_encrypt(in, enc, new X509Certificate[] { cifra });
		assertArrayEquals(DATI, chiavitest.decifra(leggi(enc), chiaveCifra));
		// The second call writes over the same enc file, this time with a Base64 recipient string.
		encrypterutil.stream_encrypt(in, enc, new String[] { Base64.toBase64String(cifra.getEncoded()) });
		assertArrayEquals(DATI, chiavitest.decifra(leggi(enc), chiaveCifra));
	}
}
