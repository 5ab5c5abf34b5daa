import java.io.PrintWriter;

/**
 * The <code>DelphiGenerator</code> class represents a very bare-minimum Delphi code generator.
 * This will only generate the bare minimum code necessary to have functioning Delphi.
 */
class DelphiGenerator implements LangTransformer
{
    private PrintWriter output;

    /**
     * Set while the true case of an if with an else is written: Delphi allows no semicolon
     * before else, so that block ends with a bare end.
     */
    private boolean beforeElse;

    public DelphiGenerator()
    {
    }

    public String getName() { return "Delphi Code Generator"; }

    /**
     * Always returns true. Write problems are only reported by print.
     */
    public boolean transform(ProgramNode node, PrintWriter output)
    {
        this.output=output;

        generateDelphi(node);

        return true;
    }

    private void generateDelphi(CodeNode node)
    {
        if(node instanceof ProgramNode)
        {
            ProgramNode program=(ProgramNode)node;

            if(program.name!=null)
                print("program "+program.name+";");
            else
                print("program");

            print("begin");

            generateDelphi(program.body);

            print("end.");
        }
        else if(node instanceof BlockNode)
        {
            BlockNode block=(BlockNode)node;
            boolean last=beforeElse;
            beforeElse=false;

            print("begin");

            for(int i=0;i<block.nStatements;i++)
                generateDelphi(block.statements[i]);

            print(last?"end":"end;");
        }
        else if(node instanceof IfNode)
        {
            IfNode i=(IfNode)node;
            // Conditions are written through toString, and only assignments are translated.
            print("if "+generateDelphiEval(i.condition)+" then");
            beforeElse=i.falseCase!=null;
            generateDelphi(i.trueCase);

            if(i.falseCase!=null)
            {
                print("else");
                generateDelphi(i.falseCase);
            }
        }
        else if(node instanceof WhileNode)
        {
            WhileNode w=(WhileNode)node;
            print("while "+generateDelphiEval(w.condition)+" do");
            generateDelphi(w.body);
        }
        else if(node instanceof RepeatUntilNode)
        {
            RepeatUntilNode r=(RepeatUntilNode)node;
            print("repeat");
            generateDelphi(r.body);
            print("until "+generateDelphiEval(r.condition)+";");
        }
        else if(node instanceof SimpleAssignNode)
        {
            print(generateDelphiEval((SimpleAssignNode)node)+";");
        }
        else
            System.out.println("Don't know what to do with a "+node.getClass());
    }

    private String generateDelphiEval(ExpressionNode node)
    {
        // Only a top-level assignment is rewritten to :=. Everything below it comes out through
        // toString unchanged.
        if(node instanceof SimpleAssignNode)
            return ((SimpleAssignNode)node).lhs.toString()+" := "+ generateDelphiEval(((SimpleAssignNode)node).rhs);
        else
            return node.toString();
    }

    /**
     * Prints a statement to the generator's predetermined output.
     */
    private void print(String s)
    {
        // Any exception from the writer is reported on standard output, and generation continues.
        try
        {
            output.println(s);
        }
        catch(Exception e)
        {
            System.out.println("An error occurred.");
        }
    }

}
