/**
 * Simplifies the syntax tree in place. foldConstants walks statements depth first and passes every
 * expression slot it finds to foldExpression, storing back whatever node comes out, since a folded
 * expression may be a new literal or one of the old node's children. Constant parts are computed
 * by one PuckInterpreter created with the folder and reused for every evaluation.
 */
class ConstantFolder
{

    private PuckInterpreter interpreter;
    
    public ConstantFolder ()
    {
        // Built with an empty argument array; the only use made of it here is evaluate.
        interpreter = new PuckInterpreter(new String[0]);
    }
    
    public void foldConstants (UnitNode p)
    {
        // Only the unit's body is visited, and it is changed in place.
        foldConstants(p.body);
    }
    
    private void foldConstants (CodeNode node)
    {
        // The instanceof chain takes the first branch that matches, so subclasses must be tested
        // before their parents: ArrayAccessNode extends VariableNode through AccessNode and has to
        // come before the VariableNode branch, or its index expressions would never be folded.
        if (node instanceof BlockNode)
        {
            BlockNode n = (BlockNode) node;
            for (int i = 0; i < n.nStatements; i ++)
                foldConstants(n.statements[i]);
        }
        
        //Statements
        
        else if (node instanceof FunctionNode)
        {
            FunctionNode n = (FunctionNode) node;
            // Only the body is visited.
            foldConstants(n.body);
        }
        else if (node instanceof CallNode)
        {
            // Reached when a call stands as a statement; each argument slot is replaced by its
            // folded form.
            CallNode n = (CallNode) node;
            for (int i = 0; i < n.nPreParams; i ++)
                n.preParams[i] = foldExpression(n.preParams[i]);
            for (int i = 0; i < n.nPostParams; i ++)
                n.postParams[i] = foldExpression(n.postParams[i]);
        }
        else if (node instanceof ReturnNode)
        {
            ReturnNode n = (ReturnNode) node;
            n.expression = foldExpression(n.expression);
        }
        else if (node instanceof IfNode)
        {
            IfNode n = (IfNode) node;
            n.condition = foldExpression(n.condition);
            foldConstants(n.trueCase);
            // An if without an else has a null falseCase, which would otherwise reach the "Null
            // node?" message.
            if (n.falseCase != null)
                foldConstants(n.falseCase);
        }
        else if (node instanceof WhileNode)
        {
            WhileNode n = (WhileNode) node;
            n.condition = foldExpression(n.condition);
            foldConstants(n.body);
        }
        else if (node instanceof RepeatUntilNode)
        {
            RepeatUntilNode n = (RepeatUntilNode) node;
            n.condition = foldExpression(n.condition);
            foldConstants(n.body);
        }
        else if (node instanceof ForNode)
        {
            ForNode n = (ForNode) node;
            // initialiser and incrementer are statements and go through foldConstants, while the
            // condition is an expression and goes through foldExpression.
            foldConstants(n.initialiser);
            n.condition = foldExpression(n.condition);
            foldConstants(n.incrementer);
            foldConstants(n.body);
        }
        else if (node instanceof ForEachNode)
        {
            ForEachNode n = (ForEachNode) node;
            foldConstants(n.body);
        }
        
        //Assignments
        
        else if (node instanceof SimpleAssignNode)
        {
            SimpleAssignNode n = (SimpleAssignNode) node;
            // The target can be an access node whose indices are expressions, so it is folded too;
            // e.g. a[2 + 1] on the left becomes a[3].
            foldConstants(n.lhs);
            n.rhs = foldExpression(n.rhs);
        }
        
        //Declarations
        
        else if (node instanceof ScalarDeclarationNode)
        {
            ScalarDeclarationNode n = (ScalarDeclarationNode) node;
            // A declaration without an initial value holds null here and is skipped.
            if (n.initialValue != null)
                n.initialValue = foldExpression(n.initialValue);
        }
        else if (node instanceof ArrayDeclarationNode)
        {
            //Nothing to do here.
        }
        
        //Variables
        
        else if (node instanceof StringAccessNode)
        {
            StringAccessNode n = (StringAccessNode) node;
            n.index = foldExpression(n.index);
            // At most one of finishIndex and length is folded; when finishIndex is set, length is
            // not visited.
            if (n.finishIndex != null)
                n.finishIndex = foldExpression(n.finishIndex);
            else if (n.length != null)
                n.length = foldExpression(n.length);
        }
        else if (node instanceof ArrayAccessNode)
        {
            ArrayAccessNode n = (ArrayAccessNode) node;
            for (int i = 0; i < n.indices.length; i ++)
                n.indices[i] = foldExpression(n.indices[i]);
        }
        
        //Others
        
        else if (node instanceof VariableNode)
        {
            //Do nothing here.
        }
        else if (node instanceof LiteralNode)
        {
            //Do nothing here.
        }
        else if (node instanceof PostOpAssignNode)
        {
            //Do nothing here.
        }
        else if (node instanceof PreOpAssignNode)
        {
            //Do nothing here.
        }
        else if (node instanceof StructNode)
        {
            //Do nothing here.
        }
        else
            if (node != null)
                System.out.println("Don't know what to do with a " + node.getClass() + " (ConstantFolder)");
            else
                System.out.println("Null node?");
    }
    
    /**
    * Applies to all expressions, fold any constant operations (eg. 2 + 5 becomes 7),
    * and removes integer identity operations (eg. (1 * i) becomes i).
    */
    
    private ExpressionNode foldExpression (ExpressionNode expression)
    {
                
        // Operands are folded first, bottom up, so nested constants collapse in one call: ((2 + 3)
        // * 4) first becomes (5 * 4), whose two literals then evaluate to 20. Any expression kind
        // not tested below, such as a call or comparison used as a value, is returned as is
        // without visiting its parts.
        if (expression instanceof BinaryOperationNode)
        {
            BinaryOperationNode n = (BinaryOperationNode) expression;
            n.lhs = foldExpression(n.lhs);
            n.rhs = foldExpression(n.rhs);
            if (n.lhs instanceof LiteralNode && n.rhs instanceof LiteralNode)
            {
                try
                {
                    // Any operator with two literal operands is evaluated here, string and boolean
                    // ones included.
                    return interpreter.evaluate(n);
                }
                catch (ExecutionException e)
                {
                    // On failure the message is printed and the node is kept, with its already
                    // folded operands, instead of a literal.
                    System.err.println("Error: execution exception in constant folder.");
                    return n;
                }
            }
            else if (n.lhs instanceof VariableNode && n.rhs instanceof LiteralNode)
            {
                // Identity removal needs a VariableNode on one side and an Integer literal on the
                // other: (i + 0) and (i * 1) become i, but a literal holding a non-Integer value,
                // or a side that is not a variable as in ((i + j) + 0), leaves the node as it is.
                if ((n.op == BinaryOperationNode.INT_ADD &&
                      ((LiteralNode) n.rhs).value instanceof Integer &&
                      (((Integer) ((LiteralNode) n.rhs).value).intValue() == 0)))
                {
                    //No need to add 0.  Integers only.
                    
                    return n.lhs;
                }
                else if ((n.op == BinaryOperationNode.INT_MULTIPLY &&
                      ((LiteralNode) n.rhs).value instanceof Integer &&
                      (((Integer) ((LiteralNode) n.rhs).value).intValue() == 1)))
                {
                    //No need to multiply by 1.  Integers only.
                    
                    return n.lhs;
                }
            }
            else if (n.lhs instanceof LiteralNode && n.rhs instanceof VariableNode)
            {
                // The same two rules mirrored for a literal on the left, so (0 + i) and (1 * i)
                // both become i.
                if ((n.op == BinaryOperationNode.INT_ADD &&
                      ((LiteralNode) n.lhs).value instanceof Integer &&
                      (((Integer) ((LiteralNode) n.lhs).value).intValue() == 0)))
                {
                    //No need to add 0.  Integers only.
                    
                    return n.rhs;
                }
                else if ((n.op == BinaryOperationNode.INT_MULTIPLY &&
                      ((LiteralNode) n.lhs).value instanceof Integer &&
                      (((Integer) ((LiteralNode) n.lhs).value).intValue() == 1)))
                {
                    //No need to multiply by 1.  Integers only.
                    
                    return n.rhs;
                }
            }
            // Anything not reduced is returned as the same node, now holding its folded operands.
            return n;
        }
        else if (expression instanceof UnaryOperationNode)
        {
            UnaryOperationNode n = (UnaryOperationNode) expression;
            // A unary operation has only the rhs operand, so an operand such as (2 + 3) first
            // folds to 5 and the unary node is then evaluated on that literal.
            n.rhs = foldExpression(n.rhs);
            if (n.rhs instanceof LiteralNode)
            {
                try
                {
                    return interpreter.evaluate(n);
                }
                catch (ExecutionException e)
                {
                    System.err.println("Error: execution exception in constant folder.");
                    return n;
                }
            }
            return n;
        }
        else if (expression instanceof InlineConditionNode)
        {
            InlineConditionNode n = (InlineConditionNode) expression;
            // All three parts are folded before the condition is checked, so the case that is
            // chosen comes back already folded.
            n.condition = foldExpression(n.condition);
            n.trueCase = foldExpression(n.trueCase);
            n.falseCase = foldExpression(n.falseCase);
            // A literal condition must hold a Boolean, or the cast below throws
            // ClassCastException; e.g. a true condition with trueCase 1 + 1 yields the literal 2
            // and drops falseCase.
            if (n.condition instanceof LiteralNode)
            {
                //The condition is constant, so choose which case to return.
                
                if (((Boolean) ((LiteralNode) n.condition).value))
                    return n.trueCase;
                else
                    return n.falseCase;
            }
            return n;
        }
        else if (expression instanceof CastNode)
        {
            CastNode n = (CastNode) expression;
            n.expression = foldExpression(n.expression);
            // A cast of a literal, including one made literal by the inner fold, is evaluated now
            // to its converted value.
            if (n.expression instanceof LiteralNode)
            {
                try
                {
                    return interpreter.evaluate(n);
                }
                catch (ExecutionException e)
                {
                    System.err.println("Error: execution exception in constant folder.");
                    return n;
                }
            }
            return n;
        }
        else
            return expression;
    
    }
    
}
