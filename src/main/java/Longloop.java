/**
 * Runs two million iterations, storing a chain of remainders of i into a static field.
 */
public class Longloop
{
    public static int i;
    public static int j;

    public static void main(String[] args)
    {
		i = 0;
		
		while (i < 2000000)
		{
			j = (i % 3) % 7 % 5 % 2;
			
			i++;
		}
    }
}
