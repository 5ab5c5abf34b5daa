/**
 * Prints the Fibonacci numbers for indices 0 to 19, one per line, computing each one iteratively.
 */
public class Fibonacci
{
    public static int STDOUT;
    public static int i;
    
    public static void main(String[] args)
    {
        i = 0;
        
        while (i < 20)
        {
            String n = String.valueOf(fibonacci(i));
            
            System.out.println(n);
            
            i++;
        }
    }
    
    
    /**
     * @return specified Fibonacci number.
     */
    public static int fibonacci(int n)
    {
        if (n < 2)
            return 1;
        
        int a = 1;
        int b = 1;
        int temp;
        
        // For n = 4, (a, b) goes (1, 1), (1, 2), (2, 3), (3, 5), and the method returns 5.
        for (int k = 1; k < n; k++)
        {
            temp = b;
            b    = a + b;
            a    = temp;
        }
        
        return b;
    }
}
