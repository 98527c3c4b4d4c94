/*
 * Fills a nine-entry argument array with sample receipt text, a device logical name and a
 * configuration file, then runs a single receipt print with it.
 */
package CyvoRo;

public class JavaApplication2 {
         public static void main(String[] args) {
            String[] arguments = new String[9];    
            arguments[0] = "PARQUEADERO EJEMPLO";
            arguments[1] = "22:04:49";
            arguments[2] = "2021-04-12";
            arguments[3] = "119288100449";
            arguments[4] = "StarUDA_1";
            arguments[5] = "20";
            arguments[6] = "ABCD1234";
            arguments[7] = "jposUDA.xml";
            arguments[8] = "Dispensador Automatico";
         new CyvoRo_2().runTest(arguments);
    }   
}
