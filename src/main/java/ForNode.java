/**
 * A for loop.
 */
class ForNode extends LoopNode
{
    /**
     * The initialiser and incrementer are statements, while the condition is an expression.
     */
    public StatementNode initialiser;
    public ExpressionNode condition;
    public StatementNode incrementer;
    
    /**
     * Leaves initialiser, condition, incrementer and body null, and toString needs all four to be
     * set.
     */
    public ForNode()
    {
    }
    
    public ForNode(StatementNode  initialiser,
                   ExpressionNode condition,
                   StatementNode  incrementer,
                   StatementNode  body)
    {
        this.initialiser = initialiser;
        this.condition   = condition;
        this.incrementer = incrementer;
        this.body        = body;
    }
    
    
    public String toString()
    {
        // Prints the header on one line and the body after a CRLF.
        return "for (" + initialiser.toString() + "; " + condition.toString() + "; " + incrementer.toString() + ")\r\n" + body.toString();
    }
}
