/**
 * A return statement.
 */
class ReturnNode extends SingleStatementNode
{
    /**
     * The returned expression; toString calls its toString, so it must be non-null when the node
     * is printed.
     */
    public ExpressionNode expression;
    
    
    public ReturnNode(ExpressionNode expression)
    {
        this.expression = expression;
    }
    
    
    public String toString()
    {
        return "return " + expression.toString();
    }
    
    
    public boolean returnable()
    {
        return true;
    }
}
