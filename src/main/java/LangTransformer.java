import java.io.PrintWriter;

/**
 * Interface for transformers. Classes implementing
 * this interface are used to transform intermediate
 * language expressions into platform-specific expressions.
 */
interface LangTransformer
{
    /**
     * Writes the transformed program to output and returns a boolean outcome. getName identifies
     * the transformer.
     */
    public boolean transform(ProgramNode node, PrintWriter output);
    
    public String getName();
}
