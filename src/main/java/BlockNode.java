/**
 * Keeps an ordered list of statements in a growable array where only the first nStatements slots
 * are in use. Statements are appended with addStatement; shiftDeclarationsToEntry then reorders
 * them in place so structs, declarations and functions come before all other statements, and
 * toString prints the block between braces.
 */
class BlockNode extends StatementNode
{

    public StatementNode[] statements;
    public int nStatements;
    
    public BlockNode ()
    {
        this(10);
    }
    
    public BlockNode (int size)
    {
        nStatements = 0;
        statements = new StatementNode[size];
    }
    
    public void addStatement (StatementNode node)
    {
        if (nStatements == statements.length)
        {
            // Grows by ten slots at a time, so a block made with size 0 gets ten slots on its
            // first add.
            StatementNode[] temp = new StatementNode[nStatements + 10];
            System.arraycopy(statements, 0, temp, 0, nStatements);
            statements = temp;
        }
        statements[nStatements ++] = node;
    }
    
    /**
     * For example, [D, X, S, D2, F], with S a struct, D and D2 declarations and F a function,
     * becomes [D, S, X, D2, F], then [D, S, D2, X, F], then [D, S, D2, F, X].
     */
    public void shiftDeclarationsToEntry ()
    {
        int i, j, k;
        // The leading run of declarations stays where it is; i ends on the first slot free to
        // receive a moved statement.
        for (i = 0; i < nStatements && statements[i] instanceof DeclarationNode; i ++);
        if (i < nStatements)
        {
            //We have something that is not a declaration.  Go through remaining statements,
            //extract all struct, declaration and function statements, and shift them to the front.
            
            //Structs
            
            for (j = i; j < nStatements; j ++)
            {
                if (statements[j] instanceof StructNode)
                {
                    StructNode node = (StructNode) statements[j];
                    // Shifts the statements from i to j-1 down one slot so the moved node can land
                    // at i while the rest keep their relative order.
                    for (k = j; k > i; k --)
                        statements[k] = statements[k - 1];
                    // j need not step back, since slot j now holds a statement already checked,
                    // and i moves past the node just placed.
                    statements[i ++] = node;
                }
            }
            
            //Declarations
            
            for (j = i; j < nStatements; j ++)
            {
                if (statements[j] instanceof DeclarationNode)
                {
                    DeclarationNode node = (DeclarationNode) statements[j];
                    for (k = j; k > i; k --)
                        statements[k] = statements[k - 1];
                    statements[i ++] = node;
                }
            }
            
            //Functions
            
            for (j = i; j < nStatements; j ++)
            {
                if (statements[j] instanceof FunctionNode)
                {
                    FunctionNode node = (FunctionNode) statements[j];
                    for (k = j; k > i; k --)
                        statements[k] = statements[k - 1];
                    statements[i ++] = node;
                }
            }
        }
    }
    
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer("{\r\n");
        for (int i = 0; i < nStatements; i ++)
        {
            // Only a SingleStatementNode gets a trailing semicolon; every other statement is
            // printed as is on its own line.
            if (statements[i] instanceof SingleStatementNode)
                buffer.append(statements[i].toString() + ";\r\n");
            else
                buffer.append(statements[i].toString() + "\r\n");
        }
        buffer.append("}");
        return buffer.toString();
    }

    public boolean returnable ()
    {
        return true;
    }
    
}
