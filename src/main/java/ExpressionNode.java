/**
 * Base type for expression nodes, which report themselves as not returnable.
 */
abstract class ExpressionNode extends SingleStatementNode
{
    public boolean returnable()
    {
        return false;
    }
}
