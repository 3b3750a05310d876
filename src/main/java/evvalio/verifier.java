/*
 * Lettura e verifica delle buste firmate CMS.
 */
package evvalio;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Base64;

public class verifier
{
	/**
	 * Legge una busta firmata DER o Base64; scrive il contenuto firmato su content quando e'
	 * dato e, se verify e' true, verifica ogni firma con il certificato presente nella busta.
	 */
	public static CMSSignedData desecure(InputStream is, OutputStream content, boolean verify) throws Exception
	{
		byte[] buffer = util.getBytesFromIs(is, 0);
		if (util.isBase64Encoded(buffer)) buffer = Base64.decode(buffer);
		CMSSignedData signedData = new CMSSignedData(buffer);
		if (content != null && signedData.getSignedContent() != null)
			content.write((byte[]) signedData.getSignedContent().getContent());
		if (verify)
		{
			for (Object o : signedData.getSignerInfos().getSigners())
			{
				SignerInformation signer = (SignerInformation) o;
				Collection matches = signedData.getCertificates().getMatches(signer.getSID());
				if (matches.isEmpty()) throw new Exception("Certificato del firmatario non presente nella busta");
				X509CertificateHolder cert = (X509CertificateHolder) matches.iterator().next();
				if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)))
					throw new Exception("Firma non valida: " + cert.getSubject());
			}
		}
		return signedData;
	}
}
