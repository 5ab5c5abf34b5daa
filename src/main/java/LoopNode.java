/**
 * Base class for loop statements.
 */
abstract class LoopNode extends StatementNode
{
    /**
     * Loop body shared by the loop subclasses, set through their constructors or setBody.
     */
    public StatementNode body;
    
    
    public void setBody(StatementNode body)
    {
        this.body = body;
    }
    
    
    public boolean returnable()
    {
        return true;
    }
}
