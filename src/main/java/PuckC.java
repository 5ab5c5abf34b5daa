/**
 * The Puck compiler.
 */
class PuckC
{
    private static final String ARM   = "arm";
    private static final String DAN71 = "dan71";
    private static final String PIC   = "pic";
    private static final String JVM   = "jvm";

    private static final String PRINT = "print";
    private static final String DOC   = "doc";

    /**
     * Used when the only argument is a file name, and equal to the jvm platform string.
     */
    private static final String DEFAULT_PLATFORM = JVM;

    public static void main(String[] args)
    {
        // One argument that does not start with '-' compiles with the default platform, "-p
        // platform file" picks a platform, and any other argument list prints the usage text; for
        // example "-p pic prog.pk" compiles prog.pk for the pic platform.
        if (args.length == 1 && args[0].charAt(0) != '-')
        {
            compile(args[0], DEFAULT_PLATFORM);
        }
        else if (args.length == 3 && args[0].equals("-p"))
        {
            compile(args[2], args[1]);
        }
        else
        {
            printUsage();
        }
    }


    private static void printUsage()
    {
        System.out.println("Puck Compiler (version 0.5)\n" +
          "Usage:\n" +
          "\tjava -classpath .:puck.jar PuckC [-p target-platform] [source-file]" +
          "\n\n" +
          "\t\t-p\tPlatform to produce code for. Defaults to 'jvm'."
         );
    }


    private static void compile(String filename, String platform)
    {
        String target;

        // The extension is matched ignoring case, and three characters are removed, so "demo.pk"
        // or "demo.L1" gives the target "demo"; any other name is used unchanged as the target.
        if (filename.toLowerCase().endsWith(".l1") ||
            filename.toLowerCase().endsWith(".pk"))
                target = filename.substring(0, filename.length() - 3);
        else 
                target = filename;

        try
        {
            // Platform names match ignoring case, so "PIC" and "pic" select the same generator,
            // and an unknown name prints an error instead of throwing.
            if (platform.equalsIgnoreCase(ARM))
                (new ARMGenerator(filename, target)).generateCode();
            else if (platform.equalsIgnoreCase(DAN71))
                (new Dan71Generator(filename, target)).generateCode();
            else if (platform.equalsIgnoreCase(PIC))
                (new PICGenerator(filename, target)).generateCode();
            else if (platform.equalsIgnoreCase(JVM))
                (new JVMGenerator(filename, target)).generateCode();
            else if (platform.equalsIgnoreCase(PRINT))
                (new CodePrinter(filename, target)).generateCode();
            else if (platform.equalsIgnoreCase(DOC))
                (new Documenter(filename, target)).generateCode();
            else
                System.out.println("Error: unrecognised platform \"" + platform + "\"");
        }
        catch (PlatformException ex)
        {
            // Generator failures are reported as a one-line message instead of a stack trace.
            System.out.println("Error: " + ex.getMessage());
        }
    }
}
