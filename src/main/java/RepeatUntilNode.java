/**
 * A repeat until loop.
 */
class RepeatUntilNode extends LoopNode
{
    public ExpressionNode condition;
    
    /**
     * Leaves condition and body null, and toString needs both.
     */
    public RepeatUntilNode()
    {
    }
    
    public RepeatUntilNode(ExpressionNode condition,
                           StatementNode  body)
    {
        this.condition = condition;
        this.body      = body;
    }
    
    
    public void setCondition(ExpressionNode condition)
    {
        this.condition = condition;
    }
    
    
    public String toString()
    {
        // Prints "repeat", the body, then the until clause, adding no CRLF between the body text
        // and "until".
        return "repeat\r\n" + body.toString() + "until (" + condition.toString() + ")";
    }
}
