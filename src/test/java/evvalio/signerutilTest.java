/*
 * These tests check signerutil by signing a fixed text with stores built by chiavitest. Each
 * result goes through chiavitest.verifica, which verifies every signer and counts them, and
 * chiavitest.primoFirmatario, which checks the first signer's serial number. Three stores are
 * created once per class: two for signing, whose nonRepudiation certificates are kept for
 * comparison, and one for encryption that signing must reject. Settings set on signerutil and
 * parameters persist between calls, so after every test the parameter defaults, the default vault
 * uno and the provider "BC" are restored.
 */
package evvalio;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class signerutilTest
{
	/**
	 * The stores and files built in chiavi() live in one folder for the whole class; each test
	 * adds its own differently named files there.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static Vault uno, due, cifra;
	static X509Certificate certUno, certDue;
	static final byte[] DATI = "dati da firmare".getBytes();

	@BeforeClass
	public static void chiavi() throws Exception
	{
		uno = chiavitest.vault(tmp.getRoot(), "UNO", "signature");
		due = chiavitest.vault(tmp.getRoot(), "DUE", "signature");
		cifra = chiavitest.vault(tmp.getRoot(), "CIFRA", "encryption");
		// Index 1 is the nonRepudiation bit, which PAR_KEYUSAGEALLOWED asks for by default. These
		// are the certificates the signer checks compare against.
		certUno = uno.getCertificate(1);
		certDue = due.getCertificate(1);
		signerutil.setVault(uno);
		signerutil.setProviderName("BC");
	}

	@After
	public void ripristina()
	{
		// chiavitest.ripristina resets only parameters, so the default vault and the provider are
		// restored separately below.
		chiavitest.ripristina();
		signerutil.setVault(uno);
		signerutil.setProviderName("BC");
	}

	private String file(String name, byte[] content) throws Exception
	{ return Files.write(new File(tmp.getRoot(), name).toPath(), content).toFile().getPath(); }

	private CMSSignedData leggi(String path) throws Exception
	{ return new CMSSignedData(Files.readAllBytes(new File(path).toPath())); }

	private SignerInformation firmatario(CMSSignedData sd)
	{ return (SignerInformation) sd.getSignerInfos().getSigners().iterator().next(); }

	/**
	 * This helper asserts three things: the attached content equals DATI, there is exactly one
	 * valid signature, and that signature belongs to uno.
	 */
	private void firmataDaUno(CMSSignedData sd) throws Exception
	{
		// getSignedContent() is null for a detached envelope, so this helper suits only attached
		// ones.
		assertArrayEquals(DATI, (byte[]) sd.getSignedContent().getContent());
		assertEquals(1, chiavitest.verifica(sd));
		assertTrue(chiavitest.primoFirmatario(sd, certUno));
	}

	@Test
	public void signWithDefaultVault() throws Exception
	{
		signerutil.setVault(uno);
		String in = file("in.txt", DATI), out = tmp.getRoot() + "/in.txt.p7m";
		signerutil.sign(in, out);
		firmataDaUno(leggi(out));
		// The third argument ("ignorata") is not expected to change the output, which is checked
		// exactly like the two-argument form.
		signerutil.sign(in, out + "3", "ignorata");
		firmataDaUno(leggi(out + "3"));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The stream form both returns the envelope and writes it to os; the two are checked
		// separately.
		firmataDaUno(signerutil.sign(new ByteArrayInputStream(DATI), os));
		firmataDaUno(new CMSSignedData(os.toByteArray()));
		// A null output stream is accepted here, and only the returned object is produced.
		firmataDaUno(signerutil.sign(new ByteArrayInputStream(DATI), null));
		// 2.16.840.1.101.3.4.2.1 is the SHA-256 digest identifier, the default while
		// PAR_SHAALGORITHM is "0".
		assertEquals("2.16.840.1.101.3.4.2.1", firmatario(leggi(out)).getDigestAlgOID());
		// An empty alias is treated like null, and Vault.findAlias then accepts any alias.
		parameters.PAR_ALIAS_FIRMA = "";
		firmataDaUno(signerutil.sign(new ByteArrayInputStream(DATI), null));
	}

	@Test
	public void signDigestAndCadesFollowParameters() throws Exception
	{
		parameters.PAR_SHAALGORITHM = "1";
		CMSSignedData sd = signerutil.sign(new ByteArrayInputStream(DATI), null);
		// 1.3.14.3.2.26 is the SHA-1 digest identifier.
		assertEquals("1.3.14.3.2.26", firmatario(sd).getDigestAlgOID());
		assertEquals(1, chiavitest.verifica(sd));

		// PAR_SHAALGORITHM is still "1" here, yet SHA-256 is expected below, so CAdES mode must
		// use SHA-256 whatever that setting says.
		parameters.PAR_SIGNASCADES = "1";
		sd = signerutil.sign(new ByteArrayInputStream(DATI), null);
		SignerInformation si = firmatario(sd);
		assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());
		// This reads the first value of the signingCertificateV2 attribute, in the layout that
		// CADESUtils.addSigningCertificatev2 builds.
		SigningCertificateV2 scv2 = SigningCertificateV2.getInstance(
				si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2).getAttrValues().getObjectAt(0));
		// The hash in the attribute must equal SHA-256 over uno's DER certificate, and its serial
		// number must equal uno's serial.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(certUno.getEncoded()), scv2.getCerts()[0].getCertHash());
		assertEquals(certUno.getSerialNumber(), scv2.getCerts()[0].getIssuerSerial().getSerial().getValue());
		assertEquals(1, chiavitest.verifica(sd));
	}

	@Test
	public void defaultVaultWithoutSigningCertificateThrows() throws Exception
	{
		// The encryption store is expected to have no key entry with the required signing bit, so
		// sign must throw with exactly this message.
		signerutil.setVault(cifra);
		try {
			signerutil.sign(new ByteArrayInputStream(DATI), null);
			fail("firmato senza certificato di firma");
		} catch (Exception e) {
			assertEquals("Non e' stato possibile trovare il certificato di firma nel vault di default", e.getMessage());
		}
	}

	@Test
	public void signWithVaultArray() throws Exception
	{
		X509Certificate ca = chiavitest.ca.getCertificate();
		// The array is expected to be filled in place with each vault's signing certificate, in
		// vault order. The CA values it starts with are overwritten, as the checks below show.
		X509Certificate[] signerCert = { ca, ca };
		String in = file("v.txt", DATI), out = tmp.getRoot() + "/v.p7m";
		// The fifth argument lists extra certificates that are expected to be embedded in the
		// envelope.
		signerutil.sign(in, out, new Vault[] { uno, due }, signerCert, new X509Certificate[] { ca });
		CMSSignedData sd = leggi(out);
		assertArrayEquals(DATI, (byte[]) sd.getSignedContent().getContent());
		assertEquals(2, chiavitest.verifica(sd));
		assertEquals(certUno, signerCert[0]);
		assertEquals(certDue, signerCert[1]);
		// getMatches(null) returns every certificate in the envelope.
		assertTrue(sd.getCertificates().getMatches(null).contains(new X509CertificateHolder(ca.getEncoded())));
	}

	@Test
	public void streamSignAttachedAndDetached() throws Exception
	{
		String in = file("s.txt", DATI), out = tmp.getRoot() + "/s.p7m";
		// true asks for an attached envelope, with the content embedded. The two nulls leave the
		// certificate arguments unset.
		signerutil.streamSign(in, out, new Vault[] { uno }, null, null, true);
		firmataDaUno(leggi(out));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// false gives a detached envelope. It verifies only once the content is supplied again, as
		// on the next line.
		signerutil.streamSign(new FileInputStream(in), os, new Vault[] { uno }, null, null, false);
		CMSSignedData detached = new CMSSignedData(new CMSProcessableByteArray(DATI), os.toByteArray());
		assertNull(new CMSSignedData(os.toByteArray()).getSignedContent());
		firmataDaUno(detached);

		// available() vale 0 prima della fine del flusso
		os = new ByteArrayOutputStream();
		InputStream lento = new SequenceInputStream(new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(DATI));
		// The whole of DATI must still be signed, even though the first part of the stream is
		// empty.
		signerutil.streamSign(lento, os, new Vault[] { uno }, null, null, true);
		firmataDaUno(new CMSSignedData(os.toByteArray()));
	}

	@Test
	public void addSignatureKeepsOldSignerFirst() throws Exception
	{
		String p7m = tmp.getRoot() + "/a.p7m";
		signerutil.sign(file("a.txt", DATI), p7m);
		StringWriter esito = new StringWriter();
		// With autoflush on, the PrintWriter receives one line: the path followed by ".......OK".
		signerutil.addSignature(p7m, new Vault[] { due }, new PrintWriter(esito, true));
		assertEquals(p7m + ".......OK", esito.toString().trim());
		CMSSignedData sd = leggi(p7m);
		assertEquals(2, chiavitest.verifica(sd));
		// The original signer is expected to stay first after a signature is added.
		assertTrue(chiavitest.primoFirmatario(sd, certUno));
		assertArrayEquals(DATI, (byte[]) sd.getSignedContent().getContent());

		// The file is rewritten in place each time, so the signature count goes from 2 to 3.
		signerutil.addSignature(p7m, new Vault[] { due });
		assertEquals(3, chiavitest.verifica(leggi(p7m)));
		// The envelope is stored as Base64 text. The InputStream form is expected to decode it and
		// return the result with two signers.
		String b64 = file("b.p7m", Base64.encode(signerutil.sign(new ByteArrayInputStream(DATI), null).getEncoded()));
		assertEquals(2, chiavitest.verifica(signerutil.addSignature(new FileInputStream(b64), new Vault[] { due })));

		// "smartcard" makes addSignature sign through the provider name, so a null vault array is
		// accepted.
		parameters.PAR_SIGNKEY = "smartcard";
		X509Certificate ca = chiavitest.ca.getCertificate();
		sd = signerutil.addSignature(signerutil.sign(new ByteArrayInputStream(DATI), null), null, new X509Certificate[] { ca });
		assertEquals(2, chiavitest.verifica(sd));
		// The expected total of three certificates includes the CA certificate passed as the extra
		// one.
		assertEquals(3, sd.getCertificates().getMatches(null).size());

		String nonCms = file("x.p7m", "non e' una busta".getBytes());
		esito = new StringWriter();
		try {
			signerutil.addSignature(nonCms, new Vault[] { due }, new PrintWriter(esito, true));
			fail("firma aggiunta a un file non CMS");
		} catch (Exception e) {
			// Even though the exception propagates, a line with ".......ERRORE:" is expected to be
			// written first.
			assertTrue(esito.toString().startsWith(nonCms + ".......ERRORE:"));
		}
	}

	@Test
	public void rimuoviFirmaDropsMatchingSigner() throws Exception
	{
		// This builds an envelope signed first by uno and then by due.
		CMSSignedData due2 = signerutil.addSignature(signerutil.sign(new ByteArrayInputStream(DATI), null), new Vault[] { due });
		// The signer matching certUno is dropped, which leaves due as the only and first signer.
		CMSSignedData sd = signerutil.rimuoviFirma(due2, certUno, null);
		assertEquals(1, chiavitest.verifica(sd));
		assertTrue(chiavitest.primoFirmatario(sd, certDue));

		String der = file("r.p7m", due2.getEncoded()), b64 = file("r64.p7m", Base64.encode(due2.getEncoded()));
		// A file holding the DER envelope is accepted, and removing due leaves uno first.
		assertTrue(chiavitest.primoFirmatario(signerutil.rimuoviFirma(der, certDue, null), certUno));
		assertEquals(1, signerutil.rimuoviFirma(b64, certDue, null).getSignerInfos().size());
		// A file that is not CMS gives null rather than an exception.
		assertNull(signerutil.rimuoviFirma(file("t.txt", DATI), certUno, null));
	}

	@Test
	public void rimuoviUltimaFirmaCatenaGivesInnerEnvelope() throws Exception
	{
		CMSSignedData inner = signerutil.sign(new ByteArrayInputStream(DATI), null);
		// The outer envelope signs the DER bytes of the inner one, which nests two signature
		// layers.
		CMSSignedData outer = signerutil.sign(new ByteArrayInputStream(inner.getEncoded()), null);
		// Removing the outer layer must give back the inner envelope byte for byte.
		assertArrayEquals(inner.getEncoded(), signerutil.rimuoviUltimaFirmaCatena(outer).getEncoded());

		// When the content is PEM text, it is expected to be decoded back to the same DER inner
		// envelope.
		String pem = "-----BEGIN PKCS7-----\n" + Base64.toBase64String(inner.getEncoded()) + "\n-----END PKCS7-----\n";
		outer = signerutil.sign(new ByteArrayInputStream(pem.getBytes()), null);
		assertArrayEquals(inner.getEncoded(), signerutil.rimuoviUltimaFirmaCatena(outer).getEncoded());

		// When the content is not itself an envelope, null is expected.
		assertNull(signerutil.rimuoviUltimaFirmaCatena(inner));
	}

	@Test
	public void countsAndSave() throws Exception
	{
		CMSSignedData sd = signerutil.addSignature(signerutil.sign(new ByteArrayInputStream(DATI), null), new Vault[] { due });
		assertEquals(2, signerutil.getSignersNum(sd, null));
		// Only the absence of an exception is checked here.
		signerutil.printsignerInfo(firmatario(sd));

		String p7m = tmp.getRoot() + "/a.txt.p7m.p7m";
		// A missing file gives 0 despite the two .p7m suffixes, so the count depends on the file
		// contents, not only on its name.
		assertEquals(0, signerutil.getp7mNum(p7m));
		// A null envelope returns false and creates no file.
		assertFalse(signerutil.saveSignature(null, p7m));
		assertFalse(new File(p7m).exists());
		assertTrue(signerutil.saveSignature(sd, p7m));
		assertEquals(2, signerutil.getp7mNum(p7m));
		// A plain text file gives 0.
		assertEquals(0, signerutil.getp7mNum(file("a.txt", DATI)));
		assertEquals(2, chiavitest.verifica(leggi(p7m)));
	}
}
