/**
 * Walks the tree to resolve array-versus-string indexing and to insert explicit casts where int
 * and float types meet. It rebuilds scopes in the shared DeclarationManager as it goes.
 */
class Disambiguator
{
    private DeclarationManager decMan;
    private TypeChecker typeChecker;

    /**
     * Constructs a new disambiguator on the given program tree.
     * @param decMan the trees declared variables
     */
    public Disambiguator(DeclarationManager decMan)
    {
        this.decMan=decMan;
        // Starts at depth 0 with no variable declarations. Functions, structs and modules remain.
        this.decMan.resetDepth();

        typeChecker=new TypeChecker(decMan);
    }

    /**
     * Cleans up the given node and all its children, removing all possible
     *   ambiguity, and making all implicit features handled.
     * @param node the code to be cleaned
     * @see CodeNode
     * @throws TypeException (extends Exception) thrown when a type can't be found, or when another type error occurs.
     */
    public void cleanUp(CodeNode node) throws TypeException { cleanUp(node,null); }

    /**
     * Cleans up the given node and all its children, giving them a parent.
     *   They are then run through the disambiguator, and added to the
     *   parent if necessary.<p>
     *
     * Not all nodes will be passed up or down; for example, scalar declaration
     *   nodes won't pass their parent into their children, as they have
     *   no intention of changing their parent.
     * @param node the node to be cleaned
     * @param parent the parent of the node, or null if none exists
     */
    private void cleanUp(CodeNode node, CodeNode parent) throws TypeException
    {
        if(node instanceof UnitNode)
            cleanUp(((UnitNode)node).body,node);
        else if(node instanceof BlockNode)
        {
            // Entering and leaving a scope around the statements keeps the block's declarations
            // from being visible after it.
            decMan.enterScope();

            BlockNode block=(BlockNode)node;

            for(int i=0;i<block.nStatements;i++)
                cleanUp(block.statements[i],block);

            decMan.leaveScope();
        }
        else if(node instanceof FunctionNode)
        {
            FunctionNode function=(FunctionNode)node;

            // Parameters are declared one level deeper, at the depth the body block will enter.
            // The body block's leaveScope then removes them.
            decMan.enterScopeAhead();

            for(int i=0;i<function.nPreParams;i++)
            {
                if(function.preParams[i] instanceof ScalarDeclarationNode)
                    decMan.declare(function.preParams[i].identifier,function.preParams[i].type,false);
                else if(function.preParams[i] instanceof ArrayDeclarationNode)
                    decMan.declareArray(function.preParams[i].identifier,function.preParams[i].type,((ArrayDeclarationNode)function.preParams[i]).dimensions);
            }

            for(int i=0;i<function.nPostParams;i++)
            {
                if(function.postParams[i] instanceof ScalarDeclarationNode)
                    decMan.declare(function.postParams[i].identifier,function.postParams[i].type,false);
                else if(function.postParams[i] instanceof ArrayDeclarationNode)
                    decMan.declareArray(function.postParams[i].identifier,function.postParams[i].type,((ArrayDeclarationNode)function.postParams[i]).dimensions);
            }

            decMan.leaveScopeAhead();

            // ReturnNode handling reads the function set here to find the return type.
            decMan.setCurrentFunction(function); //Set the scope to the function

            cleanUp(function.body,function);

            decMan.setCurrentFunction(null); //Back out
        }
        else if(node instanceof ForNode)
        {
            ForNode f=(ForNode)node;
            cleanUp(f.initialiser,f);
            cleanUp(f.condition,f);

            // The condition is cleaned first, so its type reflects any rewrites of its children
            // before the check.
            if(!typeChecker.hasType(f.condition,TypeChecker.boolType,false,false)) //Cast it explicitly to bool
                f.condition=new CastNode(0,f.condition);

            cleanUp(f.incrementer,f);
            cleanUp(f.body,f);
        }
        else if(node instanceof ForEachNode)
        {
            ForEachNode f=(ForEachNode)node;
            cleanUp(f.variable,f);
            cleanUp(f.array,f);
            cleanUp(f.body,f);
        }
        else if(node instanceof WhileNode)
        {
            WhileNode w=(WhileNode)node;
            cleanUp(w.condition,w);

            if(!typeChecker.hasType(w.condition,TypeChecker.boolType,false,false)) //Cast it explicitly to bool
                w.condition=new CastNode(0,w.condition);

            cleanUp(w.body,w);
        }
        else if(node instanceof RepeatUntilNode)
        {
            RepeatUntilNode r=(RepeatUntilNode)node;
            cleanUp(r.condition,r);

            if(!typeChecker.hasType(r.condition,TypeChecker.boolType,false,false)) //Cast it explicitly to bool
                r.condition=new CastNode(0,r.condition);

            cleanUp(r.body,r);
        }
        else if(node instanceof IfNode)
        {
            IfNode i=(IfNode)node;
            cleanUp(i.condition,i);

            if(!typeChecker.hasType(i.condition,TypeChecker.boolType,false,false)) //Cast it explicitly to bool
                i.condition=new CastNode(0,i.condition);

            cleanUp(i.trueCase,i);

            if(i.falseCase!=null)
                cleanUp(i.falseCase,i);
        }
        else if(node instanceof ScalarDeclarationNode)
        {
            ScalarDeclarationNode snn=(ScalarDeclarationNode)node;
            decMan.declare(snn.identifier,snn.type,snn.isConstant);

            if(snn.initialValue!=null)
                cleanUp(snn.initialValue,snn);
        }
        else if(node instanceof ArrayDeclarationNode)
        {
            ArrayDeclarationNode adn=(ArrayDeclarationNode)node;

            // Only the last dimension may have length zero. Example: lengths {0,5} throw, while
            // {5,0} pass. Null lengths skip the check.
            if(adn.dimensionLengths!=null)
                for(int i=0;i<adn.dimensionLengths.length-1;i++) //For each dimension
                    if(adn.dimensionLengths[i]==0)
                        throw new TypeException("Only the last dimension of array \""+adn.identifier+"\" may have length zero.");

            // This is only a warning, and the declaration still goes ahead.
            if(adn.dimensions>4)
                System.out.println("Warning: Lots of dimensions will probably cause you to run out of memory.");

            decMan.declareArray(adn.identifier,adn.type,adn.dimensions);
        }
        else if(node instanceof ArrayAccessNode)
        {
            ArrayAccessNode aan=(ArrayAccessNode)node;
            boolean isArray=decMan.getDeclaration(aan.variable.identifier).isArray;

            if(!isArray) //Not an array, so this is an index into a string.
            {
                // A string access takes only the first index.
                StringAccessNode san=new StringAccessNode(aan.variable,aan.indices[0]); //Use its child

                // The new node must go into whichever parent field holds this exact node, so each
                // parent type is matched by reference.
                if(parent instanceof SimpleAssignNode)
                {
                    SimpleAssignNode x=(SimpleAssignNode)parent;

                    if(x.lhs==aan)
                        x.lhs=san;
                    else if(x.rhs==aan)
                        x.rhs=san;
                }
                else if(parent instanceof BinaryOperationNode)
                {
                    BinaryOperationNode b=(BinaryOperationNode)parent;

                    if(b.lhs==aan)
                        b.lhs=san;
                    else if(b.rhs==aan)
                        b.rhs=san;
                }
                else if(parent instanceof UnaryOperationNode)
                    ((UnaryOperationNode)parent).rhs=san;
                else if(parent instanceof InlineConditionNode)
                {
                    InlineConditionNode j=(InlineConditionNode)parent;

                    if(j.condition==aan)
                        j.condition=san;
                    else if(j.trueCase==aan)
                        j.trueCase=san;
                    else if(j.falseCase==aan)
                        j.falseCase=san;
                }
                else if(parent instanceof CallNode)
                {
                    CallNode c=(CallNode)parent;

                    for(int i=0;i<c.nPreParams;i++)
                    {
                        if(c.preParams[i]==aan)
                            c.preParams[i]=san;
                    }

                    for(int i=0;i<c.nPostParams;i++)
                    {
                        if(c.postParams[i]==aan)
                            c.postParams[i]=san;
                    }
                }
                else if(parent instanceof WhileNode)
                    ((WhileNode)parent).condition=san;
                else if(parent instanceof ForNode)
                    ((ForNode)parent).condition=san;
                else if(parent instanceof RepeatUntilNode)
                    ((RepeatUntilNode)parent).condition=san;
                else if(parent instanceof IfNode)
                    ((IfNode)parent).condition=san;
                else if(parent instanceof CastNode)
                    ((CastNode)parent).expression=san;
                else if(parent instanceof ScalarDeclarationNode)
                    ((ScalarDeclarationNode)parent).initialValue=san;
                else if(parent instanceof ReturnNode)
                    ((ReturnNode)parent).expression=san;
                else
                    System.out.println("!!! AAN child of "+parent+" !!! Disambiguator line 188");
            }
        }
        else if(node instanceof SimpleAssignNode)
        {
            SimpleAssignNode s=(SimpleAssignNode)node;
            // Both sides are cleaned before the type checks, so an index rewritten to a string
            // access is typed as one.
            cleanUp(s.lhs,s);
            cleanUp(s.rhs,s);

            if(typeChecker.hasType(s.lhs,TypeChecker.intType,false,false) && typeChecker.hasType(s.rhs,TypeChecker.floatType,false,false)) //The target can only hold ints.
                s.rhs=new CastNode(1,s.rhs);
            else if(typeChecker.hasType(s.lhs,TypeChecker.floatType,false,false) && typeChecker.hasType(s.rhs,TypeChecker.intType,false,false)) //We're casting to a float since we'd lose it otherwise
                s.rhs=new CastNode(3,s.rhs);
        }
        else if(node instanceof AssignmentNode)
            cleanUp(((AssignmentNode)node).lhs,node);
        else if(node instanceof CallNode)
        {
            CallNode c=(CallNode)node;

            FunctionNode fn=decMan.getFunctionDeclaration(c.name); //Calls whose parameter counts don't match are left unchanged.

            // An unknown name is a type error. An int argument meeting a scalar parameter of type
            // code 3 gets a cast with code 3. A float argument meeting code 1 gets a cast with
            // code 1.
            if(fn!=null)
            {
                if(fn.nPreParams==c.nPreParams && fn.nPostParams==c.nPostParams)
                {
                    for(int i=0;i<c.nPreParams;i++)
                    {
                        cleanUp(c.preParams[i],c);

                        if(fn.preParams[i] instanceof ScalarDeclarationNode && typeChecker.hasType(c.preParams[i],TypeChecker.intType,false,false) && fn.preParams[i].type.type==3)
                            c.preParams[i]=new CastNode(3,c.preParams[i]);
                        else if(fn.preParams[i] instanceof ScalarDeclarationNode && typeChecker.hasType(c.preParams[i],TypeChecker.floatType,false,false) && fn.preParams[i].type.type==1)
                            c.preParams[i]=new CastNode(1,c.preParams[i]);
                    }

                    for(int i=0;i<c.nPostParams;i++)
                    {
                        cleanUp(c.postParams[i],c);

                        if(fn.postParams[i] instanceof ScalarDeclarationNode && typeChecker.hasType(c.postParams[i],TypeChecker.intType,false,false) && fn.postParams[i].type.type==3)
                            c.postParams[i]=new CastNode(3,c.postParams[i]);
                        else if(fn.postParams[i] instanceof ScalarDeclarationNode && typeChecker.hasType(c.postParams[i],TypeChecker.floatType,false,false) && fn.postParams[i].type.type==1)
                            c.postParams[i]=new CastNode(1,c.postParams[i]);
                    }
                }
            }
            else
                throw new TypeException("Function \""+c.name+"\" does not exist.");
        }
        else if(node instanceof ReturnNode)
        {
            FunctionNode fn=decMan.getCurrentFunction();
            ReturnNode rn=(ReturnNode)node;

            // The cast chosen below uses the enclosing function's return type code, in the same
            // way as call parameters.
            cleanUp(rn.expression,rn);

            if(fn==null || fn.returnType==null) //Not allowed here: the type checker reports it.
                return;

            if(typeChecker.hasType(rn.expression,TypeChecker.floatType,false,false) && fn.returnType.type==1)
                rn.expression=new CastNode(1,rn.expression);
            else if(typeChecker.hasType(rn.expression,TypeChecker.intType,false,false) && fn.returnType.type==3)
                rn.expression=new CastNode(3,rn.expression);
        }
        else if(node instanceof BinaryOperationNode)
        {
            BinaryOperationNode b=(BinaryOperationNode)node;

            cleanUp(b.lhs,b);
            cleanUp(b.rhs,b);

            // Operators are rewritten before isIntOperation runs, so that check sees the final
            // code. Example: INT_ADD with two string operands becomes STRING_CONCAT.
            if(b.op==BinaryOperationNode.INT_ADD && typeChecker.hasType(b.lhs,TypeChecker.stringType,false,false) && typeChecker.hasType(b.rhs,TypeChecker.stringType,false,false)) //String concatenation.
                b.op=BinaryOperationNode.STRING_CONCAT;
            else if(b.op==BinaryOperationNode.INT_MULTIPLY && typeChecker.hasType(b.lhs,TypeChecker.stringType,false,false) && typeChecker.hasType(b.rhs,TypeChecker.intType,false,false)) //String concatenation by integer.
                b.op=BinaryOperationNode.STRING_DUPLICATE;

            if(b.isIntOperation())
            {
                if(typeChecker.hasType(b.lhs,TypeChecker.intType,false,false) && typeChecker.hasType(b.rhs,TypeChecker.floatType,false,false)) //Promote the int side to float.
                    b.lhs=new CastNode(3,b.lhs);
                else if(typeChecker.hasType(b.lhs,TypeChecker.floatType,false,false) && typeChecker.hasType(b.rhs,TypeChecker.intType,false,false)) //Pragmatically speaking, we need floats as higher numbers.
                    b.rhs=new CastNode(3,b.rhs);
            }
        }
        else if(node instanceof UnaryOperationNode)
            cleanUp(((UnaryOperationNode)node).rhs,node);
        else if(node instanceof InlineConditionNode)
        {
            InlineConditionNode i=(InlineConditionNode)node;
            cleanUp(i.condition,i);
            cleanUp(i.trueCase,i);
            // A null falseCase matches no branch and is skipped.
            cleanUp(i.falseCase,i); //There's allowed to be none.
        }
        else if(node instanceof CastNode)
        {
            CastNode c=(CastNode)node;

            cleanUp(c.expression,c);

            // This only warns, and the cast stays in the tree.
            if(typeChecker.hasType(c.expression,new Type(c.type,null),false,false))
                System.err.println("Unnecessary cast in "+node.toString()+".");
        }

    }

}
