/*
 * Runs a parsed Puck program by walking its syntax tree. main picks the source, either the file
 * named by the first argument or standard input, and has Puck parse it. It then hands the
 * ProgramNode to execute, which creates a fresh ExecutionManager and input reader, runs imported
 * units, then the program body. evaluate is one recursive dispatcher over node classes: it returns
 * a LiteralNode for expressions and for return values passed up out of blocks, and null for most
 * statements. All variables, scopes, functions and structs live in the shared ExecutionManager, so
 * every scope entry must be matched by its exit. Values are boxed Java objects (Integer, Boolean,
 * String, Double, Vector for arrays, StructLiteral for structs), tagged with numeric type ids.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Interprets the AST
 */

class PuckInterpreter {
	
	/**
	 * Reads lines from standard input for STDIN assignments; it is created in execute, so execute
	 * must run before evaluate is used.
	 */
	private BufferedReader reader;
	/**
	 * Holds scopes, variable records and function and struct declarations; every execute call
	 * replaces it with a fresh one.
	 */
	private ExecutionManager memory;
	/**
	 * Set to true only in main, when the program text came from a readable file. While false, an
	 * assignment from STDIN falls through to ordinary evaluation of a variable named STDIN.
	 */
	private boolean allowSTDIN = false; //defaults to reading the file from STDIN
	/**
	 * Command-line arguments kept for the P_ variables; P_0 reads args[0], which is the program
	 * file's path when one was given.
	 */
	private String[] args;
	
	public static void main(String args[]) {
		
		// The interpreter is built before the source is chosen so that main can set allowSTDIN on
		// it.
		PuckInterpreter interpreter = new PuckInterpreter(args);

		Puck puck;
		// With no argument, or with an unreadable path, the parser consumes standard input and
		// STDIN reads stay disabled.
		if(args.length == 0) 
			puck = new Puck(System.in);
		else {
			File file = new File(args[0]);
			if(!file.exists() || !file.canRead() || !file.isFile()) {
				System.out.println("Cannot read from " + args[0] + ", using STDIN instead.");
				puck = new Puck(System.in);
			} else {
				try {
					puck = new Puck(new FileInputStream(file));
					// The program came from a file, so standard input is free for the program's
					// own input.
					interpreter.allowSTDIN = true;
				} catch (FileNotFoundException e) { //should never happen, we've just checked if the file exists. paranoia!
					puck = new Puck(System.in);
				}
			}
		}
		
		ProgramNode program = null;
		
		try {
			// Execution runs only if the whole program parsed; a parse error stops before any
			// statement runs.
			program = puck.parseProgram(args.length==0?null:args[0]);
			interpreter.execute(program);
		}
		catch(ParseException e) {
			// TypeException is a ParseException subtype, so it is told apart here to label
			// semantic errors separately from syntax errors.
			if(e instanceof TypeException)
				System.out.println("Semantic error: " + e.getMessage());
			else
				System.out.println("Syntax error: " + e.getMessage());
		}
		catch(TokenMgrError e) {
			// Lexical errors arrive as TokenMgrError, not ParseException, and are printed as they
			// are.
			System.out.println(e.getMessage());
		}
		
	}

	/**
	 * Only stores the arguments; reader and memory are created later, in execute.
	 */
	public PuckInterpreter(String[] args) {
		this.args = args;		
	}
	
	/**
	 * This is the magic step: "start" the lookup tables and then execute the program!
	 */
	public void execute(ProgramNode program) {
		reader = new BufferedReader(new InputStreamReader(System.in));
		memory = new ExecutionManager();
		
		// An ExecutionException from any depth of evaluation ends the whole run with one message
		// on stderr; other exceptions are not caught here.
		try {
			importModules(program);
			
			evaluate(program);
		} catch(ExecutionException e) {
			System.err.println("Fatal error: " + e.getMessage());
		}
	}
	
	public void importModules(UnitNode program) throws ExecutionException {
		// Imports are loaded depth first: each imported unit's own imports are handled before the
		// unit is registered and its top-level statements run. The statements are evaluated one by
		// one, not through evaluate on the block, so no extra block scope is opened; they run
		// between enterScopeAhead and leaveScopeAhead instead.
		for(int i=0; i<program.nImports; i++) {
			importModules(program.imports[i]);
			memory.importModule(program.imports[i]);
			memory.enterScopeAhead();
			BlockNode body = program.imports[i].body;
			for(int j=0; j<body.nStatements; j++) {		
				evaluate(body.statements[j]);
			}
			memory.leaveScopeAhead();
		}
	}
	
	/**
	 * Evaluates any code node, returning literal node if relevant
	 * (type ids: 0 bool, 1 int, 2 string, 3 float, 4 struct)
	 */
	public LiteralNode evaluate(CodeNode node) throws ExecutionException {
		
		// Branches are chosen by node class. A subclass must be tested before its superclass, as
		// StringAccessNode, ArrayAccessNode and MemberAccessNode are tested before the plain
		// VariableNode case.
		if(node instanceof ProgramNode) {
			return evaluate(((ProgramNode)node).body);
		}
				
		else if(node instanceof BlockNode) {
			
			// A block opens a scope for its statements and closes it on both exits.
			memory.enterScope();
			
			BlockNode b = (BlockNode)node;
			for(int i=0; i<b.nStatements; i++) {
				LiteralNode l = evaluate(b.statements[i]);
				// A non-null result ends the block early only inside a function and only for a
				// statement whose returnable() is true. Assignments also return literals, and this
				// check keeps them from ending the block.
				if(l != null && memory.getCurrentFunction() != null && b.statements[i].returnable()) {
					memory.leaveScope();
					return l;
				}
			}
			
			memory.leaveScope();
			return null;
		}
		
		else if(node instanceof FunctionNode) {
			// Function and struct declarations are only registered; a function body runs only when
			// a call reaches it.
			memory.declareFunction((FunctionNode)node);
			return null;
		}
		
		else if(node instanceof StructNode) {
			memory.declareStruct((StructNode)node);
			return null;
		}
		
		else if(node instanceof CallNode) {
			CallNode call = (CallNode)node;
			FunctionNode function = memory.getFunctionDeclaration(call.name);
		
			//before any parameters are declared, we must evaluate all parameters expressions;
			//they must be evaluated within the scope *before* the local context of the function
			LiteralNode[] preValues = new LiteralNode[function.nPreParams];
			// postValues is filled the same way as preValues, after all pre arguments have been
			// evaluated, so arguments are evaluated left to right, pre list first.
			LiteralNode[] postValues = new LiteralNode[function.nPostParams];
			for(int i=0; i<function.nPreParams; i++) {
				preValues[i] = evaluate(call.preParams[i]);
				// An array is copied with its rows, so the function never changes the caller's.
				if(preValues[i].value instanceof Vector) 
					preValues[i].value = copyArray((Vector)preValues[i].value);
				// Struct arguments are cloned for the same reason that array arguments are copied.
				if(preValues[i].value instanceof StructLiteral)
					preValues[i].value = ((StructLiteral)preValues[i].value).clone();
			}
			for(int i=0; i<function.nPostParams; i++) {
				postValues[i] = evaluate(call.postParams[i]);
				if(postValues[i].value instanceof Vector)
					postValues[i].value = copyArray((Vector)postValues[i].value);
				if(postValues[i].value instanceof StructLiteral)
					postValues[i].value = ((StructLiteral)postValues[i].value).clone();
			}
			
			// Each parameter is declared (scalars as non-constant) and assigned between
			// enterScopeAhead and leaveScopeAhead, not in the caller's current scope. This happens
			// only after every argument was evaluated, so a parameter name cannot shadow a caller
			// variable used in another argument.
			for(int i=0; i<function.nPreParams; i++) {
				memory.enterScopeAhead();
				if(function.preParams[i] instanceof ScalarDeclarationNode) {
					memory.declare(function.preParams[i].identifier, function.preParams[i].type, false);
				}
				else if(function.preParams[i] instanceof ArrayDeclarationNode) {
					memory.declareArray(function.preParams[i].identifier, function.preParams[i].type, ((ArrayDeclarationNode)function.preParams[i]).dimensions);
				}
				memory.setValue(function.preParams[i].identifier, preValues[i].value);	
				memory.leaveScopeAhead();
			}
			
			for(int i=0; i<function.nPostParams; i++) {
				memory.enterScopeAhead();
				if(function.postParams[i] instanceof ScalarDeclarationNode) {
					memory.declare(function.postParams[i].identifier, function.postParams[i].type, false);
				}
				else if(function.postParams[i] instanceof ArrayDeclarationNode) {
					memory.declareArray(function.postParams[i].identifier, function.postParams[i].type, ((ArrayDeclarationNode)function.postParams[i]).dimensions);
				}
				memory.setValue(function.postParams[i].identifier, postValues[i].value);	
				memory.leaveScopeAhead();
			}
			
			// enterFunction must come before the body runs: it makes getCurrentFunction non-null,
			// and that is what lets return values pass out of the body's blocks and loops.
			memory.enterFunction(function);
			LiteralNode value = evaluate(function.body);
			memory.leaveFunction();
			
			// A body that ends without a returnable result yields null to the caller.
			return value;
		}
		
		else if(node instanceof ReturnNode) {
			// Outside a function, or in a function with no return type, a return yields null and
			// its expression is not evaluated.
			FunctionNode currentFunction = memory.getCurrentFunction();
			if(currentFunction == null || currentFunction.returnType == null)
				return null;
			return evaluate(((ReturnNode)node).expression);
		}
		
		else if(node instanceof IfNode) {
			IfNode ifNode = (IfNode)node;
			LiteralNode result = null;
			// The branch result is passed up under the same rule as in blocks; otherwise the if
			// itself yields null.
			if(boolVal(evaluate(ifNode.condition))) {
				result = evaluate(ifNode.trueCase);
				if(result != null && memory.getCurrentFunction() != null && ifNode.trueCase.returnable())
					return result;
			}
			else if(ifNode.falseCase != null) {
				result = evaluate(ifNode.falseCase);
				if(result != null && memory.getCurrentFunction() != null && ifNode.falseCase.returnable())
					return result;
			}
			return null;
		}
		
		else if(node instanceof WhileNode) {
			WhileNode whileNode = (WhileNode)node;
			// The condition is evaluated again before every pass. A returnable non-null body
			// result leaves the loop and, through the enclosing blocks, the function.
			while(boolVal(evaluate(whileNode.condition))) {
				LiteralNode result = evaluate(whileNode.body);
				if(result != null && memory.getCurrentFunction() != null && whileNode.body.returnable())
					return result;
			}
			return null;
		}
		
		else if(node instanceof RepeatUntilNode) {
			RepeatUntilNode repeatUntilNode = (RepeatUntilNode)node;
			// The body always runs at least once, and the loop stops when the condition becomes
			// true.
			do {
				LiteralNode result = evaluate(repeatUntilNode.body);
				if(result != null && memory.getCurrentFunction() != null && repeatUntilNode.body.returnable())
					return result;
			} while(!boolVal(evaluate(repeatUntilNode.condition)));
			return null;
		}
		
		else if(node instanceof ForNode) {
			ForNode forNode = (ForNode)node;
			// The initialiser runs once, then condition, body and incrementer repeat; a return
			// from the body skips the incrementer.
			evaluate(forNode.initialiser);
			while(boolVal(evaluate(forNode.condition))) {
				LiteralNode result = evaluate(forNode.body);
				if(result != null && memory.getCurrentFunction() != null && forNode.body.returnable())
					return result;
				evaluate(forNode.incrementer);
			}
			return null;
		}
		
		else if(node instanceof ForEachNode) {
			ForEachNode forEachNode = (ForEachNode)node;
			// The array expression is evaluated once; the loop variable is set to each element in
			// index order before the body runs.
			Vector array = arrayVal(evaluate(forEachNode.array));
			
			for(int i=0; i<array.size(); i++) {
				memory.setValue(forEachNode.variable.identifier, array.elementAt(i));
				LiteralNode result = evaluate(forEachNode.body);
				if(result != null && memory.getCurrentFunction() != null && forEachNode.body.returnable())
					return result;
			}
			
			return null;
		}
		
		else if(node instanceof SimpleAssignNode) {
			SimpleAssignNode assignNode = (SimpleAssignNode)node;
			
			// For an access target the record of the base variable is used, so
			// declaration.type.type below is the element or base type that drives the STDIN, TIME
			// and P_ conversions and the returned literal's type.
			DeclarationRecord declaration;
			if(assignNode.lhs instanceof AccessNode)
				declaration = memory.getDeclaration(((AccessNode)assignNode.lhs).variable.identifier);
			else
				declaration = memory.getDeclaration(assignNode.lhs.identifier);
			
			Object value;
			if(assignNode.rhs instanceof VariableNode) {
				VariableNode var = (VariableNode)assignNode.rhs;
				// Special source names are checked only when the right side is a bare variable,
				// and STDIN only when allowSTDIN is set.
				if(var.identifier.equals("STDIN") && allowSTDIN) {
					try {
						System.out.print("Enter a value for " + assignNode.lhs.identifier + ": ");
						// The line is converted by the target's declared type. A non-numeric line, or
						// none at the end of input, stops the run as a fatal error. Boolean is true
						// only for "true" in any case. Struct targets get null.
						String read = reader.readLine();
						if(declaration.type.type == 1)
							value = new Integer(read);
						else if(declaration.type.type == 0)
							value = new Boolean(read);
						else if(declaration.type.type == 2)
							value = read;
						else if(declaration.type.type == 3)
							value = new Double(read);
						else
							value = null;
					} catch(IOException e) {
						throw new ExecutionException("IOException: " + e.getMessage());	
					} catch(NumberFormatException | NullPointerException e) {
						throw new ExecutionException("No number was entered for " + assignNode.lhs.identifier + ".");
					}
				}
				else if(var.identifier.equals("TIME")) {
					// TIME is converted by the target's type. An int target keeps only the low 32
					// bits of the millisecond count through the cast, a bool target is always true
					// and a string target gets the decimal digits.
					long time = System.currentTimeMillis();
					if(declaration.type.type == 1)
						value = new Integer((int)time);
					else if(declaration.type.type == 0)
						value = new Boolean(true);
					else if(declaration.type.type == 2)
						value = "" + time;
					else if(declaration.type.type == 3)
						value = new Double(time);
					else
						value = null;
				}
				else if(var.identifier.length() == 3 && var.identifier.substring(0,2).equals("P_") && Character.isDigit(var.identifier.charAt(2)) && args.length > Integer.parseInt(var.identifier.substring(2,3))) {
					// P_d matches exactly "P_" followed by one digit d, and only when args has
					// more than d entries. With args {"prog.pk", "42"}, P_1 reads "42"; P_5 would
					// fall through to ordinary evaluation. A non-numeric argument for an int or
					// float target stops the run.
					String read = args[Integer.parseInt(var.identifier.substring(2,3))];
					try {
						if(declaration.type.type == 1)
							value = new Integer(read);
						else if(declaration.type.type == 0)
							value = new Boolean(read);
						else if(declaration.type.type == 2)
							value = read;
						else if(declaration.type.type == 3)
							value = new Double(read);
						else
							value = null;
					} catch(NumberFormatException e) {
						throw new ExecutionException("The argument " + read + " for " + var.identifier + " is not a number.");
					}
				}
				else
					value = evaluate(assignNode.rhs).value;
			}
			else
				value = evaluate(assignNode.rhs).value;
			
			//arrays and structs need to be immutable, except through array/string access
			if(value instanceof Vector) {
				value = copyArray((Vector)value);
			}
			else if(value instanceof StructLiteral) {
				value = ((StructLiteral)value).clone();
			}
			
			// Assigning to STDOUT prints the value's toString and stores nothing; the returned
			// literal still carries the value.
			if(assignNode.lhs.identifier.equals("STDOUT")) {
				System.out.println(value);
			}
			else if(assignNode.lhs instanceof StringAccessNode) {
				// The selected part of the string is replaced by the value's text, and the whole
				// new string is stored back. For "hello" with index 1 and length 3, lower is 1 and
				// upper is 4, giving "h" + value + "o".
				StringAccessNode n = (StringAccessNode)assignNode.lhs;
				String s = (String)memory.getValue(n.variable.identifier);
				
				int lower = normaliseStringIndex(s, evaluate(n.index));
	
				// When lower is out of range, an error is printed and the stored string is left
				// unchanged.
				if(lower < 0 || lower >= s.length()) {
					System.err.println("Substring index out of range in " + n.toString() + ".");
					return new LiteralNode(s,declaration.type.type);
				}
				
				String s1 = s.substring(0,lower);
				// A finish index is inclusive (finish 2 gives upper 3). A length is normalised
				// like an index, so a length of -1 on a five-character string counts as 4.
				int upper;
				if(n.finishIndex != null) {
					upper = normaliseStringIndex(s, evaluate(n.finishIndex))+1;
				}
				else {
					if(n.length != null) 
						upper = normaliseStringIndex(s, evaluate(n.index))+normaliseStringIndex(s, evaluate(n.length));
					else
						upper = normaliseStringIndex(s, evaluate(n.index))+1; //single char extracted
				}
				
				if(upper < 0 || upper > s.length()) {
					System.err.println("Second substring parameter out of range in " + n.toString() + ".");
					return new LiteralNode(s,declaration.type.type);
				}
				
				String s2 = s.substring(upper);
				
				memory.setValue(n.variable.identifier,s1+value+s2);
			}
			else if(assignNode.lhs instanceof ArrayAccessNode) {
				ArrayAccessNode n = (ArrayAccessNode)assignNode.lhs;
				// performArrayAccess walks to the innermost row. The last index then picks the
				// slot, or with expand the value is appended to the row that all the indices
				// reach. For a 2D array a[1][2] walks to a[1] and sets element 2; an index of -1
				// names the last element.
				Vector vector = (Vector)memory.getValue(n.variable.identifier);
				vector = performArrayAccess(vector, declaration.arrayDimensions, n);
				if(vector == null)
					return new LiteralNode("",declaration.type.type);	

				// Without expand every dimension needs an index, so a whole row cannot be replaced
				// through a partial index list.
				if(!n.expand && n.indices.length < declaration.arrayDimensions) {
					throw new ExecutionException("Wrong number of indices provided for array assignment.");
				}
				
				if(n.expand) {
					vector.add(value);
				}
				else {
					int index = normaliseArrayIndex(vector, evaluate(n.indices[n.indices.length-1]));
					if(index < 0 || index >= vector.size()) {
						System.err.println("Array index out of range in " + n.toString() + ".");
						return new LiteralNode("",declaration.type.type);
					}
					else {
						vector.setElementAt(value, index);
					}
				}
			}
			else if(assignNode.lhs instanceof MemberAccessNode) {
				MemberAccessNode n = (MemberAccessNode)assignNode.lhs;
				// The stored StructLiteral is changed in place; no new struct is created.
				StructLiteral s = (StructLiteral)memory.getValue(n.variable.identifier);
				s.setValue(n.field, value);				
			}
			else {
				memory.setValue(assignNode.lhs.identifier, value);
			}
			
			// The result is tagged with the declared base type even when only one element or field
			// was assigned.
			return new LiteralNode(value, declaration.type.type);
		}
		
		else if(node instanceof PreOpAssignNode || node instanceof PostOpAssignNode) {
			// Increment and decrement only handle int values: the stored value is cast to Integer.
			// Pre forms return the new value and post forms the old one. With x = 5, x++ yields 5
			// and stores 6, while ++x yields 6.
			AssignmentNode assignNode = (AssignmentNode)node;
			
			if(assignNode.lhs instanceof StringAccessNode)
				throw new ExecutionException("Cannot increment or decrement a string.");
			
			if(assignNode.lhs instanceof ArrayAccessNode) {
				ArrayAccessNode accessNode = (ArrayAccessNode)assignNode.lhs;
				ExecutionRecord r = memory.getExecutionRecord(accessNode.variable.identifier);
				if(r == null)
					throw new ExecutionException(accessNode.variable.identifier + " apparently not declared.");
				
				Vector myVector = (Vector)r.value;
				
				// Unlike plain array assignment, this needs exactly one index per dimension.
				if(r.arrayDimensions != accessNode.indices.length)
					throw new ExecutionException("Wrong number of indices given for " + r.arrayDimensions + "-dimensional array access in " + accessNode.toString() + ".");
				
				myVector = performArrayAccess(myVector, r.arrayDimensions, accessNode);
				if(myVector == null)
					return new LiteralNode("", r.type.type);
				
				int index = normaliseArrayIndex(myVector, evaluate(accessNode.indices[accessNode.indices.length-1]));
				if(index < 0 || index >= myVector.size()) {
					System.err.println("Array index out of range in " + accessNode.toString() + ".");
					return new LiteralNode("", r.type.type);
				}
				Integer v = (Integer)myVector.elementAt(index);
				
				if(assignNode instanceof PreOpAssignNode) {
					Integer newValue = new Integer(v.intValue()+(((PreOpAssignNode)assignNode).increment?1:-1));
					myVector.setElementAt(newValue, index);
					return new LiteralNode(newValue, r.type.type);
				}
				else {
					myVector.setElementAt(new Integer(v.intValue()+(((PostOpAssignNode)assignNode).increment?1:-1)), index);
					return new LiteralNode(v, r.type.type);
				}	
			}
			
			else {
				ExecutionRecord r = memory.getExecutionRecord(assignNode.lhs.identifier);
				if(r == null)
					throw new ExecutionException(assignNode.lhs.identifier + " apparently not declared.");
				// A declared but never assigned variable cannot be incremented.
				if(!r.initialised)
					throw new ExecutionException(assignNode.lhs.identifier + " not initialised.");
				
				Integer v = (Integer)r.value;
				
				if(assignNode instanceof PreOpAssignNode) {
					Integer newValue = new Integer(v.intValue()+(((PreOpAssignNode)assignNode).increment?1:-1));
					memory.setValue(assignNode.lhs.identifier, newValue);
					return new LiteralNode(newValue, r.type.type);
				}
				else {
					Integer newValue = new Integer(v.intValue()+(((PostOpAssignNode)assignNode).increment?1:-1));
					memory.setValue(assignNode.lhs.identifier, newValue);
					return new LiteralNode(v, r.type.type);
				}
			}
		}
		
		else if(node instanceof ScalarDeclarationNode) {
			ScalarDeclarationNode decl = (ScalarDeclarationNode)node;
			// A struct-typed scalar always gets a fresh default-initialised struct, and any
			// initial value is then not evaluated. Other scalars without an initial value stay
			// uninitialised, and reading them later throws "not initialised".
			memory.declare(decl.identifier, decl.type, decl.isConstant);
			
			if(decl.type.type == 4) {
				StructNode s = memory.getStructDeclaration(decl.type.customType);
				memory.setValue(decl.identifier, initialiseStruct(s));
			}
			else if(decl.initialValue != null) {
				LiteralNode l = evaluate(decl.initialValue);
				memory.setValue(decl.identifier, l.value);
			}
			
			return null;
		}
		
		else if(node instanceof ArrayDeclarationNode) {
			ArrayDeclarationNode decl = (ArrayDeclarationNode)node;
			memory.declareArray(decl.identifier, decl.type, decl.dimensions);
			
			// Every array declaration is filled at once, so an array variable always holds a
			// Vector after this.
			memory.setValue(decl.identifier, initialiseArray(decl));

			return null;
		}
		
		else if(node instanceof BinaryOperationNode) {
			BinaryOperationNode bnode = (BinaryOperationNode)node;
			
			// The left operand is always evaluated first. For bool and/or the right one is
			// evaluated only when needed, so in "false and f()" f is never called.
			LiteralNode left = evaluate(bnode.lhs);
			
			//or and and short-circuit
			if(left.type == 0 && (bnode.op == BinaryOperationNode.BOOL_OR || bnode.op == BinaryOperationNode.BOOL_AND)) {
				boolean leftBool = boolVal(left);
				if(bnode.op == BinaryOperationNode.BOOL_OR) {
					if(leftBool) 
						return makeBool(true);
					boolean rightBool = boolVal(evaluate(bnode.rhs));
					return makeBool(leftBool||rightBool);
				}
				else if(bnode.op == BinaryOperationNode.BOOL_AND) {
					if(!leftBool)
						return makeBool(false);
					boolean rightBool = boolVal(evaluate(bnode.rhs));
					return makeBool(leftBool&&rightBool);
				}
				else {
					System.err.println("Illegal operator applied to 2 bools: " + bnode.toString());
					return makeBool(false);
				}
			}
			
			// For every other operator both operands are evaluated, left before right.
			LiteralNode right = evaluate(bnode.rhs);
			
			if(bnode.isComparison()) {
				//special case for EQUALS and NOT EQUALS where we may have ints and floats
				if(bnode.op == BinaryOperationNode.REL_EQ) {
					boolean lnum = left.type == 1 || left.type == 3;
					boolean rnum = right.type == 1 || right.type == 3;
					if(lnum && rnum) {
						double lvalue = 0.0, rvalue = 0.0;
						if(left.type == 1) lvalue = intVal(left); else lvalue = floatVal(left);
						if(right.type == 1) rvalue = intVal(right); else rvalue = floatVal(right);
						return makeBool((lvalue == rvalue));
					}
					else if(lnum || rnum) {
						System.err.println("Warning: comparing numeric and non-numeric values (" + left.value + ", " + right.value + ") in " + bnode.toString() + ".");
						return makeBool(left.value.equals(right.value));
					}
					else {
						//non-numeric values are compared with equals()
						return makeBool(left.value.equals(right.value));
					}
				}
				//same principle for NOT EQUALS (i.e. opposite comparison to what is done for EQUALS)
				else if(bnode.op == BinaryOperationNode.REL_NEQ) {
					boolean lnum = Type.isNumericType(left.type);
					boolean rnum = Type.isNumericType(right.type);
					if(lnum && rnum) {
						double lvalue = 0.0, rvalue = 0.0;
						if(left.type == 1) lvalue = intVal(left); else lvalue = floatVal(left);
						if(right.type == 1) rvalue = intVal(right); else rvalue = floatVal(right);
						return makeBool((lvalue != rvalue));
					}
					else if(lnum || rnum) {
						System.err.println("Warning: comparing numeric and non-numeric values (" + left.value + ", " + right.value + ") in " + bnode.toString() + ".");
						return makeBool(!left.value.equals(right.value));
					}
					else {
						return makeBool(!left.value.equals(right.value));
					}
				}
				
				//can only compare numerically
				double lvalue = 0.0, rvalue = 0.0;
				if(left.type == 1) lvalue = intVal(left);
				else if(left.type == 3) lvalue = floatVal(left);
				else System.err.println("Cannot apply this operator to type " + left.type + ": " + bnode.toString() + ".");
				
				if(right.type == 1) rvalue = intVal(right);
				else if(right.type == 3) rvalue = floatVal(right);
				else System.err.println("Cannot apply this operator to type " + right.type + ": " + bnode.toString() + ".");
				
				boolean bvalue = false;
				
				if(bnode.op == BinaryOperationNode.REL_LT)
					bvalue = (lvalue < rvalue);
				else if(bnode.op == BinaryOperationNode.REL_GT)
					bvalue = (lvalue > rvalue);
				else if(bnode.op == BinaryOperationNode.REL_GTEQ)
					bvalue = (lvalue >= rvalue);
				else if(bnode.op == BinaryOperationNode.REL_LTEQ)
					bvalue = (lvalue <= rvalue);
				
				return makeBool(bvalue);
			}
			
			else {
				// Int arithmetic uses Java int rules: overflow wraps and division truncates toward
				// zero, so 7/2 is 3 and -7/2 is -3. Dividing by zero prints an error and yields 0.
				// Power goes through Math.pow and is truncated, so 2 to the power -1 gives 0.
				if(left.type == 1 && right.type == 1) {	
					int lvalue = intVal(left);
					int rvalue = intVal(right);
		
					if(bnode.op == BinaryOperationNode.INT_ADD)
						return makeInt(lvalue+rvalue);
					else if(bnode.op == BinaryOperationNode.INT_SUBTRACT)
						return makeInt(lvalue-rvalue);
					else if(bnode.op == BinaryOperationNode.INT_MULTIPLY)
						return makeInt(lvalue*rvalue);
					else if(bnode.op == BinaryOperationNode.INT_DIVIDE) {
						try {
							return makeInt(lvalue/rvalue);
						} catch(ArithmeticException e) {
							System.err.println("Cannot divide by zero! Error here: " + bnode.toString());
							return makeInt(0);
						}
					}
					else if(bnode.op == BinaryOperationNode.INT_MOD) {
						try {
							return makeInt(lvalue%rvalue);
						} catch(ArithmeticException e) {
							System.err.println("Cannot divide by zero! Error here: " + bnode.toString());
							return makeInt(0);
						}
					}
					else if(bnode.op == BinaryOperationNode.INT_POWER)
						return makeInt((int)Math.pow(lvalue,rvalue));
					
					System.err.println("Illegal operator applied to 2 ints: " + bnode.toString());
					return makeInt(0);
				}
				
				else if(left.type == 3 && right.type == 3) {	
					// Only two floats reach here; an int mixed with a float matches no branch and
					// reaches the final else. There is no modulo branch, so MOD on floats prints
					// an error and yields 0.0.
					double lvalue = floatVal(left);
					double rvalue = floatVal(right);
		
					if(bnode.op == BinaryOperationNode.INT_ADD)
						return makeFloat(lvalue+rvalue);
					else if(bnode.op == BinaryOperationNode.INT_SUBTRACT)
						return makeFloat(lvalue-rvalue);
					else if(bnode.op == BinaryOperationNode.INT_MULTIPLY)
						return makeFloat(lvalue*rvalue);
					else if(bnode.op == BinaryOperationNode.INT_DIVIDE) {
						try {
							return makeFloat(lvalue/rvalue);
						} catch(ArithmeticException e) {
							System.err.println("Cannot divide by zero! Error here: " + bnode.toString());
							return makeFloat(0);
						}
					}
					else if(bnode.op == BinaryOperationNode.INT_POWER)
						return makeFloat(Math.pow(lvalue,rvalue));
					
					System.err.println("Illegal operator applied to 2 floats: " + bnode.toString());
					return makeFloat(0);
				}
				
				else if(left.type == 2 && right.type == 2 && bnode.op == BinaryOperationNode.STRING_CONCAT) {
					String s1 = stringVal(left);
					String s2 = stringVal(right);
					
					return makeString(s1+s2);
				}
				
				else if(left.type == 2 && right.type == 1 && bnode.op == BinaryOperationNode.STRING_DUPLICATE) {
					// "ab" duplicated 3 times gives "ababab". The buffer starts with one copy, so
					// a count of 0 or less still yields the string once.
					int n = intVal(right);
					StringBuffer s = new StringBuffer(stringVal(left));
					for(int i=0; i<n-1; i++)
						s.append(stringVal(left));
					return makeString(s.toString());
				}
				
				else {
					// Any other type pairing prints a message and yields null.
					System.out.println("Don't know what to do with " + bnode + " given left type is " + left.type + " and right type is " + right.type + ".");
					return null;
				}
			}
		}
		
		else if(node instanceof UnaryOperationNode) {
			UnaryOperationNode unop = (UnaryOperationNode)node;
				
			// The isArray flag, set for plain array variables and partial array accesses, decides
			// whether length counts elements; any operator and type pair not listed yields null.
			LiteralNode result = evaluate(unop.rhs);
			
			//0: negate, 1: not, 2: length
			if(result.isArray && unop.op == 2)
				return makeInt(arrayVal(result).size());
			
			if(result.type == 2 && unop.op == 2)
				return makeInt(stringVal(result).length());
				
			else if(result.type == 1 && unop.op == 0)
				return makeInt(-1*intVal(result));
			
			else if(result.type == 0 && unop.op == 1)
				return makeBool(!boolVal(result));
			
			else if(result.type == 3 && unop.op == 0)
				return makeFloat(-1.0*floatVal(result));
			
			else
				return null;
		}
		
		else if(node instanceof InlineConditionNode) {
			InlineConditionNode in = (InlineConditionNode)node;
			// Only the chosen branch is evaluated.
			if(boolVal(evaluate(in.condition)))
				return evaluate(in.trueCase);
			else
				return evaluate(in.falseCase);	
		}
		
		else if(node instanceof VariableNode) {
			
			if(node instanceof StringAccessNode) {
				// Reading a substring: for "hello", [1] gives "e", a finish index of 3 gives
				// "ell", a length of 2 gives "el", and an index of -2 gives "l". When either bound
				// is out of range an error is printed and the whole string is returned.
				StringAccessNode accessNode = (StringAccessNode)node;
				ExecutionRecord r = memory.getExecutionRecord(accessNode.variable.identifier);
				if(r == null) 
					throw new ExecutionException(accessNode.variable.identifier + " apparently not declared.");
				String s = (String)r.value;
				
				int lower = normaliseStringIndex(s, evaluate(accessNode.index));
	
				int upper;
				if(accessNode.finishIndex != null) {
					upper = normaliseStringIndex(s, evaluate(accessNode.finishIndex))+1;
				}
				else {
					if(accessNode.length != null) 
						upper = lower+normaliseStringIndex(s, evaluate(accessNode.length));
					else
						upper = lower+1; //single char extracted
				}
				
				if(upper < 0 || upper > s.length()) {
					System.err.println("Second substring parameter out of range in " + accessNode.toString() + ".");
					return new LiteralNode(r.value,r.type.type);
				}
				if(lower < 0 || lower > upper) {
					System.err.println("First substring parameter out of range in " + accessNode.toString() + ".");
					return new LiteralNode(r.value,r.type.type);
				}
				
				return new LiteralNode(s.substring(lower,upper),r.type.type);
			}
			
			else if(node instanceof ArrayAccessNode) {
				ArrayAccessNode accessNode = (ArrayAccessNode)node;
				ExecutionRecord r = memory.getExecutionRecord(accessNode.variable.identifier);
				if(r == null) 
					throw new ExecutionException(accessNode.variable.identifier + " apparently not declared.");
				
				// Reading an array element. Fewer indices than dimensions yields the reached row
				// as an array literal, so for a 3 by 4 array a[1] yields a row of 4 elements. A
				// full index list yields one element, and an out-of-range index yields an empty
				// string tagged with the element type.
				Vector vector = (Vector)r.value;
				vector = performArrayAccess(vector, r.arrayDimensions, accessNode);
				if(vector == null)
					return new LiteralNode("", r.type.type);
	
				if(accessNode.indices.length < r.arrayDimensions) {
					return makeArray(vector, r.type.type);
				}
				
				else {
					int index = normaliseArrayIndex(vector, evaluate(accessNode.indices[accessNode.indices.length-1]));
					
					if(index < 0 || index >= vector.size()) {
						System.err.println("Array index out of range in " + accessNode.toString() + ".");
						return new LiteralNode("", r.type.type); 
					}
					else {
						return new LiteralNode(vector.elementAt(index),r.type.type);
					}
				}
			}
			
			else if(node instanceof MemberAccessNode) {
				MemberAccessNode accessNode = (MemberAccessNode)node;
				ExecutionRecord r = memory.getExecutionRecord(accessNode.variable.identifier);
				if(r == null) 
					throw new ExecutionException(accessNode.variable.identifier + " apparently not declared.");
				
				StructLiteral literal = (StructLiteral)r.value;
				// The field's type id comes from the struct declaration, not from the stored
				// value.
				StructNode structNode = memory.getStructDeclaration(r.type.customType);
				
				return new LiteralNode(literal.getValue(accessNode.field),structNode.getMemberType(accessNode.field));
				
			}
			
			else {
				// Plain variable read; isArray is carried over so that the length operator
				// recognises arrays.
				ExecutionRecord r = memory.getExecutionRecord(((VariableNode)node).identifier);
				if(r == null)
					throw new ExecutionException(((VariableNode)node).identifier + " apparently not declared.");
				else if(!r.initialised)
					throw new ExecutionException(((VariableNode)node).identifier + " not initialised.");
	
				LiteralNode lit = new LiteralNode(r.value,r.type.type);
				lit.isArray = r.isArray;
				return lit;
			}
		}
		
		else if(node instanceof CastNode) {
			CastNode cast = (CastNode)node;
			LiteralNode expression = evaluate(cast.expression);
			// Casts to int: a bool gives 1 or 0, an unparsable string gives 0, and a float is
			// rounded with Math.round, so 2.5 gives 3 and -2.5 gives -2. Any other source is
			// returned unchanged.
			if(cast.type == 1) {
				if(expression.type == 0) {
					if(boolVal(expression)) {
						return makeInt(1);
					}
					else {
						return makeInt(0);
					}
				}
				else if(expression.type == 2) {
					try {
						return makeInt(Integer.parseInt(stringVal(expression)));
					}
					catch(Exception e) {
						return makeInt(0);
					}
				}
				else if(expression.type == 3) {
					return makeInt((int)Math.round(floatVal(expression)));
				}
				else {
					return expression;
				}
			}
			else if(cast.type == 0) {
				// Casts to bool: 0, 0.0, the empty string and "false" in any case give false,
				// anything else true.
				if(expression.type == 1) {
					if(intVal(expression) == 0) {
						return makeBool(false);
					}
					else {
						return makeBool(true);
					}
				}
				else if(expression.type == 2) {
					if(stringVal(expression).equals("") || stringVal(expression).equalsIgnoreCase("false")) {
						return makeBool(false);
					}
					else {
						return makeBool(true);
					}
				}
				else if(expression.type == 3) {
					if(floatVal(expression) == 0) {
						return makeBool(false);
					}
					else {
						return makeBool(true);
					}
				}
				else {
					return expression;
				}
			}
			else if(cast.type == 3) {
				// Casts to float mirror the int cast; an int is widened exactly.
				if(expression.type == 0) {
					if(boolVal(expression))
						return makeFloat(1.0);
					return makeFloat(0.0);
				}
				else if(expression.type == 2) {
					try {
						return makeFloat(Double.parseDouble(stringVal(expression)));
					} catch(Exception e) {
						return makeFloat(0.0);
					}
				}
				else if(expression.type == 1)
					return makeFloat(intVal(expression));
				else
					return expression;
			}
			else {
				// Any other target type, such as string, uses the value's toString with the new
				// type id, so int 42 becomes "42".
				return new LiteralNode(expression.value.toString(),cast.type);
			}
		}
		
		else if(node instanceof LiteralNode) {
			
			// A literal evaluates to the same node object every time it is reached.
			return (LiteralNode)node;
		}
		
		else {
			// An unknown node class prints a message and yields null; a null node ends the whole
			// process with status -1.
			if(node != null)
				System.out.println("Don't know what to do with a " + node.getClass() + " (interpreter)");
			else {
				System.err.println("Null node? (interpreter)");
				System.exit(-1);
			}
			return null;
		}
	}
	
	/****************************************************************************************
	 * From here down are just utility methods to go between Objects and "real" primitive values.
	 * They do some run-time checking and report type mismatches. They also wrap literal values
	 * in LiteralNodes.
	 ****************************************************************************************/
	
	private int intVal(LiteralNode n) {
		// Each extractor casts the boxed value. On a mismatch it prints an error and returns a
		// neutral value (0, false, "", 0.0, an empty Vector or an empty StructLiteral) so
		// evaluation can go on.
		try {
			return ((Integer)n.value).intValue();
		} catch(ClassCastException e) {
			System.err.println("Error: trying to get an int from a " + n.value.getClass() + ".");
			return 0;
		}
	}

	private boolean boolVal(LiteralNode n) {
		try {
			return ((Boolean)n.value).booleanValue();
		} catch(ClassCastException e) {
			System.err.println("Error: trying to get a bool from a " + n.value.getClass() + ".");
			return false;
		}
	}

	private String stringVal(LiteralNode n) {
		try {
			return ((String)n.value);
		} catch(ClassCastException e) {
			System.err.println("Error: trying to get a string from a " + n.value.getClass() + ".");
			return "";
		}
	}
	
	private double floatVal(LiteralNode n) {
		try {
			return ((Double)n.value).doubleValue();
		} catch(ClassCastException e) {
			System.err.println("Error: trying to get a float from a " + n.value.getClass() + ".");
			return 0.0;
		}
	}
	
	private Vector arrayVal(LiteralNode n) {
		try {
			return ((Vector)n.value);
		} catch(ClassCastException e) {
			System.err.println("Error: trying to get an array (Vector) from a " + n.value.getClass() + ".");
			return new Vector();
		}
	}
	
	private StructLiteral structVal(LiteralNode n) {
		try {
			return ((StructLiteral)n.value);
		} catch(ClassCastException e) {
			System.err.println("Error: trying to get a struct (StructLiteral) from a " + n.value.getClass() + ".");
			return new StructLiteral();
		}
	}
	
	private LiteralNode makeBool(boolean b) {
		// Wrappers tag values with the type ids used throughout: 0 bool, 1 int, 2 string, 3 float,
		// 4 struct.
		return new LiteralNode(new Boolean(b),0);
	}
	
	private LiteralNode makeInt(int i) {
		return new LiteralNode(new Integer(i),1);
	}
	
	private LiteralNode makeString(String s) {
		return new LiteralNode(s,2);
	}
	
	private LiteralNode makeFloat(double d) {
		return new LiteralNode(new Double(d),3);
	}
	
	private LiteralNode makeArray(Vector v, int t) { //t == type (int, bool, float, string)
		LiteralNode l = new LiteralNode(v,t);
		// The flag lets the length operator treat the literal as an array.
		l.isArray = true;
		return l;
	}
	
	private LiteralNode makeStruct(StructLiteral s) {
		return new LiteralNode(s,4);
	}

	//strings behave a little like arrays when indexed directly, so negative indexes work,
	//largest negative index is -length
	private int normaliseStringIndex(String s, LiteralNode indexNode) {
		// For a five-character string -1 maps to 4 and -6 maps to -1, which callers then reject as
		// out of range.
		int index = intVal(indexNode);
		if(index < 0)
			return s.length()+index;
		return index;
	}
	
	private int normaliseArrayIndex(Vector v, LiteralNode indexNode) {
		// Same mapping for arrays: in a vector of size 3, -1 maps to 2 and -3 maps to 0.
		int index = intVal(indexNode);
		if(index < 0)
			return v.size()+index;
		return index;
	}
	
	private StructLiteral initialiseStruct(StructNode structNode) {
		// Each member gets the default for its type id; members whose type has no default, such as
		// nested structs, start as null.
		StructLiteral literal = new StructLiteral();
		
		for(int i=0; i<structNode.getNMembers(); i++) {
			String member = structNode.getMember(i);
			literal.setValue(member, makeDefaultValue(structNode.getMemberType(member)));
		}
		
		return literal;
	}
	
	private Vector initialiseArray(ArrayDeclarationNode decl) {
		return initialiseArray(decl,0);
	}
	
	/**
	 * Builds one Vector level per dimension. Lengths {2, 3} give 2 rows of 3 default values, and
	 * struct elements each get their own fresh struct. With no lengths the array starts empty and
	 * grows only through expand assignments.
	 */
	private Vector initialiseArray(ArrayDeclarationNode decl, int currentDimension) {
		Vector temp = new Vector();

		if(decl.dimensionLengths != null) {
			for(int i=0; i<decl.dimensionLengths[currentDimension]; i++) {
				if(currentDimension < decl.dimensions-1) 
					temp.add(initialiseArray(decl,currentDimension+1));
				else {
					if(decl.type.type != 4)
						temp.add(makeDefaultValue(decl.type.type));
					else
						temp.add(initialiseStruct(memory.getStructDeclaration(decl.type.customType)));
				}
			}
		}
		
		return temp;
	}
	
	private Object makeDefaultValue(int typeID) {
		
		// Defaults by type id: 0, false, 0.0 and the empty string; null for any other id.
		if(typeID == 1)
			return new Integer(0);
		else if(typeID == 0)
			return new Boolean(false);
		else if(typeID == 3)
			return new Double(0.0);
		else if(typeID == 2)
			return new String("");
		//default, non-primitive
		else
			return null;
	}
	
	/**
	 * Copies an array and every row inside it, so that the copy shares no row with the original.
	 */
	private Vector copyArray(Vector array) {
		// Vector.clone copies only one level, so every nested row is replaced by a recursive copy.
		// Elements that are not Vectors, StructLiteral values included, are the same objects in
		// both.
		Vector copy = (Vector)array.clone();
		for(int i=0; i<copy.size(); i++)
			if(copy.elementAt(i) instanceof Vector)
				copy.setElementAt(copyArray((Vector)copy.elementAt(i)), i);
		return copy;
	}
	
	private Vector performArrayAccess(Vector outerVector, int dimensions, ArrayAccessNode target) throws ExecutionException {
	
		Vector myVector = outerVector;
		// Counts how many indices to walk. For a full access without expand it is all but the
		// last, which the caller uses to pick the slot; for a partial access or an expand it is
		// all of them. In a 2D array both a[1][2] and a[1] walk only index 1.
		int terminal = target.indices.length+(target.expand||(target.indices.length<dimensions)?0:-1);
		for(int i=0; i<terminal; i++) {
			int temp = normaliseArrayIndex(myVector, evaluate(target.indices[i]));
			// On an out-of-range index an error is printed and null is returned; every caller
			// checks for null and returns an empty literal.
			if(temp < 0 || temp >= myVector.size()) {
				System.err.println("Array index out of range in " + target.toString() + ".");
				return null;
			}
			// Assumes every level above the last holds rows, which initialiseArray ensures for
			// declared arrays.
			myVector = (Vector)myVector.elementAt(temp);
		}
		
		return myVector;
	}
}
