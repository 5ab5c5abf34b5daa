/**
 * The <code>DeadCodeRemover</code> class removes dead code in any given
 *  code tree.
 *
 */
class DeadCodeRemover
{

    /**
     * Constructs a new <code>DeadCodeRemover</code>.
     */
    public DeadCodeRemover()
    {
    }

    /**
     * Removes all dead code from the given code tree.
     * @param node the unit node to be cleaned
     */
    public void removeDeadCode(UnitNode node)
    {
        // A BlockNode argument always comes back as itself, so this cast holds and the unit body
        // is never set to null.
        node.body=(BlockNode)removeDeadCode(node.body);
    }

    /**
     * Removes any dead code from the given code tree.
     * @param node the node to be cleaned
     * @return the cleaned node, or null if it should be removed
     */
    private StatementNode removeDeadCode(StatementNode node)
    {
        // Returns the node to keep in place of the given one. Null tells the caller to drop it.
        // Blocks compact their own array, and other parents overwrite their child field.
        if(node instanceof BlockNode)
        {
            BlockNode b=(BlockNode)node;

            for(int i=0;i<b.nStatements;i++)
            {
                StatementNode s=removeDeadCode(b.statements[i]); //Clean them.

                if(s!=null) //If they're not to be removed, just put the new node where the old one was.
                    b.statements[i]=s;
                else
                {
                    // Order is kept by shifting later statements one slot left. Example: with 4
                    // statements and index 1 removed, slots 2 and 3 move to 1 and 2, and the count
                    // becomes 3.
                    for(int l=i;l<b.nStatements-1;l++) //Keep all the code to the right of the current position.
                        b.statements[l]=b.statements[l+1];

                    b.nStatements--; //No longer need the last code space.
                    i--; //The statement shifted into this position still has to be cleaned.
                }
            }

            return b;
        }
        else if(node instanceof FunctionNode)
        {
            FunctionNode f=(FunctionNode)node;
            // The body becomes null if it is itself a removable statement.
            f.body=removeDeadCode(f.body);
            return f;
        }
        else if(node instanceof IfNode)
        {
            IfNode i=(IfNode)node;
            i.trueCase=removeDeadCode(i.trueCase);

            if(i.falseCase!=null)
                i.falseCase=removeDeadCode(i.falseCase);

            if(i.condition instanceof LiteralNode) //If there is a literal node there, just replace the entire entity with its contents!
            {
                // The literal's value is read as a Boolean. True keeps only the true branch, and
                // false keeps the false branch.
                if(((Boolean)((LiteralNode)i.condition).value).booleanValue())
                    return i.trueCase;

                return i.falseCase;
                //Will work even if falsecase is null.
            }

            return i;
        }
        else if(node instanceof WhileNode)
        {
            WhileNode i=(WhileNode)node;
            i.body=removeDeadCode(i.body);

            // A literal-true loop still runs, so it is kept with a warning. A literal-false loop
            // never runs its body and is dropped by returning null.
            if(i.condition instanceof LiteralNode) //Infinite or no loops.
            {
                if(((Boolean)((LiteralNode)i.condition).value).booleanValue())
                {
                    // A line of -1 means no source position was recorded.
                    System.err.println("Warning: Infinite loop detected (line "+(i.condition.line==-1?"number unavailable":""+i.condition.line)+").");
                    return i;
                }

                return null;
            }

            return i;
        }
        else if(node instanceof ForNode)
        {
            ForNode i=(ForNode)node;
            i.body=removeDeadCode(i.body);

            if(i.condition instanceof LiteralNode) //Infinite or no loops.
            {
                if(((Boolean)((LiteralNode)i.condition).value).booleanValue())
                {
                    System.err.println("Warning: Infinite loop detected (line "+(i.condition.line==-1?"number unavailable":""+i.condition.line)+").");
                    return i;
                }

                return null;
            }

            return i;
        }
        else if(node instanceof RepeatUntilNode)
        {
            // The body runs at least once whatever the condition, so the condition is not
            // inspected and the loop is always kept.
            RepeatUntilNode i=(RepeatUntilNode)node;
            i.body=removeDeadCode(i.body);
            return i;
        }
        else if(node instanceof ForEachNode)
        {
            ForEachNode i=(ForEachNode)node;
            i.body=removeDeadCode(i.body);
            return i;
        }
        else if(node instanceof DeclarationNode
                || node instanceof AssignmentNode //Obviously calls and returns are fine, and structs (should) be useful.
                || node instanceof ReturnNode
                || node instanceof CallNode
                || node instanceof StructNode)
            return node;
        else if(node!=null)
            System.out.println("Don't know what to do with a "+node.getClass()+" (DeadCodeRemover)");
        else
            System.out.println("Null node?");

        // Unknown and null nodes reach here, and a block containing them drops them.
        return null;
    }

}
