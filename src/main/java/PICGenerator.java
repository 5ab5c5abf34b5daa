/**
 * Translates a parsed program tree into PIC16F84 assembly and prints it. generateProgramCode
 * resets the per-program state and picks static allocation when the program body declares no
 * functions. It then walks the tree with the recursive generateCode, which appends instructions
 * through small emit helpers. insertInitBlock places stack-pointer and TRIS setup in front of the
 * entry label, optimise folds NOPs, and the listing is printed after a fixed header. Expression
 * code leaves its value in W and borrows three scratch registers for intermediates, while
 * variables live at fixed addresses or at offsets below SP reached through FSR and INDF. Shared
 * state tracks scratch use, enclosing frame sizes, slots to drop on return, and whether each port
 * pin has been read or written.
 */
class PICGenerator extends CodeGenerator
{

	// Are flags for what we know is in the ports currently
	// used to check for IO pin read and write conflicts.
	private final static int UNDEF = 0;
	private final static int INPUTPORT = 1;
	private final static int OUTPUTPORT = 2;
	
	// We need to know certain things about the program we're translating. This
	// gives us that info.
	private ExecutionManager exeMan;

	// Port A has 5 pins, port B has 8.
	private int porta[] = new int[5];
	/**
	 * Each entry, indexed by pin number, starts as UNDEF and becomes INPUTPORT on a read or
	 * OUTPUTPORT on a write. The opposite use anywhere later in code generation throws, whatever
	 * the run-time order. insertInitBlock turns INPUTPORT entries into TRIS bits set to 1.
	 */
	private int portb[] = new int[8];

	// Memory below this is taken up by the SFRs, the scratch registers and SP.
	private final static int memoryOffset = 0x10;

	// We need three scratch registers in our stack frame
	// allocated after the SFRs.
	private boolean scratch1Used = false;
	/**
	 * These flags are set by allocateScratchRegister and cleared by deallocateScratchRegister.
	 * They track compile-time use of the registers the header defines at 0Ch, 0Dh and 0Eh.
	 */
	private boolean scratch2Used = false;
	private boolean scratch3Used = false;

	// Sizes of the enclosing stack frames, used to compute offsets.
	private int stackFrameSizes[] = new int[8];
	/**
	 * pushStackFrameSize writes at this index and advances it; popStackFrameSize steps it back.
	 */
	private int nStackFrames = 0;
	
	// When we return, how many locals do we need to scrap.
	private int reclaimOnReturns = 0;

	// Scratch registers pushed on the stack by the calls whose argument is being computed.
	private int pushedScratch = 0;

	// This flag tells us whether or not can do static allocation of
	// memory or if we have to use a stack (it is better to use static
	// allocation).
	private boolean useStaticAllocation = false;
	
	// This allows us to do static memory allocation.
	private int nextStaticLocation = memoryOffset;

	public PICGenerator(String programName, String sourceFileName)
															throws PlatformException
	{
		super(programName, sourceFileName, ".asm");
	}

	// Use one of the scratch registers -- done by statements and
	// operators.
	private String allocateScratchRegister() throws PlatformException
	{
		// Hands out the lowest-numbered free register, and a fourth simultaneous request throws.
		// Example: in a + b / c the addition holds one register for a while the division needs
		// three more, so generation fails.
		if(!scratch1Used)
		{
			scratch1Used = true;
			return "SCRATCH1";
		}
		else if(!scratch2Used)
		{
			scratch2Used = true;
			return "SCRATCH2";
		}
		else if(!scratch3Used)
		{
			scratch3Used = true;
			return "SCRATCH3";
		}
		else throw new PlatformException("Run out of scratch space.");
	}
	
	// Return the scratch register to the memory pool after use.
	private void deallocateScratchRegister(String scratch)
	{
		// Any name other than SCRATCH1 and SCRATCH2 clears the third flag; clearing a register
		// that is already free has no effect.
		if(scratch.equals("SCRATCH1")) scratch1Used = false;
		else if(scratch.equals("SCRATCH2")) scratch2Used = false;
		else scratch3Used = false;
	}
	
	// When we enter a stack frame, we have to say how big it is.
	private void pushStackFrameSize(int size)
	{
		// The sizes array may need to be increased.
		if(nStackFrames == stackFrameSizes.length)
		{
			// Grows by five entries when full and keeps the frames already pushed; the array
			// starts with room for eight.
			int temp[] = new int[nStackFrames+5];
			System.arraycopy(stackFrameSizes,0,temp,0,nStackFrames);
			stackFrameSizes = temp;
		}
		stackFrameSizes[nStackFrames++] = size;
	}
	
	// Lose the most recent stack frame. We don't need that info any more.
	private void popStackFrameSize()
	{
		nStackFrames--;
	}

	// Find out where in memory something is located. Ask the execution
	// manager for the relative info, the compute the absolute offset.
	private int calculateStackOffset(String identifier)
	{
		ExecutionRecord record = exeMan.getExecutionRecord(identifier);
		// Offsets count down from SP, so a variable lies below every frame entered since its own,
		// and below the scratch registers that calls have pushed since. Example: record.depth 1,
		// stackOffset 1, current depth 3, stackFrameSizes[2]=3 and [1]=2 gives 3+2+1 = 6.
		int offset = pushedScratch;
		for(int i=exeMan.currentDepth()-1;i>=record.depth;i--)
			offset += stackFrameSizes[i];
		offset += record.stackOffset;
		return offset;
	}

	// The address of a variable that is not found from SP, or -1. In static allocation each
	// variable has its own. Inside a function so has each of main's own variables: the init code
	// starts SP at 10h, and main's frame is the first pushed above it.
	private int fixedLocation(String identifier)
	{
		ExecutionRecord record = exeMan.getExecutionRecord(identifier);
		if(useStaticAllocation) return record.staticLocation;
		// Each call pushes frames and saved scratch registers above main's, so the distance from
		// SP to main's variables depends on the run-time call chain; an absolute address avoids
		// that. Example: main with 3 locals puts stackOffset 0 at 13h and stackOffset 2 at 11h.
		if(exeMan.getCurrentFunction()!=null&&record.depth==1)
			return memoryOffset+stackFrameSizes[0]-record.stackOffset;
		return -1;
	}

	// Allocate a space in static memory for a variable.
	private int allocateStaticLocation()
	{
		// Bump allocator starting at 10h, just above the scratch registers and SP: the first
		// variable gets 10h, the next 11h.
		return nextStaticLocation++;
	}

	// Give back the memory we were using.
	private void deallocateStaticLocation(int location)
	{
		// Locations must come back in reverse order of allocation, which the block code does by
		// freeing its declarations last to first. An out-of-order location only prints a warning,
		// and the top location is freed either way.
		if(location != nextStaticLocation-1) System.out.println(
			"Warning: Deallocating "+toHex(location)+" before "+
			toHex(nextStaticLocation-1));
		nextStaticLocation--;
	}

	// Add an instruction to pull something off of the stack and
	// place in in the W register.
	private void addStackLoad(int offset, String label)
	{
		// FSR is set to SP and decremented once per unit of offset, so the code grows with the
		// offset; INDF then reads the addressed byte into W. Example: offset 2 emits MOVF SP,0;
		// MOVWF FSR; two DECF FSR,1; MOVF INDF,0. The label goes on the first instruction.
		addMOVFWInstruction("SP", label);
		addMOVWFInstruction("FSR", null);
		while(offset-- > 0)
		{
			Instruction ins = new Instruction();
			ins.op = "DECF";
			ins.params[0] = "FSR";
			ins.params[1] = "1";
			addInstruction(ins);
		}
		addMOVFWInstruction("INDF", null);
	}
	
	// Store the W register into the stack slot at the given offset.
	private void addStackStore(int offset, String label) throws PlatformException
	{
		// Setting FSR needs W, so the value is parked in a scratch register and moved back into W
		// just before MOVWF INDF. This throws if no scratch register is free. On exit W still
		// holds the stored value, which the increment and decrement code returns as its result.
		String scratch = allocateScratchRegister();
		addMOVWFInstruction(scratch, label);
		addMOVFWInstruction("SP", null);
		addMOVWFInstruction("FSR", null);
		while(offset-- > 0)
		{
			Instruction ins = new Instruction();
			ins.op = "DECF";
			ins.params[0] = "FSR";
			ins.params[1] = "1";
			addInstruction(ins);
		}
		addMOVFWInstruction(scratch, null);
		deallocateScratchRegister(scratch);
		addMOVWFInstruction("INDF", null);
	}
	
	private void addGOTOInstruction(String label)
	{
		Instruction ins = new Instruction();
		ins.op = "GOTO";
		ins.params[0] = label;
		addInstruction(ins);
	}

	/**
	 * BTFSS skips the following instruction when the bit is set, so the instruction after it runs
	 * only when the bit is clear.
	 */
	private void addBTFSSInstruction(String register, String location)
	{
		Instruction ins = new Instruction();
		ins.op = "BTFSS";
		ins.params[0] = register;
		ins.params[1] = location;
		addInstruction(ins);
	}
	
	private void addBTFSCInstruction(String register, String location,
															String label)
	{
		Instruction ins = new Instruction();
		ins.op = "BTFSC";
		ins.params[0] = register;
		ins.params[1] = location;
		if(label != null) ins.label = label;
		addInstruction(ins);
	}
	
	/**
	 * The literal goes through toHex, so 5 becomes 05h and 16 becomes 010h.
	 */
	private void addMOVLWInstruction(int literal, String label)
	{
		Instruction ins = new Instruction();
		ins.op = "MOVLW";
		ins.params[0] = toHex(literal);
		if(label != null) ins.label = label;
		addInstruction(ins);
	}
	
	/**
	 * MOVWF copies W into the named register or hex address and leaves W and STATUS unchanged.
	 */
	private void addMOVWFInstruction(String literal, String label)
	{
		Instruction ins = new Instruction();
		ins.op = "MOVWF";
		ins.params[0] = literal;
		if(label != null) ins.label = label;
		addInstruction(ins);		
	}
	
	/**
	 * MOVF with destination 0 copies the register into W and sets Z when the value is zero.
	 */
	private void addMOVFWInstruction(String literal, String label)
	{
		Instruction ins = new Instruction();
		ins.op = "MOVF";
		ins.params[0] = literal;
		ins.params[1] = "0";
		if(label != null) ins.label = label;
		addInstruction(ins);		
	}

	// This is useful as a stub for label destinations.
	private void addNOPInstruction(String label)
	{
		// optimise later moves this label onto the following instruction and drops the NOP when
		// that instruction has no label of its own.
		Instruction ins = new Instruction();
		ins.op = "NOP";
		ins.label = label;
		addInstruction(ins);
	}
	
	// The processor does not have a divide instruction. This generates
	// the 'code-blob' for repeated subtraction.
	private void addDivisionRoutine(String lhs, String rhs, String result)
	{
		// If the divisor is zero, the first test jumps straight to the end, so result is never
		// written and lhs is unchanged. Otherwise rhs is subtracted from lhs while lhs is non-zero
		// and no borrow occurs, and each subtraction is counted in result. On exit result holds
		// the quotient and lhs the remainder. Example: 7 and 2 go 7, 5, 3, 1 and stop on the
		// borrow with quotient 3 and remainder 1. W is not the result at exit.
		addMOVLWInstruction(0,null);
		Instruction test = new Instruction();
		// XORWF with 0 in W leaves rhs in W and sets Z only when rhs is zero.
		test.op = "XORWF";
		test.params[0] = rhs;
		test.params[1] = "0";
		addInstruction(test);
		addBTFSCInstruction("STATUS", "Z", null);
		String after = "_AFTER"+getNextLabel();
		addGOTOInstruction(after);

		addMOVLWInstruction(0,null);
		addMOVWFInstruction(result,null);
		String loop = "_DIVLOOP"+getNextLabel();
		addMOVLWInstruction(0,loop);
		Instruction done = new Instruction();
		done.op = "XORWF";
		done.params[0] = lhs;
		done.params[1] = "0";
		addInstruction(done);
		addBTFSCInstruction("STATUS","Z",null);
		addGOTOInstruction(after);
		
		// SUBWF puts lhs - rhs in W; C clear means a borrow, so lhs was smaller and the loop ends
		// without storing.
		addMOVFWInstruction(rhs,null);
		Instruction subtract = new Instruction();
		subtract.op = "SUBWF";
		subtract.params[0] = lhs;
		subtract.params[1] = "0";
		addInstruction(subtract);
		addBTFSSInstruction("STATUS","C");
		addGOTOInstruction(after);
		
		addMOVWFInstruction(lhs,null);

		Instruction incr = new Instruction();
		incr.op = "INCF";
		incr.params[0] = result;
		incr.params[1] = "1";
		addInstruction(incr);
		
		addGOTOInstruction(loop);
		addNOPInstruction(after);
	}
	
	// Figure out if we need a stack or not for this program.
	public boolean containsFunctions(ProgramNode program)
	{
		// Only the direct statements of the program body are examined.
		for(int i=0;i<program.body.nStatements;i++)
		{
			if(program.body.statements[i] instanceof FunctionNode)
			{
				return true;
			}
		}
		return false;
	}

	public void generateProgramCode(ProgramNode program)
														throws PlatformException
	{
		// A fresh execution manager for each program, so scopes and declarations do not carry over
		// between runs of this method.
		exeMan = new ExecutionManager();
		// Pin usage restarts for each program.
		for(int i=0;i<porta.length;i++) porta[i] = UNDEF;
		for(int i=0;i<portb.length;i++) portb[i] = UNDEF;
		// Static allocation gives every variable its own address from nextStaticLocation; as soon
		// as a function is found, locals live on the SP stack instead.
		useStaticAllocation = !containsFunctions(program);
		if(useStaticAllocation) System.out.println(
			"No functions found in program. "+
			"Using static memory allocation (more efficient).");
		// The program name is passed as the label, so the first generated instruction carries it.
		// That instruction is the target of the reset GOTO written below and the one
		// insertInitBlock searches for.
		generateCode(program, program.name);
		// Inserted only after generation, because the TRIS values depend on every pin read and
		// write in the whole program.
		insertInitBlock(program.name);
		optimise();
		// Checked after optimise, so removed NOPs do not count; 1024 matches the PIC16F84's 1K
		// words of program memory, one word per instruction.
		if(nInstructions > 1024)
			throw new PlatformException(
				"Not enough program memory on PIC16F84 to run this program.");
		output.println(";Lang1 Compiler PIC Generator");
		output.println(";-- Compiled from "+source);
		output.println("\tlist\tP=PIC16F84, R=D");
		output.println("\tinclude\t\"P16F84.INC\"");
		// The scratch registers and SP take the first general-purpose bytes, 0Ch to 0Fh, and
		// variables start at memoryOffset, 10h, directly after them.
		output.println("SCRATCH1 equ 0Ch");
		output.println("SCRATCH2 equ 0Dh");
		output.println("SCRATCH3 equ 0Eh");
		output.println("SP equ 0Fh");
		// The reset vector at 0000h jumps to the program entry and the interrupt vector at 0004h
		// jumps to _isr; generated code is placed from 0008h.
		output.println("\torg 0000h");
		output.println("\tGOTO "+program.name);
		output.println("\torg 0004h");
		output.println("\tGOTO _isr");
		output.println("\torg 0008h\r\n");
		
		for(int i=0;i<nInstructions;i++)
		{
			// A line is the label, if any, in the first column, then a tab, the opcode and the
			// non-null parameters separated by commas. Example: an unlabelled MOVF with SP and 0
			// prints as a tab followed by MOVF SP, 0.
			String line = "\t"+instructions[i].op+" ";
			if(instructions[i].label != null)
				line = instructions[i].label+line;
			for(int j=0;j<5;j++)
			{
				if(instructions[i].params[j] != null)
					line += ((j>0)?", ":"")+instructions[i].params[j];
			}
			if(instructions[i].op.equals("RETURN")) line += "\n";
			output.println(line);
		}
		output.println("_isr\r\n\tEND");
		output.close();
	}

	/**
	 * Generates the code for one node. Expressions leave their value in W, with bools as 0 or 1,
	 * and statements consume it. A non-null label must end up on the first instruction emitted for
	 * the node, so each case passes it to its first sub-generation or instruction and null
	 * afterwards. Scratch registers taken inside a case are released before the case finishes.
	 */
	private void generateCode(
		CodeNode node, String label) throws PlatformException
	{
		if(node instanceof ProgramNode) generateCode(
			((ProgramNode)node).body, label);
		
		else if(node instanceof BlockNode)
		{
			exeMan.enterScope();
			BlockNode block = (BlockNode)node;
			
			int i;

			// See how many local variables we need and give them space on the
			// stack.
			int nLocals = 0;
			// Only the leading run of scalar declarations is counted, and the scan stops at the
			// first other statement. Types 2 and 3 are rejected with the string and float
			// messages. A pin name must have type 0, which its message calls bool.
			for(i=0;i<block.nStatements;i++)
			{
				if(block.statements[i] instanceof ScalarDeclarationNode)
				{
					ScalarDeclarationNode decl =
						(ScalarDeclarationNode)block.statements[i];
					if(decl.type.type==2)
						throw new PlatformException(
							"Strings are not supported.");
					else if(decl.type.type==3)
						throw new PlatformException(
							"Floating point is not supported.");
					else if(isPinIdentifier(decl.identifier))
					{
						if(decl.type.type!=0)
							throw new PlatformException(
								decl.identifier+
								" must be declared to be of type bool.");
					}
					else
					{
						exeMan.declare(decl.identifier,decl.type,decl.isConstant);
						if(useStaticAllocation)
							exeMan.setStaticLocation(
								decl.identifier,allocateStaticLocation());
						else
						{
							// Locals are numbered from 0 in declaration order and counted down
							// from SP, so with two locals the first is at SP and the second at SP
							// - 1.
							exeMan.setStackOffset(decl.identifier, nLocals);
							nLocals++;
						}
					}
				}
				else break;
			}
			int nDecls = i;
			// A frame is recorded even when it is empty, so every block adds one entry to the
			// sizes that calculateStackOffset sums.
			pushStackFrameSize(nLocals);
			// Running total of slots pushed by the enclosing blocks, which a return statement pops
			// before RETURN.
			reclaimOnReturns += nLocals;
			
			// Functions declared in this block are generated before the
			// block's own code.
			for(;i<block.nStatements;i++)
			{
				if(block.statements[i] instanceof FunctionNode)
					generateCode(block.statements[i],null);
				else break;
			}
			
			// If the current instruction has to have the label associated with
			// this scope, remember. We have to do some sort of label/NOP
			// switcharoo because we need to adjust the stack.
			boolean labelFixed = false;
			// The block's label goes on the first SP adjustment, so a jump to the block also
			// allocates its locals. Example: three locals emit MOVLW 03h; ADDWF SP,1, and one
			// local a single INCF SP,1. No locals emit nothing and leave the label for the next
			// instruction.
			if(nLocals>1)
			{
				addMOVLWInstruction(nLocals, label);
				labelFixed = true;
				Instruction ins = new Instruction();
				ins.op = "ADDWF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				addInstruction(ins);
			}
			else if(nLocals==1)
			{
				Instruction ins = new Instruction();
				ins.op = "INCF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				ins.label = label;
				labelFixed = true;
				addInstruction(ins);
			}
			
			// Go through and generate loads and stores as necessary.
			for(int j=0;j<nDecls;j++)
			{
				ScalarDeclarationNode decl =
					(ScalarDeclarationNode)block.statements[j];
				if(decl.initialValue!=null)
				{
					if(!labelFixed)
					{
						generateCode(decl.initialValue, label);
						labelFixed = true;
					}
					else
					{
						generateCode(decl.initialValue, null);
					}
					
					// Special case for writing a value to an io pin.
					if(isPinIdentifier(decl.identifier))
					{
						// isPinIdentifier has already checked the shape, so the second character
						// is the port letter and the rest is a pin number in range.
						boolean portAPin = decl.identifier.charAt(1)=='A';
						int pinNumber = Integer.parseInt(
							decl.identifier.substring(2));
						
						// A pin already read anywhere earlier in generation cannot be written.
						if(portAPin&&porta[pinNumber]==INPUTPORT||
						  !portAPin&&portb[pinNumber]==INPUTPORT)
							throw new PlatformException(
								"You cannot read from and write to the same "+
								"IO pin ("+decl.identifier+").");
						
						if(portAPin) porta[pinNumber] = OUTPUTPORT;
						else portb[pinNumber] = OUTPUTPORT;
						
						// W goes to a scratch register so its bit 0 can be tested. When the bit is
						// set, BTFSC lets BSF run and BTFSS skips BCF; when it is clear, the
						// reverse happens. Exactly one of the two executes, and only bit 0 of the
						// value matters.
						String scratch = allocateScratchRegister();
						addMOVWFInstruction(scratch, null);
						addBTFSCInstruction(scratch, "0", null);
						Instruction ins = new Instruction();
						ins.op = "BSF";
						if(portAPin) ins.params[0] = "PORTA";
						else ins.params[0] = "PORTB";
						ins.params[1] = ""+pinNumber;
						addInstruction(ins);
						addBTFSSInstruction(scratch, "0");
						Instruction clear = new Instruction();
						clear.op = "BCF";
						clear.params[0] = ins.params[0];
						clear.params[1] = ins.params[1];
						addInstruction(clear);
						deallocateScratchRegister(scratch);
					}
					else
					{
						// In static mode the store goes straight to the variable's fixed address.
						if(useStaticAllocation)
						{
							addMOVWFInstruction(
								toHex(exeMan.getStaticLocation(decl.identifier)),
								null);
						}
						else
						{
							addStackStore(
								exeMan.getStackOffset(decl.identifier),null);
						}
					}
				}
			}
			
			// The rest of the code in the block.
			for(;i<block.nStatements;i++)
			{
				if(!labelFixed)
				{
					generateCode(block.statements[i],label);
					labelFixed = true;
				}
				else
				{
					generateCode(block.statements[i],null);
				}				
			}
			// A block that generated nothing puts its label on a NOP.
			if(!labelFixed&&label!=null)
				addNOPInstruction(label);

			// Undoes the allocation above with the same count for control that falls out of the
			// block; a return inside it pops through reclaimOnReturns instead.
			if(nLocals>1)
			{
				addMOVLWInstruction(nLocals, null);
				Instruction ins = new Instruction();
				ins.op = "SUBWF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				addInstruction(ins);
			}
			else if(nLocals==1)
			{
				Instruction ins = new Instruction();
				ins.op = "DECF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				addInstruction(ins);
			}
			popStackFrameSize();
			reclaimOnReturns -= nLocals;
			
			if(useStaticAllocation)
			{
				// Freed last to first so each location is the current top of the bump allocator;
				// pin declarations never got a location and are skipped.
				for(int j=nDecls-1;j>=0;j--)
				{
					ScalarDeclarationNode decl =
					(ScalarDeclarationNode)block.statements[j];
					if(!isPinIdentifier(decl.identifier))
						deallocateStaticLocation(
							exeMan.getStaticLocation(decl.identifier));
				}
			}
			exeMan.leaveScope();
		}
		
		else if(node instanceof FunctionNode)
		{
			// Printed once for every function generated.
			System.out.println("Warning: The PIC16F84 hardware stack is only 8 "+
				"deep. Recursion and highly nested calls are not advised.");
			FunctionNode func = (FunctionNode)node;
			exeMan.declareFunction(func);
			exeMan.enterFunction(func);
			// At most one parameter is accepted, taken from whichever list holds it, and only as a
			// scalar of a supported type.
			if(func.nPreParams+func.nPostParams>1)
				throw new PlatformException(
					"Functions with more than one parameter are not yet "+
					"supported.");
			ScalarDeclarationNode param = null;
			if(func.nPreParams==1)
			{
				if(func.preParams[0] instanceof ArrayDeclarationNode)
					throw new PlatformException( "Arrays are not supported.");
				param = (ScalarDeclarationNode)(func.preParams[0]);
			}
			else if(func.nPostParams==1)
			{
				if(func.postParams[0] instanceof ArrayDeclarationNode)
					throw new PlatformException( "Arrays are not supported.");
				param = (ScalarDeclarationNode)(func.postParams[0]);
			}
			boolean labelFixed = false;
			// Returns inside this function count slots from zero, starting with the parameter
			// slot.
			reclaimOnReturns = 0;
			// The caller leaves the argument in W and executes CALL. The entry INCF SP,1, labelled
			// with the function name, opens a one-slot frame without touching W. addStackStore
			// with offset 0 then writes W into the slot at SP.
			if(param!=null)
			{
				if(param.type.type==2)
					throw new PlatformException( "Strings are not supported.");
				else if(param.type.type==3)
					throw new PlatformException( "Floating point is not supported.");
				
				exeMan.enterScope();
				pushStackFrameSize(1);
				reclaimOnReturns ++;
				exeMan.declare(param.identifier,param.type,param.isConstant);
				Instruction ins = new Instruction();
				ins.op = "INCF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				ins.label = func.name;
				labelFixed = true;
				
				addInstruction(ins);
				exeMan.setStackOffset(param.identifier, 0);
				addStackStore(0,null);
			}	
			// The body takes the function name as its label only when no parameter prologue has
			// used it.
			generateCode(func.body, labelFixed?null:func.name);
			// Falling off the end of the body pops the parameter slot and returns with whatever is
			// in W; the body block has already restored SP for its own locals.
			if(param!=null)
			{
				Instruction ins = new Instruction();
				ins.op = "DECF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				addInstruction(ins);
				popStackFrameSize();
				exeMan.leaveScope();
			}
			Instruction ins = new Instruction();
			ins.op = "RETURN";
			addInstruction(ins);
			exeMan.leaveFunction();
		}
		else if(node instanceof CallNode)
		{
			CallNode call = (CallNode)node;
			if(exeMan.getFunctionDeclaration(call.name)==null)
				throw new PlatformException(
					"Call to unknown function: "+call.name);
			if(call.nPreParams+call.nPostParams>1)
				throw new PlatformException(
					"Functions with more than one parameter are not yet "+
					"supported.");
			// The scratch registers in use keep their values across the call: each is pushed on the
			// stack before the argument, whose variables then lie that much further from SP.
			String scratch[] = {"SCRATCH1", "SCRATCH2", "SCRATCH3"};
			boolean used[] = {scratch1Used, scratch2Used, scratch3Used};
			// Each in-use register gets a new slot: SP is incremented, FSR is set to SP, and the
			// register is copied through INDF. The node's label goes on the first push. Example:
			// with SCRATCH1 and SCRATCH3 in use, two slots are pushed and pushedScratch rises by 2
			// while the argument is computed.
			for(int i=0;i<scratch.length;i++)
			{
				if(!used[i]) continue;
				Instruction push = new Instruction();
				push.op = "INCF";
				push.params[0] = "SP";
				push.params[1] = "1";
				push.label = label;
				label = null;
				addInstruction(push);
				addMOVFWInstruction("SP", null);
				addMOVWFInstruction("FSR", null);
				addMOVFWInstruction(scratch[i], null);
				addMOVWFInstruction("INDF", null);
				pushedScratch++;
			}
			// The argument is computed into W, where the function's prologue expects it.
			if(call.nPreParams==1)
				generateCode(call.preParams[0],label);
			else if(call.nPostParams==1)
				generateCode(call.postParams[0],label);
			Instruction ins = new Instruction();
			ins.op = "CALL";
			ins.params[0] = call.name;
			// Without an argument nothing else carries the label, so CALL does, unless a push has
			// already taken it.
			if(call.nPreParams+call.nPostParams==0) ins.label = label;
			addInstruction(ins);
			// W, the result, is parked in a free scratch register while the others are popped.
			String park = null;
			// Registers are popped in reverse order of the pushes, each from the slot at SP.
			// addStackLoad overwrites W, hence the park register, which comes from those not in
			// use. If all three were pushed, none is left and allocation throws.
			for(int i=scratch.length-1;i>=0;i--)
			{
				if(!used[i]) continue;
				if(park==null)
				{
					park = allocateScratchRegister();
					addMOVWFInstruction(park, null);
				}
				addStackLoad(0, null);
				addMOVWFInstruction(scratch[i], null);
				Instruction pop = new Instruction();
				pop.op = "DECF";
				pop.params[0] = "SP";
				pop.params[1] = "1";
				addInstruction(pop);
				pushedScratch--;
			}
			if(park!=null)
			{
				addMOVFWInstruction(park, null);
				deallocateScratchRegister(park);
			}
		}
		else if(node instanceof ReturnNode)
		{
			ReturnNode rt = (ReturnNode)node;
			// DECF on SP leaves W alone, so the computed value survives the pops and reaches the
			// caller. Example: a parameter plus a body block with two locals makes
			// reclaimOnReturns 3, giving three DECF SP,1 before RETURN.
			generateCode(rt.expression,label);
			for(int i=reclaimOnReturns;i>0;i--)
			{
				Instruction ins = new Instruction();
				ins.op = "DECF";
				ins.params[0] = "SP";
				ins.params[1] = "1";
				addInstruction(ins);
			}
			Instruction ins = new Instruction();
			ins.op = "RETURN";
			addInstruction(ins);
		}
		else if(node instanceof IfNode)
		{
			IfNode statement = (IfNode)node;
			generateCode(statement.condition, label);
			// When the condition's bit 0 is set, BTFSS skips the GOTO and the true branch runs.
			// When it is clear, the jump goes to the else branch, or straight past the statement
			// when there is none. The scratch copy is only needed for the test.
			String scratch = allocateScratchRegister();
			addMOVWFInstruction(scratch, null);
			addBTFSSInstruction(scratch, "0");
			deallocateScratchRegister(scratch);
			String elseLabel = "_ELSE"+getNextLabel();
			String afterLabel = "_AFTER"+getNextLabel();
			if(statement.falseCase!=null) addGOTOInstruction(elseLabel);
			else addGOTOInstruction(afterLabel);
			generateCode(statement.trueCase, null);
			if(statement.falseCase!=null)
			{
				addGOTOInstruction(afterLabel);
				// The else branch takes _ELSE as its label, so the jump lands on its first
				// instruction.
				generateCode(statement.falseCase, elseLabel);
			}
			addNOPInstruction(afterLabel);
		}
		
		else if(node instanceof WhileNode)
		{
			WhileNode loop = (WhileNode)node;
			// An incoming label serves as the loop head, so the condition's first instruction
			// carries it and no separate label is made.
			String loopLabel = (label!=null)?label:"_LOOP"+getNextLabel();
			generateCode(loop.condition, loopLabel);
			String afterLabel = "_AFTER"+getNextLabel();
			String scratch = allocateScratchRegister();
			addMOVWFInstruction(scratch, null);
			addBTFSSInstruction(scratch, "0");
			deallocateScratchRegister(scratch);
			addGOTOInstruction(afterLabel);
			// After the body, control jumps back to re-evaluate the condition; a false condition
			// jumps to the NOP after the loop.
			generateCode(loop.body, null);
			addGOTOInstruction(loopLabel);
			addNOPInstruction(afterLabel);
		}
		
		else if(node instanceof RepeatUntilNode)
		{
			RepeatUntilNode loop = (RepeatUntilNode)node;
			String loopLabel = (label!=null)?label:"_LOOP"+getNextLabel();
			generateCode(loop.body, loopLabel);
			generateCode(loop.condition, null);
			String scratch = allocateScratchRegister();
			addMOVWFInstruction(scratch, null);
			// BTFSS skips the jump back once bit 0 is set. The body repeats until the condition is
			// true and always runs at least once.
			addBTFSSInstruction(scratch, "0");
			deallocateScratchRegister(scratch);
			addGOTOInstruction(loopLabel);
		}
		
		else if(node instanceof ForNode)
		{
			ForNode loop = (ForNode)node;
			// The initialiser runs once under the incoming label, and the condition gets its own
			// _LOOP label so the jump back skips the initialiser.
			generateCode(loop.initialiser, label);
			String loopLabel = "_LOOP"+getNextLabel();
			String afterLabel = "_AFTER"+getNextLabel();
			generateCode(loop.condition, loopLabel);
			String scratch = allocateScratchRegister();
			addMOVWFInstruction(scratch, null);
			addBTFSSInstruction(scratch, "0");
			deallocateScratchRegister(scratch);
			addGOTOInstruction(afterLabel);
			generateCode(loop.body, null);
			// The incrementer runs after every pass of the body, just before the condition is
			// tested again.
			generateCode(loop.incrementer, null);
			addGOTOInstruction(loopLabel);
			addNOPInstruction(afterLabel);
		}
		
		else if(node instanceof SimpleAssignNode)
		{
			SimpleAssignNode asgn = (SimpleAssignNode)node;
			if(asgn.lhs instanceof StringAccessNode)
				throw new PlatformException( "Strings are not supported.");
			else if(asgn.lhs instanceof ArrayAccessNode)
				throw new PlatformException( "Arrays are not supported.");
			else if(asgn.lhs instanceof MemberAccessNode)
				throw new PlatformException( "Structs are not supported.");
			if(isPinIdentifier(asgn.lhs.identifier))
			{
				boolean portAPin = asgn.lhs.identifier.charAt(1)=='A';
				int pinNumber = Integer.parseInt(asgn.lhs.identifier.substring(2));
				
				if(portAPin&&porta[pinNumber]==INPUTPORT||
				  !portAPin&&portb[pinNumber]==INPUTPORT)
					throw new PlatformException(
						"You cannot read from and write to the same IO pin "+
						"("+asgn.lhs.identifier+").");
				
				if(portAPin) porta[pinNumber] = OUTPUTPORT;
				else portb[pinNumber] = OUTPUTPORT;
	
				// A literal is known at compile time, so a single BSF or BCF sets the pin without
				// going through W.
				if(asgn.rhs instanceof LiteralNode)
				{
					if((Boolean)((LiteralNode)asgn.rhs).value)
					{
						Instruction ins = new Instruction();
						ins.op = "BSF";
						if(portAPin) ins.params[0] = "PORTA";
						else ins.params[0] = "PORTB";
						ins.params[1] = ""+pinNumber;
						ins.label = label;
						addInstruction(ins);
					}
					else
					{
						Instruction ins = new Instruction();
						ins.op = "BCF";
						if(portAPin) ins.params[0] = "PORTA";
						else ins.params[0] = "PORTB";
						ins.params[1] = ""+pinNumber;
						ins.label = label;
						addInstruction(ins);
					}
				}
				else
				{
					// Any other value is computed into W and its bit 0 copied to the pin, as in
					// pin declarations.
					generateCode(asgn.rhs, label);
					String scratch = allocateScratchRegister();
					addMOVWFInstruction(scratch, null);
					addBTFSCInstruction(scratch, "0", null);
					Instruction ins = new Instruction();
					ins.op = "BSF";
					if(portAPin) ins.params[0] = "PORTA";
					else ins.params[0] = "PORTB";
					ins.params[1] = ""+pinNumber;
					addInstruction(ins);
					addBTFSSInstruction(scratch, "0");
					Instruction clear = new Instruction();
					clear.op = "BCF";
					clear.params[0] = ins.params[0];
					clear.params[1] = ins.params[1];
					addInstruction(clear);
					deallocateScratchRegister(scratch);
				}
			}
			else
			{
				generateCode(asgn.rhs, label);
				if(asgn.lhs.identifier.equals("STDOUT"))
					System.out.println("Warning: STDOUT and STDIN pseudo "+
					"keywords have no meaning in PIC. They are specific to "+
					"the interpreter.");
				// Stored directly when the variable has a fixed address; otherwise the store goes
				// through an SP-relative offset that counts the frames and pushed scratch
				// registers above it.
				if(fixedLocation(asgn.lhs.identifier)>=0)
				{
					addMOVWFInstruction(
						toHex(fixedLocation(asgn.lhs.identifier)),
						null);
				}
				else
				{
					addStackStore(calculateStackOffset(
						asgn.lhs.identifier),null);
				}
			}
		}
		
		else if(node instanceof PreOpAssignNode ||
				node instanceof PostOpAssignNode)
		{
			AssignmentNode asgn = (AssignmentNode)node;
			if(asgn.lhs instanceof AccessNode)
				throw new PlatformException(
					"Strings and arrays are not supported.");
			if(asgn instanceof PreOpAssignNode)
			{
				// Pre forms yield the new value. With a fixed address, INCF or DECF with
				// destination 0 puts the stepped value in W without changing memory, and MOVWF
				// writes it back. Example: with x = 5, ++x leaves 6 in both x and W.
				if(fixedLocation(asgn.lhs.identifier)>=0)
				{
					Instruction ins = new Instruction();
					if(((PreOpAssignNode)asgn).increment) ins.op = "INCF";
					else ins.op = "DECF";
					ins.params[0] = toHex(
						fixedLocation(asgn.lhs.identifier));
					ins.params[1] = "0";
					ins.label = label;
					addInstruction(ins);
					addMOVWFInstruction(ins.params[0], null);
				}
				else
				{
					// On the stack the old value is loaded, copied to a scratch register and
					// stepped into W. addStackStore writes W back at the same offset and leaves it
					// in W as the result.
					int offset = calculateStackOffset( asgn.lhs.identifier);
					addStackLoad(offset, label);
					String scratch = allocateScratchRegister();
					addMOVWFInstruction(scratch, null);
					Instruction ins = new Instruction();
					if(((PreOpAssignNode)asgn).increment) ins.op = "INCF";
					else ins.op = "DECF";
					ins.params[0] = scratch;
					ins.params[1] = "0";
					addInstruction(ins);
					deallocateScratchRegister(scratch);
					addStackStore(offset, null);
				}
			}
			else
			{
				// Post forms yield the old value: W is loaded first, then the register is stepped
				// in place with destination 1. Example: with x = 5, x++ leaves 5 in W and 6 in x.
				if(fixedLocation(asgn.lhs.identifier)>=0)
				{
					String loc = toHex(
						fixedLocation(asgn.lhs.identifier));
					addMOVFWInstruction(loc,label);
					Instruction ins = new Instruction();
					if(((PostOpAssignNode)asgn).increment) ins.op = "INCF";
					else ins.op = "DECF";
					ins.params[0] = loc;
					ins.params[1] = "1";
					addInstruction(ins);
				}
				else
				{
					// The scratch register keeps the old value across the store, which takes a
					// second register of its own, and is read back into W as the result. Two free
					// registers are needed here.
					int offset = calculateStackOffset( asgn.lhs.identifier);
					addStackLoad(offset, label);
					String scratch = allocateScratchRegister();
					addMOVWFInstruction(scratch, null);
					Instruction ins = new Instruction();
					if(((PostOpAssignNode)asgn).increment) ins.op = "INCF";
					else ins.op = "DECF";
					ins.params[0] = scratch;
					ins.params[1] = "0";
					addInstruction(ins);
					addStackStore(offset, null);
					addMOVFWInstruction(scratch, null);
					deallocateScratchRegister(scratch);
				}
			}
		}
		
		else if(node instanceof BinaryOperationNode)
		{
			BinaryOperationNode op = (BinaryOperationNode)node;
			
			if(op.op==BinaryOperationNode.STRING_CONCAT||
				op.op==BinaryOperationNode.STRING_DUPLICATE)
				throw new PlatformException( "Strings are not supported.");
			// The LHS sits in a scratch register and the RHS in W when the operator code runs, and
			// lhs is released after every variant.
			if(op.isIntOperation())
			{
				// Since registers are precious, go ahead and make
				// the LHS live a while, then don't need to keep
				// around the RHS.
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				if(op.op == BinaryOperationNode.INT_ADD)
				{
					// Addition.
					Instruction ins = new Instruction();
					// ADDWF with destination 0 leaves lhs + rhs in W.
					ins.op = "ADDWF";
					ins.params[0] = lhs;
					ins.params[1] = "0";
					addInstruction(ins);
				}
				else if(op.op == BinaryOperationNode.INT_SUBTRACT)
				{
					// Subtraction.
					Instruction ins = new Instruction();
					// SUBWF subtracts W from the register, so W becomes lhs - rhs.
					ins.op = "SUBWF";
					ins.params[0] = lhs;
					ins.params[1] = "0";
					addInstruction(ins);
				}
				else if(op.op == BinaryOperationNode.INT_MULTIPLY)
				{
					// Multiplication by repeated addition. W starts as the RHS, which goes into a
					// scratch register for the loop to add to W.
					String rhs = allocateScratchRegister();
					addMOVWFInstruction(rhs,null);
					// The LHS, decremented once, counts the further additions through DECFSZ.
					// Example: 3 * 4 sets W and rhs to 4 and lhs to 2. Two passes give 8 and then
					// 12, and lhs reaches 0, which skips the GOTO.
					Instruction dec = new Instruction();
					dec.op = "DECF";
					dec.params[0] = lhs;
					dec.params[1] = "1";
					addInstruction(dec);
					Instruction add = new Instruction();
					add.op = "ADDWF";
					add.params[0] = rhs;
					add.params[1] = "0";
					add.label = "_MUL"+getNextLabel();
					addInstruction(add);
					Instruction ctl = new Instruction();
					ctl.op = "DECFSZ";
					ctl.params[0] = lhs;
					ctl.params[1] = "1";
					addInstruction(ctl);
					addGOTOInstruction(add.label);
					deallocateScratchRegister(rhs);
				}
				else if(op.op == BinaryOperationNode.INT_DIVIDE)
				{
					// Division: the quotient is the result.
					String rhs = allocateScratchRegister();
					addMOVWFInstruction(rhs,null);
					String scratch = allocateScratchRegister();
					addDivisionRoutine(lhs,rhs,scratch);
					addMOVFWInstruction(scratch,null);
					deallocateScratchRegister(rhs);
					deallocateScratchRegister(scratch);
				}
				else if(op.op == BinaryOperationNode.INT_MOD)
				{
					// Modulus: the remainder left in the LHS is the result.
					String rhs = allocateScratchRegister();
					// Like division it needs all three scratch registers; with divisor 0 the LHS
					// comes back unchanged.
					addMOVWFInstruction(rhs,null);
					String scratch = allocateScratchRegister();
					addDivisionRoutine(lhs,rhs,scratch);
					addMOVFWInstruction(lhs,null);
					deallocateScratchRegister(rhs);
					deallocateScratchRegister(scratch);
				}
				else if(op.op == BinaryOperationNode.INT_POWER)
				{
					// Exponentiation by repeated multiplication, each by repeated addition.
					String rhs = allocateScratchRegister();
					addMOVWFInstruction(rhs,null);
					// DECF makes rhs count the exponent - 1 outer passes, while DECFSZ on result
					// uses the current result as the inner counter and consumes it before the sum
					// is stored back. Example: base 2 and exponent 3 give rhs 2 and result 2, then
					// result 4 after one pass and 8 after the second.
					Instruction dec = new Instruction();
					dec.op = "DECF";
					dec.params[0] = rhs;
					dec.params[1] = "1";
					addInstruction(dec);
					String result = allocateScratchRegister();
					addMOVFWInstruction(lhs,null);
					addMOVWFInstruction(result,null);
					// The result starts as the LHS. On each of the exponent - 1 outer passes the
					// inner loop adds the LHS to W as many times as the result counts, and the
					// sum becomes the new result, which is moved into W at the end.
					String outLoopLabel = "_POW"+getNextLabel();
					addMOVLWInstruction(0,outLoopLabel);
					String loopLabel = "_MUL"+getNextLabel();
					Instruction add = new Instruction();
					add.op = "ADDWF";
					add.params[0] = lhs;
					add.params[1] = "0";
					add.label = loopLabel;
					addInstruction(add);
					Instruction ctl1 = new Instruction();
					ctl1.op = "DECFSZ";
					ctl1.params[0] = result;
					ctl1.params[1] = "1";
					addInstruction(ctl1);
					addGOTOInstruction(loopLabel);
					addMOVWFInstruction(result,null);
					Instruction ctl2 = new Instruction();
					ctl2.op = "DECFSZ";
					ctl2.params[0] = rhs;
					ctl2.params[1] = "1";
					addInstruction(ctl2);
					addGOTOInstruction(outLoopLabel);
					addMOVFWInstruction(result,null);
					deallocateScratchRegister(rhs);
					deallocateScratchRegister(result);
				}
				deallocateScratchRegister(lhs);
			}
			else if(op.op==BinaryOperationNode.BOOL_OR)
			{
				// Short-circuit: skip the RHS when the LHS is already true.
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				addBTFSCInstruction(lhs,"0",null);
				String after = "_AFTER"+getNextLabel();
				// When the jump is taken, W still holds the true LHS, which is the result;
				// otherwise IORWF combines both values into W.
				addGOTOInstruction(after);
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				Instruction ins = new Instruction();
				ins.op = "IORWF";
				ins.params[0] = lhs;
				ins.params[1] = "0";
				addInstruction(ins);
				addNOPInstruction(after);
				deallocateScratchRegister(lhs);
			}
			else if(op.op==BinaryOperationNode.BOOL_AND)
			{
				// Short-circuit: skip the RHS when the LHS is already false.
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				addBTFSSInstruction(lhs,"0");
				String after = "_AFTER"+getNextLabel();
				// When the jump is taken, W still holds the false LHS, which is the result;
				// otherwise ANDWF combines both values into W.
				addGOTOInstruction(after);
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				Instruction ins = new Instruction();
				ins.op = "ANDWF";
				ins.params[0] = lhs;
				ins.params[1] = "0";
				addInstruction(ins);
				addNOPInstruction(after);
				deallocateScratchRegister(lhs);
			}
			else if(op.op==BinaryOperationNode.REL_EQ)
			{
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				Instruction ins = new Instruction();
				ins.op = "XORWF";
				ins.params[0] = lhs;
				ins.params[1] = "0";
				// XORWF leaves lhs ^ rhs in W and sets Z exactly when the operands are equal.
				// BTFSS skips the GOTO on Z, so equal operands yield 1 and all others 0.
				addInstruction(ins);
				deallocateScratchRegister(lhs);
				addBTFSSInstruction("STATUS","Z");
				String elseLabel = "_ELSE"+getNextLabel();
				addGOTOInstruction(elseLabel);
				addMOVLWInstruction(1,null);
				String afterLabel = "_AFTER"+getNextLabel();
				addGOTOInstruction(afterLabel);
				addMOVLWInstruction(0,elseLabel);
				addNOPInstruction(afterLabel);
			}
			else if(op.op==BinaryOperationNode.REL_NEQ)
			{
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				Instruction ins = new Instruction();
				ins.op = "XORWF";
				ins.params[0] = lhs;
				ins.params[1] = "0";
				addInstruction(ins);
				deallocateScratchRegister(lhs);
				addBTFSSInstruction("STATUS","Z");
				String elseLabel = "_ELSE"+getNextLabel();
				addGOTOInstruction(elseLabel);
				// The literals are swapped from equality: Z set yields 0 and Z clear yields 1.
				addMOVLWInstruction(0,null);
				String afterLabel = "_AFTER"+getNextLabel();
				addGOTOInstruction(afterLabel);
				addMOVLWInstruction(1,elseLabel);
				addNOPInstruction(afterLabel);
			}
			else if(op.op==BinaryOperationNode.REL_GTEQ)
			{
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				Instruction ins = new Instruction();
				ins.op = "SUBWF";
				ins.params[0] = lhs;
				ins.params[1] = "0";
				// SUBWF computes lhs - rhs, and C stays set when no borrow occurs, so the
				// comparison is on unsigned 8-bit values. Example: 5 >= 3 leaves C set and yields
				// 1; 3 >= 5 borrows and yields 0.
				addInstruction(ins);
				deallocateScratchRegister(lhs);
				addBTFSSInstruction("STATUS","C");
				String elseLabel = "_ELSE"+getNextLabel();
				addGOTOInstruction(elseLabel);
				addMOVLWInstruction(1,null);
				String afterLabel = "_AFTER"+getNextLabel();
				addGOTOInstruction(afterLabel);
				addMOVLWInstruction(0,elseLabel);
				addNOPInstruction(afterLabel);
			}
			else if(op.op==BinaryOperationNode.REL_LTEQ)
			{
				// The right side is evaluated first and the scratch rhs holds it, so SUBWF computes
				// rhs - lhs. Carry set means rhs >= lhs.
				generateCode(op.rhs,label);
				String rhs = allocateScratchRegister();
				addMOVWFInstruction(rhs,null);
				generateCode(op.lhs,null);
				Instruction ins = new Instruction();
				ins.op = "SUBWF";
				ins.params[0] = rhs;
				ins.params[1] = "0";
				addInstruction(ins);
				deallocateScratchRegister(rhs);
				addBTFSSInstruction("STATUS","C");
				String elseLabel = "_ELSE"+getNextLabel();
				addGOTOInstruction(elseLabel);
				addMOVLWInstruction(1,null);
				String afterLabel = "_AFTER"+getNextLabel();
				addGOTOInstruction(afterLabel);
				addMOVLWInstruction(0,elseLabel);
				addNOPInstruction(afterLabel);
			}
			else if(op.op==BinaryOperationNode.REL_LT)
			{
				generateCode(op.rhs,label);
				String rhs = allocateScratchRegister();
				addMOVWFInstruction(rhs,null);
				generateCode(op.lhs,null);
				Instruction ins = new Instruction();
				ins.op = "SUBWF";
				ins.params[0] = rhs;
				ins.params[1] = "0";
				addInstruction(ins);
				deallocateScratchRegister(rhs);
				String afterLabel = "_AFTER"+getNextLabel();
				String elseLabel = "_ELSE"+getNextLabel();
				// rhs - lhs is tested twice: a borrow (C clear) or a zero result (Z set) both
				// yield 0, so only rhs strictly above lhs yields 1. Example: 2 < 5 gives 3 with C
				// set and Z clear, so W = 1; 5 < 5 sets Z, so W = 0.
				addBTFSSInstruction("STATUS","C");
				addGOTOInstruction(elseLabel);
				addBTFSCInstruction("STATUS","Z",null);
				addGOTOInstruction(elseLabel);
				addMOVLWInstruction(1,null);
				addGOTOInstruction(afterLabel);
				addMOVLWInstruction(0,elseLabel);
				addNOPInstruction(afterLabel);
			}
			else if(op.op==BinaryOperationNode.REL_GT)
			{
				generateCode(op.lhs,label);
				String lhs = allocateScratchRegister();
				addMOVWFInstruction(lhs,null);
				generateCode(op.rhs,null);
				Instruction ins = new Instruction();
				ins.op = "SUBWF";
				ins.params[0] = lhs;
				ins.params[1] = "0";
				addInstruction(ins);
				deallocateScratchRegister(lhs);
				// MOVLW changes no STATUS bits, so the C and Z tests below still see the SUBWF
				// result.
				addMOVLWInstruction(0,null);
				String afterLabel = "_AFTER"+getNextLabel();
				String elseLabel = "_ELSE"+getNextLabel();
				addBTFSSInstruction("STATUS","C");
				addGOTOInstruction(elseLabel);
				addBTFSCInstruction("STATUS","Z",null);
				addGOTOInstruction(elseLabel);
				addMOVLWInstruction(1,null);
				addGOTOInstruction(afterLabel);
				addMOVLWInstruction(0,elseLabel);
				addNOPInstruction(afterLabel);
			}
		}
		
		else if(node instanceof UnaryOperationNode)
		{
			UnaryOperationNode op = (UnaryOperationNode)node;
			// Code 2 throws, code 1 flips bit 0, and code 0 subtracts the value from zero.
			if(op.op==2)
				throw new PlatformException( "Strings and arrays are not supported.");
			else if(op.op==1)
			{
				generateCode(op.rhs,label);
				Instruction ins = new Instruction();
				// A bool is 0 or 1 in W, so XORLW 01h flips bit 0, which each condition tests.
				ins.op = "XORLW";
				ins.params[0] = toHex(1);
				addInstruction(ins);
			}
			else if(op.op==0)
			{
				generateCode(op.rhs,label);
				Instruction ins = new Instruction();
				// SUBLW 0 computes 0 - W, the 8-bit two's complement, so 5 becomes 0FBh.
				ins.op = "SUBLW";
				ins.params[0] = "0";
				addInstruction(ins);
			}
		}
		
		else if(node instanceof InlineConditionNode)
		{
			InlineConditionNode cond = (InlineConditionNode)node;
			// Each branch leaves its value in W. The false branch carries _FALSE as its label, and
			// the true branch jumps over it to the closing NOP.
			generateCode(cond.condition, label);
			String scratch = allocateScratchRegister();
			addMOVWFInstruction(scratch, null);
			addBTFSSInstruction(scratch, "0");
			deallocateScratchRegister(scratch);
			String falseLabel = "_FALSE"+getNextLabel();
			addGOTOInstruction(falseLabel);
			generateCode(cond.trueCase, null);
			String afterLabel = "_AFTER"+getNextLabel();
			addGOTOInstruction(afterLabel);
			generateCode(cond.falseCase, falseLabel);
			addNOPInstruction(afterLabel);
		}
		
		else if(node instanceof VariableNode)
		{
			if(node instanceof StringAccessNode)
				throw new PlatformException("Strings are not supported.");
			else if(node instanceof ArrayAccessNode)
				throw new PlatformException("Arrays are not supported.");
			else if(node instanceof MemberAccessNode)
				throw new PlatformException("Structs are not supported.");
			VariableNode var = (VariableNode)node;
			if(isPinIdentifier(var.identifier))
			{
				boolean portAPin = var.identifier.charAt(1)=='A';
				int pinNumber = Integer.parseInt(var.identifier.substring(2));
				
				// A pin written anywhere earlier in generation cannot be read.
				if(portAPin&&porta[pinNumber]==OUTPUTPORT||
				  !portAPin&&portb[pinNumber]==OUTPUTPORT)
					throw new PlatformException(
						"You cannot read from and write to the same IO pin ("+
						var.identifier+").");
				
				if(portAPin) porta[pinNumber] = INPUTPORT;
				else portb[pinNumber] = INPUTPORT;
				
				// If the port bit is set, BTFSC lets MOVLW 1 run and BTFSS skips MOVLW 0; if it is
				// clear, only MOVLW 0 runs. Either way W ends as 0 or 1.
				Instruction ins = new Instruction();
				ins.op = "BTFSC";
				ins.label = label;
				if(portAPin) ins.params[0] = "PORTA";
				else ins.params[0] = "PORTB";
				ins.params[1] = ""+pinNumber;
				addInstruction(ins);
				addMOVLWInstruction(1,null);
				addBTFSSInstruction(ins.params[0], ins.params[1]);
				addMOVLWInstruction(0,null);
			}
			else
			{
				if(var.identifier.equals("STDIN"))
					System.out.println("Warning: STDOUT and STDIN pseudo "+
					"keywords have no meaning in PIC. They are specific to "+
					"the interpreter.");
				if(fixedLocation(var.identifier)>=0)
				{
					String loc =
						toHex(fixedLocation(var.identifier));
					addMOVFWInstruction(loc,label);
				}
				else
				{
					addStackLoad(calculateStackOffset(
							var.identifier),label);
				}
			}
		}
		
		else if(node instanceof LiteralNode)
		{
			LiteralNode lit = (LiteralNode)node;
			if(lit.type==2)
				throw new PlatformException("Strings are not supported.");
			else if(lit.type==3)
				throw new PlatformException("Floating point is not supported.");
			if(lit.isArray)
				throw new PlatformException("Arrays are not supported.");
			int value;
			// Type 1 is loaded as its integer value; any other remaining type is read as a Boolean
			// and becomes 1 or 0.
			if(lit.type==1)
				value = ((Integer)lit.value).intValue();
			else if(((Boolean)lit.value).booleanValue()) value = 1;
			else value = 0;
			addMOVLWInstruction(value,label);
		}
		
		else if(node instanceof CastNode)
		{
			CastNode cast = (CastNode)node;
			generateCode(cast.expression, label);
			// A cast to type 1 emits no code. For type 0, BTFSS tests Z as left by the
			// expression's last instruction: when Z is clear W becomes 1, and when Z is set W is
			// kept.
			if(cast.type==1);
			else if(cast.type==0)
			{
				addBTFSSInstruction("STATUS","Z");
				addMOVLWInstruction(1, null);
			}
			else
				throw new PlatformException(
					"Unsupported cast to string or float.");
		}
		
		else if(node instanceof ForEachNode)
		{
			throw new PlatformException("Arrays are not supported.");
		}
		else if(node instanceof StructNode)
		{
			throw new PlatformException("Structs are not supported.");
		}
		
		else if(node instanceof DeclarationNode)
		{
			System.out.println("Warning: Unexpected declaration.");
		}
		
		else if(node != null)
		{
			System.out.println(
				"Don't know what to do with a "+
				node.getClass()+" (PICGenerator)");
		}
		
		else
		{
			// A null node ends the whole process with status -1 rather than throwing.
			System.err.println(
				"Null node? (PICGenerator)");
			System.exit(-1);
		}
	}
	
	// Determine if this is some magic pin keyword.
	private boolean isPinIdentifier(String id)
	{
		// Requires exactly three characters: R, a port letter and one digit. Port A accepts 0 to 4
		// and port B 0 to 7. Example: RB7 is a pin, while RA5 and RC1 are ordinary identifiers.
		if(id.length()==3&&id.charAt(0)=='R'&&Character.isDigit(id.charAt(2)))
		{
			int i = Integer.parseInt(id.substring(2));
			if(id.charAt(1)=='A') return i>=0 && i<5;
			else if(id.charAt(1)=='B') return i>=0 && i<8;
		}
		return false;
	}
	
	// Format a number as an assembler hex literal.
	private String toHex(int i)
	{
		// The leading 0 lets the assembler read values that begin with a letter as numbers: 255
		// gives 0FFh and 16 gives 010h.
		return "0"+Integer.toHexString(i).toUpperCase()+"h";
	}
	
	// Generate the program initialization code because we now
	// know what all of the IO pin variables are used as.
	private void insertInitBlock(String programName)
	{
		int i;
		// Finds the first instruction carrying the program name, the entry point the reset vector
		// jumps to.
		for(i=0;i<nInstructions;i++)
		{
			if(instructions[i].label!=null&&
			   instructions[i].label.equals(programName)) break;
		}
		if(i<nInstructions)
		{
			// Put the stack pointer at the end of our SFR offset.
			Instruction ins = new Instruction();
			ins.op = "MOVLW";
			ins.params[0] = toHex(memoryOffset);
			ins.label = instructions[i].label;
			instructions[i].label = null;
			insertInstruction(ins,i);
			
			ins = new Instruction();
			ins.op = "MOVWF";
			ins.params[0] = "SP";
			insertInstruction(ins,i+1);
			
			ins = new Instruction();
			// Setting RP0 selects bank 1, where TRISA and TRISB live; the final BCF returns to
			// bank 0 for the port accesses.
			ins.op = "BSF";
			ins.params[0] = "STATUS";
			ins.params[1] = "RP0";
			insertInstruction(ins, i+2);
	
			// TRIS bits: 1 marks an input pin; pin 0 is the rightmost bit.
			String map = "";
			// Each pin is prepended, so the last pin ends up leftmost. Example: if only RA1 is
			// read, the value is b'00010'; written and unused pins get 0 and so become outputs.
			for(int j=0;j<porta.length;j++)
			{
				if(porta[j]==INPUTPORT) map = "1" + map;
				else map = "0" + map;
			}
			ins = new Instruction();
			ins.op = "MOVLW";
			ins.params[0] = "b'"+map+"'";
			insertInstruction(ins, i+3);
			ins = new Instruction();
			ins.op = "MOVWF";
			ins.params[0] = "TRISA";
			insertInstruction(ins, i+4);
	
			map = "";
			for(int j=0;j<portb.length;j++)
			{
				if(portb[j]==INPUTPORT) map = "1" + map;
				else map = "0" + map;
			}
			ins = new Instruction();
			ins.op = "MOVLW";
			ins.params[0] = "b'"+map+"'";
			insertInstruction(ins, i+5);
			ins = new Instruction();
			ins.op = "MOVWF";
			ins.params[0] = "TRISB";
			insertInstruction(ins, i+6);
			
			ins = new Instruction();
			ins.op = "BCF";
			ins.params[0] = "STATUS";
			ins.params[1] = "RP0";
			insertInstruction(ins, i+7);
		}
	}
	
	// Fold NOPs into the label of the following instruction, then hand
	// the code to PICCFG.
	private void optimise()
	{
		// Only NOPs followed by an unlabelled instruction are removed, since an instruction holds
		// a single label; the last instruction is never examined.
		for(int i=0;i<nInstructions-1;i++)
		{
			if(instructions[i].op.equals("NOP"))
			{
				if(instructions[i+1].label==null)
				{
					instructions[i+1].label = instructions[i].label;
					removeInstruction(i);
				}
			}
		}
		new PICCFG(instructions,nInstructions);
	}

}
