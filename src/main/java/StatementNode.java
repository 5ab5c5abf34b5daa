/**
 * Base class of every statement, and so of every expression. It records the source line that the
 * parser read the statement from.
 */
abstract class StatementNode extends CodeNode
{
    /**
     * The line of the Puck source where this statement starts, or -1 if unknown.
     */
    public int line = -1;
    
    /**
     * Statements are not returnable unless they say otherwise.
     */
    public boolean returnable ()
    {
        // The default for every statement and expression; only a subclass that overrides this can
        // answer true, and UnitNode overrides it to stay false.
        return false;
    }
    
}
