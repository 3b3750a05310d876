/*
 * Controfirma: conserva il vault che signerutil gli passa.
 */
package evvalio;

public class countersigner
{
	static Vault _vault = null;

	public static void setVault(Vault vault)
	{ _vault = vault; }
}
