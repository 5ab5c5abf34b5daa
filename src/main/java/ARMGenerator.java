/**
 * Emits ARM assembly from the node tree. Instructions are buffered, then passed through optimise
 * before printing.
 */
class ARMGenerator extends CodeGenerator {
 private class Instruction
 {
  public String label;
  public String op;
  public String[] params = new String[6];
 }
 private void addMOVInstruction(String dst, String src, String label)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "MOV";
  inst.params[0] = dst;
  inst.params[1] = src;
  // A null label is skipped, leaving the new instruction's label as it was.
  if (label != null) inst.label = label;
  addInstruction(inst);
 }
 private void addADDInstruction(String dst, String src1, String src2, String label)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "ADD";
  inst.params[0] = dst;
  inst.params[1] = src1;
  inst.params[2] = src2;
  if (label != null) inst.label = label;
  addInstruction(inst);
 }
 private void addSUBInstruction(String dst, String src1, String src2, String label)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "SUB";
  inst.params[0] = dst;
  inst.params[1] = src1;
  inst.params[2] = src2;
  if (label != null) inst.label = label;
  addInstruction(inst);
 }
 private void addCMPInstruction(String reg1, String reg2, String label)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "CMP";
  inst.params[0] = reg1;
  inst.params[1] = reg2;
  if (label != null) inst.label = label;
  addInstruction(inst);
 }
 private void addCMPInstruction(String reg1, String reg2)
 {
  addCMPInstruction(reg1, reg2, null);
 }
 /**
  * A bool's one-byte slot is moved with STRB and LDRB, an int's word with STR and LDR.
  */
 private String accessSize(String identifier)
 {
  ExecutionRecord record = exeMan.getExecutionRecord(identifier);
  return (record != null && record.type.type != 1) ? "B" : "";
 }
 /**
  * Stores the register in the variable's stack slot.
  */
 private void addSTRInstruction(String reg, String identifier)
 {
  addMemoryInstruction("STR" + accessSize(identifier), reg, slot(identifier));
 }
 /**
  * Moves a register to or from memory: op is STR, STRB, LDR or LDRB, the address [register, #n].
  */
 private void addMemoryInstruction(String op, String reg, String address)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = op;
  inst.params[0] = reg;
  inst.params[1] = address;
  addInstruction(inst);
 }
 /**
  * The variable's stack slot. Inside a function, a global is found from the frame register, which
  * holds the address of main's frame wherever the function was called from.
  */
 private String slot(String identifier)
 {
  ExecutionRecord record = exeMan.getExecutionRecord(identifier);
  if (functionDepth > 0 && record != null && record.depth == 1)
   return "[r" + FRAME + ", #" + record.stackOffset + "]";
  return "[sp, #" + stackOffset(identifier) + "]";
 }
 /**
  * The register that holds the address of main's frame from its SUB on, and the scope depth of the
  * frame of the function being generated, 0 outside functions.
  */
 private static final int FRAME = 11;
 private int functionDepth = 0;
 /**
  * The bytes that the block entered at each depth has reserved with its SUB sp.
  */
 private int[] blockBytes = new int[8];
 /**
  * A variable's offset from sp: its offset in its own block, plus the bytes that the blocks
  * entered since then have reserved.
  */
 private int stackOffset(String identifier)
 {
  ExecutionRecord record = exeMan.getExecutionRecord(identifier);
  int offset = exeMan.getStackOffset(identifier);
  for (int depth = exeMan.currentDepth(); record != null && depth > record.depth; depth--)
   offset += blockBytes[depth];
  return offset;
 }
 /**
  * Records the bytes that the scope just entered reserves.
  */
 private void reserveBlockBytes(int bytes)
 {
  if (blockBytes.length <= exeMan.currentDepth())
   blockBytes = java.util.Arrays.copyOf(blockBytes, exeMan.currentDepth() * 2);
  blockBytes[exeMan.currentDepth()] = bytes;
 }
 /**
  * Gives the declaration a slot at the end of the scope's bytes so far, and returns the new count:
  * an int takes an aligned word, a bool one byte.
  */
 private int declareSlot(ScalarDeclarationNode sd, int stackTally) throws PlatformException
 {
  // Type codes 2 and 3 are rejected before any stack space is reserved.
  if (sd.type.type == 2)
  {
   throw new PlatformException("Strings not yet supported.");
  }
  else if (sd.type.type == 3)
  {
   throw new PlatformException("Floating point not yet supported.");
  }
  else
  {
   if (sd.type.type == 1)
   {
    stackTally += (4 - stackTally % 4) % 4;
    exeMan.declare(sd.identifier, sd.type, sd.isConstant);
    exeMan.setStackOffset(sd.identifier, stackTally);
    stackTally += 4;
   }
   else
   {
    // Any type code other than 1, 2 or 3 takes a single byte.
    exeMan.declare(sd.identifier, sd.type, sd.isConstant);
    exeMan.setStackOffset(sd.identifier, stackTally);
    stackTally += 1;
   }
  }
  return stackTally;
 }
 /**
  * Returns from the function being generated, whose result is already in r0: restores lr from
  * offset 0 of the function's frame and releases every byte that the function and the blocks
  * inside it have reserved.
  */
 private void addReturn()
 {
  int bytes = 0;
  for (int depth = exeMan.currentDepth(); depth > functionDepth; depth--)
   bytes += blockBytes[depth];
  addMemoryInstruction("LDR", "lr", "[sp, #" + bytes + "]");
  addADDInstruction("sp", "sp", "#" + (bytes + blockBytes[functionDepth]), null);
  addMOVInstruction("pc", "lr", null);
 }
 private void addNOPInstruction(String label)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "NOP";
  if (label != null) inst.label = label;
  addInstruction(inst);
 }
 /**
  * The first argument is the branch target; srcLabel labels this BEQ itself.
  */
 private void addBEQInstruction(String label, String srcLabel)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "BEQ";
  inst.params[0] = label;
  if (srcLabel != null) inst.label = srcLabel;
  addInstruction(inst);
 }
 /**
  * The first argument is the branch target; srcLabel labels this BNE itself.
  */
 private void addBNEInstruction(String label, String srcLabel)
 {
  CodeGenerator.Instruction inst = new CodeGenerator.Instruction();
  inst.op = "BNE";
  inst.params[0] = label;
  if (srcLabel != null) inst.label = srcLabel;
  addInstruction(inst);
 }
 /**
  * Slot i names the owner of rN, and null means free. Only r0 to r12 are handed out, and r11 not
  * once it holds main's frame.
  */
 private String[] registerContents = new String[13];
 /**
  * Hands out the lowest free register and throws once all 13 are taken.
  */
 private String allocateRegister(String who) throws PlatformException
 {
  for (int i = 0; i < registerContents.length; i++)
  {
   if (registerContents[i] == null)
   {
    registerContents[i] = who;
    return "r" + i;
   }
  }

  throw new PlatformException("Run out of registers to use.");
 }
 /**
  * Takes names of the form rN. A one-character name such as "?" is ignored.
  */
 private void deallocateRegister(String r)
 {
  if (r.length() > 1)
  {
   int n = Integer.parseInt(r.substring(1));
   registerContents[n] = null;
  }
 }
 /**
  * Code is generated and optimised before anything is printed. exeMan is replaced so scopes start
  * empty for each program.
  */
 protected void generateProgramCode(ProgramNode node) throws PlatformException
 {
  exeMan = new ExecutionManager();
  generateCode(node, null);
  optimise();

  output.println(";Lang1 Compiler ARM Generator");
  output.println(";-- Compiled from " + source);
  output.println("\tAREA " + node.name + ", CODE, READONLY");
  output.println("\tENTRY");

  // Each line is label, tab, op, then the non-null params 0 to 4 joined by commas. For example,
  // label LOOP3 with MUL r2, r0, r2 prints as "LOOP3\tMUL r2, r0, r2".
  for (int i = 0; i < nInstructions; i++)
  {
   String line = "\t" + instructions[i].op + " ";
   if (instructions[i].label != null) line = instructions[i].label + line;
   
   for (int j = 0; j < 5; j++)
   {
    line += (instructions[i].params[j] != null ? (j > 0 ? ", " : "") + instructions[i].params[j] : "");
   }
   output.println(line);
  }
  output.println("\tSWI &11");
  output.println("\tEND");
  output.close();
 }
 private String malloc(int bytes)
 {
  return null;
 }
 private ExecutionManager exeMan;
 /**
  * Returns the register holding the node's value. Statements return "?", and a call the register
  * that it moves r0 to. The caller owns and frees the register. A non-null label is attached to
  * the first instruction emitted for this node.
  */
 private String generateCode(CodeNode node, String label) throws PlatformException
 {
  if (node instanceof ProgramNode)
  {
   generateCode(((ProgramNode)node).body, label);
  }
  else if (node instanceof BlockNode)
  {
   exeMan.enterScope();

   BlockNode block = (BlockNode)node;
   int b = 0;
   int stackTally = 0;
   // Declarations at the start of the block get stack slots
   while (b < block.nStatements && (block.statements[b] instanceof ScalarDeclarationNode))
   {
    stackTally = declareSlot((ScalarDeclarationNode)block.statements[b], stackTally);
    ++b;
   }



   // Stack space is reserved once for all declarations. Offsets are relative to sp after this SUB,
   // so it must precede the initialiser stores. The incoming label goes on the SUB, so a loop
   // that jumps back to its body reserves the bytes again that the ADD at its end releases.
   reserveBlockBytes(stackTally);
   if (stackTally > 0)
   {
    addSUBInstruction("sp", "sp", "#" + stackTally, label);
    label = null;
    // Main's frame: functions find the globals from the frame register, which holds no value.
    if (exeMan.currentDepth() == 1)
    {
     addMOVInstruction("r" + FRAME, "sp", null);
     registerContents[FRAME] = "FRAME";
    }

    for (int decl = 0; decl < b; decl++)
    {
     ScalarDeclarationNode sd = (ScalarDeclarationNode)block.statements[decl];
     if (sd.initialValue != null)
     {
      // Each initialiser register is freed right after its store.
      String destReg = generateCode(sd.initialValue, null);
      addSTRInstruction(destReg, sd.identifier);
      deallocateRegister(destReg);
     }
    }
   }
   // Without a SUB, the incoming label goes to the first statement after the declarations, or
   // on a NOP when the block has none. The register that a statement such as a call leaves is
   // freed.
   if (b < block.nStatements)
    deallocateRegister(generateCode(block.statements[b], label));
   else if (label != null)
    addNOPInstruction(label);
   for (int stmt = b + 1; stmt < block.nStatements; stmt++)
   {
    deallocateRegister(generateCode(block.statements[stmt], null));
   }

   if (stackTally > 0)
   {
    // Releases exactly the bytes reserved on entry.
    addADDInstruction("sp", "sp", "#" + stackTally, null);
   }
   exeMan.leaveScope();
  }
  else if (node instanceof FunctionNode)
  {
   FunctionNode fxn = (FunctionNode)node;
   
   // The parameter limit is checked for both definitions and calls.
   if ((fxn.nPreParams + fxn.nPostParams) > 4)
   {
    throw new PlatformException("Functions with more than 4 parameters not yet supported.");
   }

   // The code around the function branches over its body.
   CodeGenerator.Instruction skip = new CodeGenerator.Instruction();
   skip.op = "B";
   skip.params[0] = "AFTER" + getNextLabel();
   skip.label = label;
   addInstruction(skip);

   // The function's frame keeps lr at offset 0, then the parameters, which come in r0 to r3.
   int outerFunction = functionDepth;
   exeMan.enterScope();
   functionDepth = exeMan.currentDepth();
   DeclarationNode[] params = new DeclarationNode[fxn.nPreParams + fxn.nPostParams];
   System.arraycopy(fxn.preParams, 0, params, 0, fxn.nPreParams);
   System.arraycopy(fxn.postParams, 0, params, fxn.nPreParams, fxn.nPostParams);
   int frame = 4;
   for (int p = 0; p < params.length; p++)
   {
    if (params[p] instanceof ArrayDeclarationNode)
     throw new PlatformException("Arrays not yet supported.");
    frame = declareSlot((ScalarDeclarationNode)params[p], frame);
   }
   reserveBlockBytes(frame);
   // The frame is labelled "F" plus the name, matching the BL target emitted for calls.
   addSUBInstruction("sp", "sp", "#" + frame, "F" + fxn.name);
   addMemoryInstruction("STR", "lr", "[sp, #0]");
   for (int p = 0; p < params.length; p++)
    addSTRInstruction("r" + p, params[p].identifier);

   // A body that ends without a return returns the same way.
   generateCode(fxn.body, null);
   addReturn();
   exeMan.leaveScope();
   functionDepth = outerFunction;
   addNOPInstruction(skip.params[0]);

   return "?";
  }
  else if (node instanceof CallNode)
  {
   CallNode call = (CallNode)node;
   
   if ((call.nPreParams + call.nPostParams) > 4)
   {
    throw new PlatformException("Functions with more than 4 parameters not yet supported.");
   }

   // The label sits on a NOP so it precedes the arguments; optimise later merges it forward.
   if (label != null) addNOPInstruction(label);

   // Pre-parameters first, then post-parameters.
   ExpressionNode[] params = new ExpressionNode[call.nPreParams + call.nPostParams];
   System.arraycopy(call.preParams, 0, params, 0, call.nPreParams);
   System.arraycopy(call.postParams, 0, params, call.nPreParams, call.nPostParams);
   java.util.List<String> args = new java.util.ArrayList<String>();
   for (int p = 0; p < params.length; p++)
    args.add(generateCode(params[p], null));

   // Every register in use, save an argument already in its place, is stored on the stack around
   // the BL, and the other arguments are loaded from there into r0 to r3.
   java.util.List<String> saved = new java.util.ArrayList<String>();
   for (int i = 0; i < registerContents.length; i++)
    if (registerContents[i] != null && i != FRAME && args.indexOf("r" + i) != i) saved.add("r" + i);
   if (saved.size() > 0) addSUBInstruction("sp", "sp", "#" + 4 * saved.size(), null);
   for (int i = 0; i < saved.size(); i++)
    addMemoryInstruction("STR", saved.get(i), "[sp, #" + 4 * i + "]");
   for (int p = 0; p < args.size(); p++)
    if (!args.get(p).equals("r" + p))
     addMemoryInstruction("LDR", "r" + p, "[sp, #" + 4 * saved.indexOf(args.get(p)) + "]");
   
   CodeGenerator.Instruction branch = new CodeGenerator.Instruction();
   // Branches with link to the "F" plus name label, and the value comes back in r0.
   branch.op = "BL";
   branch.params[0] = "F" + call.name;
   addInstruction(branch);

   // The value moves to a free register before the caller's own registers are loaded back.
   for (String arg : args) deallocateRegister(arg);
   String result = allocateRegister("_CALL");
   if (!result.equals("r0")) addMOVInstruction(result, "r0", null);
   for (int i = 0; i < saved.size(); i++)
    if (!args.contains(saved.get(i)))
     addMemoryInstruction("LDR", saved.get(i), "[sp, #" + 4 * i + "]");
   if (saved.size() > 0) addADDInstruction("sp", "sp", "#" + 4 * saved.size(), null);
   
   return result;
  }
  else if (node instanceof ReturnNode)
  {
   ReturnNode ret = (ReturnNode)node;
   
   String result = generateCode(ret.expression, label);
   
   // The returned value is placed in r0, and its source register is then freed.
   addMOVInstruction("r0", result, null);
   deallocateRegister(result);

   addReturn();
  }
  else if (node instanceof IfNode)
  {
   IfNode ifNode = (IfNode)node;
   String conditionReg = generateCode(ifNode.condition, label);
   // A condition counts as true only when it equals 1, which is what the comparison operators
   // produce.
   addCMPInstruction(conditionReg, "#1");
   deallocateRegister(conditionReg);
   
   
   CodeGenerator.Instruction bne = new CodeGenerator.Instruction();
   bne.op = "BNE";
   // Both labels are taken even without an else branch.
   String elseTarget = "ELSE" + getNextLabel();
   String afterTarget = "AFTER" + getNextLabel();
   if (ifNode.falseCase != null) bne.params[0] = elseTarget;
   else bne.params[0] = afterTarget;
   
   addInstruction(bne);
   generateCode(ifNode.trueCase, null);
   if (ifNode.falseCase != null)
   {
    CodeGenerator.Instruction b = new CodeGenerator.Instruction();
    b.op = "B";
    b.params[0] = afterTarget;
    addInstruction(b);
    generateCode(ifNode.falseCase, elseTarget);
   }
   // The NOP gives the after label an instruction to sit on until optimise merges it forward.
   addNOPInstruction(afterTarget);
  }
  else if (node instanceof WhileNode)
  {
   WhileNode whileNode = (WhileNode)node;
   
   // The condition is emitted twice: at the top to skip a loop that never runs, and at the bottom
   // to branch back while it is 1.
   String conditionReg = generateCode(whileNode.condition, label);
   addCMPInstruction(conditionReg, "#1");
   deallocateRegister(conditionReg);
   
   String afterTarget = "AFTER" + getNextLabel();
   addBNEInstruction(afterTarget, null);
   
   String loopTarget = "LOOP" + getNextLabel();
   generateCode(whileNode.body, loopTarget);
   
   conditionReg = generateCode(whileNode.condition, null);
   addCMPInstruction(conditionReg, "#1");
   deallocateRegister(conditionReg);
   addBEQInstruction(loopTarget, null);
   
   addNOPInstruction(afterTarget);
  }
  else if (node instanceof RepeatUntilNode)
  {
   RepeatUntilNode doNode = (RepeatUntilNode)node;
   
   // The incoming label is reused as the loop target. The body always runs at least once and
   // repeats until the condition is 1.
   String loopTarget = label != null ? label : "LOOP" + getNextLabel();
   generateCode(doNode.body, loopTarget);
   
   String doTermReg = generateCode(doNode.condition, null);
   addCMPInstruction(doTermReg, "#1");
   deallocateRegister(doTermReg);
   addBNEInstruction(loopTarget, null);
  }
  else if (node instanceof ForNode)
  {
   ForNode forNode = (ForNode)node;
   
   // The initialiser runs once. The loop then takes the while shape, with the incrementer after
   // the body.
   generateCode(forNode.initialiser, label);
   
   String conditionReg = generateCode(forNode.condition, null);
   addCMPInstruction(conditionReg, "#1");
   deallocateRegister(conditionReg);
   
   String afterTarget = "AFTER" + getNextLabel();
   addBNEInstruction(afterTarget, null);
   
   String loopTarget = "LOOP" + getNextLabel();
   generateCode(forNode.body, loopTarget);
   
   generateCode(forNode.incrementer, null);
   
   conditionReg = generateCode(forNode.condition, null);
   addCMPInstruction(conditionReg, "#1");
   deallocateRegister(conditionReg);
   addBEQInstruction(loopTarget, null);
   
   addNOPInstruction(afterTarget);
  }
  else if (node instanceof ForEachNode)
  {
   throw new PlatformException("Arrays not yet supported, and by implication neither is the foreach loop.");
  }
  else if (node instanceof SimpleAssignNode)
  {
   SimpleAssignNode sass = (SimpleAssignNode)node;
   
   if (sass.lhs instanceof StringAccessNode)
   {
    throw new PlatformException("Strings not yet supported.");
   }
   else if (sass.lhs instanceof ArrayAccessNode)
   {
    throw new PlatformException("Arrays not yet supported.");
   }
   else if (sass.lhs instanceof MemberAccessNode)
   {
    throw new PlatformException("Structs not yet supported.");
   }
   else
   {
    
    // The value is stored into the variable's stack slot and its register is freed.
    if (sass.lhs.identifier.equals("STDOUT"))
    {
     System.out.println("Warning: STDOUT and STDIN pseudo keywords do not invoke IO operations. They are specific to the interpreter.");
    }
    String source = generateCode(sass.rhs, label);
    
    addSTRInstruction(source, sass.lhs.identifier);
    deallocateRegister(source);
   }
  }
  else if (node instanceof PreOpAssignNode || node instanceof PostOpAssignNode)
  {
   // ++ and -- add or take one in the variable's stack slot.
   AssignmentNode step = (AssignmentNode)node;
   String reg = generateCode(step.lhs, label);
   if (step instanceof PreOpAssignNode ? ((PreOpAssignNode)step).increment : ((PostOpAssignNode)step).increment)
    addADDInstruction(reg, reg, "#1", null);
   else
    addSUBInstruction(reg, reg, "#1", null);
   addSTRInstruction(reg, step.lhs.identifier);
   deallocateRegister(reg);
  }
  else if (node instanceof ScalarDeclarationNode)
  {
   throw new PlatformException("Unexpected scalar declaration - all declarations must appear at block entry.");
  }
  else if (node instanceof ArrayDeclarationNode)
  {
   throw new PlatformException("Arrays not yet supported.");
  }
  else if (node instanceof StructNode)
  {
   throw new PlatformException("Structs are not yet supported.");
  }
  else if (node instanceof BinaryOperationNode)
  {
   BinaryOperationNode bopNode = (BinaryOperationNode)node;
   // The left operand is emitted first and carries the label. The result register is allocated
   // while both operands are still held, so it never aliases them; both are freed afterwards.
   String lhs = generateCode(bopNode.lhs, label);
   String rhs = generateCode(bopNode.rhs, null);
   String result = null;
   
  
   if (bopNode.op == BinaryOperationNode.STRING_CONCAT || bopNode.op == BinaryOperationNode.STRING_DUPLICATE)
   {
    throw new PlatformException("Strings not yet supported.");
   }
   else if (bopNode.op == BinaryOperationNode.INT_ADD)
   {
    result = allocateRegister("_BOP");
    addADDInstruction(result, lhs, rhs, null);
   }
   else if (bopNode.op == BinaryOperationNode.INT_SUBTRACT)
   {
    result = allocateRegister("_BOP");
    addSUBInstruction(result, lhs, rhs, null);
   }
   else if (bopNode.op == BinaryOperationNode.INT_MULTIPLY)
   {
    CodeGenerator.Instruction mulInstr = new CodeGenerator.Instruction();
    mulInstr.op = "MUL";
    result = allocateRegister("_BOP");
    mulInstr.params[0] = result;
    mulInstr.params[1] = lhs;
    mulInstr.params[2] = rhs;
    addInstruction(mulInstr);
   }
   else if (bopNode.op == BinaryOperationNode.INT_DIVIDE)
   {
    
    // The division routine needs both registers. INT_DIVIDE returns the quotient register and
    // INT_MOD the remainder register, and the other one is freed.
    result = allocateRegister("_BOPDIV");
    String remainder = allocateRegister("_BOPMOD");
    
    divisionRoutine(lhs, rhs, result, remainder);
    deallocateRegister(remainder);
   }
   else if (bopNode.op == BinaryOperationNode.INT_MOD)
   {
    String quotient = allocateRegister("_BOPDIV");
    result = allocateRegister("_BOPMOD");
    divisionRoutine(lhs, rhs, quotient, result);
    deallocateRegister(quotient);
   }
   else if (bopNode.op == BinaryOperationNode.INT_POWER)
   {
    // Power by repeated multiplication
    result = allocateRegister("_BOP");
    addMOVInstruction(result, "#1", null);
    
    addCMPInstruction(rhs, "#1");
    String afterTarget = "AFTER" + getNextLabel();
    CodeGenerator.Instruction jmpAfter = new CodeGenerator.Instruction();
    jmpAfter.op = "BLT";
    jmpAfter.params[0] = afterTarget;
    addInstruction(jmpAfter);

    CodeGenerator.Instruction mulReg = new CodeGenerator.Instruction();
    mulReg.op = "MUL";
    mulReg.params[0] = result;
    mulReg.params[1] = lhs;
    mulReg.params[2] = result;
    String loopTarget = "LOOP" + getNextLabel();
    mulReg.label = loopTarget;
    addInstruction(mulReg);
    
    addSUBInstruction(rhs, rhs, "#1", null);
    
    addCMPInstruction(rhs, "#1");
    CodeGenerator.Instruction jmpLoop  = new CodeGenerator.Instruction();
    jmpLoop.op = "BGE";
    jmpLoop.params[0] = mulReg.label;
    addInstruction(jmpLoop);
    
    addNOPInstruction(afterTarget);
   }
   else if (bopNode.op == BinaryOperationNode.BOOL_OR)
   {
    CodeGenerator.Instruction orInstr = new CodeGenerator.Instruction();
    orInstr.op = "ORR";
    result = allocateRegister("_BOP");
    orInstr.params[0] = result;
    orInstr.params[1] = lhs;
    orInstr.params[2] = rhs;
    addInstruction(orInstr);
   }
   else if (bopNode.op == BinaryOperationNode.BOOL_AND)
   {
    CodeGenerator.Instruction andInstr = new CodeGenerator.Instruction();
    andInstr.op = "AND";
    result = allocateRegister("_BOP");
    andInstr.params[0] = result;
    andInstr.params[1] = lhs;
    andInstr.params[2] = rhs;
    addInstruction(andInstr);
   }
   else if (bopNode.op == BinaryOperationNode.REL_EQ)
   {
    // CMP sets flags, then two complementary conditional MOVs write exactly one of 1 or 0. REL_EQ
    // to REL_GTEQ map to EQ, NE, LT, GT, LE, GE.
    addCMPInstruction(lhs, rhs);
    
    result = allocateRegister("_BOP");
    CodeGenerator.Instruction mov1 = new CodeGenerator.Instruction();
    mov1.op = "MOVEQ";
    mov1.params[0] = result;
    mov1.params[1] = "#1";
    addInstruction(mov1);
    
    CodeGenerator.Instruction mov2 = new CodeGenerator.Instruction();
    mov2.op = "MOVNE";
    mov2.params[0] = result;
    mov2.params[1] = "#0";
    addInstruction(mov2);
   }
   else if (bopNode.op == BinaryOperationNode.REL_NEQ)
   {
    addCMPInstruction(lhs, rhs);
    
    result = allocateRegister("_BOP");
    CodeGenerator.Instruction mov1 = new CodeGenerator.Instruction();
    mov1.op = "MOVNE";
    mov1.params[0] = result;
    mov1.params[1] = "#1";
    addInstruction(mov1);
    
    CodeGenerator.Instruction mov2 = new CodeGenerator.Instruction();
    mov2.op = "MOVEQ";
    mov2.params[0] = result;
    mov2.params[1] = "#0";
    addInstruction(mov2);
   }
   else if (bopNode.op == BinaryOperationNode.REL_LT)
   {
    addCMPInstruction(lhs, rhs);
    
    result = allocateRegister("_BOP");
    CodeGenerator.Instruction mov1 = new CodeGenerator.Instruction();
    mov1.op = "MOVLT";
    mov1.params[0] = result;
    mov1.params[1] = "#1";
    addInstruction(mov1);
    
    CodeGenerator.Instruction mov2 = new CodeGenerator.Instruction();
    mov2.op = "MOVGE";
    mov2.params[0] = result;
    mov2.params[1] = "#0";
    addInstruction(mov2);
   }
   else if (bopNode.op == BinaryOperationNode.REL_GT)
   {
    addCMPInstruction(lhs, rhs);
    
    result = allocateRegister("_BOP");
    CodeGenerator.Instruction mov1 = new CodeGenerator.Instruction();
    mov1.op = "MOVGT";
    mov1.params[0] = result;
    mov1.params[1] = "#1";
    addInstruction(mov1);
    
    CodeGenerator.Instruction mov2 = new CodeGenerator.Instruction();
    mov2.op = "MOVLE";
    mov2.params[0] = result;
    mov2.params[1] = "#0";
    addInstruction(mov2);
   }
   else if (bopNode.op == BinaryOperationNode.REL_LTEQ)
   {
    addCMPInstruction(lhs, rhs);
    
    result = allocateRegister("_BOP");
    CodeGenerator.Instruction mov1 = new CodeGenerator.Instruction();
    mov1.op = "MOVLE";
    mov1.params[0] = result;
    mov1.params[1] = "#1";
    addInstruction(mov1);
    
    CodeGenerator.Instruction mov2 = new CodeGenerator.Instruction();
    mov2.op = "MOVGT";
    mov2.params[0] = result;
    mov2.params[1] = "#0";
    addInstruction(mov2);
   }
   else if (bopNode.op == BinaryOperationNode.REL_GTEQ)
   {
    addCMPInstruction(lhs, rhs);
    
    result = allocateRegister("_BOP");
    CodeGenerator.Instruction mov1 = new CodeGenerator.Instruction();
    mov1.op = "MOVGE";
    mov1.params[0] = result;
    mov1.params[1] = "#1";
    addInstruction(mov1);
    
    CodeGenerator.Instruction mov2 = new CodeGenerator.Instruction();
    mov2.op = "MOVLT";
    mov2.params[0] = result;
    mov2.params[1] = "#0";
    addInstruction(mov2);
   }
  
   deallocateRegister(lhs);
   deallocateRegister(rhs);
  
   return result;
  }
  else if (node instanceof UnaryOperationNode)
  {
   UnaryOperationNode uopNode = (UnaryOperationNode)node;
   String rhs = generateCode(uopNode.rhs, label);
   String result = null;

    
   if (uopNode.op == 2)
   {
    throw new PlatformException("Strings, and string length operators not yet supported.");
   }
   else if (uopNode.op == 0)
   {
    CodeGenerator.Instruction instr = new CodeGenerator.Instruction();
     
    result = allocateRegister("_UOP");
    // Reverse subtract from 0 negates, so 5 becomes -5.
    instr.op = "RSB";
    instr.params[0] = result;
    instr.params[1] = rhs;
    instr.params[2] = "#0";
    addInstruction(instr);
   }
   else if (uopNode.op == 1)
   {
    CodeGenerator.Instruction instr = new CodeGenerator.Instruction();
    result = allocateRegister("_UOP");
     
    // A bool is 0 or 1, so reverse subtract from 1 negates it: 1 becomes 0 and 0 becomes 1.
    instr.op = "RSB";
    instr.params[0] = result;
    instr.params[1] = rhs;
    instr.params[2] = "#1";
    addInstruction(instr);
   }

   deallocateRegister(rhs);
  
   return result;
  }
  else if (node instanceof InlineConditionNode)
  {
   InlineConditionNode inl = (InlineConditionNode)node;
   
   String condition = generateCode(inl.condition, label);
   addCMPInstruction(condition, "#1");
   // As in the if statement, the flags now hold the condition, so its register is free.
   deallocateRegister(condition);
   
   // The true case branches past the false case, which moves its value into the true case's
   // register, so both leave their value in the register returned.
   String falseTarget = "FALSE" + getNextLabel();
   String afterTarget = "AFTER" + getNextLabel();
   addBNEInstruction(falseTarget, null);
   String trueInlineCase = generateCode(inl.trueCase, null);
   CodeGenerator.Instruction b = new CodeGenerator.Instruction();
   b.op = "B";
   b.params[0] = afterTarget;
   addInstruction(b);
   
   String falseInlineCase = generateCode(inl.falseCase, falseTarget);
   addMOVInstruction(trueInlineCase, falseInlineCase, null);
   deallocateRegister(falseInlineCase);
   addNOPInstruction(afterTarget);
   return trueInlineCase;
  }
  else if (node instanceof VariableNode)
  {
   if (node instanceof StringAccessNode)
   {
    throw new PlatformException("Strings not yet supported.");
   }
   else if (node instanceof ArrayAccessNode)
   {
    throw new PlatformException("Arrays not yet supported.");
   }
   else if (node instanceof MemberAccessNode)
   {
    throw new PlatformException("Structs are not yet supported.");
   }
   else
   {
    VariableNode var = (VariableNode)node;
    
    if (var.identifier.equals("STDIN"))
    {
     System.out.println("Warning: STDOUT and STDIN pseudo keywords do not invoke IO operations. They are specific to the interpreter.");
    }
    
    
    CodeGenerator.Instruction loadInstruction = new CodeGenerator.Instruction();
     
    loadInstruction.op = "LDR" + accessSize(var.identifier);
    // The register is recorded under the variable's identifier as its owner.
    loadInstruction.params[0] = allocateRegister(var.identifier);
    loadInstruction.params[1] = slot(var.identifier);
    loadInstruction.label = label;
    
    
    addInstruction(loadInstruction);
    
    return loadInstruction.params[0];
   }
  }
  else if (node instanceof CastNode)
  {
   throw new PlatformException("Casts not yet supported.");
  }
  else if (node instanceof LiteralNode)
  {
   LiteralNode lit = (LiteralNode)node;
   
   if (lit.type == 2)
   {
    throw new PlatformException("Strings not yet supported.");
   }
   else if (lit.type == 3)
   {
    throw new PlatformException("Floating point not yet supported.");
   }
   else
   {
    CodeGenerator.Instruction literalInstr;
    if (!(lit.isArray))
    {
     literalInstr = new CodeGenerator.Instruction();
     literalInstr.op = "MOV";
     literalInstr.params[0] = allocateRegister("_LITERAL");
     // Booleans become #1 or #0; other scalars are written as "#" followed by the value.
     if (lit.type == 0)
     {
      if ((Boolean)lit.value)
       literalInstr.params[1] = "#1";
      else
       literalInstr.params[1] = "#0";
     }
     else
     {
      literalInstr.params[1] = "#" + lit.value;
     }
     literalInstr.label = label;
     addInstruction(literalInstr);
    }
    else
    {
     throw new PlatformException("Arrays not yet supported.");
    }
    return literalInstr.params[0];
   }
  }
  else
  {
   // An unknown node type only prints a message and yields "?", while a null node ends the process
   // with status -1.
   if (node != null)
   {
    System.out.println("Don't know what to do with a " + node.getClass() + " (ARMGenerator)");
   }
   else
   {
    System.err.println("Null node? (ARMGenerator)");
    System.exit(-1);
   }
  }

  return "?";
 }
 // Division by repeated subtraction; quotient goes to result, remainder to mod
 private void divisionRoutine(String num, String den, String result, String mod) throws PlatformException
 {
  // A zero denominator branches straight past the loop, leaving result and mod unwritten.
  addCMPInstruction(den, "#0");
  String afterTarget = "AFTER" + getNextLabel();
  addBEQInstruction(afterTarget, null);

  addMOVInstruction(result, "#0", null);
  addMOVInstruction(mod, num, null);

  // The loop runs while mod > 0 and mod >= den, subtracting den and adding 1 each pass. For 7 / 2,
  // mod goes 7, 5, 3, 1 and result ends at 3. A non-positive numerator gives quotient 0 with mod
  // equal to num.
  String loopTarget = "LOOP" + getNextLabel();
  addCMPInstruction(mod, "#0", loopTarget);
  CodeGenerator.Instruction setPositive = new CodeGenerator.Instruction();
  setPositive.op = "MOVGT";
  // Up to three scratch registers are held at once besides the four passed in. They are freed
  // right after use because later loop passes reuse the same names.
  setPositive.params[0] = allocateRegister("DIVCOND1");
  setPositive.params[1] = "#1";
  addInstruction(setPositive);
  CodeGenerator.Instruction clearPositive = new CodeGenerator.Instruction();
  clearPositive.op = "MOVLE";
  clearPositive.params[0] = setPositive.params[0];
  clearPositive.params[1] = "#0";
  addInstruction(clearPositive);
  addCMPInstruction(mod, den);
  CodeGenerator.Instruction setAtLeast = new CodeGenerator.Instruction();
  setAtLeast.op = "MOVGE";
  setAtLeast.params[0] = allocateRegister("DIVCOND2");
  setAtLeast.params[1] = "#1";
  addInstruction(setAtLeast);
  CodeGenerator.Instruction clearAtLeast = new CodeGenerator.Instruction();
  clearAtLeast.op = "MOVLT";
  clearAtLeast.params[0] = setAtLeast.params[0];
  clearAtLeast.params[1] = "#0";
  addInstruction(clearAtLeast);

  CodeGenerator.Instruction bothHold = new CodeGenerator.Instruction();
  bothHold.op = "AND";
  bothHold.params[0] = allocateRegister("DIVAND");
  bothHold.params[1] = setPositive.params[0];
  bothHold.params[2] = setAtLeast.params[0];
  addInstruction(bothHold);
  addCMPInstruction(bothHold.params[0], "#1");

  deallocateRegister(bothHold.params[0]);
  deallocateRegister(setPositive.params[0]);
  deallocateRegister(setAtLeast.params[0]);

  addBNEInstruction(afterTarget, null);

  addSUBInstruction(mod, mod, den, null);
  String divtemp = allocateRegister("DIVTEMP");
  addMOVInstruction(divtemp, "#1", null);
  addADDInstruction(result, result, divtemp, null);
  deallocateRegister(divtemp);

  CodeGenerator.Instruction loop = new CodeGenerator.Instruction();
  loop.op = "B";
  loop.params[0] = loopTarget;
  addInstruction(loop);
  addNOPInstruction(afterTarget);
 }
 // Folds STR/LDR pairs on the same slot and removes or merges NOPs into the next instruction's label
 private void optimise()
 {
  for (int ins = 0; ins < nInstructions; ins++)
  {
   if (ins < nInstructions - 1)
   {
    // Folds a store followed by a load of the same slot and size. A labelled LDR is kept because a branch
    // can reach it without passing the STR. For example, STR r0, [sp, #4] then LDR r1, [sp, #4]
    // becomes MOV r1, r0; a load back into r0 is dropped.
    if (instructions[ins].op.startsWith("STR") &&
                                           instructions[ins + 1].op.equals("LD" + instructions[ins].op.substring(2)) &&
                                           instructions[ins].params[1].equals(
                                           instructions[ins + 1].params[1]) &&
                                           instructions[ins + 1].label == null)
    {
     
     if (instructions[ins].params[0].equals(instructions[ins + 1].params[0]))
     {
      removeInstruction(ins + 1);
     }
     else
     {
      instructions[ins + 1].op = "MOV";
      instructions[ins + 1].params[1] = instructions[ins].params[0];
     }
     
    
    }
    else if (instructions[ins].op.equals("NOP"))
    {
     // An unlabelled NOP is dropped. A labelled one hands its label to the next instruction if
     // that has none; otherwise it stays. The decrement re-examines the index that now holds the
     // following instruction.
     if (instructions[ins].label == null)
     {
      removeInstruction(ins);
      --ins;
     }
     else if (instructions[ins + 1].label == null)
     {
      instructions[ins + 1].label = instructions[ins].label;
      removeInstruction(ins);
      --ins;
     }
    }
   }
   else
   {
    // A final NOP keeps its label, so a branch to that label still has a target.
    if (instructions[ins].op.equals("NOP") &&
                                           instructions[ins].label == null)
    {
     removeInstruction(ins);
     --ins;
    }
   }
  }
 }
 public ARMGenerator(String source, String dest) throws PlatformException
 {
  super(source, dest, ".s");
 }
}
