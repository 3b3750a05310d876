/*
 * Controfirma: conserva il nome del provider che signerutil gli passa.
 */
package evvalio;

public class countersignerutil
{
	public static String providerName = "";

	public static void setProviderName(String provider)
	{ providerName = provider; }
}
