/*
 * Prints a fixed version string to standard output.
 */
package content;

public class GetVersionCode {
	
    public static void main(String[] args) {
        String version = "0.0.0";

        System.out.println(version);
    }
}
