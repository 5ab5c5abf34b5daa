/**
 * Checks a parsed program in two recursive passes over its CodeNode tree, both sharing one
 * DeclarationManager that holds scopes, declaration records, the current function, and struct and
 * function definitions. checkForDeclarations makes sure every name that is read or written is
 * declared and, where required, initialised, and that each called function exists. checkTypes then
 * redeclares names scope by scope and checks conditions, assignments, declarations, calls and
 * returns against their expected types. Both passes enter and leave a scope for each block, so
 * declarations are rebuilt as each walk proceeds. hasType is the core expression check: it
 * recurses through operators and reads the manager's records, helped by isArray, isConstant and
 * checkForReturns. checkTypes uses called functions without checking that they exist, so it
 * expects the declaration pass to have run first.
 */
class TypeChecker {
	/**
	 * Shared by both passes and every helper. Scope depth, declaration records and the current
	 * function all live here, so each pass changes this state as it walks.
	 */
	private DeclarationManager decMan;
	
	// Type codes: 0 = bool, 1 = int, 2 = string, 3 = float, 4 = struct
	public final static Type intType = new Type(1, null);
	public final static Type floatType = new Type(3, null);
	public final static Type boolType = new Type(0, null);
	public final static Type stringType = new Type(2, null);
	
	public TypeChecker(DeclarationManager decMan) {
		this.decMan = decMan;
		// The depth is reset so that depths recorded by declarations in either pass start from the
		// manager's base level.
		this.decMan.resetDepth();
	}
	
	/**
	 * Builds the exception but does not throw it; callers write throw undeclaredVariable(...), and
	 * the two helpers below work the same way.
	 */
	private TypeException undeclaredVariable(String identifier, int line) {
		return new TypeException(identifier + " has not been declared " + lineNumberString(line) + ".");
	}
	
	private TypeException uninitialisedVariable(String identifier, int line) {
		return new TypeException(identifier + " has not been initialised " + lineNumberString(line) + ".");
	}
	
	private TypeException alreadyDeclaredVariable(String identifier, int line) {
		return new TypeException(identifier + " has already been declared " + lineNumberString(line) + ".");
	}
	
	private String lineNumberString(int line) {
		return "(line " + (line==-1?"number unavailable":""+line) + ")";
	}
	
	// For each variable encountered, record its type and note that it is no
	// longer visible outside this enclosing block.
	public void checkForDeclarations(CodeNode n) throws TypeException {
		if(n instanceof UnitNode) {
			checkForDeclarations(((UnitNode)n).body);
		} else if(n instanceof BlockNode) {
			// Paired with the leaveScope below. The depth entered here is the one that the
			// redeclaration checks compare against.
			decMan.enterScope();
			BlockNode b = (BlockNode)n;
			for(int i=0;i<b.nStatements;i++)
				checkForDeclarations(b.statements[i]);
			decMan.leaveScope();
		} else if(n instanceof FunctionNode) {
			FunctionNode f = (FunctionNode)n;
			// Parameters are declared between enterScopeAhead and leaveScopeAhead, before the body
			// block is visited and enters its own scope with enterScope.
			decMan.enterScopeAhead();
			// Declare and initialise the function parameters
			for(int i=0;i<f.nPreParams;i++)
				if(f.preParams[i] instanceof ScalarDeclarationNode) {
					ScalarDeclarationNode p = (ScalarDeclarationNode)f.preParams[i];
					decMan.declare(p.identifier, p.type, p.isConstant);
					// a warning if this param is initialised...
					if(p.initialValue != null)
						System.out.println("Warning: Initialisation of function parameter " + p.identifier + " will be ignored. It will not make it optional.");
					// Parameters are marked initialised so that reads of them in the body are not
					// reported as uninitialised, whatever default value was written.
					decMan.getDeclaration(p.identifier).initialised = true;
				} else if(f.preParams[i] instanceof ArrayDeclarationNode) {
					decMan.declareArray(f.preParams[i].identifier, f.preParams[i].type, ((ArrayDeclarationNode)f.preParams[i]).dimensions);
					decMan.getDeclaration(f.preParams[i].identifier).initialised = true;
				}
			for(int i=0;i<f.nPostParams;i++)
				if(f.postParams[i] instanceof ScalarDeclarationNode) {
					ScalarDeclarationNode p = (ScalarDeclarationNode)f.postParams[i];
					decMan.declare(p.identifier, p.type, p.isConstant);
					if(p.initialValue != null)
						System.out.println("Warning: Initialisation of function parameter " + p.identifier + " will be ignored. It will not make it optional.");
					decMan.getDeclaration(p.identifier).initialised = true;
				} else if(f.postParams[i] instanceof ArrayDeclarationNode) {
					decMan.declareArray(f.postParams[i].identifier, f.postParams[i].type, ((ArrayDeclarationNode)f.postParams[i]).dimensions);
					decMan.getDeclaration(f.postParams[i].identifier).initialised = true;
				}
			decMan.leaveScopeAhead();
			// The current function is set only while its body is visited. The depth-1 read
			// exemption for variables depends on it, and resetting it to null afterwards means
			// code outside functions sees no enclosing function.
			decMan.setCurrentFunction(f);
			checkForDeclarations(f.body);
			decMan.setCurrentFunction(null);
		} else if(n instanceof ForNode) {
			ForNode f = (ForNode)n;
			// The initialiser is visited first, so a variable it assigns counts as initialised for
			// the condition, incrementer and body. No scope is entered for the loop itself, so
			// anything the initialiser declares lands in the enclosing scope.
			checkForDeclarations(f.initialiser);
			checkForDeclarations(f.condition);
			checkForDeclarations(f.incrementer);
			checkForDeclarations(f.body);
		} else if(n instanceof ForEachNode) {
			ForEachNode f = (ForEachNode)n;
			checkForDeclarations(f.array);
			// The loop variable must already be declared. The loop only marks it initialised, and
			// does so before the body is visited, so the body may read it.
			DeclarationRecord dr = decMan.getDeclaration(f.variable.identifier);
			if(dr == null)
				throw undeclaredVariable(f.variable.identifier, f.variable.line);
			dr.initialised = true;
			checkForDeclarations(f.body);
		} else if(n instanceof WhileNode) {
			WhileNode w = (WhileNode)n;
			checkForDeclarations(w.condition);
			checkForDeclarations(w.body);
		} else if(n instanceof RepeatUntilNode) {
			RepeatUntilNode r = (RepeatUntilNode)n;
			checkForDeclarations(r.condition);
			checkForDeclarations(r.body);
		} else if(n instanceof IfNode) {
			IfNode i = (IfNode)n;
			checkForDeclarations(i.condition);
			// Initialisation is a flag on the shared record and is not tracked per branch. A
			// variable first assigned only in the true branch therefore still counts as
			// initialised after the if.
			checkForDeclarations(i.trueCase);
			if(i.falseCase != null)
				checkForDeclarations(i.falseCase);
		} else if(n instanceof ScalarDeclarationNode) {
			ScalarDeclarationNode s = (ScalarDeclarationNode)n;
			// Already declared, but it's OK to shadow over globals
			// also, IGNORE DECLARATIONS THAT AREN'T IN THE SAME DEPTH
			DeclarationRecord dr = decMan.getDeclaration(s.identifier);
			// Only a record at the current depth clashes. For example, x declared at depth 1 and
			// again at depth 2 is allowed, but x declared twice at depth 2 throws.
			if(dr!=null && dr.depth==decMan.currentDepth())
				throw alreadyDeclaredVariable(s.identifier, s.line);
			decMan.declare(s.identifier, s.type, s.isConstant);
			// Looked up again so that dr is the record just declared rather than any outer one it
			// shadows.
			dr = decMan.getDeclaration(s.identifier);
			// struct variables count as initialised
			if(s.type.type == 4)
				dr.initialised = true;
			else if(s.initialValue != null) {
				// The initial value is checked first, so it may not read the variable itself.
				checkForDeclarations(s.initialValue);
				dr.initialised = true;
			}
		} else if(n instanceof ArrayDeclarationNode) {
			ArrayDeclarationNode a = (ArrayDeclarationNode)n;
			// Already declared?
			DeclarationRecord dr = decMan.getDeclaration(a.identifier);
			if(dr!=null && dr.depth==decMan.currentDepth())
				throw alreadyDeclaredVariable(a.identifier, a.line);
			decMan.declareArray(a.identifier, a.type, a.dimensions);
			// The array counts as initialised when it has several dimensions, or one dimension
			// with a positive length. For example, a one-dimensional array of length 5 can be read
			// at once, while one with no lengths or length 0 must first be written, for instance
			// by an expanding element assignment.
			if(a.dimensions > 1 || (a.dimensions == 1 && a.dimensionLengths != null && a.dimensionLengths[0] > 0))
				decMan.getDeclaration(a.identifier).initialised = true;
		} else if(n instanceof CallNode) {
			CallNode c = (CallNode)n;
			// This function must have been declared!
			if(decMan.getFunctionDeclaration(c.name) == null)
				throw new TypeException("The function " + c.name + " has not been defined " + lineNumberString(c.line) + ".");
			// Check for declarations in this call's parameters
			for(int i=0;i<c.nPreParams;i++)
				checkForDeclarations(c.preParams[i]);
			for(int i=0;i<c.nPostParams;i++)
				checkForDeclarations(c.postParams[i]);
		} else if(n instanceof ReturnNode) {
			ReturnNode r = (ReturnNode)n;
			checkForDeclarations(r.expression);
		} else if(n instanceof BinaryOperationNode) {
			BinaryOperationNode b = (BinaryOperationNode)n;
			checkForDeclarations(b.lhs);
			checkForDeclarations(b.rhs);
		} else if(n instanceof UnaryOperationNode) {
			UnaryOperationNode u = (UnaryOperationNode)n;
			checkForDeclarations(u.rhs);
		} else if(n instanceof InlineConditionNode) {
			InlineConditionNode i = (InlineConditionNode)n;
			checkForDeclarations(i.condition);
			checkForDeclarations(i.trueCase);
			checkForDeclarations(i.falseCase);
		} else if(n instanceof ComparisonNode) {
			// check rhs and lhs for variables that may not have been initialised
			checkForDeclarations(((ComparisonNode)n).lhs);
			checkForDeclarations(((ComparisonNode)n).rhs);
		} else if(n instanceof CastNode) {
			CastNode c = (CastNode)n;
			checkForDeclarations(c.expression);
		} else if(n instanceof AssignmentNode) {
			AssignmentNode a = (AssignmentNode)n;
			// d becomes the target variable's record. After an optional check of the right-hand
			// side, that record is marked initialised. So for a simple assignment such as x = x +
			// 1, an uninitialised x on the right is still reported.
			DeclarationRecord d;
			// Need to check both variable and index expression
			if(a.lhs instanceof StringAccessNode) {
				// Substring and member writes require the variable to exist. Substring writes also
				// require it to be initialised, while a plain variable target only needs a
				// declaration, since this assignment initialises it.
				StringAccessNode sl = (StringAccessNode)a.lhs;
				d = decMan.getDeclaration(sl.variable.identifier);
				if(d == null) throw undeclaredVariable(sl.variable.identifier, sl.line);
				if(!d.initialised) throw uninitialisedVariable(sl.variable.identifier, sl.line);
				checkForDeclarations(sl.index);
				if(sl.finishIndex != null) checkForDeclarations(sl.finishIndex);
				else if(sl.length != null) checkForDeclarations(sl.length);
			} else if(a.lhs instanceof ArrayAccessNode) {
				ArrayAccessNode al = (ArrayAccessNode)a.lhs;
				d = decMan.getDeclaration(al.variable.identifier);
				if(d == null) throw undeclaredVariable(al.variable.identifier, al.line);
				// An expanding write may target an array that is still uninitialised, which is how
				// an empty array gets its first elements.
				if(!d.initialised && !al.expand) throw uninitialisedVariable(al.variable.identifier, al.line);
				for(int i=0;i<al.indices.length;i++)
					checkForDeclarations(al.indices[i]);
			} else if(a.lhs instanceof MemberAccessNode) {
				MemberAccessNode m = (MemberAccessNode)a.lhs;
				d = decMan.getDeclaration(m.variable.identifier);
				if(d == null) throw undeclaredVariable(m.variable.identifier, m.line);
				// Must be compound
				if(d.type.type != 4)
					throw new TypeException(m.variable.identifier + " is not declared as a compound type " + lineNumberString(m.line) + ".");
				// That type must exist
				StructNode sn = decMan.getStructDeclaration(d.type.customType);
				if(sn == null)
					throw new TypeException("The type " + '"' + d.type.customType + '"' + " has not been defined " + lineNumberString(m.line) + ".");
				// That field must exist
				if(!sn.hasMember(m.field))
					throw new TypeException("The type " + '"' + sn.name + '"' + " does not contain a member named " + '"' + m.field + '"' + " " + lineNumberString(m.line) + ".");
			} else {
				d = decMan.getDeclaration(a.lhs.identifier);
				if(d == null) throw undeclaredVariable(a.lhs.identifier, a.lhs.line);
			}
			// If it's simple, check RHS before the target counts as initialised:
			if(a instanceof SimpleAssignNode)
				checkForDeclarations(((SimpleAssignNode)a).rhs);
			// Now we set its initialised field
			d.initialised = true;
		} else if(n instanceof VariableNode) {
			// Reads are stricter than writes. Substring and array reads always need an initialised
			// variable, and there is no expand exemption here.
			if(n instanceof StringAccessNode) {
				// Need to check both variable and index expression
				StringAccessNode sl = (StringAccessNode)n;
				DeclarationRecord d = decMan.getDeclaration(sl.variable.identifier);
				if(d == null) throw undeclaredVariable(sl.variable.identifier, sl.line);
				if(!d.initialised) throw uninitialisedVariable(sl.variable.identifier, sl.line);
				checkForDeclarations(sl.index);
				if(sl.finishIndex != null) checkForDeclarations(sl.finishIndex);
				else if(sl.length != null) checkForDeclarations(sl.length);
			} else if(n instanceof ArrayAccessNode) {
				ArrayAccessNode al = (ArrayAccessNode)n;
				DeclarationRecord d = decMan.getDeclaration(al.variable.identifier);
				if(d == null) throw undeclaredVariable(al.variable.identifier, al.line);
				if(!d.initialised) throw uninitialisedVariable(al.variable.identifier, al.line);
				for(int i=0;i<al.indices.length;i++)
					checkForDeclarations(al.indices[i]);
			} else if(n instanceof MemberAccessNode) {
				MemberAccessNode m = (MemberAccessNode)n;
				// Member reads repeat the write-side checks: the variable must have struct code 4,
				// its type must be defined, and the type must contain the named field.
				DeclarationRecord d = decMan.getDeclaration(m.variable.identifier);
				if(d == null) throw undeclaredVariable(m.variable.identifier, m.line);
				// Must be compound
				if(d.type.type != 4)
					throw new TypeException(m.variable.identifier + " is not declared as a compound type " + lineNumberString(m.line) + ".");
				// That type must exist
				StructNode sn = decMan.getStructDeclaration(d.type.customType);
				if(sn == null)
					throw new TypeException("The type " + '"' + d.type.customType + '"' + " has not been defined " + lineNumberString(m.line) + ".");
				// That field must exist
				if(!sn.hasMember(m.field))
					throw new TypeException("The type " + '"' + sn.name + '"' + " does not contain a member named " + '"' + m.field + '"' + " " + lineNumberString(m.line) + ".");
			} else {
				
				// Make sure it's been declared
				VariableNode v = (VariableNode)n;
				DeclarationRecord d = decMan.getDeclaration(v.identifier);
				if(d == null)
					throw undeclaredVariable(v.identifier, v.line);
				// An uninitialised plain variable may still be read when its name is STDIN or
				// TIME, when it starts with P_, or when the read is inside a function and the
				// record has depth 1. For example, P_x passes and Px does not. The length test
				// keeps substring(0, 2) from throwing on one-character names.
				if(!d.initialised && !v.identifier.equals("STDIN") && !v.identifier.equals("TIME") && !(v.identifier.length() >= 2 && v.identifier.substring(0, 2).equals("P_")) && !(decMan.getCurrentFunction()!= null && d.depth==1))
					throw uninitialisedVariable(v.identifier, v.line);
			}
		} else if(n instanceof LiteralNode || n instanceof StructNode) {
			// These are all OK
		} else {
			// We missed one!
			System.out.println("Should I be checking for declarations in for a " + n.getClass() + " (TypeChecker 259)?");
		}
	}
	
	// For each operator encountered, check the types of its children.
	public void checkTypes(CodeNode n) throws TypeException {
		if(n instanceof UnitNode) {
			checkTypes(((UnitNode)n).body);
		} else if(n instanceof BlockNode) {
			// This pass redeclares every name as it goes, so lookups see the same nested scopes as
			// they did in checkForDeclarations.
			decMan.enterScope();
			BlockNode b = (BlockNode)n;
			for(int i=0;i<b.nStatements;i++)
				checkTypes(b.statements[i]);
			decMan.leaveScope();
		} else if(n instanceof FunctionNode) {
			FunctionNode f = (FunctionNode)n;
			// Parameters are redeclared for this pass with their types and array dimensions only.
			decMan.enterScopeAhead();
			// Declare the function parameters
			for(int i=0;i<f.nPreParams;i++)
				if(f.preParams[i] instanceof ScalarDeclarationNode) {
					ScalarDeclarationNode p = (ScalarDeclarationNode)f.preParams[i];
					decMan.declare(p.identifier, p.type, p.isConstant);
				} else if(f.preParams[i] instanceof ArrayDeclarationNode) {
					decMan.declareArray(f.preParams[i].identifier, f.preParams[i].type, ((ArrayDeclarationNode)f.preParams[i]).dimensions);
				}
			for(int i=0;i<f.nPostParams;i++)
				if(f.postParams[i] instanceof ScalarDeclarationNode) {
					ScalarDeclarationNode p = (ScalarDeclarationNode)f.postParams[i];
					decMan.declare(p.identifier, p.type, p.isConstant);
				} else if(f.postParams[i] instanceof ArrayDeclarationNode) {
					decMan.declareArray(f.postParams[i].identifier, f.postParams[i].type, ((ArrayDeclarationNode)f.postParams[i]).dimensions);
				}
			decMan.leaveScopeAhead();
			decMan.setCurrentFunction(f);
			checkTypes(f.body);
			// Return coverage is checked after the body's types, with required set to true. A
			// value-returning function whose body can finish without a return therefore throws.
			checkForReturns(f, f.body, true);
			decMan.setCurrentFunction(null);
		} else if(n instanceof ForNode) {
			ForNode f = (ForNode)n;
			checkTypes(f.initialiser);
			// throwOnMismatch is true, so a non-bool condition throws and the returned value can be
			// ignored.
			hasType(f.condition, boolType, false, true);
			checkTypes(f.incrementer);
			checkTypes(f.body);
		} else if(n instanceof ForEachNode) {
			ForEachNode f = (ForEachNode)n;
			// must be an array
			if(f.array instanceof VariableNode) {
				if(f.array instanceof ArrayAccessNode) {
					ArrayAccessNode a = (ArrayAccessNode)f.array;
					// returnsArray decides whether the indices given still leave an array; if they
					// do not, the error reports that too many indices were given.
					if(!a.returnsArray(decMan.getDeclaration(a.variable.identifier)))
						throw new TypeException(a.toString() + " is not an array, as required by foreach (too many indices given) " + lineNumberString(f.array.line) + ".");
				} else {
					if(!decMan.getDeclaration(((VariableNode)f.array).identifier).isArray)
						throw new TypeException(f.array.toString() + " is not an array, as required by foreach " + lineNumberString(f.array.line) + ".");
				}
			} else {
				// Array expressions other than variables get no array check here and are only
				// passed through checkTypes.
				checkTypes(f.array);
			}
			// The loop variable's declared type fixes the element type: hasType asks whether the
			// array expression is an array of that type. For example, an int loop variable over a
			// float array fails.
			DeclarationRecord dr = decMan.getDeclaration(f.variable.identifier);
			// Type of element must be same as variable:
			if(!hasType(f.array, dr.type, true, false))
				throw new TypeException("Type of " + f.variable.toString() + " does not match type of elements in array " + f.array.toString() + " " + lineNumberString(f.array.line) + ".");
			checkTypes(f.body);
		} else if(n instanceof WhileNode) {
			WhileNode w = (WhileNode)n;
			hasType(w.condition, boolType, false, true);
			checkTypes(w.body);
		} else if(n instanceof RepeatUntilNode) {
			RepeatUntilNode r = (RepeatUntilNode)n;
			hasType(r.condition, boolType, false, true);
			checkTypes(r.body);
		} else if(n instanceof IfNode) {
			IfNode i = (IfNode)n;
			hasType(i.condition, boolType, false, true);
			checkTypes(i.trueCase);
			if(i.falseCase != null)
				checkTypes(i.falseCase);
		} else if(n instanceof AssignmentNode) {
			AssignmentNode a = (AssignmentNode)n;
			DeclarationRecord dr;
			if(a.lhs instanceof StringAccessNode) {
				// A substring target must have a subscript; without one, the target is being used
				// as if it were an array.
				dr = decMan.getDeclaration(((StringAccessNode)a.lhs).variable.identifier);
				if(((StringAccessNode)a.lhs).index == null)
					throw new TypeException("!!! Subscript in " + ((StringAccessNode)a.lhs).variable.identifier + " access is null - you may have been trying to pretend it's an array.");
			} else if(a.lhs instanceof AccessNode) {
				dr = decMan.getDeclaration(((AccessNode)a.lhs).variable.identifier);
			} else {
				dr = decMan.getDeclaration(a.lhs.identifier);
			}
			// The record belongs to the underlying variable, so a constant is rejected whether it
			// is assigned whole, by index, by substring or by member.
			if(dr.isConstant)
				throw new TypeException(a.lhs.identifier + " is a constant. It cannot be changed " + lineNumberString(a.line) + ".");
			// It's initialised
			dr.initialised = true;
			// Check types
			if(a instanceof SimpleAssignNode) {
				SimpleAssignNode s = (SimpleAssignNode)a;
				if(s.lhs instanceof ArrayAccessNode) {
					ArrayAccessNode aln = (ArrayAccessNode)s.lhs;
					// The right-hand side must be an array when the index leaves an array, e.g.
					// writing one row of a 2D array. Appending with a[] = v adds one element.
					hasType(s.rhs, dr.type, !aln.expand && aln.returnsArray(dr), true);
				} else if(s.lhs instanceof MemberAccessNode) {
					MemberAccessNode m = (MemberAccessNode)(s.lhs);
					StructNode sn = decMan.getStructDeclaration(dr.type.customType);
					// A member write compares the right-hand side with the member's type code,
					// wrapped in a Type with no custom name.
					hasType(s.rhs, new Type(sn.getMemberType(m.field), null), false, true);
				} else {
					// A plain target needs an array right-hand side exactly when the variable is
					// an array, so assigning a whole array is checked as an array of dr.type.
					hasType(s.rhs, dr.type, dr.isArray, true);
				}
			} else if(a instanceof PreOpAssignNode || a instanceof PostOpAssignNode)
				hasType(a.lhs, intType, false, true);
		} else if(n instanceof ScalarDeclarationNode) {
			// Declare it
			ScalarDeclarationNode s = (ScalarDeclarationNode)n;
			
			// (deal with struct types specially)
			if(s.type.type == 4 && !decMan.typeDefined(s.type.customType))
				throw new TypeException("The type " + '"' + s.type.customType + '"' + " has not been defined " + lineNumberString(s.line) + ".");
			
			// Unlike the declaration pass, this pass does not test for a clash at the same depth;
			// that was already done before this pass.
			decMan.declare(s.identifier, s.type, s.isConstant);
			// Check the initial value's type:
			if(s.initialValue != null) {
				// The variable is marked initialised before its value is checked. The value must
				// pass isConstant when the variable is constant: for example, 2 * N is accepted
				// only when N is itself a declared constant.
				decMan.getDeclaration(s.identifier).initialised = true;
				if(s.isConstant && !isConstant(s.initialValue))
					throw new TypeException(s.identifier + " is a constant. Its value must be based on constants " + lineNumberString(s.line) + ".");
				if(s.type.type == 4)
					throw new TypeException("Variables of type " + '"' + s.type.customType + '"' + " cannot be given initial values " + lineNumberString(s.line) + ".");
				hasType(s.initialValue, s.type, false, true);
			}
		} else if(n instanceof ArrayDeclarationNode) {
			// Declare it
			ArrayDeclarationNode a = (ArrayDeclarationNode)n;
			
			// (deal with struct types specially)
			if(a.type.type == 4 && !decMan.typeDefined(a.type.customType))
				throw new TypeException("The type " + '"' + a.type.customType + '"' + " has not been defined " + lineNumberString(a.line) + ".");
				
			// Array declarations carry no initial value here, so only the struct type name is
			// validated before declaring.
			decMan.declareArray(a.identifier, a.type , a.dimensions);
		} else if(n instanceof CallNode) {
			CallNode c = (CallNode)n;
			FunctionNode f = decMan.getFunctionDeclaration(c.name);
			// Whether the function exists is checked in checkForDeclarations, not here. Both
			// argument lists must match the definition in count before their types are compared.
			if(f.nPreParams != c.nPreParams || f.nPostParams != c.nPostParams)
				throw new TypeException(c.toString() + " provides wrong number of parameters to " + f.toString() + " " + lineNumberString(c.line) + ".");
			// Compare parameter types:
			for(int i=0;i<c.nPreParams;i++) {
				// check param declarations/call
				boolean array;
				// Each argument must match its parameter's type, and must be an array exactly when
				// the parameter is declared as an array.
				array = f.preParams[i] instanceof ArrayDeclarationNode;
				
				hasType(c.preParams[i], f.preParams[i].type, array, true);
			}
			for(int i=0;i<c.nPostParams;i++) {
				// check param declarations/call
				boolean array;
				array = f.postParams[i] instanceof ArrayDeclarationNode;
				
				hasType(c.postParams[i], f.postParams[i].type, array, true);
			}
		} else if(n instanceof ReturnNode) {
			// getCurrentFunction is null outside function bodies, so a return at top level is
			// rejected.
			FunctionNode f = decMan.getCurrentFunction();
			if(f == null)
				throw new TypeException("Return not allowed here. Returns only allowed in functions " + lineNumberString(-1) + ".");
			if(f.returnType == null)
				throw new TypeException("Return not allowed in this function because it has no return type (void) (it is a simple procedure) " + lineNumberString(f.line) + ".");
			// The returned value must match both the return type and the function's array flag.
			hasType(((ReturnNode)n).expression, f.returnType, f.isArray, true); // may throw exception
		} else if(n instanceof StructNode) {
			
		} else
			System.out.println("Should I be checking types in a " + n.getClass() + "?");
	}
	
	/**
	 * Returns whether v has type t, with array saying whether an array of t is expected. With
	 * throwOnMismatch true a mismatch throws a TypeException instead of returning false; inner
	 * checks mostly pass false so the outermost node reports the error.
	 */
	public boolean hasType(ExpressionNode v, Type t, boolean array, boolean throwOnMismatch) throws TypeException {
		if(v instanceof BinaryOperationNode) {
			// An operation never yields an array
			if(array) return false;
			BinaryOperationNode b = (BinaryOperationNode)v;
			// resultIsOfType filters first. When it fails, the mismatch error at the end names the
			// whole operation.
			if(b.resultIsOfType(t.type)) {
				if(b.isIntOperation()) {
					// A warning is printed only for INT_DIVIDE with a literal zero divisor.
					// Checking continues after the warning, and a variable divisor is never
					// inspected.
					if(b.op == BinaryOperationNode.INT_DIVIDE && b.rhs instanceof LiteralNode) {
						LiteralNode l = (LiteralNode)(b.rhs);
						if((l.value instanceof Integer && ((Integer)l.value).intValue() == 0) ||
							(l.value instanceof Double && ((Double)l.value).doubleValue() == 0))
							System.out.println("Warning: Right hand side of division is 0 " + lineNumberString(b.line) + ".");
					}
					// Int operations serve both numeric types, but both operands must share the
					// target type with no conversion. For t int, 1 + 2 passes. For t float, 1.0 +
					// 2 fails because the literal 2 has code 1, not 3.
					if(t.type == 1 && hasType(b.lhs, intType, false, false) && hasType(b.rhs, intType, false, false))
						return true;
					if(t.type == 3 && hasType(b.lhs, floatType, false, false) && hasType(b.rhs, floatType, false, false))
						return true;
					if(throwOnMismatch)
						throw new TypeException("Cannot apply numeric operator (" + BinaryOperationNode.operatorToString(b.op) + ") to non-numeric types in " + b.toString() + " " + lineNumberString(b.line) + ".");
					return false;
				} else if(b.isBoolOperation()) {
					// Booleans are the easiest; no conversion on comparisons.
					if(b.isComparison()) {
						// The operands of a comparison are not examined here; only the bool result
						// matters.
						return true;
					} else {
						// Operands of boolean operators are checked with throwOnMismatch, so the error
						// names the operand that is not bool.
						hasType(b.lhs, boolType, false, true);
						hasType(b.rhs, boolType, false, true);
						return true;
					}
				} else if(b.isStringOperation()) {
					// For example, "ab" concatenated with "c" passes, and a string duplicated by 3
					// passes. A string duplicated by another string fails, and so does a
					// non-string left-hand side.
					if(hasType(b.lhs, stringType, false, false)) {
						// STRING_CONCAT takes a string on the right, STRING_DUPLICATE an int
						if(b.op == BinaryOperationNode.STRING_CONCAT && hasType(b.rhs, stringType, false, false))
							return true;
						if(b.op == BinaryOperationNode.STRING_DUPLICATE && hasType(b.rhs, intType, false, false))
							return true;
						if(throwOnMismatch)
							throw new TypeException("Cannot apply string operator to incompatible types in " + b.toString() + " " + lineNumberString(b.line) + ".");
						return false;
					}
					if(throwOnMismatch)
						throw new TypeException("Cannot apply string operator to incompatible types in " + b.toString() + " " + lineNumberString(b.line) + ".");
					return false;
				} else {
					// Operations outside the int, bool and string families return false here.
					return false;
				}
			}
			if(throwOnMismatch)
				throw new TypeException(b.toString() + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(b.line) + ".");
			return false;
		} else if(v instanceof UnaryOperationNode) {
			// An operation never yields an array
			if(array) return false;
			UnaryOperationNode u = (UnaryOperationNode)v;
			// op 0 is negation, op 1 boolean not, op 2 string length
			if(u.op == 0) {
				// Negation keeps its operand's numeric type: -x checks as int when x is int and as
				// float when x is float.
				if(t.type == 1 && hasType(u.rhs, intType, false, false))
					return true;
				if(t.type == 3 && hasType(u.rhs, floatType, false, false))
					return true;
				if(throwOnMismatch)
					throw new TypeException("Cannot apply negation to non-numeric expression: " + u.rhs.toString() + " " + lineNumberString(u.line) + ".");
				return false;
			} else if(t.type == 0 && u.op == 1) {
				if(hasType(u.rhs, boolType, false, false))
					return true;
				if(throwOnMismatch)
					throw new TypeException("Cannot apply boolean not to non-boolean expression: " + u.rhs.toString() + " " + lineNumberString(u.line) + ".");
				return false;
			} else if(t.type == 1 && u.op == 2) {
				// should strings be accepted here or casts forced?
				if(hasType(u.rhs, stringType, false, false))
					return true;
				// Length also applies to arrays, so taking the length of an array variable types
				// as int.
				if(isArray(u.rhs))
					return true;
				if(throwOnMismatch)
					throw new TypeException("Cannot apply string length to non-string expression: " + u.rhs.toString() + " " + lineNumberString(u.line) + ".");
				return false;
			}
			return false;
		} else if(v instanceof AssignmentNode) {
			// Can only be an array if assignment assigns an array
			if(array) return false;
			AssignmentNode a = (AssignmentNode)v;
			// Next stage: check the type of the lhs
			if(hasType(a.lhs, t, false, false))
				return true;
			else if(throwOnMismatch)
				throw new TypeException(a.lhs + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(a.line) + ".");
			else
				return false;
		} else if(v instanceof InlineConditionNode) {
			InlineConditionNode i = (InlineConditionNode)v;
			// The condition must be bool, and both branches must have the expected type and
			// array-ness.
			if(hasType(i.condition, boolType, false, false)) {
				if(hasType(i.trueCase, t, array, false) && hasType(i.falseCase, t, array, false)) {
					return true;
				} else {
					if(throwOnMismatch)
						throw new TypeException("Expressions in " + i + " are not of the type " + typeToString(t, array) + ", as required " + lineNumberString(i.line) + ".");
					return false;
				}
			} else {
				if(throwOnMismatch)
					throw new TypeException("Condition in " + i + " is not of the type bool, as required " + lineNumberString(i.line) + ".");
				return false;
			}
		} else if(v instanceof VariableNode) {
			// Check symbol table to determine type
			boolean match=true;
			if(v instanceof StringAccessNode) {
				DeclarationRecord dr = decMan.getDeclaration(((StringAccessNode)v).variable.identifier);
				// The indices must be of the right types
				ExpressionNode index = ((StringAccessNode)v).index;
				if(index == null) {
					match=false;
					if(throwOnMismatch) throw new TypeException("Subscript in " + v.toString() + " is null - you may have been trying to pretend it's an array.");
				} else if(!hasType(index, intType, false, false)) {
					match=false;
					if(throwOnMismatch) throw new TypeException(index + " is not of the type int, as required to perform a substring operation " + lineNumberString(v.line) + ".");
				}
				// The substring's own type is the variable's declared type, so slicing a string
				// gives a string. match also becomes false when the variable has no record.
				match &= (dr != null && dr.type.equals( t ));
			} else if(v instanceof MemberAccessNode) {
				DeclarationRecord dr = decMan.getDeclaration(((MemberAccessNode)v).variable.identifier);
				StructNode s = decMan.getStructDeclaration(dr.type.customType);
				// The member's type code is compared with the target's code only.
				match &= (dr != null && s.getMemberType(((MemberAccessNode)v).field) == t.type);
			} else if(v instanceof ArrayAccessNode) {
				// The indices must be of the right types
				ArrayAccessNode a = (ArrayAccessNode)v;
				DeclarationRecord dr = decMan.getDeclaration (((ArrayAccessNode)v).variable.identifier);
				for(int i=0;i<a.indices.length;i++)
					if(!hasType(a.indices[i], intType, false, false)) {
						match=false;
						if(throwOnMismatch) throw new TypeException(a.indices[i] + " is not of the type int, as required to perform an array access " + lineNumberString(a.line) + ".");
					}
				// The indices must all be int, and the access must yield an array exactly when one
				// is expected, as reported by returnsArray.
				match &= (dr != null && dr.type.equals( t ) && (dr.isArray & a.returnsArray(dr)) == array);
			} else {
				DeclarationRecord dr = decMan.getDeclaration (((VariableNode)v).identifier);
				// A plain variable must match both the declared type and whether it was declared
				// as an array.
				match &= (dr != null && dr.type.equals( t ) && dr.isArray == array);
			}
			if(throwOnMismatch && !match)
				throw new TypeException(v.toString() + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(v.line) + ".");
			return match;
		} else if(v instanceof LiteralNode) {
			// A literal matches on its type code and its own array flag.
			boolean match = (((LiteralNode)v).type == t.type) && array == ((LiteralNode)v).isArray;
			if(throwOnMismatch && !match)
				throw new TypeException(v.toString() + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(v.line) + ".");
			return match;
		} else if(v instanceof CastNode) {
			CastNode c = (CastNode)v;
			// A cast gives its target type code and is never an array.
			boolean match = (c.type == t.type) && !array;
			if(throwOnMismatch && !match)
				throw new TypeException(v.toString() + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(c.line) + ".");
			return match;
		} else if(v instanceof CallNode) {
			// Automatically check the parameters now
			// If the types check out fine, this will return whether the return type matches.
			CallNode c = (CallNode)v;
			FunctionNode f = decMan.getFunctionDeclaration(c.name);
			// Arguments are checked with throwOnMismatch even when it is false, so a bad
			// argument throws no matter how the call is being tested.
			if(f.nPreParams != c.nPreParams || f.nPostParams != c.nPostParams)
				throw new TypeException(c.toString() + " provides wrong number of parameters to " + f.name + " " + lineNumberString(c.line) + ".");
			// Compare parameter types:
			for(int i=0;i<c.nPreParams;i++) {
				// check param declarations/call
				hasType(c.preParams[i], f.preParams[i].type, (f.preParams[i] instanceof ArrayDeclarationNode), true);
			}
			for(int i=0;i<c.nPostParams;i++) {
				// check param declarations/call
				hasType(c.postParams[i], f.postParams[i].type, (f.postParams[i] instanceof ArrayDeclarationNode), true);
			}
			// Then check the return type:
			// A function with no return type gives no value of any type.
			boolean match = (f.returnType != null && f.returnType.equals(t) && array == f.isArray);
			if(throwOnMismatch && !match)
				throw new TypeException(v.toString() + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(c.line) + ".");
			return match;
		} else if(v instanceof ComparisonNode) {
			// Always outputs a boolType
			boolean match = (t.type == 0) && !array;
			if(throwOnMismatch && !match)
				throw new TypeException(v.toString() + " is not of the type " + typeToString(t, array) + ", as required " + lineNumberString(v.line) + ".");
			return match;
		} else {
			// Any other expression kind prints a note and counts as a mismatch, without throwing.
			System.out.println("Should I be checking hasType for a " + v.getClass() + "?");
			return false;
		}
	}
	
	private String typeToString(Type t, boolean array) {
		return t.toString() + (array?" array":"");
	}
	
	public boolean isArray(ExpressionNode v) {
		// Check symbol table to determine array
		if(v instanceof CallNode) {
			// A call always counts as a non-array here.
			return false;
		} else if(v instanceof VariableNode) {
			if(v instanceof ArrayAccessNode) {
				ArrayAccessNode a = (ArrayAccessNode)v;
				DeclarationRecord dr = decMan.getDeclaration(a.variable.identifier);
				// An array access counts as an array only while the indices given still leave an
				// array.
				return (dr.isArray && a.returnsArray(dr));
			} else {
				DeclarationRecord dr = decMan.getDeclaration (((VariableNode)v).identifier);
				return dr.isArray; 
			}
		} else if(v instanceof LiteralNode) {
			// A literal reports its own array flag. Every other expression kind falls through to
			// false.
			return ((LiteralNode)v).isArray;
		}
		return false; // assignment could return a compound thing, I suppose
		// same for unaryop and comparison nodes
		// binaryops - no; inlinecond - no; cast - no;
	}
	
	public boolean isConstant(ExpressionNode v) {
		return isConstant(v, true);
	}
	
	/**
	 * With checkDeclarations false a bare variable never counts as constant, but operator operands go
	 * through the one-argument overload, so declarations are consulted there.
	 */
	public boolean isConstant(ExpressionNode v, boolean checkDeclarations) {
		// An operator is constant only if every operand is. For example, 2 * N is constant when N
		// is a declared constant, and 2 * n is not when n is an ordinary variable.
		if(v instanceof BinaryOperationNode)
			return (isConstant(((BinaryOperationNode)v).lhs) && isConstant(((BinaryOperationNode)v).rhs));
		else if(v instanceof UnaryOperationNode)
			return (isConstant(((UnaryOperationNode)v).rhs));
		else if(v instanceof LiteralNode)
			return true;
		else if(checkDeclarations && v instanceof VariableNode) {
			DeclarationRecord dr = decMan.getDeclaration(((VariableNode)v).identifier);
			return (dr != null && dr.isConstant);
		}
		// Anything else, such as calls and casts, is never constant.
		return false;
	}
	
	/**
	 * Returns whether i is judged to reach a return. Only the outermost call, with required set to
	 * true, throws; nested calls just report their result.
	 */
	public boolean checkForReturns(FunctionNode f, StatementNode i, boolean required) throws TypeException {
		// A function without a return type needs no return, so it always passes.
		if(f.returnType == null) return true;
		boolean returns = false;
		if(i instanceof BlockNode) {
			// A block returns if any of its top-level statements does. For example, a block of an
			// assignment followed by a return counts as returning.
			for(int j=0; j<((BlockNode)i).nStatements; j++)
				returns |= checkForReturns(f, ((BlockNode)i).statements[j], false);
		} else if(i instanceof ForNode) {
			// A loop counts as returning whenever its body does, without regard to whether the
			// body runs at all.
			returns = checkForReturns(f, ((ForNode)i).body, false);
		} else if(i instanceof ForEachNode) {
			returns = checkForReturns(f, ((ForEachNode)i).body, false);
		} else if(i instanceof WhileNode) {
			returns = checkForReturns(f, ((WhileNode)i).body, false);
		} else if(i instanceof RepeatUntilNode) {
			returns = checkForReturns(f, ((RepeatUntilNode)i).body, false);
		} else if(i instanceof IfNode) {
			IfNode n = ((IfNode)i);
			// For example, if c { return 1 } with no else gives false; adding else { return 2 }
			// gives true only because both branches return.
			returns = checkForReturns(f, n.trueCase, false);
			// Both branches must return, so an if with no else branch does not count.
			if(n.falseCase != null)
				returns &= checkForReturns(f, n.falseCase, false);
			else
				returns = false;
		} else if(i instanceof ReturnNode)
			returns = true;
		// With required set, a body that the rules above judge as not returning raises the error
		// for the whole function.
		if(required && !returns)
			throw new TypeException("Function " + f.name + " has no return statements, or is missing a return statement in a conditional branch.");
		return returns;
	}
}
