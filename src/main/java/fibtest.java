/**
 * Prints the result of Fibonacci.fibonacci called with 10 to standard output.
 */
class fibtest {
	public static void main(String[] args) {
		{

			System.out.println(Fibonacci.fibonacci(10)); 
		}
	}
}
