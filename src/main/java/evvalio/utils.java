/*
 * Scrittura dei messaggi di log tramite java.util.logging: writeLog1 e' il livello piu' grave,
 * writeLog4 il piu' dettagliato.
 */
package evvalio;

import java.util.logging.Level;
import java.util.logging.Logger;

public class utils
{
	private static final Logger logger = Logger.getLogger("evvalio");

	public static void writeLog1(String msg) { logger.log(Level.SEVERE, msg); }

	public static void writeLog2(String msg) { logger.log(Level.INFO, msg); }

	public static void writeLog3(String msg) { logger.log(Level.FINE, msg); }

	public static void writeLog4(String msg) { logger.log(Level.FINEST, msg); }
}
