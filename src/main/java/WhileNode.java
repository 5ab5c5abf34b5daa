/**
 * A while loop.
 */
class WhileNode extends LoopNode
{
    public ExpressionNode condition;
    
    /**
     * body is inherited from LoopNode and can be a single statement or a block.
     */
    public WhileNode(ExpressionNode condition,
                     StatementNode  body)
    {
        this.condition = condition;
        this.body      = body;
    }
    
    
    public String toString()
    {
        return "while (" + condition.toString() + ")\r\n" + body.toString();
    }
}
