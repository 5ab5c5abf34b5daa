/**
 * Writes a parsed program back out as text, its toString, into an output ending in .pk.txt, then
 * closes it.
 */
class CodePrinter extends CodeGenerator
{

    public CodePrinter (String source, String target) throws PlatformException
    {
        super(source, target, ".pk.txt");
    }
    
    public void generateProgramCode (ProgramNode program) throws PlatformException
    {
        output.println(program.toString());
        output.close();
    }

}
