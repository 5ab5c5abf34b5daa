/*
 * Runs Puck programs through the interpreter's main with captured input and output. The programs
 * come from the examples folder, from standard input, or from text written to a temporary file.
 * Each test compares the full printed output, including prompts and error messages, with an exact
 * expected string. Most small programs go through interpret, which always passes the same two
 * extra arguments.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PuckInterpreterTest
{
    @TempDir
    Path folder;

    @Test
    void runsAFileWithArgumentsAndStandardInput() throws Exception
    {
        // "7" is the argument and "Ann" the typed line. The prompt is followed directly by the
        // greeting because the typed input is not echoed into the capture.
        String out = PuckTesting.run("Ann\n", () -> PuckInterpreter.main(new String[] {"examples/tour.pk", "7"}));
        assertEquals("Enter a value for name: Hello Ann!\n"
            + "fact(7) = 5040\n"
            + "(2)plus(3) = 5\n"
            + "SIZE = 5\n"
            + "float: 10.0\n"
            + "bool: true\n"
            + "puckpuckpuck!kpuuc length 4\n"
            + "grid: 26\n"
            + "list of 3 sums to 16\n"
            + "distance: 7\n"
            + "loops: 33 odd\n", out);
    }

    @Test
    void runsAProgramFromStandardInput() throws Exception
    {
        // With no file argument, the program text itself is read from standard input. Because no
        // prompt appears, s is expected to take STDIN's initial value "none".
        String out = PuckTesting.run("string STDOUT;\nstring STDIN = \"none\";\nstring s;\ns = STDIN;\nSTDOUT = s + \"!\";\n",
            () -> PuckInterpreter.main(new String[0]));
        assertEquals("none!\n", out);
    }

    @Test
    void reportsErrorsWithoutAStackTrace() throws Exception
    {
        Path file = PuckTesting.write(folder, "bad.pk", "int x;\nx = 1;\nx = y;\n");
        assertEquals("Semantic error: y has not been declared (line 3).\n",
            PuckTesting.run("", () -> PuckInterpreter.main(new String[] {file.toString()})));
        Path mod = PuckTesting.write(folder, "mod.pk", "int STDOUT;\nint z = 0;\nSTDOUT = 7 % z;\n");
        // Dividing by zero prints a message naming the expression and then yields 0, so execution
        // goes on to print it.
        assertEquals("Cannot divide by zero! Error here: (7 % z)\n0\n",
            PuckTesting.run("", () -> PuckInterpreter.main(new String[] {mod.toString()})));
        Path read = PuckTesting.write(folder, "read.pk", "int STDIN;\nint n;\nn = STDIN;\n");
        // The prompt is printed before "abc" is rejected as a number for an int.
        assertEquals("Enter a value for n: Fatal error: No number was entered for n.\n",
            PuckTesting.run("abc\n", () -> PuckInterpreter.main(new String[] {read.toString()})));
        PuckTesting.write(folder, "bad.pk", "int x;\nx = 1\n");
        // file still names bad.pk, now missing its final semicolon.
        assertTrue(PuckTesting.run("", () -> PuckInterpreter.main(new String[] {file.toString()})).startsWith("Syntax error: Encountered"));
    }

    /**
     * Runs a program given as text and returns what it printed.
     */
    private String interpret(String program) throws Exception
    {
        Path file = PuckTesting.write(folder, "p.pk", program);
        // The program sees three arguments: its own path, 12 and x. The tests read these as P_0,
        // P_1 and P_2.
        return PuckTesting.run("", () -> PuckInterpreter.main(new String[] {file.toString(), "12", "x"}));
    }

    @Test
    void stringsIndexFromEitherEndAndAssignIntoTheirParts() throws Exception
    {
        // Negative indexes count from the end: s[-1] is o and s[-5] is h. a..b is inclusive, so
        // s[1..3] is ell. a:b takes b characters from a, so s[2:3] is llo. After the out-of-range
        // s[3..1] message, the output still shows hXYlo.
        assertEquals("o\nh\nell\nllo\nlo\nhEllo\nhXYlo\nFirst substring parameter out of range in s[3..1].\nhXYlo\n",
            interpret("string STDOUT;\nstring s = \"hello\";\n"
            + "STDOUT = s[-1];\nSTDOUT = s[-5];\nSTDOUT = s[1..3];\nSTDOUT = s[2:3];\nSTDOUT = s[-2..-1];\n"
            + "s[1] = \"E\";\nSTDOUT = s;\ns[1..2] = \"XY\";\nSTDOUT = s;\nSTDOUT = s[3..1];\n"));
    }

    @Test
    void argumentsAreConvertedToTheTargetType() throws Exception
    {
        // P_1 "12" becomes the int 12 and prints as 24. P_0 is the path, and its last four
        // characters are p.pk.
        assertEquals("24\np.pk\nx\n", interpret("string STDOUT;\nint P_1;\nstring P_0;\nstring P_2;\nint n;\nstring f;\n"
            + "n = P_1;\nSTDOUT = string(n * 2);\nf = P_0;\nSTDOUT = f[-4..-1];\nf = P_2;\nSTDOUT = f;\n"));
        // The argument "x" cannot become an int, so the read of P_2 is fatal.
        assertEquals("Fatal error: The argument x for P_2 is not a number.\n", interpret("int P_2;\nint n;\nn = P_2;\n"));
    }

    @Test
    void structsAndArraysAreCopiedOnAssignmentAndCall() throws Exception
    {
        // Copies leave originals alone. q.a = 9 keeps p.a at 1, clear leaves p.a and v[0] at 1,
        // and wipe leaves g[1][0] at 1. #w becomes 4 while #v stays 3.
        assertEquals("1\n9\n4\n1\n3\n1\n1\n3\n", interpret("int STDOUT;\nstruct pair { int a; int b; }\npair p;\npair q;\n"
            + "int array(3) v;\nint array w;\nint array(2,2) g;\nint array(2,2) h;\n"
            + "clear(pair r, int array z) { r.a = 0; z[0] = 0; }\nwipe(int array(2,2) m) { m[1][0] = 0; }\n"
            + "p.a = 1;\nq = p;\nq.a = 9;\nv[0] = 1;\nw = v;\nw[] = 4;\nclear(p, v);\n"
            + "STDOUT = p.a;\nSTDOUT = q.a;\nSTDOUT = #w;\nSTDOUT = v[0];\nSTDOUT = #v;\n"
            + "g[1][0] = 1;\nh = g;\nh[1][0] = 8;\nwipe(g);\nSTDOUT = g[1][0];\n"
            // a[] and a[i][] are the whole array and its row i.
            + "w = g[1][];\nSTDOUT = w[0];\nw = v[];\nSTDOUT = #w;\n"));
    }

    @Test
    void loopsStopOnTheirConditionsAndFunctionsReturnFromInsideThem() throws Exception
    {
        // repeat stops at 3 and while stops at 4. above returns 7, the first element over 6, from
        // inside the foreach.
        assertEquals("3\n4\n7\n", interpret("int STDOUT;\nint i = 0;\n"
            + "int (int array a)above(int n) { int x; foreach (x in a) if (x > n) return x; return -1; }\n"
            + "repeat i++; until (i >= 3);\nSTDOUT = i;\n"
            + "while (i < 4) i++;\nSTDOUT = i;\n"
            + "STDOUT = ({1, 5, 7})above(6);\n"));
    }

    @Test
    void booleanOperatorsShortCircuit() throws Exception
    {
        // bump would raise n. n prints 0, so neither right-hand side was evaluated.
        assertEquals("true\nfalse\n0\n", interpret("string STDOUT;\nint n = 0;\nint bump { n++; return n; }\n"
            + "STDOUT = string(true || bump > 0);\nSTDOUT = string(false && bump > 0);\nSTDOUT = string(n);\n"));
    }
}
