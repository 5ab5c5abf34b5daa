/**
 * Prints "Acgg", built from the first character of the concatenated "AB" followed by "c" and the
 * result of g, then prints true ten times because 1 minus (1 & 0) is nonzero, then prints 34.
 */
public class jvmtest3 {

	public static String alpha;

	public static int tt;
	public static int ff;
	public static String beta;
	public static String c;
	public static String STDOUT;
	public static int i;

	public static void main(String[] args) {
		tt = 1;
		ff = 0;
		alpha = "A";
		beta = "B";

		c = alpha;
		c = c.concat(beta); 
		String s = c.substring(0, 1).concat("c".concat(g()));
		System.out.println(s);

		i = 0;

		do {
			if (1 - (tt & ff) != 0) {
				System.out.println(true);
			}
			else {
				System.out.println(false);
			}

			++i;
		} while (i < 10);

		if (1 != 0) {
			System.out.println(34);
		}
	}

	public static String g() { return "gg"; }
}
