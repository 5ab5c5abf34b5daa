/*
 * Parses the Puck file named by the first argument and prints DelphiGenerator's text of it to
 * standard output. It then saves two unit mappings to a new temporary ini file, loads them into a
 * second cache, and prints two lookups: one by a name in other case and one for a name never
 * added.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;

/**
 * The two classes that code calls rather than a user starts: DelphiGenerator writes a Puck
 * program as Delphi text, and LinkageCache keeps unit-name = file-name mappings in an ini file.
 * Compile and run it from the project folder with
 *     javac -cp target/puck.jar -d target/examples examples/Callers.java
 *     java -cp target/puck.jar:target/examples Callers examples/countdown.pk
 */
class Callers
{
    public static void main(String[] args) throws Exception
    {
        // Delphi: parse the Puck file, then hand the program and a writer to the transformer.
        String source = args[0];
        ProgramNode program = new Puck(new FileInputStream(source)).parseProgram(source);
        PrintWriter delphi = new PrintWriter(System.out);
        new DelphiGenerator().transform(program, delphi);
        delphi.flush();

        // LinkageCache: saving writes only to a file that exists already.
        LinkageCache cache = new LinkageCache();
        cache.addMapping("Shapes", "examples/shapes.pk");
        cache.addMapping("Tour", "examples/tour.pk");
        // createTempFile leaves an empty file in place, which saveToFile needs; the file is
        // deleted once the lookups are printed.
        File ini = File.createTempFile("linkage", ".ini");
        cache.saveToFile(ini.getPath());

        LinkageCache loaded = new LinkageCache();
        loaded.loadFromFile(ini.getPath());
        System.out.println("SHAPES is in " + loaded.getFilename("SHAPES"));
        System.out.println("Missing is in " + loaded.getFilename("Missing"));
        ini.delete();
    }
}
