/*
 * Drives the semantic passes by parsing small programs. Each error case must throw TypeException
 * with a message that starts with the expected text, including its line. The other tests compare
 * the printed program after the passes, with \r\n turned into \n, or look into the node tree. The
 * last test writes three modules to a temporary folder and checks that serialiseImports puts each
 * imported module's code once ahead of the program.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the passes enforce and the rewrites they make, through the parser that runs them.
 */
class PassesTest
{
    @TempDir
    Path folder;

    private static ProgramNode parse(String program) throws ParseException
    {
        // A null file name, so the program's name is null, as for standard input.
        return new Puck(new ByteArrayInputStream(program.getBytes())).parseProgram(null);
    }

    private static String printed(String program) throws ParseException
    {
        return parse(program).toString().replace("\r\n", "\n");
    }

    @Test
    void semanticErrorsNameTheProblemAndItsLine() throws Exception
    {
        // Each pair is a program and the start of its expected message; matching only the start
        // lets cases such as the wrong parameter count leave out the tail of the message.
        String[][] cases = {
            {"int x;\nint y;\ny = x;\n", "x has not been initialised (line 3)."},
            {"int x;\nx = x + 1;\n", "x has not been initialised (line 2)."},
            {"int x;\nint x;\n", "x has already been declared (line 2)."},
            {"int x;\nx = g(1);\n", "The function g has not been defined (line 2)."},
            {"const int c = 1;\nc = 2;\n", "c is a constant. It cannot be changed (line 2)."},
            {"int v = 1;\nconst int c = v;\n", "c is a constant. Its value must be based on constants (line 2)."},
            {"int x;\nx = \"a\";\n", "\"a\" is not of the type int, as required (line 2)."},
            {"bool b;\nb = 1 && true;\n", "1 is not of the type bool, as required (line 2)."},
            {"int f(int a) { return a; }\nint x;\nx = f(1, 2);\n", "f(1, 2) provides wrong number of parameters to"},
            {"int f(int a) { if (a > 0) return 1; else a = 0; }\n", "Function f has no return statements, or is missing a return statement in a conditional branch."},
            {"int f(int a) { if (a > 0) return 1; }\n", "Function f has no return statements"},
            {"p { }\nint x;\nx = p;\n", "p is not of the type int, as required (line 3)."},
            {"f(int a) { return a; }\n", "Return not allowed in this function because it has no return type (void) (it is a simple procedure) (line 1)."},
            {"return 1;\n", "Return not allowed here."},
            {"struct s { int a; }\ns v;\nv.b = 1;\n", "The type \"s\" does not contain a member named \"b\" (line 3)."},
            {"int n;\nn = 1;\nn.a = 1;\n", "n is not declared as a compound type (line 3)."},
            {"foo v;\n", "The type \"foo\" has not been defined (line 1)."},
            {"string s;\ns = \"ab\" * \"c\";\n", "(\"ab\" * \"c\") is not of the type string, as required (line 2)."},
            {"int array a;\nint x;\nx = a[0];\n", "a has not been initialised (line 3)."},
            {"int array(0,2) a;\n", "Only the last dimension of array \"a\" may have length zero."},
        };
        for (String[] c : cases)
        {
            // The source is passed as the failure message, so a failing case names its program.
            TypeException e = assertThrows(TypeException.class, () -> parse(c[0]), c[0]);
            assertTrue(e.getMessage().startsWith(c[1]), e.getMessage());
        }
    }

    @Test
    void innerBlocksMayShadowAndMixedNumbersAreCast() throws Exception
    {
        // The inner x shadows the outer one without a redeclaration error. An int given to a float
        // is wrapped as float(x), inside x + 2.5 too, and a float given to an int becomes int(f).
        assertEquals("int x = 1;\nfloat f;\n{\nint x = 2;\n}\nf = float(x);\nf = (float(x) + 2.5);\nx = int(f);\n",
            printed("int x = 1;\n{ int x = 2; }\nfloat f;\nf = x;\nf = x + 2.5;\nx = f;\n"));
    }

    @Test
    void constantsArePropagatedAndFoldedAndDeadCodeGoes() throws Exception
    {
        // With c at 4, c * 2 folds to 8 and c * 2 + 3 to 11, while y * 1 becomes y. Since c > 5 is
        // false, only the else branch stays, as a block. Since c < 0 is false, the while goes. c
        // == 5 becomes false, and the repeat stays, since its body still runs once.
        assertEquals("const int c = 4;\nint x;\nint y = 8;\nx = 11;\nx = y;\n{\nx = 2;\n}\nrepeat\n{\nx = 3;\n}until (false)\n",
            printed("const int c = 4;\nint x;\nint y = c * 2;\nx = c * 2 + 3;\nx = y * 1;\n"
                + "if (c > 5) x = 1; else x = 2;\nwhile (c < 0) x = 0;\nrepeat x = 3; until (c == 5)\n"));
        // A parameter hides the constant of its name until its function ends.
        assertEquals("const int c = 4;\nint x;\nint g(int C)\n{\nreturn (C * 2);\n}\nx = (4 + g(1));\n",
            printed("const int c = 4;\nint x;\nint g(int C) { return C * 2; }\nx = c + g(1);\n"));
    }

    @Test
    void declarationsMoveToTheirBlockEntryAndNamesBecomeCalls() throws Exception
    {
        // Declarations print ahead of the statements, with the function f after the variable and
        // struct declarations although it was written before them. f without parentheses is
        // accepted as an int value.
        assertEquals("int x;\nstruct p\n{\nint a;\n}\nint y;\nint f\n{\nreturn 1;\n}\nx = 1;\nx = f;\ny = (x + f);\n",
            printed("int x;\nx = 1;\nint f { return 1; }\nstruct p { int a; }\nint y;\nx = f;\ny = x + f;\n"));
    }

    @Test
    void indexingAStringTakesItsCharacters() throws Exception
    {
        // The indexes below follow the order after declarations move: the function first becomes
        // statement 3, ahead of the assignment to t at 4.
        ProgramNode program = parse("string s = \"abc\";\nstring c = s[1];\nstring t;\nt = s[-1] + s[0];\nstring first(string u) { return u[0]; }\n");
        StringAccessNode access = (StringAccessNode)((ScalarDeclarationNode)program.body.statements[1]).initialValue;
        assertEquals("s", access.variable.identifier);
        BlockNode first = (BlockNode)((FunctionNode)program.body.statements[3]).body;
        assertTrue(((ReturnNode)first.statements[0]).expression instanceof StringAccessNode);
        BinaryOperationNode join = (BinaryOperationNode)((SimpleAssignNode)program.body.statements[4]).rhs;
        // + on two strings is typed as STRING_CONCAT, and the negative index in s[-1] still gives
        // a StringAccessNode.
        assertEquals(BinaryOperationNode.STRING_CONCAT, join.op);
        assertTrue(join.lhs instanceof StringAccessNode && join.rhs instanceof StringAccessNode);
    }

    @Test
    void importedModulesAreSerialisedOnceAheadOfTheProgram() throws Exception
    {
        // more imports base as well, so base is reached twice, directly and through more.
        PuckTesting.write(folder, "base.pk", "int one { return 1; }\n");
        PuckTesting.write(folder, "more.pk", "import base;\nint two { return one + one; }\n");
        Path main = PuckTesting.write(folder, "main.pk", "import base;\nimport more;\nint x;\nx = two;\n");
        ProgramNode program = new Puck(new java.io.FileInputStream(main.toFile())).parseProgram(main.toString());
        assertEquals("main", program.name);
        assertEquals(2, program.nImports);
        // A fresh DeclarationManager knows no modules, so every import is taken in.
        program.serialiseImports(new DeclarationManager());
        assertEquals(0, program.nImports);
        // x prints first, then one from base, once, then two from more, then the program's own
        // statement; no import lines remain.
        assertEquals("int x;\nint one\n{\nreturn 1;\n}\nint two\n{\nreturn (one + one);\n}\nx = two;\n",
            program.toString().replace("\r\n", "\n"));
    }
}
