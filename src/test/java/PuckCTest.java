/*
 * Exercises the compiler's entry point through its command line for three platforms: jvm, print
 * and doc. Each test copies or writes a Puck program into a temporary folder and compiles it with
 * captured output. It then checks what the compiler wrote beside the source: a .j assembly file, a
 * .pk.txt listing or an .html page. Compiled classes are loaded and run from the working folder,
 * and their output is compared with a hand-written reference class or with the interpreter. Error
 * tests expect one plain message as the whole captured output.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PuckCTest
{
    @TempDir
    Path folder;

    private String compile(String... args) throws Exception
    {
        // Output is captured with empty standard input, so the compiler gets end of input at once
        // if it reads.
        return PuckTesting.run("", () -> PuckC.main(args));
    }

    /**
     * Runs the class that the jvm platform wrote to the working folder, loaded apart from any
     * class of the same name, and deletes it.
     */
    private String runClass(String name) throws Exception
    {
        try
        {
            // The null parent keeps the class path out of the lookup. A name such as Fibonacci
            // then resolves to the freshly written class in the working folder, not to the
            // reference class of the same name that the tests load.
            URLClassLoader loader = new URLClassLoader(new URL[] {new File(".").toURI().toURL()}, null);
            Class<?> compiled = loader.loadClass(name);
            return PuckTesting.run("", () -> compiled.getMethod("main", String[].class).invoke(null, (Object)new String[0]));
        }
        finally
        {
            // The delete runs even when loading or running fails, so a stale class file cannot
            // leak into the next test.
            new File(name + ".class").delete();
        }
    }

    private Path tour() throws Exception
    {
        // Both files go into the temporary folder together, so the compiler's outputs for tour.pk,
        // such as tour.pk.txt and tour.html, land there too.
        Files.copy(Path.of("examples", "shapes.pk"), folder.resolve("shapes.pk"));
        return Files.copy(Path.of("examples", "tour.pk"), folder.resolve("tour.pk"));
    }

    @Test
    void printsUsageForNoOrWrongArguments() throws Exception
    {
        // Both no arguments at all and a platform with no source file are expected to print the
        // usage text.
        assertTrue(compile().startsWith("Puck Compiler (version 0.5)\nUsage:\n"));
        assertTrue(compile("-p", "jvm").startsWith("Puck Compiler"));
    }

    /**
     * Compiles each counterpart of a hand-written reference program for the jvm, loads the
     * class it writes apart from the reference class of the same name, and compares what the
     * two print.
     */
    @Test
    void jvmClassFilesPrintWhatTheReferenceProgramsPrint() throws Exception
    {
        for (String name : new String[] {"Fibonacci", "jvmbool", "jvmtest2", "jvmtest3", "Longloop"})
        {
            // The copy puts the source in the temporary folder, so the .j file checked below is
            // written there rather than among the examples.
            Path source = Files.copy(Path.of("examples", name + ".pk"), folder.resolve(name + ".pk"));
            compile(source.toString());
            // A public static main in the assembly is what lets runClass invoke the result as a
            // program.
            assertTrue(Files.readString(folder.resolve(name + ".j")).contains(".method public static main([Ljava/lang/String;)V"));
            // The reference class comes from the test class path and is run with no arguments,
            // like the compiled class.
            Class<?> reference = Class.forName(name);
            String expected = PuckTesting.run("", () -> reference.getMethod("main", String[].class).invoke(null, (Object)new String[0]));
            // The program name is the failure message, so a mismatch shows which example differs.
            assertEquals(expected, runClass(name), name);
        }
    }

    /**
     * Locals with initial values, floats in two slots, string functions, indexing and length,
     * == against !=, a declared array's length, float comparisons, an array declared in a
     * function, -- both ways, a declaration in a loop body of main, string comparisons, float
     * array elements, array parameters and results, an element store that starts a loop body
     * and a for loop that assigns floats all behave as in the interpreter.
     */
    @Test
    void jvmClassFilesDoWhatTheInterpreterDoes() throws Exception
    {
        Path source = PuckTesting.write(folder, "both.pk", "string STDOUT;\nstring s = \"hello\";\nint n;\nfloat f = 2.5;\n"
            + "int array(5) a;\n"
            + "int add(int a, int b) { int c = a + b; return c; }\n"
            + "string greet(string who) { return \"hi \" + who; }\n"
            + "float half(float x) { float h; int k = 3; h = x / 2.0; return h; }\n"
            + "int twice(int k) { int array(2) b; b[1] = k * 2; return b[1] + #b; }\n"
            + "float array(2) d;\nfloat (float array v)at(int i) { float array w; w = v; return w[i]; }\n"
            + "float array make(float k) { float array(2) r; r[0] = k; return r; }\n"
            + "n = add(2, 3);\nSTDOUT = greet(s[1..3]);\nSTDOUT = s[4];\nSTDOUT = s[0:2];\n"
            + "if (#s == n) STDOUT = \"same\";\nif (#s != n) STDOUT = \"differ\";\n"
            + "a[n - 1] = n;\nif (a[4] == #a) STDOUT = \"five\";\n"
            + "f = half(f);\nif (f > 1.0) STDOUT = \"more\";\nSTDOUT = (f <= 1.0 ? \"less\" : \"not less\");\n"
            + "n = twice(n);\nn--;\n--n;\nif (n == 10) STDOUT = \"ten\";\n"
            + "for (n = 0; n < 2; n++) { string t = s[n:2]; int array(2) w; if (t == \"el\") STDOUT = t; if (t != \"el\") STDOUT = \"not el\"; }\n"
            + "d = make(1.5);\nd[1] = d[0] + 0.75;\nif ((d)at(1) == 2.25) STDOUT = \"quarter\";\n"
            + "repeat { a[n] = n; n++; } until (n == 3)\nif (a[2] == 2) STDOUT = \"two\";\n"
            + "for (f = 0.5; f < 2.0; f = f + 0.5) STDOUT = \"step\";\n"
            + "string array(2) names;\nint array all;\nnames[1] = \"bob\";\nSTDOUT = names[1];\nall = a[];\nif (all[2] == 2) STDOUT = \"whole\";\n");
        compile(source.toString());
        // A declared string array must be allocated as an array of java/lang/String.
        assertTrue(Files.readString(folder.resolve("both.j")).contains("\n anewarray java/lang/String\n"));
        // runClass also deletes both.class, so the comparison leaves nothing behind in the working
        // folder.
        assertEquals(PuckTesting.run("", () -> PuckInterpreter.main(new String[] {source.toString()})), runClass("both"));
        // An array's constructor leaves the count of stack words as it finds it.
        Path deep = PuckTesting.write(folder, "deep.pk", "int array(2) a;\nint x = 1;\nx = x + (x + (x + x));\n");
        compile(deep.toString());
        // This class is never run, so it is deleted here instead of by runClass.
        new File("deep.class").delete();
        // x + (x + (x + x)) pushes four copies of x before the first add, so the limit is 4. Any
        // words the array's constructor left behind would raise it above 4.
        assertTrue(Files.readString(folder.resolve("deep.j")).contains(".limit stack 4\n"));
    }

    @Test
    void jvmReportsWhatItCannotCompile() throws Exception
    {
        Path source = PuckTesting.write(folder, "cast.pk", "int x;\nx = 1;\nx = int(2.5 * x);\n");
        // A cast such as int(2.5 * x) is refused with one message instead of emitting code.
        assertEquals("Error: Casts are not yet supported.\n", compile(source.toString()));
    }

    @Test
    void printWritesSourceThatParsesAndRunsTheSame() throws Exception
    {
        Path source = tour();
        compile("-p", "print", source.toString());
        // The print platform writes its listing as the source name plus .txt.
        String printed = Files.readString(folder.resolve("tour.pk.txt"));
        assertTrue(printed.contains("const int SIZE = 5;"));
        assertTrue(printed.contains("struct point"));
        // Imported declarations must appear inline, since the printed text keeps no import line.
        assertFalse(printed.contains("import"));
        Path again = PuckTesting.write(folder, "again.pk", printed);
        // Both runs get the same input "Ann" and argument "7", so any difference comes from the
        // printed source.
        assertEquals(PuckTesting.run("Ann\n", () -> PuckInterpreter.main(new String[] {source.toString(), "7"})),
            PuckTesting.run("Ann\n", () -> PuckInterpreter.main(new String[] {again.toString(), "7"})));
    }

    @Test
    void docListsTheSignatureOfEachFunction() throws Exception
    {
        Path source = tour();
        compile("-p", "doc", source.toString());
        String html = Files.readString(folder.resolve("tour.html"));
        assertTrue(html.contains("<title>tour</title>"));
        // A signature shows the parameter in front of the name in parentheses, then the bold
        // function name, then the other parameters.
        assertTrue(html.contains("<tr><td>int (int x)<b>plus</b>(int y)</td></tr>"));
        assertTrue(html.contains("<tr><td>int (point p)<b>distance</b>(point q)</td></tr>"));
    }

    @Test
    void reportsBadInputOnStandardOutput() throws Exception
    {
        Path source = PuckTesting.write(folder, "bad.pk", "int x;\nx = 1;\nx = y;\n");
        // The message alone is the whole captured output, so no stack trace may follow it.
        assertEquals("Semantic error: y has not been declared (line 3).\n", compile("-p", "print", source.toString()));
        // The same path is rewritten, so source now names the new content.
        PuckTesting.write(folder, "bad.pk", "int x;\nx = 1\nx = 2;\n");
        assertTrue(compile("-p", "print", source.toString()).startsWith("Syntax error: Encountered \" <IDENTIFIER> \"x \"\" at line 3, column 1."));
        PuckTesting.write(folder, "bad.pk", "int x;\nx = 1 @ 2;\n");
        assertEquals("Lexical error at line 2, column 7.  Encountered: \"@\" (64), after : \"\"\n", compile("-p", "print", source.toString()));
        PuckTesting.write(folder, "bad.pk", "import missing;\n");
        // An import whose module cannot be read is reported as a syntax error.
        assertTrue(compile("-p", "print", source.toString()).startsWith("Syntax error: Cannot read module "));
        String missing = folder.resolve("none.pk").toString();
        // Without -p the default platform still reports an unreadable file with its full path.
        assertEquals("Error: Cannot read from " + missing + "\n", compile(missing));
        // bad.pk still holds the unreadable import, yet only the platform error appears. The
        // platform is therefore rejected before the source is parsed.
        assertEquals("Error: unrecognised platform \"z80\"\n", compile("-p", "z80", source.toString()));
    }
}
