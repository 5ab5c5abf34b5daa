/**
 * A node representing a loop that goes through each
 * element in an array or vector.
 */
class ForEachNode extends LoopNode
{
    /**
     * The loop variable takes each element of the array expression in turn.
     */
    public VariableNode variable;
    public ExpressionNode array;
    
    public ForEachNode(VariableNode variable,
                       ExpressionNode  array,
                       StatementNode   body)
    {
        this.variable = variable;
        this.array    = array;
        this.body     = body;
    }
    
    
    public String toString()
    {
        // variable, array and body must all be set before printing.
        return "foreach (" + variable.toString() + " in " + array.toString() + ")\r\n" + body.toString();
    }
}
