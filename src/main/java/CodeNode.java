/**
 * This is the base abstract class of all code nodes.  Code nodes are nodes that
 * are part of the abstract syntax tree and that represent the encoded syntax of a
 * specific Puck program.
 */
abstract class CodeNode
{

    /**
     * Every node must render itself back as source text.
     */
    public abstract String toString ();
    public abstract boolean returnable ();
    
}
