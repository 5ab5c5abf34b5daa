/**
 * Class for creating a control flow graph for a block 
 * of PIC assembly and analysing it.
 */
class PICCFG
{
    private BasicBlock[] blocks;
	private int nBlocks = 0;
	
	
	/**
	 * Blocks must be located before edges are built, because edge building finds blocks by start
	 * and finish index.
	 */
	public PICCFG(CodeGenerator.Instruction[] instructions, int nInstructions)
	{
		blocks = new BasicBlock[10];

		locateBlocks(instructions, nInstructions);
		generateControlFlowGraph(instructions, nInstructions);
		detectDeadCode();
	}
	
	
	/**
	 * Physically locates basic blocks.
	 */
	private void locateBlocks(CodeGenerator.Instruction[] instructions, int nInstructions)
	{
		int start = 0;
		
		for (int i = 0; i < nInstructions; i++)
		{
			// A block ends at each GOTO, and before each labelled instruction that is not its
			// first. [A, GOTO L, L: B, GOTO M] gives blocks 0-1 and 2-3.
			if (i != start && instructions[i].label != null)
			{
				// A labelled instruction closes the current block at the instruction before it.
				addBlock(new BasicBlock(start, i - 1));
				start = i;
			}
			// A labelled GOTO also ends the block that it starts.
			if (instructions[i].op.equals("GOTO"))
			{
				addBlock(new BasicBlock(start, i));
				start = i + 1;
			}
		}
		
		// The instructions after the last GOTO or label make the last block.
		if (start < nInstructions)
			addBlock(new BasicBlock(start, nInstructions - 1));
	}
	
	
	/**
	 * Adds a basic block to the collection.
	 */
	private void addBlock(BasicBlock block)
	{
		if (nBlocks == blocks.length)
		{
			BasicBlock[] ns = new BasicBlock[nBlocks + 5];
			System.arraycopy(blocks, 0, ns, 0, nBlocks);
			blocks = ns;
		}
		
		blocks[nBlocks++] = block;
	}


	/**
	 * Generates the control flow graph from basic block
	 * information.
	 */
	private void generateControlFlowGraph(CodeGenerator.Instruction[] instructions, int nInstructions)
	{
		for (int i = 0; i < nInstructions; i++)
		{
			// Fall-through edge: a labelled instruction not preceded by GOTO is reached from the
			// block that ends just before it.
			if (i > 0 && instructions[i].label != null && !instructions[i - 1].op.equals("GOTO"))
			{
			   int blockTo = 0;
				while (blockTo < nBlocks && blocks[blockTo].start != i)
					blockTo++;
			   
			   int blockFrom = 0;
				while (blockFrom < nBlocks && blocks[blockFrom].finish != (i - 1))
					blockFrom++;
				
				blocks[blockFrom].next = blocks[blockTo];
				System.out.println(blockFrom + " --> " + blockTo);
			}
			else if (instructions[i].op.equals("GOTO"))
			{
			   int blockFrom = 0;
				while (blockFrom < nBlocks && blocks[blockFrom].finish != i)
					blockFrom++;
				
				String label = instructions[i].params[0];
				int blockTo = 0;
				// The target is the block whose first instruction carries the GOTO's label.
				while (blockTo < nBlocks && (instructions[blocks[blockTo].start].label == null || !instructions[blocks[blockTo].start].label.equals(label)))
					blockTo++;
				
				blocks[blockFrom].next = blocks[blockTo];
				System.out.println(blockFrom + " --> " + blockTo);
				
				// A BTFSS, BTFSC or DECFSZ before the GOTO makes the jump conditional, so the block
				// after the GOTO becomes a second successor.
				if (i > 0 && (instructions[i - 1].op.equals("BTFSS") ||
					instructions[i - 1].op.equals("BTFSC") ||
					instructions[i - 1].op.equals("DECFSZ")))
				{
					int blockAlt = 0;
					while (blockAlt < nBlocks && blocks[blockAlt].start != (i + 1))
						blockAlt++;
					
					blocks[blockFrom].nextAlternative = (blockAlt < nBlocks ? blocks[blockAlt] : null);
					System.out.println(blockFrom + " --> " + blockAlt);
				}
			}
		}
	}
	
	
	/**
	 * Detects dead code based on reachability of blocks.
	 */
	private void detectDeadCode()
	{
		// A block is reported unreachable when no path of next and nextAlternative edges leads to
		// it from block 0, where the code starts.
		reach(blocks[0]);
		for (int i = 0; i < nBlocks; i++)
		{
			if (!blocks[i].reachable)
				System.out.println("Block " + i + " is unreachable");
		}
	}
	
	
	private void reach(BasicBlock block)
	{
		if (block == null || block.reachable)
			return;
		block.reachable = true;
		reach(block.next);
		reach(block.nextAlternative);
	}
	
	
	private class BasicBlock
	{
		public final int start;
		public final int finish;
		
		/**
		 * Each block records at most two successors.
		 */
		public BasicBlock next = null;
		public BasicBlock nextAlternative = null;
		public boolean reachable = false;
		
		public BasicBlock(int start, int finish)
		{
			this.start  = start;
			this.finish = finish;
		}
	}
}
