/**
 * Generates Dan!71 CPU Simulator code from an SAD parse tree.
 */
class Dan71Generator extends CodeGenerator {
  /**
   * Scope-aware table mapping each declared variable to its fixed memory address.
   */
  private ExecutionManager exeMan;

  /**
   * One slot for each address from 0 to 7. A slot holds the identifier that owns it, or null when
   * it is free. Instructions take addresses from 0 upward.
   */
  private String[] memoryContents = new String[8];
  /**
   * Lowest address ever handed out; 8 means none yet. It never rises on deallocation, so it
   * records how far data has reached down.
   */
  private int lowestDataAddress = 8;

  public Dan71Generator(String inputFileName, String outputFileName) throws PlatformException {
    super(inputFileName, outputFileName, ".dpp");
  }

  /**
   * Placeholder whose only job is to carry a label. cleanUp removes it and moves the label onto
   * the following instruction.
   */
  private void addNOP(String label) {
    Instruction instruction = new Instruction();
    instruction.op = "NOP";
    instruction.label = label;
    addInstruction(instruction);
  }

  /**
   * Pseudo-instruction holding an 8-digit value. cleanUp splits it into op and operand and moves
   * it after the code.
   */
  private void addDATA(String label, String value) {
    Instruction instruction = new Instruction();
    instruction.op = "DATA";
    instruction.params[0] = value;
    instruction.label = label;
    addInstruction(instruction);
  }

  /**
   * Takes the highest free address, so data grows down from 7 while code grows up from 0. Example:
   * with 7 and 6 taken, the next call returns 5 and lowestDataAddress becomes 5.
   */
  private int allocateMemoryLocation(String identifier) throws PlatformException {
    for (int i = memoryContents.length - 1; i >= 0; i--) {
      if (memoryContents[i] == null) {
        memoryContents[i] = identifier;
        if (i < lowestDataAddress)
          lowestDataAddress = i;
        return i;
      }
    }
    throw new PlatformException("Run out of memory. Only 8 bytes are available on this platform (ints and bools occupy 1 byte).");
  }

  private void deallocateMemoryLocation(int loc) {
    memoryContents[loc] = null;
  }

  protected void generateProgramCode(ProgramNode parseTree) throws PlatformException {
    exeMan = new ExecutionManager();

    // Convert the parser tree to a main program.
    generateCode(parseTree, null);

    // cleanUp runs before the length check, so NOP placeholders are not counted toward the 8.
    cleanUp();

    // Only 8 bytes are available for instructions and data.
    if (nInstructions > 8)
      throw new PlatformException("Program too long for Dan! 71 CPU Simulator. Only 8 bytes of memory are available.");

    output.println("Dan! 71 : CPU : MS Contents");
    output.println("1");

    // After cleanUp, operands that were addresses or labels are 4 binary digits, so op plus
    // operand prints as one 8-digit word.
    for (int i = 0; i < nInstructions; i++) {
      output.println(instructions[i].op + instructions[i].params[0]);
    }
    // Pads the listing to exactly 8 memory lines.
    for (int i = 0; i < (8 - nInstructions); i++) {
      output.println("00000000");
    }
    output.close();

    // Code ends at address nInstructions-1 and data starts at lowestDataAddress, so a positive
    // difference means they share addresses. Example: 6 instructions with data reaching down to 5
    // gives 1. The file has already been written when this is thrown.
    if ((nInstructions - lowestDataAddress) > 0)
      throw new PlatformException("Maximum memory allocation for this program exceeds 8 bytes. However, there is a small chance the program will still work.");
  }

  /**
   * A non-null label must end up on the first instruction this node emits. It is passed to
   * whichever child emits first, and null is passed to the rest.
   */
  private void generateCode(CodeNode node, String label) throws PlatformException {
    if (node instanceof ProgramNode) {
      ProgramNode programNode = (ProgramNode)node;

      generateCode(programNode.body, label);

      // This is appended after the whole body, so every NOP emitted inside the body has a
      // following instruction in cleanUp.
      Instruction instruction = new Instruction();
      instruction.op = "1111";
      instruction.params[0] = "0000";
      addInstruction(instruction);
    }
    else if (node instanceof BlockNode) {
      exeMan.enterScope();

      BlockNode blockNode = (BlockNode)node;

      // Firstly, process the declarations in the block to determine where
      // they go in memory.
      int i = 0;
      // Only the run of scalar declarations at the start of the block gets memory. A declaration
      // after the first other statement reaches the DeclarationNode branch and is rejected.
      for (; (i < blockNode.nStatements) && (blockNode.statements[i] instanceof ScalarDeclarationNode); i++) {
        ScalarDeclarationNode scalarNode = (ScalarDeclarationNode)blockNode.statements[i];

        if (scalarNode.type.type == 2)
          throw new PlatformException("Strings are not supported.");
        if (scalarNode.type.type == 3)
          throw new PlatformException("Floating point is not supported.");

        exeMan.declare(scalarNode.identifier, scalarNode.type, scalarNode.isConstant);
        exeMan.setStaticLocation(scalarNode.identifier, allocateMemoryLocation(scalarNode.identifier));
        
        if (scalarNode.initialValue != null)
          throw new PlatformException("Initialisers not supported because of the large number of instructions they create.");
      }

      for (int j = i; j < blockNode.nStatements; j++) {
        // Declarations emit no code, so the incoming label goes to the first real statement.
        generateCode(blockNode.statements[j], (j == i ? label : null));
      }

      // Addresses are freed on leaving the scope so sibling blocks can reuse them.
      // lowestDataAddress still keeps the peak.
      for (int j = 0; j < i; j++) {
        ScalarDeclarationNode scalarNode = (ScalarDeclarationNode)blockNode.statements[j];
        
        deallocateMemoryLocation(exeMan.getStaticLocation(scalarNode.identifier));
      }

      exeMan.leaveScope();
    }
    else if (node instanceof IfNode) {
      IfNode ifNode = (IfNode)node;

      generateCode(ifNode.condition, label);

      Instruction instruction = new Instruction();
      instruction.op = "1010";
      // getNextLabel is called twice, so the else and after labels get different numbers.
      String skipLabel = "ELSE"  + getNextLabel();
      String afterLabel = "AFTER" + getNextLabel();
      // If there is a false case then we will need to distinguish between
      // jumping to the skip case and jumping to the else case.
      if (ifNode.falseCase != null)
        instruction.params[0] = skipLabel;
      else
        instruction.params[0] = afterLabel;
      addInstruction(instruction);

      generateCode(ifNode.trueCase, null);

      if (ifNode.falseCase != null) {
        Instruction jump = new Instruction();
        jump.op = "1001";
        jump.params[0] = afterLabel;
        addInstruction(jump);

        // The false case starts at skipLabel, which is the target of the 1010 instruction above.
        generateCode(ifNode.falseCase, skipLabel);
      }

      // Same in both cases, but be better to have it here so we always have
      // an "after" label which we can jump to.
      addNOP(afterLabel);
    }
    else if (node instanceof WhileNode) {
      WhileNode whileNode = (WhileNode)node;

      // The jump back needs a label on the condition, so make one if none was given.
      String loopLabel = (label != null ? label : "LOOP"  + getNextLabel());

      // The loop label lands on the condition's first instruction, so the 1001 at the end goes
      // back to re-evaluate the condition.
      generateCode(whileNode.condition, loopLabel);

      String afterLabel = "AFTER" + getNextLabel();

      Instruction instruction = new Instruction();
      instruction.op = "1010";
      instruction.params[0] = afterLabel;
      addInstruction(instruction);
      
      generateCode(whileNode.body, null);

      Instruction instruction2 = new Instruction();
      instruction2.op = "1001";
      instruction2.params[0] = loopLabel;
      addInstruction(instruction2);

      addNOP(afterLabel);
    }
    else if (node instanceof RepeatUntilNode) {
      RepeatUntilNode repeatUntilNode = (RepeatUntilNode)node;

      String loopLabel = (label != null ? label : "LOOP"  + getNextLabel());

      // The loop label lands on the body's first instruction, which the 1010 after the condition
      // targets, so the loop goes back while the condition is false.
      generateCode(repeatUntilNode.body, loopLabel);

      generateCode(repeatUntilNode.condition, null);

      Instruction instruction = new Instruction();
      instruction.op = "1010";
      instruction.params[0] = loopLabel;
      addInstruction(instruction);
    }
    else if (node instanceof SimpleAssignNode) {
      SimpleAssignNode assignNode = (SimpleAssignNode)node;

      // Strings are not supported on the Dan!71 Simulator.
      if (assignNode.lhs instanceof StringAccessNode)
        throw new PlatformException("Strings are not supported.");
      // Arrays are not supported on the Dan!71 Simulator.
      if (assignNode.lhs instanceof ArrayAccessNode)
        throw new PlatformException("Arrays are not supported.");
      // Structs are not supported on the Dan!71 Simulator.
      if (assignNode.lhs instanceof MemberAccessNode)
        throw new PlatformException("Structs are not supported.");

      // Warn about STDOUT use.
      if (assignNode.lhs.identifier.equals("STDOUT"))
        System.out.println("Warning: STDOUT and STDIN pseudo keywords have no meaning in Dan! 71. They are specific to the interpreter.");

      // The right side is emitted first, so it takes the label. Its result is then written to the
      // variable's address.
      generateCode(assignNode.rhs, label);

      Instruction instruction = new Instruction();
      instruction.op = "0010"; // SWRITE
      int location = exeMan.getStaticLocation(assignNode.lhs.identifier);
      instruction.params[0] = toBinary(location, 4);
      addInstruction(instruction);
    }
    else if (node instanceof BinaryOperationNode) {
      BinaryOperationNode binaryOperationNode = (BinaryOperationNode)node;

      // Strings are not supported on the Dan!71 Simulator.
      if (binaryOperationNode.op == BinaryOperationNode.STRING_CONCAT ||
          binaryOperationNode.op == BinaryOperationNode.STRING_DUPLICATE)
        throw new PlatformException("Strings are not supported.");

      if (binaryOperationNode.op == BinaryOperationNode.INT_ADD) {
        // The left side is evaluated and parked at a temporary address. After the right side is
        // evaluated, the instruction below uses that address as its operand.
        generateCode(binaryOperationNode.lhs, label);

        Instruction instruction = new Instruction();
        instruction.op = "0010"; // SWRITE
        // Every binary operation holds one temporary address until its instruction is emitted.
        // Nested operations therefore need one more address per level, taken from the same 8 used
        // by variables and code.
        int location = allocateMemoryLocation("_BOPLHS");
        instruction.params[0] = toBinary(location, 4);
        addInstruction(instruction);

        generateCode(binaryOperationNode.rhs, null);

        Instruction instruction2 = new Instruction();
        instruction2.op = "0001";
        instruction2.params[0] = instruction.params[0];
        addInstruction(instruction2);

        deallocateMemoryLocation(location);
      }
      else if (binaryOperationNode.op == BinaryOperationNode.INT_SUBTRACT) {
        // Mirrors the pattern above with the operands swapped: the right side is parked, so the
        // left side is the value loaded last before the instruction.
        generateCode(binaryOperationNode.rhs, label);

        Instruction instruction = new Instruction();
        instruction.op = "0010"; // SWRITE
        int location = allocateMemoryLocation("_BOPRHS");
        instruction.params[0] = toBinary(location, 4);
        addInstruction(instruction);

        generateCode(binaryOperationNode.lhs, null);

        Instruction instruction2 = new Instruction();
        instruction2.op = "0011";
        instruction2.params[0] = instruction.params[0];
        addInstruction(instruction2);

        deallocateMemoryLocation(location);
      }
      else if (binaryOperationNode.op == BinaryOperationNode.INT_MULTIPLY) {
        generateCode(binaryOperationNode.lhs, label);

        Instruction instruction = new Instruction();
        instruction.op = "0010"; // SWRITE
        int location = allocateMemoryLocation("_BOPLHS");
        instruction.params[0] = toBinary(location, 4);
        addInstruction(instruction);

        generateCode(binaryOperationNode.rhs, null);

        Instruction instruction2 = new Instruction();
        instruction2.op = "0100";
        instruction2.params[0] = instruction.params[0];
        addInstruction(instruction2);

        deallocateMemoryLocation(location);
      }
      else if (binaryOperationNode.op == BinaryOperationNode.INT_DIVIDE) {
        generateCode(binaryOperationNode.rhs, label);

        Instruction instruction = new Instruction();
        instruction.op = "0010"; // SWRITE
        int location = allocateMemoryLocation("_BOPRHS");
        instruction.params[0] = toBinary(location, 4);
        addInstruction(instruction);

        generateCode(binaryOperationNode.lhs, null);

        Instruction instruction2 = new Instruction();
        instruction2.op = "0101";
        instruction2.params[0] = instruction.params[0];
        addInstruction(instruction2);

        deallocateMemoryLocation(location);
      }
      else if ((binaryOperationNode.op == BinaryOperationNode.INT_MOD) ||
               (binaryOperationNode.op == BinaryOperationNode.INT_POWER)) {
        // Not supported by the Dan! 71 CPU simulator.
        throw new PlatformException("Cannot do integer mod or power.");
      }
      else if ((binaryOperationNode.op == BinaryOperationNode.BOOL_OR) ||
               (binaryOperationNode.op == BinaryOperationNode.BOOL_AND)) {
        // Not supported by the Dan! 71 CPU simulator.
        throw new PlatformException("Cannot do boolean and or or.");
      }
      else if (binaryOperationNode.isComparison()) {
        // Implementing these would take too many instructions.
        throw new PlatformException("Relational operators not supported because they would occupy too many instructions.");
      }
    }
    else if (node instanceof VariableNode) {
      // Strings are not supported on the Dan!71 Simulator.
      if (node instanceof StringAccessNode)
        throw new PlatformException("Strings are not supported.");
      // Arrays are not supported on the Dan!71 Simulator.
      if (node instanceof ArrayAccessNode)
        throw new PlatformException("Arrays are not supported.");
      // Structs are not supported on the Dan!71 Simulator.
      if (node instanceof MemberAccessNode)
        throw new PlatformException("Structs are not supported.");

      VariableNode varNode = (VariableNode)node;

      // Warn about STDIN use.
      if (varNode.identifier.equals("STDIN"))
        System.out.println("Warning: STDOUT and STDIN pseudo keywords have no meaning in Dan! 71. They are specific to the interpreter.");

      Instruction instruction = new Instruction();
      instruction.op = "0000"; // SREAD
      int location = exeMan.getStaticLocation(varNode.identifier);
      instruction.params[0] = toBinary(location, 4);
      instruction.label = label;
      addInstruction(instruction);
    }
    else if (node instanceof LiteralNode) {
      LiteralNode literalNode = (LiteralNode)node;

      // Strings are not supported on the Dan!71 Simulator.
      if (literalNode.type == 2)
        throw new PlatformException("Strings are not supported.");
      if (literalNode.type == 3)
        throw new PlatformException("Floating point is not supported.");
      // Arrays are not supported on the Dan!71 Simulator.
      if (literalNode.isArray)
        throw new PlatformException("Arrays are not supported.");

      // Each literal costs two words: a DATA word holding the value, and an SREAD of its label.
      String litLabel = "LIT" + getNextLabel();
      String value;
      // Integers and booleans both become 8 binary digits, with true as 1 and false as 0. Example:
      // 5 becomes "00000101".
      if (literalNode.type == 1)
        value = toBinary((Integer)literalNode.value, 8);
      else
        if ((Boolean)literalNode.value)
          value = toBinary(1, 8);
        else
          value = toBinary(0, 8);

      addDATA(litLabel, value);

      Instruction instruction = new Instruction();
      instruction.op = "0000"; // SREAD
      instruction.params[0] = litLabel;
      instruction.label = label;
      addInstruction(instruction);
    }
    else if (node instanceof DeclarationNode) {
      // The declarations should have already been processed by BlockNode.
      throw new PlatformException("Unexpected declaration.");
    }
    else if (node instanceof StructNode) {
      // Not supported by the Dan!71 Simulator.
      throw new PlatformException("Structs are not supported.");
    }
    else if (node instanceof UnaryOperationNode) {
      UnaryOperationNode unaryOperationNode = (UnaryOperationNode)node;

      // Strings are not supported on the Dan!71 Simulator.
      if (unaryOperationNode.op == 2)
        throw new PlatformException("Strings are not supported.");

      // Not supported by the Dan!71 Simulator.
      if (unaryOperationNode.op == 1)
        throw new PlatformException("Cannot do boolean negation.");

      // Integers are unsigned on the Dan! 71 Simulator.
      if (unaryOperationNode.op == 0)
        throw new PlatformException("Integers in Dan! 71 are unsigned.");
    }
    else if ((node instanceof ForNode) || (node instanceof ForEachNode)) {
      // Not supported by the Dan!71 Simulator.
      throw new PlatformException("For loops are not supported.");
    }
    else if (node instanceof CastNode) {
      // Not supported by the Dan!71 Simulator.
      throw new PlatformException("Casts are not supported.");
    }
    else if (node instanceof InlineConditionNode) {
      // Not supported by the Dan!71 Simulator.
      throw new PlatformException("Inline conditionals are not supported.");
    }
    else if ((node instanceof PreOpAssignNode) || (node instanceof PostOpAssignNode)) {
      // Not supported by the Dan!71 Simulator.
      throw new PlatformException("Pre and post increment/decrement are not supported.");
    }
    else if ((node instanceof FunctionNode) || (node instanceof CallNode) || (node instanceof ReturnNode)) {
      // Not supported by the Dan!71 Simulator.
      throw new PlatformException("Function calls are not supported.");
    }
    else {
      if (node != null)
        System.out.println("Don't know what to do with a " + node.getClass() + " (Dan71Generator)");
      else {
        // A null node ends the process instead of continuing.
        System.err.println("Null node? (Dan71Generator)");
        System.exit(-1);
      }
    }
  }

  /**
   * Removes NOP placeholders, moves literal data after the code, then replaces every label operand
   * with the 4-digit index of the labelled instruction.
   */
  private void cleanUp() throws PlatformException {
    // Get rid of NOP instructions and replace them with whatever their labels
    // would make them resolve to.
    for (int i = 0; i < nInstructions; i++) {
      if (instructions[i].op.equals("NOP")) {
        // The NOP's label moves to the next instruction that is not a DATA word, since those move
        // after the code. It can hold only one label. Two labels cannot be merged, for example
        // when an if ends with another if.
        int next = i + 1;
        while (instructions[next].op.equals("DATA"))
          next++;
        if (instructions[next].label != null) {
          throw new PlatformException("Cannot eliminate NOP instruction.");
        }
        instructions[next].label = instructions[i].label;
        // Remove the NOP instruction, and look again at the instruction that takes its place.
        removeInstruction(i);
        i--;
      }
      else {
        if (instructions[i].op.equals("DATA")) {
          Instruction instruction = new Instruction();
          // The first 4 digits become the op and the last 4 the operand, so the word prints like
          // any instruction. Example: "00000101" gives op "0000" and operand "0101".
          instruction.op = instructions[i].params[0].substring(0, 4);
          instruction.params[0] = instructions[i].params[0].substring(4);
          instruction.label = instructions[i].label;
          for (int j = i; j < (nInstructions - 1); j++)
            instructions[j] = instructions[j + 1];
          // The data word goes to the end of the list. Its label travels with it and is resolved
          // in the pass below.
          instructions[nInstructions - 1] = instruction;
        }
      }
    }

    // Resolve the labels, making sure jumps and data accesses are both handled.
    for (int i = 0; i < nInstructions; i++) {
      // Every operand equal to this label becomes i in 4 binary digits. Example: a label on index
      // 5 becomes "0101".
      if (instructions[i].label != null) {
        // Expensive, but this is the easiest 100% accurate way...
        for (int j = 0; j < nInstructions; j++) {
          if (instructions[j].params[0].equals(instructions[i].label))
            instructions[j].params[0] = toBinary(i, 4);
        }
      }
    }
  }

  /**
   * Returns x in binary, left-padded with zeros to at least len digits.
   */
  private String toBinary(int x, int len)
  {
    // Digits are never truncated, so a value needing more than len digits comes out longer.
    // Example: toBinary(5, 4) gives "0101", and toBinary(20, 4) gives "10100".
    String result = "";
    String orig = Integer.toBinaryString(x);

    while (result.length() + orig.length() < len)
      result += "0";
    result += orig;

    return result;
  }
}
