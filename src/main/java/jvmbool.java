/**
 * Prints "true" by selecting a string with a conditional on myTrue, which always returns true.
 */
public class jvmbool {
	public static boolean STDOUT;
	public static void main(String[] args) {
		String STDOUT2 = myTrue()? "true": "false";
		System.out.println(STDOUT2);
	}
	
	public static boolean myTrue() {
		return true;
	}

}
