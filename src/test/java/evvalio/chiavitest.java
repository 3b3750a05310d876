/*
 * Supporto ai test: keystore PKCS#12 creati con pkcs10, certificati emessi dalla CA sostitutiva
 * di stubs/, verifica delle firme e decifra con Bouncy Castle.
 */
package evvalio;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import ca.CertificationAuthority;
import pkcs10.PKCS10CertificateRequest;

public class chiavitest
{
	public static final String PASSWORD = "segreta";
	/**
	 * A single CA is shared by every store made in the JVM. signerutilTest reads its certificate
	 * after vault() has created it.
	 */
	public static CertificationAuthority ca;

	/** Vault su un keystore con chiave e certificato emesso dalla CA ("signature" o "encryption"). */
	public static Vault vault(File dir, String cf, String usage) throws Exception
	{
		// The CA is created on the first call only; later calls issue from the same one.
		if (ca == null) ca = new CertificationAuthority();
		PKCS10CertificateRequest p10 = new PKCS10CertificateRequest();
		// The test stores use 1024-bit keys and the DN prefix "O=Prova, CN=", so cf becomes the
		// CN.
		p10.generateCertificate(cf, PASSWORD, "sfida", cf + ".p12", "chiave", dir.getPath(), cf + ".p10", "O=Prova, CN=", 1024);
		byte[] request = Files.readAllBytes(new File(dir, cf + ".p10").toPath());
		// The request is issued and its certificate imported straight back under alias "chiave",
		// over the self-signed one.
		p10.importCertificate(ca.issue(request, usage).getEncoded(), PASSWORD, cf + ".p12", "chiave", dir.getPath());
		// The store is reloaded from disk so the Vault sees the imported chain.
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		FileInputStream fis = new FileInputStream(new File(dir, cf + ".p12"));
		ks.load(fis, PASSWORD.toCharArray());
		fis.close();
		return new Vault(ks, PASSWORD);
	}

	/** Numero di firme verificate; fallisce se una non verifica. */
	public static int verifica(CMSSignedData sd) throws Exception
	{
		int n = 0;
		for (Object o : sd.getSignerInfos().getSigners())
		{
			SignerInformation si = (SignerInformation) o;
			Collection c = sd.getCertificates().getMatches(si.getSID());
			// Only the first matching certificate is used. If a signer's certificate is missing
			// from the envelope, next() throws NoSuchElementException instead of returning a
			// count.
			X509CertificateHolder cert = (X509CertificateHolder) c.iterator().next();
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)))
				throw new Exception("firma non valida");
			// The counter is incremented only after a successful verify, so a returned count means
			// every signer verified.
			n++;
		}
		return n;
	}

	/** Il certificato di firma del vault e' quello del primo firmatario. */
	public static boolean primoFirmatario(CMSSignedData sd, X509Certificate cert)
	{
		// The first signer is the one the envelope lists first. The tests use this to check which
		// signature an operation kept in front.
		SignerInformation si = (SignerInformation) sd.getSignerInfos().getSigners().iterator().next();
		// Only serial numbers are compared; the issuer in the SID is not checked.
		return si.getSID().getSerialNumber().equals(cert.getSerialNumber());
	}

	public static byte[] decifra(byte[] envelope, PrivateKey pk) throws Exception
	{
		CMSEnvelopedData ed = new CMSEnvelopedData(envelope);
		// Only the first recipient is tried, so the private key must belong to the recipient
		// listed first.
		RecipientInformation ri = (RecipientInformation) ed.getRecipientInfos().getRecipients().iterator().next();
		return ri.getContent(new JceKeyTransEnvelopedRecipient(pk).setProvider("BC"));
	}

	/**
	 * This restores the five parameters the signing tests change, with the same values parameters
	 * declares by default. PAR_ENCRYPTION_ALG and PAR_STREAMBUFFERSIZE are not touched.
	 */
	public static void ripristina()
	{
		parameters.PAR_SIGNASCADES = "0";
		parameters.PAR_SHAALGORITHM = "0";
		parameters.PAR_ALIAS_FIRMA = null;
		parameters.PAR_KEYUSAGEALLOWED = "1";
		parameters.PAR_SIGNKEY = "";
	}
}
