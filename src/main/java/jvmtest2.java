/**
 * Prints 0 through 4 stepping by one, then 5, 7 and 9 stepping by two until the counter passes
 * ten, then resets it and prints 0 through 9.
 */
public class jvmtest2 {
	private static int STDOUT;
	private static int i;
	public static void main(String[] args) {
		while(i < 10) {
			System.out.println(i);

            if (i < 5) {
                ++i;
            }
            else {
                i += 2;
            }
		}

		i = 0;
		do {
			System.out.println(i);
			i++;
		} while (i != 10);
	}
}
