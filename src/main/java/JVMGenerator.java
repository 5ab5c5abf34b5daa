import java.io.IOException;

/** The JVMGenerator class takes a parse tree and generates Java Virtual
  * Machine code in either bytecode or assembly.
  */
class JVMGenerator extends CodeGenerator {

    // The execution manager that keeps track of variable scope
    private ExecutionManager exeMan;

    // The fully qualified name of this program
    private String className;
    
    // JVM stack stats
    private int stackLimit;
    /**
     * stackHeight is a count kept by hand. addVariableLoad, addVariableStore and
     * addArrayConstructor adjust it, but addConst0, addConst1, addDUP, addPOP, addGOTO and addNOP
     * do not, so callers pair those with stackIncrease or stackDecrease. stackLimit is the peak of
     * that count since the last reset.
     */
    private int stackHeight;

    // Local variable list
    private String locals[] = new String[256];

    // The number of local variables
    private int nLocals;

    // Which local variables are floats, held as doubles in two slots
    private boolean wideLocals[] = new boolean[256];

    // The Java class file for this program
    private JVMClassFile classFile;
    
    /**
     * Created with the same exeMan as this generator, once per program.
     */
    private TypeChecker typeChecker;

    
    /** Creates a new code generator.
      *
      * @param source the source file
      * @param destination the destination file
      * @exception PlatformException if unable to open output file
      */
    public JVMGenerator(String source, String destination)
    throws PlatformException {
        // The assembly listing goes to a file with the .j extension; the binary class file is
        // written separately by generateProgramCode.
        super(source, destination, ".j");
    }

    /** Generates JVM bytecode given a parse tree.
      *
      * @param program the program tree
      * @exception PlatformException if attempt to use illegal features
      */
    protected void generateProgramCode(ProgramNode program)
    throws PlatformException {
    
        // A fresh exeMan and typeChecker per program keep earlier declarations out of this one.
        exeMan = new ExecutionManager();
        typeChecker = new TypeChecker(exeMan);
        className = program.name;
 
        // Output header info
        output.println("; Puck JVM Bytecode Generator");
        // These directives must come first: generateProgram prints the .field and .method lines
        // after them.
        output.println(".source " + source);
        output.println(".class public " + className);
        output.println(".super java/lang/Object\n");
        
        classFile = new JVMClassFile(className);
        classFile.source = source;

        // Fills classFile with its fields and methods; this must finish before the save below.
        generateProgram(program);
        
        try {
            // The class file is named after the program and is written relative to the working
            // directory.
            classFile.saveToFile(className + ".class");
        }
        catch (IOException e)
        { throw new PlatformException("Unable to write class file."); }
        
        output.close();
        
    }
    
    /** Declares a static field of the class and prints its .field line. A variable declared in a
      * block of main is a static field like a global, declared once however many blocks use the
      * name.
      *
      * @param identifier the name of the variable
      * @param descriptor the field's type descriptor
      */
    private void addField(String identifier, String descriptor) {
        if (classFile.addField(new JVMClassFile.Field(identifier, descriptor)))
            output.println(".field public static " + identifier + " " + descriptor);
    }
    
    /** Generates code to store the value of an expression to a named variable.
      *
      * @param identifier the name of the variable
      * @param label optional label, may be null
      * @param lineNumber optional line number, may be -1
      */
    private void addVariableStore(String identifier, String label, int lineNumber) {
        // A store goes to a static field of this class when no function is current or the
        // declaration depth is 0 or less; otherwise it goes to a local slot. An array uses astore;
        // otherwise the opcode follows declaration.type.type: 0 and 1 use istore, 3 uses dstore,
        // and anything else uses astore.
        // The stored value is popped, so stackHeight drops by one.
        DeclarationRecord declaration = exeMan.getDeclaration(identifier);
        
        if (exeMan.getCurrentFunction() == null || declaration.depth <= 0) {
            // Generate putstatic instruction
            Instruction instruction = new Instruction();
            instruction.op = "putstatic";
            instruction.params[0] = className;
            instruction.params[1] = identifier;
            instruction.params[2] = (declaration.isArray ? "[" : "") + typeName(declaration.type);
            instruction.label = label;
            instruction.lineNumber = lineNumber;
            addInstruction(instruction);
        }
        else {
            // Assign local variables
            Instruction instruction = new Instruction();
            if (declaration.isArray)
                instruction.op = "astore";
            else if (declaration.type.type == 1
                    || declaration.type.type == 0)
                instruction.op = "istore";
            else if (declaration.type.type == 3)
                instruction.op = "dstore";
            else
                instruction.op = "astore";
            instruction.params[0] = "" + getLocalNumber(identifier);
            instruction.label = label;
            instruction.lineNumber = lineNumber;
            addInstruction(instruction);
        }
        
        stackDecrease();
    }
    
    /** Generates code to load the value of a named variable and place it on
      * the stack.
      *
      * @param identifier the name of the variable
      * @param label optional label, may be null
      * @param lineNumber optional line number, may be -1
      */
    private void addVariableLoad(String identifier, String label, int lineNumber) {
        // Mirrors addVariableStore: the same global or local split and the same type mapping, with
        // one value pushed.
        DeclarationRecord declaration = exeMan.getDeclaration(identifier);
        
        if (exeMan.getCurrentFunction() == null || declaration.depth <= 0) {
            // Generate getstatic instruction
            Instruction instruction = new Instruction();
            instruction.op = "getstatic";
            instruction.label = label;
            instruction.params[0] = className;
            instruction.params[1] = identifier;
            instruction.params[2] = (declaration.isArray ? "[" : "") + typeName(declaration.type);
            instruction.lineNumber = lineNumber;
            addInstruction(instruction);
        }
        else {
            // Load local variables
            Instruction instruction = new Instruction();
            if (declaration.isArray)
                instruction.op = "aload";
            else if (declaration.type.type == 1
                    || declaration.type.type == 0)
                instruction.op = "iload";
            else if (declaration.type.type == 3)
                instruction.op = "dload";
            else
                instruction.op = "aload";
            instruction.params[0] = "" + getLocalNumber(identifier);
            instruction.label = label;
            instruction.lineNumber = lineNumber;
            addInstruction(instruction);
        }   
        
        stackIncrease();
    }
    
    /** Generates code for a comparison operation.
      *
      * @param op the jvm operator
      * @param comparison the comparison, whose operands are doubles when either is a float and
      *             are compared with String.equals when either is a string
      */
    private void addComparison(String op, BinaryOperationNode comparison)
    throws TypeException {
        // Floats are compared as doubles first, then the int branch becomes the branch on the
        // result: if_icmpge becomes ifge. dcmpg makes NaN fail < and <=, dcmpl the others.
        if (typeChecker.hasType(comparison.lhs, TypeChecker.floatType, false, false)
                || typeChecker.hasType(comparison.rhs, TypeChecker.floatType, false, false)) {
            Instruction compare = new Instruction();
            compare.op = (op.equals("if_icmpge") || op.equals("if_icmpgt")) ? "dcmpg" : "dcmpl";
            addInstruction(compare);
            op = "if" + op.substring(7);
        }
        // Strings are compared with String.equals, which leaves 1 when they are equal, so ==
        // (if_icmpne) branches on 0 with ifeq and != (if_icmpeq) branches on 1 with ifne.
        else if (typeChecker.hasType(comparison.lhs, TypeChecker.stringType, false, false)
                || typeChecker.hasType(comparison.rhs, TypeChecker.stringType, false, false)) {
            Instruction equals = new Instruction();
            equals.op = "invokevirtual";
            equals.params[0] = "java/lang/String";
            equals.params[1] = "equals";
            equals.params[2] = "(Ljava/lang/Object;)Z";
            addInstruction(equals);
            op = op.equals("if_icmpne") ? "ifeq" : "ifne";
        }
        
        // Compare code
        Instruction instruction = new Instruction();
        instruction.op = op;
        // Branch layout: op jumps to the CMP label when its test holds, which pushes 0, and
        // falling through pushes 1. For if_icmpeq with 3 and 3 the branch is taken and the result
        // is 0. Both paths rejoin at the AFTER nop, which cleanUp usually merges into the next
        // instruction.
        instruction.params[0] = "CMP" + getNextLabel();
        addInstruction(instruction);
        
        // Value 1 if the branch is not taken
        addConst1(null);
        
        String nextInstruction = "AFTER" + getNextLabel();
        addGOTO(null, nextInstruction);
        
        // Value 0 if the branch is taken
        addConst0(instruction.params[0]);
        
        // Set up the next statement after the comparison
        addNOP(nextInstruction);
    }
    
    /**
      * Adds an instruction to push 0 on to the stack (integer)
      *
      * @param label optional label, may be null
      */
    private void addConst0(String label) {
        Instruction instruction = new Instruction();
        instruction.op = "iconst_0";
        instruction.label = label;
        addInstruction(instruction);
    }
    
    /**
      * Adds an instruction to push 1 on to the stack (integer)
      *
      * @param label optional label, may be null
      */
    private void addConst1(String label) {
        Instruction instruction = new Instruction();
        instruction.op = "iconst_1";
        instruction.label = label;
        addInstruction(instruction);
    }
    
    /**
      * Adds an instruction to pop the item on the top of the stack.
      *
      * @param label optional label, may be null
      */
    private void addPOP(String label) {
        Instruction instruction = new Instruction();
        instruction.op = "pop";
        instruction.label = label;
        addInstruction(instruction);
    }
    
    /**
      * Pops the value that an assignment statement leaves, with pop2 when leavesDouble says it
      * is a double.
      */
    private void popAssignment(CodeNode statement) {
        addPOP(null);
        if (leavesDouble(statement))
            instructions[nInstructions - 1].op = "pop2";
        stackDecrease();
    }
    
    /**
      * Adds a No-Operation (nop) instruction.
      *
      * @param label optional label, may be null
      */
    private void addNOP(String label) {
        Instruction instruction = new Instruction();
        instruction.op = "nop";
        instruction.label = label;
        addInstruction(instruction);
    }
    
    /**
      * Adds a goto instruction.
      *
      * @param label optional label, may be null
      * @param destination the statement to go to
      */
    private void addGOTO(String label, String destination) {
        Instruction instruction = new Instruction();
        instruction.op = "goto";
        instruction.params[0] = destination;
        instruction.label = label;
        addInstruction(instruction);
    }
    
    /**
      * Adds an instruction to duplicate the item on the top of the stack.
      *
      * @param label optional label, may be null
      */
    private void addDUP(String label) {
        Instruction instruction = new Instruction();
        instruction.op = "dup";
        instruction.label = label;
        addInstruction(instruction);
    }
    
    /**
      * Adds a few statements to create an array of its declared length.
      *
      * @param declaration the array's declaration
      */
    private void addArrayConstructor(ArrayDeclarationNode declaration) {
        // Translates to something like this:
        // 
        // ldc 5 (iconst 0 when no length is declared)
        // newarray (or anewarray for objects / strings)
        
        Type type = declaration.type;
        if (declaration.dimensionLengths == null)
            addConst0(null);
        else {
            Instruction length = new Instruction();
            length.op = "ldc";
            length.params[0] = "" + declaration.dimensionLengths[0];
            addInstruction(length);
        }
        // The increase covers the length operand, which newarray replaces with the array.
        stackIncrease();
        
        // The array has its first declared length, or 0. The operand is the JVM newarray atype
        // code: 10 int, 7 double, 4 boolean. Strings use anewarray with the element class instead.
        // A type code outside 0 to 3 leaves the operand unset.
        Instruction instruction = new Instruction();
        instruction.op = "newarray";
        
        // Determine type of array (T_INT, T_DOUBLE, T_BOOLEAN, or an
        // object array for strings)
        if (type.type == 1)
            instruction.params[0] = "10";
        else if (type.type == 3)
            instruction.params[0] = "7";
        else if (type.type == 0)
            instruction.params[0] = "4";
        else if (type.type == 2) {
            instruction.op = "anewarray";
            instruction.params[0] = "java/lang/String";
        }
        
        addInstruction(instruction);
    }
    
    /** Gets the local number, given its name
      *
      * @return the locals num or -1 if not found
      */
    private int getLocalNumber(String identifier) {
        // Slot layout: pre params first, then post params, then block locals in declaration order.
        // With 2 pre params, 1 post param and locals {x, y}, y is slot 4, a float taking two
        // slots. Names match ignoring case, and parameters are searched first, so a local that
        // differs from a parameter only in case resolves to the parameter's slot. A current
        // function is required; only the local branches of the load and store helpers call this.
        FunctionNode currentFunction = exeMan.getCurrentFunction();
        
        for (int i=0; i<currentFunction.nPreParams; i++)
            if (currentFunction.preParams[i].identifier.equalsIgnoreCase(identifier))
                return slot(currentFunction, i);
        
        for (int i=0; i<currentFunction.nPostParams; i++)
            if (currentFunction.postParams[i].identifier.equalsIgnoreCase(identifier))
                return slot(currentFunction, i+currentFunction.nPreParams);
        
        // Search local records
        for (int i=0; i<nLocals; i++)
            if (locals[i].equalsIgnoreCase(identifier))
                return slot(currentFunction, i + currentFunction.nPreParams + currentFunction.nPostParams);
        
        return -1;
    }
    
    /** Returns the first slot of the local with the given number, counting the parameters
      * first. A float, held as a double, takes two slots.
      */
    private int slot(FunctionNode function, int number) {
        int slot = 0;
        for (int i=0; i<number; i++) {
            if (i < function.nPreParams)
                slot += (wide(function.preParams[i]) ? 2 : 1);
            else if (i < function.nPreParams + function.nPostParams)
                slot += (wide(function.postParams[i - function.nPreParams]) ? 2 : 1);
            else
                slot += (wideLocals[i - function.nPreParams - function.nPostParams] ? 2 : 1);
        }
        return slot;
    }
    
    /** Whether a parameter is a float, held as a double in two slots; an array of floats is a
      * reference in one.
      */
    private boolean wide(DeclarationNode parameter) {
        return parameter.type.type == 3 && !(parameter instanceof ArrayDeclarationNode);
    }
    
    /** Whether the node assigns a float to a variable or to an element of a float array, leaving
      * a double, which takes two words on the stack. A whole array is a one-word reference.
      */
    private boolean leavesDouble(CodeNode node) {
        if (!(node instanceof SimpleAssignNode))
            return false;
        VariableNode lhs = ((SimpleAssignNode)node).lhs;
        if (lhs instanceof ArrayAccessNode)
            return exeMan.getDeclaration(((ArrayAccessNode)lhs).variable.identifier).type.type == 3;
        return !(lhs instanceof AccessNode) && !exeMan.getDeclaration(lhs.identifier).isArray
                && exeMan.getDeclaration(lhs.identifier).type.type == 3;
    }
    
    /** Converts a Puck typename to a JVM type.
      * Type codes: 0 boolean, 1 integer, 2 string, 3 float.
      *
      * @param type the Puck type
      * @return the jvm type expressed as a character
      */
    private String typeName(Type type) {
    
        if (type.type == 1)
            return "I";
        else if (type.type == 0)
            return "Z";
        else if (type.type == 3)
            return "D";
        else if (type.type == 2)
            return "Ljava/lang/String;";
        
        // Unknown type
        return "?";
    }
    
    /** Returns the fully qualified name of a given function as the JVM
      * expects it, as ClassName/function(argTypes)ReturnType.
      *
      * @param function the function node
      * @return the name
      */
    private String longMethodName(FunctionNode function) {
        // For a program named Prog this gives, e.g., Prog/f(I)V.
        return className + "/" +  methodName(function);
    }
    
    /** Returns the fully qualified name of a given function as the JVM
      * expects it, as function(argTypes)ReturnType.
      *
      * @param function the function node
      * @return the name
      */
    private String methodName(FunctionNode function) {
        return function.name + methodDescriptor(function);
    }
    
    /** Returns the function descriptor of a method, which is basically the
      * types of all parameters and its return type.
      *
      * @param function the function node
      * @return the descriptor
      */
    private String methodDescriptor(FunctionNode function) {
        // Pre params come before post params, the same order getLocalNumber uses for slots. For
        // example, integer and float pre params, one string post param and a boolean return give
        // (IDLjava/lang/String;)Z. An array parameter, and the result of a function whose header
        // says array, take [ before the type: (I[I)[I. No return type gives V. An unknown type
        // puts ? into the descriptor.
        String methodName = "(";
        
        for (int i=0; i<function.nPreParams; i++)
            methodName += (function.preParams[i] instanceof ArrayDeclarationNode ? "[" : "")
                    + typeName(function.preParams[i].type);
        for (int i=0; i<function.nPostParams; i++)
            methodName += (function.postParams[i] instanceof ArrayDeclarationNode ? "[" : "")
                    + typeName(function.postParams[i].type);
            
        methodName += ")";
        
        // Add the return type
        if (function.returnType == null)
            methodName += "V";
        else 
            methodName += (function.isArray ? "[" : "") + typeName(function.returnType);
        
        return methodName;
    }
    
    private void printInstruction(Instruction instruction) {
        String output = (instruction.label != null ? instruction.label + ":\r\n " : " ") + instruction.op;
        
        // Only ldc operands are stripped. A double literal F2.5 prints as 2.5, while the
        // Instruction passed to the class file keeps the F.
        if (instruction.params[0] != null) {
            // Float literals start with 'F', so remove leading 'F' when generating code
            if (instruction.op.equals("ldc") && instruction.params[0].charAt(0) == 'F')
                output += " " + instruction.params[0].substring(1, instruction.params[0].length());
            else
                output += " " + instruction.params[0];
        }
        
        if (instruction.params[1] != null)
            output += "/" + instruction.params[1]
                    + (JVMClassFile.isMethodRef(instruction.op) ? "" : " ")
                    + instruction.params[2];
        
        this.output.println(output);
    }
    
    /** Increases the stack height and the stack limit if necessary */
    private void stackIncrease() {
        // stackLimit only grows between resets, so it ends as the peak height, which becomes
        // .limit stack and maxStack.
        stackHeight++;
        if (stackHeight > stackLimit)
            stackLimit = stackHeight;
    }
    
    /** Decreases the stack height */
    private void stackDecrease() {
        stackHeight--;
    }
    
    /** Generates code for a program. This method must be called before any
      * other generation methods, as it globally defines all global variables
      * and functions.
      *
      * @param program the program node
      * @exception PlatformException if attempt to use illegal features
      */
    private void generateProgram(ProgramNode program)
    throws PlatformException {
        
        // The instructions list and nInstructions are shared by main and every method, so each
        // user resets them and emits everything before the next reset. The first loop builds main.
        // Declarations and top-level statements are handled in program order, so a top-level
        // statement sees only the globals declared above it. Functions are only declared here;
        // their bodies are generated in the second loop, after every global and function has been
        // declared.
        nInstructions = 0;
        stackHeight = 0;
        stackLimit = 0;
        
        // Make two passes to make sure all global variables and functions are declared
        for (int b=0; b<program.body.nStatements; b++)
            if (program.body.statements[b] instanceof ScalarDeclarationNode) {
                ScalarDeclarationNode newStatement = (ScalarDeclarationNode)program.body.statements[b];
                exeMan.declare(newStatement.identifier, newStatement.type, newStatement.isConstant);
                addField(newStatement.identifier, typeName(newStatement.type));
                if (newStatement.initialValue != null) {
                    generateCode(newStatement.initialValue, null, newStatement.line);
                    addVariableStore(newStatement.identifier, null, -1);
                }
            }
            else if (program.body.statements[b] instanceof ArrayDeclarationNode) {
                ArrayDeclarationNode newStatement = (ArrayDeclarationNode)program.body.statements[b];
                exeMan.declareArray(newStatement.identifier, newStatement.type, 1);
                // A global array is created by main's code at this point in program order. The
                // store goes to a static field because no function is current. The .field line is
                // printed now, ahead of main, while the constructor code waits in the instruction
                // list.
                addArrayConstructor(newStatement);
                addVariableStore(newStatement.identifier, null, -1);
                addField(newStatement.identifier, "[" + typeName(newStatement.type));
            }
            // Functions are declared one at a time as they are met
            else if (program.body.statements[b] instanceof FunctionNode)
                exeMan.declareFunction((FunctionNode)program.body.statements[b]);
            else
                // Generate code for any thing else
                generateCode(program.body.statements[b],
                        null, program.body.statements[b].line);
        
        // Runs once the whole main body is in the list, so labels on late nops can still merge.
        cleanUp();
        
        // Create the main method
        output.println("");
        output.println(".method public static main([Ljava/lang/String;)V");
        // main prints no .limit locals, since every variable outside a function is stored in a
        // static field.
        output.println(".limit stack " + stackLimit);
        
        JVMClassFile.Method mainMethod
                = new JVMClassFile.Method("main", "([Ljava/lang/String;)V");
        mainMethod.maxStack = stackLimit;
            
        for (int b=0; b<nInstructions; b++) {
            mainMethod.addInstruction(instructions[b]);
            printInstruction(instructions[b]);
        }
        
        // Create return statement
        Instruction returnInst = new Instruction();
        returnInst.op = "return";
        mainMethod.addInstruction(returnInst);
        output.println(" return");
        output.println(".end method\n");
        
        classFile.addMethod(mainMethod);
        
        // Generate methods next
        for (int b=0; b<program.body.nStatements; b++)
            if (program.body.statements[b] instanceof FunctionNode)
                generateMethod((FunctionNode)program.body.statements[b]);
    }
    
    /** Generates method code for a given function. The code for the method is
      * generated first, then the method is output.
      *
      * @param function the function node
      * @exception PlatformException if attempt to use illegal features
      */
    private void generateMethod(FunctionNode function)
    throws PlatformException {
        
        // stackHeight starts at the parameter count, so .limit stack is at least that number even
        // for a body that pushes nothing; two pre params and one post param give a limit of at
        // least 3.
        nInstructions = 0;
        stackHeight = function.nPreParams + function.nPostParams;
        stackLimit = stackHeight;
        
        // Parameters are declared in the scope entered here and left after the body. Pre params
        // come first, the same order getLocalNumber and methodDescriptor use. An array parameter
        // is declared as an array, so it loads with aload.
        exeMan.enterFunction(function);
        exeMan.enterScope();
        
        // Reset the local variable list
        nLocals = 0;
        
        for (int i=0; i<function.nPreParams; i++)
            declareParameter(function.preParams[i]);
        for (int i=0; i<function.nPostParams; i++)
            declareParameter(function.postParams[i]);
        
        // The body is generated before the header is printed because .limit locals and .limit
        // stack are known only once the body is done.
        generateCode(function.body, null, -1);

        exeMan.leaveScope();
        exeMan.leaveFunction();
        
        cleanUp();
        
        // Print method header
        output.println(".method private static " + methodName(function));
        
        // For example, 2 parameters and 3 block locals give .limit locals 5.
        output.println(".limit locals "
                + slot(function, function.nPreParams + function.nPostParams + nLocals));
        output.println(".limit stack " + stackLimit);
         
        JVMClassFile.Method method = new JVMClassFile.Method(
            function.name,
            methodDescriptor(function));
        method.maxLocals = slot(function, function.nPreParams + function.nPostParams + nLocals);
        method.maxStack = stackLimit;
            
        // Print body
        for (int i=0; i<nInstructions; i++) {
            method.addInstruction(instructions[i]);
            printInstruction(instructions[i]);
        }
            
        // Only void functions get an implicit return; a function with a return type ends through
        // its own ReturnNode code.
        if (function.returnType == null) {
            // Add a return statement if the function returns nothing
            Instruction returnInst = new Instruction();
            returnInst.op = "return";
            method.addInstruction(returnInst);
            output.println(" return");
        }
        
        // Save the method
        classFile.addMethod(method);
        
        // End the method
        output.println(".end method\n");
    }
    
    /** Declares a parameter of the current function, as an array when it is one.
      *
      * @param parameter the parameter's declaration
      */
    private void declareParameter(DeclarationNode parameter) {
        if (parameter instanceof ArrayDeclarationNode)
            exeMan.declareArray(parameter.identifier, parameter.type, 1);
        else
            exeMan.declare(parameter.identifier, parameter.type, false);
    }
    
    /** Recursively generates code for a given program construct.
      *
      * @param node the code node to generate code for
      * @param label optional label to apply or null for none
      * @param lineNumber line number or -1 for none (should only be set for
      *             the top node on each line)
      * @exception PlatformException if attempt to use illegal features
      */
    private void generateCode(CodeNode node, String label, int lineNumber)
    throws PlatformException {
        
        // Only the first instruction a construct emits takes the label and line number. Nested
        // parts get null and -1, so each label is defined once. A TypeException from any step is
        // caught at the end and ignored, so code for the node stops where the exception arose and
        // compilation carries on.
        try {
        
            if (node instanceof BlockNode) {
                exeMan.enterScope();
                
                // According to the parser, all declarations in a block
                // occur at the top
                BlockNode block = (BlockNode)node;
                // Declarations must lead the block. The first non-declaration statement ends the
                // loop below, and any later declaration reaches the DeclarationNode case and
                // throws "Unexpected declaration."
                int firstStatement = 0;
                
                // Declare all the variables first
                while (firstStatement < block.nStatements &&
                        block.statements[firstStatement] instanceof DeclarationNode) {
                    
                    if (block.statements[firstStatement] instanceof ScalarDeclarationNode) {
                        ScalarDeclarationNode declNode
                                = (ScalarDeclarationNode)block.statements[firstStatement];
                        exeMan.declare(declNode.identifier, declNode.type, declNode.isConstant);
                        if (exeMan.getCurrentFunction() == null)
                            addField(declNode.identifier, typeName(declNode.type));
                        wideLocals[nLocals] = declNode.type.type == 3;
                        
                        // Every block-level declaration in the method gets a new slot. Names are
                        // not removed when the block's scope closes, so nLocals counts all of them
                        // and sizes .limit locals. locals holds at most 256 names, and one more
                        // throws ArrayIndexOutOfBoundsException.
                        locals[nLocals++] = declNode.identifier;
                        if (declNode.initialValue != null) {
                            generateCode(declNode.initialValue, null, -1);
                            addVariableStore(declNode.identifier, null, -1);
                        }
                    }
                    else {
                        ArrayDeclarationNode declNode
                                = (ArrayDeclarationNode)block.statements[firstStatement];
                        exeMan.declareArray(declNode.identifier, declNode.type, 1);
                        if (exeMan.getCurrentFunction() == null)
                            addField(declNode.identifier, "[" + typeName(declNode.type));
                        wideLocals[nLocals] = false;
                        // The array takes its slot before its constructor is stored there.
                        locals[nLocals++] = declNode.identifier;
                        addArrayConstructor(declNode);
                        addVariableStore(declNode.identifier, null, -1);
                    }
                    firstStatement++;
                }
                
                // Next generate all the statements
                for (int b = firstStatement; b<block.nStatements; b++) {
                    // The incoming label goes on the first non-declaration statement, after any
                    // array constructors emitted above, so a jump to that label does not run them
                    // again.
                    generateCode(block.statements[b],
                            (b == firstStatement ? label : null),
                            block.statements[b].line);
                    
                    // Pop the return value, if necessary
                    if (block.statements[b] instanceof AssignmentNode) {
                        // Assignments leave their value on the stack for use as an expression; as
                        // a statement that value is popped here.
                        popAssignment(block.statements[b]);
                    }
                }
                
                exeMan.leaveScope();
            }
            else if (node instanceof FunctionNode)
                // Functions should be generated separately at the top level
                return;
            else if (node instanceof CallNode) {
                CallNode call = (CallNode)node;
                
                // labelUsed records whether an argument has taken the label. With no arguments,
                // the label lands on invokestatic itself.
                boolean labelUsed = false;
                
                // Be careful to only add one label to the entire function call
                for (int i=0; i<call.nPreParams; i++) {
                    generateCode(call.preParams[i], (i == 0 ? label : null), (i == 0 ? lineNumber : -1));
                    if (i == 0)
                        labelUsed = true;
                }
                
                for (int i=0; i<call.nPostParams; i++) {
                    generateCode(call.postParams[i], (!labelUsed && i == 0 ? label : null), (!labelUsed && i == 0 ? lineNumber : -1));
                    if (!labelUsed && i == 0)
                        labelUsed = true;
                }
                
                // Call the function 
                Instruction instruction = new Instruction();
                instruction.op = "invokestatic";
                instruction.params[0] = className;
                instruction.params[1] = call.name;
                // The descriptor comes from the declared function, not from the argument
                // expressions, so arguments must already have the declared types; no conversion is
                // emitted.
                instruction.params[2] = methodDescriptor(exeMan.getFunctionDeclaration(call.name));
                
                if (!labelUsed) {
                    instruction.label = label;
                    instruction.lineNumber = lineNumber;
                }        
                
                // Net change to the count is +1 for the result and -1 per argument, so three
                // arguments lower stackHeight by two. The increase comes first, so stackLimit
                // reserves one slot above the arguments.
                stackIncrease();
                
                for (int i=0; i<call.nPreParams + call.nPostParams; i++)
                    stackDecrease();
                
                addInstruction(instruction);
            }
            else if (node instanceof ReturnNode) {
                // Return an expression
                ReturnNode returnNode = (ReturnNode)node;
                generateCode(returnNode.expression, label, lineNumber);
                
                Instruction instruction = new Instruction();
                // A current function with a non-null return type is required. An array uses
                // areturn; otherwise types 0 and 1 use ireturn, 3 uses dreturn, and anything else
                // uses areturn.
                FunctionNode currentFun = exeMan.getCurrentFunction();
                if (currentFun.isArray)
                    instruction.op = "areturn";
                else if (currentFun.returnType.type == 1
                        || currentFun.returnType.type == 0)
                    instruction.op = "ireturn";
                else if (currentFun.returnType.type == 3)
                    instruction.op = "dreturn";
                else
                    instruction.op = "areturn";
                addInstruction(instruction);
            }
            // If statements
            else if (node instanceof IfNode) {
                IfNode ifNode = (IfNode)node;
                generateCode(ifNode.condition, label, lineNumber);
                
                // Add the instruction first, then fill in the blanks as necessary
                Instruction instruction = new Instruction();
                instruction.op = "ifeq";    // Equal to 0, which evaluates to false
                // Without an else, the false branch jumps straight to AFTER. With one, ELSE is
                // attached to the first instruction of the false case, and the true case ends with
                // a goto AFTER.
                String elseLabel = "ELSE" + getNextLabel();
                String afterLabel = "AFTER" + getNextLabel();
                
                // Conditional destination is either an else branch or the next line
                if (ifNode.falseCase != null)
                    instruction.params[0] = elseLabel;
                else
                    instruction.params[0] = afterLabel;
                
                addInstruction(instruction);
                stackDecrease();
                
                generateCode(ifNode.trueCase, null, -1);
                // In case there was just an assignment on a line,
                // pop the resultant value
                if (ifNode.trueCase instanceof AssignmentNode) {
                    addPOP(null);
                    stackDecrease();
                }
                
                // Check to see if a else branch needs to be added
                if (ifNode.falseCase != null) {
                    // goto the next instruction
                    addGOTO(null, afterLabel);
                    
                    // Generate else case
                    generateCode(ifNode.falseCase, elseLabel, -1);
                    
                    // In case there was just an assignment on a line,
                    // pop the resultant value
                    if (ifNode.falseCase instanceof AssignmentNode) {
                        addPOP(null);
                        stackDecrease();
                    }
                }
                
                addNOP(afterLabel);
            }
            // While loops
            else if (node instanceof WhileNode) {
                WhileNode whileNode = (WhileNode)node;
                
                // The loop head reuses a label handed down by the caller, so an enclosing block's
                // label and the loop's back edge name the same instruction; otherwise a fresh LOOP
                // label is made. It sits on the first instruction of the condition, so each goto
                // re-evaluates it.
                if (label == null)
                    label = "LOOP" + getNextLabel();
                    
                generateCode(whileNode.condition, label, lineNumber);
                
                Instruction instruction = new Instruction();
                instruction.op = "ifeq";    // Equal to 0, which evaluates to false
                instruction.params[0] = "AFTER" + getNextLabel();
                addInstruction(instruction);
                stackDecrease();
                
                generateCode(whileNode.body, null, -1);
                if (whileNode.body instanceof AssignmentNode) {
                    addPOP(null);
                    stackDecrease();
                }
                addGOTO(null, label);
                addNOP(instruction.params[0]);
            }
            // Loop-until loops
            else if (node instanceof RepeatUntilNode) {
                RepeatUntilNode repeatNode = (RepeatUntilNode)node;
                
                // The label goes on the first instruction of the body. ifeq jumps back to it while
                // the condition is zero, and a nonzero condition falls through. The body runs at
                // least once.
                if (label == null)
                    label = "LOOP" + getNextLabel();
                
                generateCode(repeatNode.body, label, lineNumber);
                if (repeatNode.body instanceof AssignmentNode) {
                    addPOP(null);
                    stackDecrease();
                }
                
                generateCode(repeatNode.condition, null, -1);
                
                // Jump back to the start of the loop
                Instruction instruction = new Instruction();
                instruction.op = "ifeq";    // Equal to 0: the condition does not hold yet
                instruction.params[0] = label;
                addInstruction(instruction);
                stackDecrease();
            }
            // For loops
            else if (node instanceof ForNode) {
                // Order: the initialiser once, LOOP on the condition, ifeq to AFTER, the body, the
                // incrementer, then goto LOOP. The incoming label goes on the initialiser, so
                // later iterations do not reach it.
                ForNode forNode = (ForNode)node;
                
                // Set initial cursor position
                generateCode(forNode.initialiser, label, lineNumber);
                if (forNode.initialiser instanceof AssignmentNode) {
                    popAssignment(forNode.initialiser);
                }
                
                String loopLabel = "LOOP" + getNextLabel();
                // Check condition to see whether to continue
                generateCode(forNode.condition, loopLabel, -1);
                
                // Add the instruction first, then fill in the blanks as necessary
                Instruction instruction = new Instruction();
                instruction.op = "ifeq";    // Equal to 0, which evaluates to false
                instruction.params[0] = "AFTER" + getNextLabel();
                addInstruction(instruction);
                stackDecrease();
                
                generateCode(forNode.body, null, -1);
                if (forNode.body instanceof AssignmentNode) {
                    addPOP(null);
                    stackDecrease();
                }
                
                // Increment the cursor
                generateCode(forNode.incrementer, null, -1);
                if (forNode.incrementer instanceof AssignmentNode) {
                    popAssignment(forNode.incrementer);
                }
                
                addGOTO(null, loopLabel);
                addNOP(instruction.params[0]);
            }
            // If the node is an assignment node
            else if (node instanceof SimpleAssignNode) {
                SimpleAssignNode assign = (SimpleAssignNode)node;

                // Checks for Struct access, string access, and array access as a
                // lvalue
                if (assign.lhs instanceof StringAccessNode)
                    throw new PlatformException(
                            "String accesses (as lhs) are not yet supported.");
                else if (assign.lhs instanceof ArrayAccessNode) {
                    ArrayAccessNode lhs = (ArrayAccessNode)assign.lhs;
                    
                    if (lhs.indices.length > 1)
                        throw new PlatformException(
                                "Arrays of multiple dimensions are not yet supported.");
                    
                    // In this case, do an arraystore instruction
                    
                    // The value to be stored
                    generateCode(assign.rhs, label, lineNumber);
                    // Stack trace for a[i] = v: the rhs leaves [v], dup gives [v v], the array
                    // load gives [v v a], swap gives [v a v], the index gives [v a v i], the
                    // second swap gives [v a i v], and the element store consumes a, i and v. The
                    // original v stays behind as the value of the assignment expression. A float
                    // is a double, two words: dup2 copies it, and each swap becomes dup_x2 and
                    // pop, which put the one-word array or index below it.
                    boolean wide = leavesDouble(assign);
                    addDUP(null);
                    if (wide)
                        instructions[nInstructions - 1].op = "dup2";
                    stackIncrease();
                    
                    // The array (the rhs has taken the label and line number)
                    addVariableLoad(lhs.variable.identifier, null, -1);
                    
                    // Insert statements to swap variables on the stack
                    Instruction swapInstruction = new Instruction();
                    swapInstruction.op = wide ? "dup_x2" : "swap";
                    addInstruction(swapInstruction);
                    if (wide)
                        addPOP(null);
                    
                    // The index
                    if (!lhs.expand)
                        generateCode(lhs.indices[0], null, -1);
                    
                    // Swap back again
                    addInstruction(swapInstruction);
                    if (wide)
                        addPOP(null);
                                        
                    // Do the array store
                    Instruction instruction = new Instruction();
                    DeclarationRecord declaration = exeMan.getDeclaration(lhs.variable.identifier);
                    if (declaration.type.type == 1)
                        instruction.op = "iastore";
                    else if (declaration.type.type == 3)
                        instruction.op = "dastore";
                    else if (declaration.type.type == 0)
                        instruction.op = "bastore";
                    else if (declaration.type.type == 2)
                        instruction.op = "aastore";
                    
                    addInstruction(instruction);
                    
                    // The element store pops three items: the array, the index and the value.
                    stackDecrease();
                    stackDecrease();
                    stackDecrease();
                }
                else if (assign.lhs instanceof MemberAccessNode)
                    throw new PlatformException("Structs are not supported.");
                else {
                    // In this case, just do a putstatic
                    generateCode(assign.rhs, label, lineNumber);
                    // Duplicate the value. The duplication is popped by putstatic, the
                    // original is the result of the assignment expression
                    addDUP(null);
                    if (leavesDouble(assign))
                        instructions[nInstructions - 1].op = "dup2";
                    stackIncrease();
                    
                    // Special treatment of STDOUT
                    if (assign.lhs.identifier.equals("STDOUT")){
                        // The match on STDOUT is case-sensitive, unlike getLocalNumber. The
                        // warning is printed by the compiler at compile time. The conversion that
                        // follows uses the type STDOUT is declared with, not the type of the
                        // right-hand side: 1 (integer) and 3 (float) go through String.valueOf, 0
                        // (boolean) becomes a literal string, and 2 (string) needs no conversion.
                        System.out.println("Warning: STDOUT and STDIN pseudo keywords have no meaning in the compiler. They are specific to the interpreter.");
                        
                        // Type-check to see what conversion, if any, needs to be done to STDOUT
                        DeclarationRecord declaration = exeMan.getDeclaration("STDOUT");
                        // Convert data as necessary to a String
                        if (declaration.type.type == 1) {
                            Instruction instruction = new Instruction();
                            instruction.op = "invokestatic";
                            instruction.params[0] = "java/lang/String";
                            instruction.params[1] = "valueOf";
                            instruction.params[2] = "(I)Ljava/lang/String;";
                            addInstruction(instruction);
                        }
                        
                        if (declaration.type.type == 3) {
                            Instruction instruction = new Instruction();
                            instruction.op = "invokestatic";
                            instruction.params[0] = "java/lang/String";
                            instruction.params[1] = "valueOf";
                            instruction.params[2] = "(D)Ljava/lang/String;";
                            addInstruction(instruction);
                        }
                        else if (declaration.type.type == 0) {
                            // Add a branch - if not equal...
                            Instruction instruction = new Instruction();
                            // Boolean conversion: 0 jumps to the "false" string and anything else
                            // falls through to "true". Only one path runs and each leaves one
                            // string, so the count is raised once after both paths.
                            instruction.op = "ifeq";
                            String elseLabel = "ELSE" + getNextLabel();
                            instruction.params[0] = elseLabel;
                            addInstruction(instruction);
                            stackDecrease();
                            
                            // True case
                            instruction = new Instruction();
                            instruction.op = "ldc";
                            instruction.params[0] = "\"true\"";
                            addInstruction(instruction);
                            
                            String afterLabel = "AFTER" + getNextLabel();
                            
                            addGOTO(null, afterLabel);
                            
                            // False case
                            instruction = new Instruction();
                            instruction.op = "ldc";
                            instruction.params[0] = "\"false\"";
                            instruction.label = elseLabel;
                            addInstruction(instruction);
                            
                            // Set up the next statement after the comparison
                            addNOP(afterLabel);
                            
                            stackIncrease();
                        }
                        
                        // Get System.out
                        Instruction instruction = new Instruction();
                        // Stack trace from [v v] after the dup: the conversion leaves [v s],
                        // getstatic gives [v s out], swap gives [v out s], and println consumes
                        // out and s. The original v remains as the assignment's result.
                        instruction.op = "getstatic";
                        instruction.params[0] = "java/lang/System";
                        instruction.params[1] = "out";
                        instruction.params[2] = "Ljava/io/PrintStream;";
                        addInstruction(instruction);
                        stackIncrease();
                        
                        // Swap STDOUT with System.out
                        Instruction swapInstruction = new Instruction();
                        swapInstruction.op = "swap";
                        addInstruction(swapInstruction);
                        
                        // Call the println method
                        instruction = new Instruction();
                        instruction.op = "invokevirtual";
                        instruction.params[0] = "java/io/PrintStream";
                        instruction.params[1] = "println";
                        instruction.params[2] = "(Ljava/lang/String;)V";
                        addInstruction(instruction);
                        // println returns void, so both the stream and the string leave the stack.
                        stackDecrease();
                        stackDecrease();
                    }
                    else
                        // Store the new value
                        addVariableStore(assign.lhs.identifier, null, -1);
                }
            }
            
            // Pre-increment: the incremented value is the result
            else if (node instanceof PreOpAssignNode) {
                // Adds 1 with iadd for ++ and subtracts it with isub for --, so the variable is
                // handled as an int. With x = 4, ++x stores 5 and leaves 5. Load, constant, the
                // operation, dup and store balance to a net +1 on the count.
                PreOpAssignNode preOp = (PreOpAssignNode)node;
                
                // Changes the counter by one
                addVariableLoad(preOp.lhs.identifier, label, lineNumber);
                addConst1(null);
                stackIncrease();
                
                Instruction instruction = new Instruction();
                instruction.op = preOp.increment ? "iadd" : "isub";
                addInstruction(instruction);
                stackDecrease();
                
                addDUP(null);
                stackIncrease();
                
                // Store the result of the operation
                addVariableStore(preOp.lhs.identifier, null, -1);
            }
            
            // Post-increment: the original value is the result
            else if (node instanceof PostOpAssignNode) {
                // With x = 4, x++ stores 5 and x-- stores 3, and both leave the original 4. The dup
                // keeps a copy below the value that is changed.
                PostOpAssignNode postOp = (PostOpAssignNode)node;
                
                addVariableLoad(postOp.lhs.identifier, label, lineNumber);
                
                addDUP(null);
                stackIncrease();
                
                // Change the counter by one
                addConst1(null);
                stackIncrease();
                
                Instruction instruction = new Instruction();
                instruction.op = postOp.increment ? "iadd" : "isub";
                addInstruction(instruction);
                stackDecrease();
                
                // Store the result of the operation
                addVariableStore(postOp.lhs.identifier, null, -1);
            }
            else if (node instanceof BinaryOperationNode) {
                BinaryOperationNode binaryOp = (BinaryOperationNode)node;
                
                // String concatenation
                if (binaryOp.op == BinaryOperationNode.STRING_CONCAT) {
                    // Generate the lhs
                    generateCode(binaryOp.lhs, label, lineNumber);
                    
                    // Generate the rhs (only the first instruction gets the label)
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // concat is invoked on the lhs with the rhs as its argument, so the lhs is
                    // pushed first, and both must be strings.
                    Instruction instruction = new Instruction();
                    instruction.op = "invokevirtual";
                    instruction.params[0] = "java/lang/String";
                    instruction.params[1] = "concat";
                    instruction.params[2] = "(Ljava/lang/String;)Ljava/lang/String;";
                    
                    addInstruction(instruction);
                }
                // String duplication
                else if (binaryOp.op == BinaryOperationNode.STRING_DUPLICATE) {
                    throw new PlatformException(
                            "String duplication is not yet supported.");
                }
                
                // Mathematical operations
                else if (binaryOp.op == BinaryOperationNode.INT_ADD) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Add the operation
                    Instruction instruction = new Instruction();
                    if (typeChecker.hasType(binaryOp.lhs, TypeChecker.floatType, false, false)
                            || typeChecker.hasType(binaryOp.rhs, TypeChecker.floatType, false, false))
                        instruction.op = "dadd";
                    else
                        instruction.op = "iadd";
                    addInstruction(instruction);
                    stackDecrease();
                }
                else if (binaryOp.op == BinaryOperationNode.INT_SUBTRACT) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Subtract the operation
                    Instruction instruction = new Instruction();
                    if (typeChecker.hasType(binaryOp.lhs, TypeChecker.floatType, false, false)
                            || typeChecker.hasType(binaryOp.rhs, TypeChecker.floatType, false, false))
                        instruction.op = "dsub";
                    else
                        instruction.op = "isub";
                    addInstruction(instruction);
                    stackDecrease();
                }
                else if (binaryOp.op == BinaryOperationNode.INT_MULTIPLY) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Multiply the operation
                    Instruction instruction = new Instruction();
                    if (typeChecker.hasType(binaryOp.lhs, TypeChecker.floatType, false, false)
                            || typeChecker.hasType(binaryOp.rhs, TypeChecker.floatType, false, false))
                        instruction.op = "dmul";
                    else
                        instruction.op = "imul";
                    addInstruction(instruction);
                    stackDecrease();
                }
                else if (binaryOp.op == BinaryOperationNode.INT_DIVIDE) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Divide the operation
                    Instruction instruction = new Instruction();
                    if (typeChecker.hasType(binaryOp.lhs, TypeChecker.floatType, false, false)
                            || typeChecker.hasType(binaryOp.rhs, TypeChecker.floatType, false, false))
                        instruction.op = "ddiv";
                    else
                        instruction.op = "idiv";
                    addInstruction(instruction);
                    stackDecrease();
                }
                else if (binaryOp.op == BinaryOperationNode.INT_MOD) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Modulo the operation
                    Instruction instruction = new Instruction();
                    if (typeChecker.hasType(binaryOp.lhs, TypeChecker.floatType, false, false)
                            || typeChecker.hasType(binaryOp.rhs, TypeChecker.floatType, false, false))
                        instruction.op = "drem";
                    else
                        instruction.op = "irem";
                    addInstruction(instruction);
                    stackDecrease();
                }
                // Power
                else if (binaryOp.op == BinaryOperationNode.INT_POWER)
                    throw new PlatformException("Integer power not yet supported.");
                
                // Bitwise operations
                else if (binaryOp.op == BinaryOperationNode.BOOL_OR) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Do an inclusive OR
                    Instruction instruction = new Instruction();
                    // On 0 and 1 values, ior and iand act as logical or and and: 1 | 0 = 1 and 1 &
                    // 0 = 0. Both operands are always evaluated.
                    instruction.op = "ior";
                    addInstruction(instruction);
                    stackDecrease();
                }
                else if (binaryOp.op == BinaryOperationNode.BOOL_AND) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    
                    // Do an AND
                    Instruction instruction = new Instruction();
                    instruction.op = "iand";
                    addInstruction(instruction);
                    stackDecrease();
                }
                
                // Comparisons
                else if (binaryOp.op == BinaryOperationNode.REL_EQ) {
                    // REL_EQ to REL_GTEQ map one-to-one onto the int compare branch of the opposite
                    // test, which addComparison puts after a double compare for floats or turns
                    // into a branch on String.equals for strings. Each pops two values and leaves
                    // the 0 or 1 built by addComparison.
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    addComparison("if_icmpne", binaryOp);
                }
                else if (binaryOp.op == BinaryOperationNode.REL_NEQ) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    addComparison("if_icmpeq", binaryOp);
                }
                else if (binaryOp.op == BinaryOperationNode.REL_LT) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    addComparison("if_icmpge", binaryOp);
                }
                else if (binaryOp.op == BinaryOperationNode.REL_GT) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    addComparison("if_icmple", binaryOp);
                }
                else if (binaryOp.op == BinaryOperationNode.REL_LTEQ) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    addComparison("if_icmpgt", binaryOp);
                }
                else if (binaryOp.op == BinaryOperationNode.REL_GTEQ) {
                    generateCode(binaryOp.lhs, label, lineNumber);
                    generateCode(binaryOp.rhs, null, -1);
                    addComparison("if_icmplt", binaryOp);
                }
            }
            else if (node instanceof UnaryOperationNode) {
                UnaryOperationNode unaryOp = (UnaryOperationNode)node;
                
                // Length of an array or string
                if (unaryOp.op == 2) {
                    // arraylength is used when the operand type-checks as an array, otherwise
                    // String.length. Either one replaces one value with one int, so the count is
                    // unchanged.
                    generateCode(unaryOp.rhs, label, lineNumber);
                    // If the rhs has an array type
                    if (typeChecker.isArray(unaryOp.rhs)) {
                        Instruction instruction = new Instruction();
                        instruction.op = "arraylength";
                        addInstruction(instruction);
                    }
                    else {
                        // Else assume it's a string
                        Instruction instruction = new Instruction();
                        instruction.op = "invokevirtual";
                        instruction.params[0] = "java/lang/String";
                        instruction.params[1] = "length";
                        instruction.params[2] = "()I";
                        addInstruction(instruction);
                    }
                }
                // Logical not, computed as 1 - value
                else if (unaryOp.op == 1) {
                    generateCode(unaryOp.rhs, label, lineNumber);
                    // Get 1 on the stack
                    addConst1(null);
                    stackIncrease();
                    
                    // Swap the two items
                    Instruction swapInstruction = new Instruction();
                    // Stack trace: [v] becomes [v 1], swap gives [1 v], and isub gives 1 - v. Only
                    // 0 and 1 invert cleanly: v = 1 gives 0, v = 0 gives 1, and v = 2 would give
                    // -1.
                    swapInstruction.op = "swap";
                    addInstruction(swapInstruction);
                    
                    // Subtract the value from 1
                    Instruction instruction = new Instruction();
                    instruction.op = "isub";
                    addInstruction(instruction);
                    stackDecrease();
                }
                // The unary 'minus' operation
                else if (unaryOp.op == 0) {
                    generateCode(unaryOp.rhs, label, lineNumber);
                    
                    Instruction instruction = new Instruction();
                    if (typeChecker.hasType(unaryOp.rhs, TypeChecker.floatType, false, false))
                        instruction.op = "dneg";
                    else
                        instruction.op = "ineg";
                    addInstruction(instruction);
                }
            }
            else if (node instanceof InlineConditionNode) {
                InlineConditionNode inlineCond = (InlineConditionNode)node;
                // Same layout as an if with an else, except both branches are expressions that
                // each leave one value.
                generateCode(inlineCond.condition, label, lineNumber);
                
                // Add the instruction first, then fill in the blanks as necessary
                Instruction instruction = new Instruction();
                instruction.op = "ifeq";    // Equal to 0, which evaluates to false
                String elseLabel = "ELSE" + getNextLabel();
                String afterLabel = "AFTER" + getNextLabel();
                instruction.params[0] = elseLabel;
                addInstruction(instruction);
                stackDecrease();
                
                generateCode(inlineCond.trueCase, null, -1);
                
                addGOTO(null, afterLabel);
                
                generateCode(inlineCond.falseCase, elseLabel, -1);
                
                addNOP(afterLabel);
            }
            else if (node instanceof VariableNode) {
                if (node instanceof ArrayAccessNode) {
                    // Stack: [a], then [a i], then the element load replaces both with the
                    // element, a net drop of one after the two pushes. The opcode follows the
                    // declared element type: 1 iaload, 3 daload, 0 baload, 2 aaload.
                    ArrayAccessNode arrayAccess = (ArrayAccessNode)node;
                    
                    // Add the array first
                    addVariableLoad(arrayAccess.variable.identifier, label, lineNumber);
                    
                    if (arrayAccess.indices.length > 1)
                        throw new PlatformException(
                                "Arrays of multiple dimensions are not yet supported.");
                    
                    // An expanded access, a[], is the whole array, so no element is loaded.
                    if (arrayAccess.expand)
                        return;
                    
                    // Add the index
                    generateCode(arrayAccess.indices[0], null, -1);
                    
                    // Load the element
                    Instruction instruction = new Instruction();
                    DeclarationRecord declaration = exeMan.getDeclaration(arrayAccess.variable.identifier);
                    if (declaration.type.type == 1)
                        instruction.op = "iaload";
                    else if (declaration.type.type == 3)
                        instruction.op = "daload";
                    else if (declaration.type.type == 0)
                        instruction.op = "baload";
                    else if (declaration.type.type == 2)
                        instruction.op = "aaload";
                    
                    addInstruction(instruction);
                    
                    stackDecrease();
                }
                else if (node instanceof MemberAccessNode)
                    throw new PlatformException("Structs are not supported.");
                else if (node instanceof StringAccessNode) {
                    StringAccessNode stringAccess = (StringAccessNode)node;
                    
                    addVariableLoad(stringAccess.variable.identifier, label, lineNumber);
                    
                    // The start index
                    generateCode(stringAccess.index, null, -1);
                    
                    // For word / count access
                    if (stringAccess.finishIndex != null) {
                        generateCode(stringAccess.finishIndex, null, -1);
                        addConst1(null);
                        stackIncrease();
                    }
                    else if (stringAccess.length != null) {
                        addDUP(null);
                        stackIncrease();
                        
                        generateCode(stringAccess.length, null, -1);
                    }
                    else {
                        addDUP(null);
                        stackIncrease();
                        
                        addConst1(null);
                        stackIncrease();
                    }
                    
                    Instruction instruction = new Instruction();
                    instruction.op = "iadd";
                    addInstruction(instruction);
                    stackDecrease();
                    
                    // Add the call to the substring method
                    instruction = new Instruction();
                    instruction.op = "invokevirtual";
                    instruction.params[0] = "java/lang/String";
                    instruction.params[1] = "substring";
                    instruction.params[2] = "(II)Ljava/lang/String;";
                    addInstruction(instruction);
                    
                    // substring consumes the string and both indices and pushes one string, a net
                    // drop of two.
                    stackDecrease();
                    stackDecrease();
                }
                else {
                    // Special treatment of STDIN
                    VariableNode variable = (VariableNode)node;
                    // Matched case-sensitively. STDIN only produces a warning here and then loads
                    // like any other variable.
                    if (variable.identifier.equals("STDIN")) {
                        System.out.println("Warning: STDOUT and STDIN pseudo keywords have no meaning in the compiler. They are specific to the interpreter.");
                    }
                    
                    // If you get here, just treat it like a normal variable
                    // access
                    addVariableLoad(variable.identifier, label, lineNumber);
                }
            }
            else if (node instanceof LiteralNode) {
                LiteralNode literal = (LiteralNode)node;
                
                if (literal.isArray) {
                    throw new PlatformException(
                            "Arrays are not supported.");
                }
                
                // Then make this the proper literal
                Instruction instruction = new Instruction();
                instruction.op = "ldc";
                instruction.label = label;
                instruction.lineNumber = lineNumber; // New line starts here
                
                // ldc pushes every literal kind. Booleans become the ints 1 and 0, strings are
                // wrapped in double quotes, and floats get a leading F that printInstruction
                // strips.
                String value = literal.value.toString();
                if (literal.type == 0)
                    value = (((Boolean)literal.value).booleanValue() ? "1" : "0");
                else if (literal.type == 3)
                    // Float literals start with 'F', but it's just removed
                    // before code generation
                    value = "F" + value;
                else if (literal.type == 2)
                    value = "\"" + value + "\"";
                
                instruction.params[0] = value;
                addInstruction(instruction);
                stackIncrease();
            }
            else if (node instanceof CastNode)
                throw new PlatformException("Casts are not yet supported.");
            else if (node instanceof StructNode)
                throw new PlatformException("Structs are not supported.");
            else if (node instanceof ForEachNode)
                throw new PlatformException("Arrays are not yet supported.");
            else if (node instanceof DeclarationNode)
                // These have already been processed
                throw new PlatformException("Unexpected declaration.");
            else if (node != null)
                System.out.println("Don't know what to do with a " + node.getClass()
                        + " (JVMGenerator)");
            else {
                // A null node ends the whole process with exit status -1, so callers must not pass
                // null. Optional parts, such as an if's else branch, are checked before the call.
                System.err.println("Null node? (JVMGenerator)");
                System.exit(-1);
            }
           
        }
        catch (TypeException e) {}
        
    }
    
    /** Cleans the generated code by removing nop instructions and connecting
      * label chains wherever possible.
      */
    private void cleanUp() {
        // Merges a nop into the instruction after it only when that instruction has no label,
        // because an instruction holds a single label. A nop followed by a labelled instruction
        // stays. For example, two constructs that end together leave AFTER1: nop then AFTER2: nop,
        // and only the second can merge into what follows. The loop stops before the last
        // instruction, so a nop in last place keeps its label. In main, the appended return comes
        // after it.
        for (int i=0; i<nInstructions-1; i++) {
            if (instructions[i].op.equals("nop") && instructions[i+1].label == null) {
                // Can shift the nop's label to the following unlabelled
                // instruction - i.e.,
                //
                // loop1: nop
                //        iconst_1
                //
                // becomes...
                //
                // loop1: iconst_1
                
                instructions[i+1].label = instructions[i].label;
                
                // remove the redundant nop instruction
                removeInstruction(i);
            }
        }
    }
        
}
