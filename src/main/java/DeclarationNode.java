/**
 * The <code>DeclarationNode</code> abstract class represents all nodes that declare variables.
 */
abstract class DeclarationNode extends SingleStatementNode
{
    public String identifier;
    public Type type;

    /**
     * Both fields are stored exactly as given.
     */
    public DeclarationNode(String identifier, Type type)
    {
        super();
        this.identifier=identifier;
        this.type=type;
    }

}
