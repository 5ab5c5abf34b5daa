/**
 * This is a pedantic class designed to go through a parse tree and replace all
 * variables who's value is known with the known value.
 *
 * The intent is to go through the parse tree in the same way the interpreter /
 * code generator do, keeping track of variable values as it goes.
 */
class ConstantPropagator {
  /**
   * Tracks declarations and constant values seen so far in the walk. It is recreated on each
   * public call, so nothing carries over from one tree to the next.
   */
  private ExecutionManager decMan;


  public ConstantPropagator() {
  }

  public void propagateConstants(UnitNode parseTree) {
    decMan = new ExecutionManager();
    propagateConstants(parseTree.body);
  }

  /**
   * Rewrites the tree in place. A node cannot replace itself here, so each parent handles its own
   * children: a plain variable child goes through substitute and the result is written back into
   * the parent's field, and any other child is descended into. A null child reaches the final
   * branch and only prints a message.
   */
  private void propagateConstants(CodeNode node) {
    if (node instanceof BlockNode) {
      BlockNode blockNode = (BlockNode)node;

      for (int i = 0; i < blockNode.nStatements; i++) {
        propagateConstants(blockNode.statements[i]);
      }
    }
    else if (node instanceof FunctionNode) {
      FunctionNode functionNode = (FunctionNode)node;

      // Set before the body so declarations inside are recorded against this function, and cleared
      // once the body is done. The parameters are declared, with no known value, in a scope of
      // their own, so each hides a constant of its name until the function ends.
      decMan.setCurrentFunction(functionNode);
      decMan.enterScope();
      for (int i = 0; i < functionNode.nPreParams; i++)
        decMan.declare(functionNode.preParams[i].identifier, functionNode.preParams[i].type, false);
      for (int i = 0; i < functionNode.nPostParams; i++)
        decMan.declare(functionNode.postParams[i].identifier, functionNode.postParams[i].type, false);

      propagateConstants(functionNode.body);
      decMan.leaveScope();
      decMan.setCurrentFunction(null);
    }
    else if (node instanceof CallNode) {
      CallNode callNode = (CallNode)node;

      // Parameters are only descended into. A plain variable passed directly is left as it is.
      for (int i = 0; i < callNode.nPreParams; i++)
        propagateConstants(callNode.preParams[i]);
      for (int i = 0; i < callNode.nPostParams; i++)
        propagateConstants(callNode.postParams[i]);
    }
    else if (node instanceof ReturnNode) {
      ReturnNode returnNode = (ReturnNode)node;

      if (isSimpleVariableNode(returnNode.expression))
        returnNode.expression = substitute(returnNode.expression);
      else
        propagateConstants(returnNode.expression);
    }
    else if (node instanceof IfNode) {
      IfNode ifNode = (IfNode)node;

      if (isSimpleVariableNode(ifNode.condition))
        ifNode.condition = substitute(ifNode.condition);
      else
        propagateConstants(ifNode.condition);
      propagateConstants(ifNode.trueCase);
      if (ifNode.falseCase != null)
        propagateConstants(ifNode.falseCase);
    }
    else if (node instanceof WhileNode) {
      WhileNode whileNode = (WhileNode)node;

      if (isSimpleVariableNode(whileNode.condition))
        whileNode.condition = substitute(whileNode.condition);
      else
        propagateConstants(whileNode.condition);
      propagateConstants(whileNode.body);
    }
    else if (node instanceof RepeatUntilNode) {
      RepeatUntilNode repeatUntilNode = (RepeatUntilNode)node;

      if (isSimpleVariableNode(repeatUntilNode.condition))
        repeatUntilNode.condition = substitute(repeatUntilNode.condition);
      else
        propagateConstants(repeatUntilNode.condition);
      propagateConstants(repeatUntilNode.body);
    }
    else if (node instanceof ForNode) {
      ForNode forNode = (ForNode)node;

      propagateConstants(forNode.initialiser);
      if (isSimpleVariableNode(forNode.condition))
        forNode.condition = substitute(forNode.condition);
      else
        propagateConstants(forNode.condition);
      propagateConstants(forNode.incrementer);
      propagateConstants(forNode.body);
    }
    else if (node instanceof ForEachNode) {
      ForEachNode forEach = (ForEachNode)node;

      // Only the loop body is visited.
      propagateConstants(forEach.body);
    }
    else if (node instanceof SimpleAssignNode) {
      SimpleAssignNode simpleAssignNode = (SimpleAssignNode)node;

      // The target is never substituted. It is only descended into, so any index expressions
      // inside it can be rewritten.
      propagateConstants(simpleAssignNode.lhs);

      if (isSimpleVariableNode(simpleAssignNode.rhs))
        simpleAssignNode.rhs = substitute(simpleAssignNode.rhs);
      else
        propagateConstants(simpleAssignNode.rhs);
    }
    else if (node instanceof ScalarDeclarationNode) {
      ScalarDeclarationNode scalarDecNode = (ScalarDeclarationNode)node;

      // The variable is declared before its initialiser is examined, so the record exists by the
      // time setValue runs.
      decMan.declare(scalarDecNode.identifier, scalarDecNode.type, scalarDecNode.isConstant);

      if (scalarDecNode.initialValue != null) {
        if (isSimpleVariableNode(scalarDecNode.initialValue)) {
          scalarDecNode.initialValue = substitute(scalarDecNode.initialValue);
        }
        else {
          propagateConstants(scalarDecNode.initialValue);
        }

        // The value is stored after substitution, so a constant set from another constant records
        // the literal. Example: after "const a = 3" and "const b = a", b's initialValue is already
        // the literal 3, and later uses of b also receive 3.
        decMan.setValue(scalarDecNode.identifier, scalarDecNode.initialValue);
      }
    }
    else if (node instanceof ArrayDeclarationNode) {
      ;// Nothing to change
    }
    else if (node instanceof BinaryOperationNode) {
      BinaryOperationNode binaryOpNode = (BinaryOperationNode)node;
      
      if (isSimpleVariableNode(binaryOpNode.lhs))
        binaryOpNode.lhs = substitute(binaryOpNode.lhs);
      else
        propagateConstants(binaryOpNode.lhs);

      if (isSimpleVariableNode(binaryOpNode.rhs))
        binaryOpNode.rhs = substitute(binaryOpNode.rhs);
      else
        propagateConstants(binaryOpNode.rhs);
    }
    else if (node instanceof UnaryOperationNode) {
      UnaryOperationNode unaryOpNode = (UnaryOperationNode)node;

      if (isSimpleVariableNode(unaryOpNode.rhs))
        unaryOpNode.rhs = substitute(unaryOpNode.rhs);
      else
        propagateConstants(unaryOpNode.rhs);
    }
    else if (node instanceof InlineConditionNode) {
      InlineConditionNode inlineCondNode = (InlineConditionNode)node;

      if (isSimpleVariableNode(inlineCondNode.condition))
        inlineCondNode.condition = substitute(inlineCondNode.condition);
      else
        propagateConstants(inlineCondNode.condition);

      if (isSimpleVariableNode(inlineCondNode.trueCase))
        inlineCondNode.trueCase = substitute(inlineCondNode.trueCase);
      else
        propagateConstants(inlineCondNode.trueCase);

      if (isSimpleVariableNode(inlineCondNode.falseCase))
        inlineCondNode.falseCase = substitute(inlineCondNode.falseCase);
      else
        propagateConstants(inlineCondNode.falseCase);
    }
    else if (node instanceof StringAccessNode) {
      StringAccessNode stringAccessNode = (StringAccessNode)node;

      if (isSimpleVariableNode(stringAccessNode.index))
        stringAccessNode.index = substitute(stringAccessNode.index);
      else
        propagateConstants(stringAccessNode.index);
      // finishIndex takes precedence. length is visited only when finishIndex is null.
      if (stringAccessNode.finishIndex != null) {
        if (isSimpleVariableNode(stringAccessNode.finishIndex))
          stringAccessNode.finishIndex = substitute(stringAccessNode.finishIndex);
        else
          propagateConstants(stringAccessNode.finishIndex);
      }
      else
        if (stringAccessNode.length != null) {
          if (isSimpleVariableNode(stringAccessNode.length))
            stringAccessNode.length = substitute(stringAccessNode.length);
          else
            propagateConstants(stringAccessNode.length);
        }
    }
    else if (node instanceof ArrayAccessNode) {
      ArrayAccessNode arrayAccessNode = (ArrayAccessNode)node;

      for (int i = 0; i < arrayAccessNode.indices.length; i++) {
        // If the index is a simple variable (i.e. not an array access
        // or anything like that, then replace it with a literal.
        // Otherwise descend into it looking for other variables to optimise.
        if (isSimpleVariableNode(arrayAccessNode.indices[i]))
          arrayAccessNode.indices[i] = substitute(arrayAccessNode.indices[i]);
        else
          propagateConstants(arrayAccessNode.indices[i]);
      }
    }
    else if (node instanceof CastNode) {
      CastNode castNode = (CastNode)node;

      if (isSimpleVariableNode(castNode.expression))
        castNode.expression = substitute(castNode.expression);
      else
        propagateConstants(castNode.expression);
    }
    else if ((node instanceof LiteralNode) ||
      (node instanceof VariableNode) ||
      (node instanceof PostOpAssignNode) ||
      (node instanceof PreOpAssignNode) ||
      (node instanceof StructNode)) {
      // We ought to be able to ignore these
    }
    else {
      if (node != null)
        System.out.println("Don't know what to do with a " + node.getClass() + " (ConstantPropagator)");
      else
        System.out.println("Null node?");
    }
  }

  /**
   * True for a VariableNode that is not an AccessNode. Access nodes hold sub-expressions, so they
   * are descended into rather than replaced. A null node gives false.
   */
  private boolean isSimpleVariableNode(ExpressionNode node) {
    return((node instanceof VariableNode) && !(node instanceof AccessNode));
  }


  /**
   * Attempts to substitute a literal value for a variable node.
   * @param node - The expression node representing the variable / value
   * to be replaced by a literal node.
   */
  private ExpressionNode substitute(ExpressionNode node) {
    ExpressionNode toReturn;

    // Anything that is not a variable comes back unchanged, so callers can always assign the
    // result back into the parent.
    if (node instanceof VariableNode) {
      VariableNode varNode = (VariableNode)node;

      ExecutionRecord record = decMan.getExecutionRecord(varNode.identifier);

      // If the lookup returned a valid record and the variable is a constant,
      // we can substitute the value of the constant.
      // If the variable is constant, then we can assume the type is primitive -
      // so it must be a ExpressionNode.
      if ((record != null) && record.isConstant)
        toReturn = (ExpressionNode)record.value;
      else
        toReturn = node;
    }
    else
      toReturn = node;

    return(toReturn);
  }
}
