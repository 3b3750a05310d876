/*
 * Attributi firmati CAdES.
 */
package evvalio;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class CADESUtils
{
	/**
	 * La tabella ricevuta (o una nuova se null) con l'attributo id-aa-signingCertificateV2:
	 * SHA-256 del certificato, issuer e numero di serie.
	 */
	public static AttributeTable addSigningCertificatev2(X509Certificate cert, AttributeTable table) throws Exception
	{
		// The hash covers the whole DER encoding of the certificate; the test suite compares it
		// with the SHA-256 digest of getEncoded().
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		// The issuer name is rebuilt from its DER bytes, so it matches the certificate exactly
		// instead of going through a string form.
		X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
		// Together, the issuer and the serial number let a verifier pick out this certificate
		// among all those in the envelope.
		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(issuer)),
				new ASN1Integer(cert.getSerialNumber()));
		SigningCertificateV2 signingCertificate = new SigningCertificateV2(new ESSCertIDv2(hash, issuerSerial));
		// A null table becomes an empty one, so callers can start the attribute set with this
		// method.
		if (table == null) table = new AttributeTable(new Hashtable());
		// AttributeTable.add returns a new table and leaves the receiver unchanged, so callers
		// must keep the returned value.
		return table.add(PKCSObjectIdentifiers.id_aa_signingCertificateV2, signingCertificate);
	}
}
