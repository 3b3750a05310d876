/*
 * Contenitore delle chiavi consegnato dal chiamante: un java.security.KeyStore (per esempio il
 * file PKCS#12 scritto da pkcs10) con la sua password. L'intero usato dai metodi e' l'indice del
 * bit di key usage X.509, come in X509Certificate.getKeyUsage()[i]; un alias null o vuoto indica
 * qualsiasi alias.
 */
package evvalio;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class Vault
{
	private KeyStore keyStore = null;
	private char[] password = null;

	public Vault(KeyStore keyStore, String password)
	{
		this.keyStore = keyStore;
		this.password = password.toCharArray();
	}

	public X509Certificate getCertificate(int keyUsage) throws Exception
	{ return getCertificate(keyUsage, null); }

	public X509Certificate getCertificate(int keyUsage, String alias) throws Exception
	{
		String found = findAlias(keyUsage, alias);
		return found == null ? null : (X509Certificate) keyStore.getCertificate(found);
	}

	public PrivateKey getPrivateKey(int keyUsage) throws Exception
	{ return getPrivateKey(keyUsage, null); }

	public PrivateKey getPrivateKey(int keyUsage, String alias) throws Exception
	{
		String found = findAlias(keyUsage, alias);
		return found == null ? null : (PrivateKey) keyStore.getKey(found, password);
	}

	public String getAliasPrivateKey(int keyUsage) throws Exception
	{ return findAlias(keyUsage, null); }

	/**
	 * Primo alias con chiave privata il cui certificato ha il bit di key usage richiesto.
	 */
	private String findAlias(int keyUsage, String alias) throws Exception
	{
		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements())
		{
			String current = aliases.nextElement();
			if (alias != null && !alias.equals("") && !alias.equalsIgnoreCase(current)) continue;
			if (!keyStore.isKeyEntry(current)) continue;
			X509Certificate cert = (X509Certificate) keyStore.getCertificate(current);
			boolean usage[] = cert == null ? null : cert.getKeyUsage();
			if (usage != null && usage.length > keyUsage && usage[keyUsage]) return current;
		}
		utils.writeLog3("Nessun certificato con key usage " + keyUsage + " nel vault");
		return null;
	}
}
