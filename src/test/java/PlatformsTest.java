/*
 * Runs PuckC's main with -p and a platform name on a source in a temporary folder, then reads the
 * file written beside it: .s for arm, .dpp for dan71 and .asm for pic. compile copies an example,
 * output writes a program as prog.pk, and error writes limit.pk and keeps the printed text from
 * "Error: " on. Most checks look for exact runs of instructions, so they fix register choice,
 * stack offsets and label numbering.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The arm, dan71 and pic platforms, through PuckC as a user starts it.
 */
class PlatformsTest
{
    @TempDir
    Path folder;

    /**
     * Compiles the example for the platform and returns the lines of the file it writes.
     */
    private List<String> compile(String platform, String example, String extension) throws Exception
    {
        // The copy keeps the example's name, so the written file is named after it, e.g.
        // counter.pk gives counter.s.
        Path source = Files.copy(Path.of("examples", example + ".pk"), folder.resolve(example + ".pk"));
        PuckTesting.run("", () -> PuckC.main(new String[] {"-p", platform, source.toString()}));
        return Files.readAllLines(folder.resolve(example + extension));
    }

    private String error(String platform, String program) throws Exception
    {
        Path source = PuckTesting.write(folder, "limit.pk", program);
        String out = PuckTesting.run("", () -> PuckC.main(new String[] {"-p", platform, source.toString()}));
        // If no "Error: " is printed, indexOf gives -1 and substring throws, which fails the test.
        return out.substring(out.indexOf("Error: "));
    }

    /**
     * Compiles the program and returns the text of the file it writes.
     */
    private String output(String platform, String program, String extension) throws Exception
    {
        // Every call reuses prog.pk and the matching output name, so each call overwrites the
        // last; strings captured earlier keep their text.
        Path source = PuckTesting.write(folder, "prog.pk", program);
        PuckTesting.run("", () -> PuckC.main(new String[] {"-p", platform, source.toString()}));
        return Files.readString(folder.resolve("prog" + extension));
    }

    @Test
    void armWritesItsAssemblyAndRepeatsUntilTheConditionHolds() throws Exception
    {
        List<String> s = compile("arm", "counter", ".s");
        // The third and fourth lines open the code area and mark the entry, and the last two end
        // the program.
        assertEquals("\tAREA counter, CODE, READONLY", s.get(2));
        assertEquals("\tENTRY", s.get(3));
        assertEquals(List.of("\tSWI &11", "\tEND"), s.subList(s.size() - 2, s.size()));
        String code = String.join("\n", s);
        assertTrue(code.contains("\tADD r0, r0, #1\n\tSTR r0, [sp, #0]"), "total++");
        assertTrue(code.contains("\tCMP r2, #1\n\tBNE LOOP"), "repeat until");
        assertTrue(code.contains("\tSTR r0, [sp, #8]"), "i is word aligned after the bool");
        assertTrue(code.contains("\tBL Ftwice"));
        String bools = output("arm", "bool a;\nbool b;\nint n;\nb = true;\nn = 2;\na = b;\na = !b;\nn = (a ? 1 : n + 4);\n", ".s");
        // Bools are stored and loaded as bytes with STRB and LDRB, ints as words with STR: a at
        // byte 0, b at byte 1 and n at 4.
        assertTrue(bools.contains("\tSTRB r0, [sp, #1]\n\tMOV r0, #2\n\tSTR r0, [sp, #4]\n\tLDRB r0, [sp, #1]\n\tSTRB r0, [sp, #0]"), bools);
        assertTrue(bools.contains("\tRSB r1, r0, #1\n\tSTRB r1, [sp, #0]"), "!b is 1 - b");
        // The condition's register is free once compared. The true case branches past the false
        // case, which moves its value into the same register.
        assertTrue(bools.contains("\tMOV r0, #1\n\tB AFTER2\nFALSE1\tLDR r1, [sp, #4]")
            && bools.contains("\tMOV r0, r3\nAFTER2\tSTR r0, [sp, #4]"), bools);
        // The program only has to compile through to the closing SWI &11, however often the
        // statement repeats.
        assertTrue(output("arm", "int a;\nint b;\na = 1;\nb = 0;\n" + "b = (a == 1 ? b + 1 : b);\n".repeat(14), ".s").contains("\tSWI &11"));
        // Inside a block that reserves bytes, a of the block around it lies beyond them, and a
        // loop back to the block reserves them again.
        String block = output("arm", "int a;\nint b;\na = 0;\nb = 0;\nwhile (a < 3) {\n    int d;\n    d = a * 2;\n    b = b + d;\n    a++;\n}\n", ".s");
        // a lies at 0 in the outer frame; after SUB sp, sp, #4 reserves d, a is at 4.
        assertTrue(block.contains("LOOP2\tSUB sp, sp, #4\n\tLDR r0, [sp, #4]\n"), block);
        // An empty block generates nothing, and its label goes on what follows.
        String empty = output("arm", "int a;\na = 3;\nrepeat {\n} until (a == 3);\nif (a > 1) {\n} else {\n    a = 2;\n}\n", ".s");
        // LOOP1 sits on the first instruction after the empty body, the load of a from 0 for the
        // condition.
        assertTrue(empty.contains("LOOP1\tLDR r0, [sp, #0]\n") && empty.contains("\tB AFTER3\nELSE2\tMOV r0, #2\n"), empty);
        // The code around a function branches over it. A call stores the registers in use around
        // the BL and puts its arguments in r0 and r1; the function keeps lr and its parameters in
        // its frame, finds a global from main's frame in r11, and its return releases its frame and
        // its block's bytes.
        String call = output("arm", "int a;\nint g = 3;\nint (int x)plus(int y)\n{\n    int s;\n    s = x + y;\n"
            + "    return s + g;\n}\na = 1 + (2)plus(4);\n", ".s");
        // The three registers in use are saved at 0, 4 and 8 of twelve reserved bytes. The
        // arguments 2 and 4 are reloaded into r0 and r1, the result moves to r1, r0 is restored,
        // and the add follows the release.
        assertTrue(call.contains("\tMOV r1, #2\n\tMOV r2, #4\n\tSUB sp, sp, #12\n\tSTR r0, [sp, #0]\n\tSTR r1, [sp, #4]\n"
            + "\tSTR r2, [sp, #8]\n\tLDR r0, [sp, #4]\n\tLDR r1, [sp, #8]\n\tBL Fplus\n\tMOV r1, r0\n\tLDR r0, [sp, #0]\n"
            + "\tADD sp, sp, #12\n\tADD r2, r0, r1\n"), call);
        // Fplus reserves twelve bytes: lr at 0, x at 4 and y at 8.
        assertTrue(call.contains("\tB AFTER1\nFplus\tSUB sp, sp, #12\n\tSTR lr, [sp, #0]\n\tSTR r0, [sp, #4]\n\tSTR r1, [sp, #8]\n"), call);
        // Before returning, the frame is sixteen bytes, twelve plus four for s, so lr is reloaded
        // from 4 and sp rises by 16.
        assertTrue(call.contains("\tMOV r0, r2\n\tLDR lr, [sp, #4]\n\tADD sp, sp, #16\n\tMOV pc, lr\n"), call);
        // Main's eight-byte frame for a and g has its base copied into r11, and g is read from
        // offset 4 of it.
        assertTrue(call.contains("\tSUB sp, sp, #8\n\tMOV r11, sp\n") && call.contains("\tLDR r1, [r11, #4]\n"), call);
        // The register that a call as a statement leaves is freed.
        assertTrue(output("arm", "f\n{\n}\n" + "f;\n".repeat(14), ".s").contains("\tBL Ff\n\tSWI &11"));
        // / and % free the register of the result they do not give.
        assertTrue(output("arm", "int a;\nint b;\na = 7;\n" + "b = a / 2;\nb = a % 2;\n".repeat(7), ".s").contains("\tSWI &11"));
        // Error messages are compared whole, including their line break.
        assertEquals("Error: Floating point not yet supported.\n", error("arm", "float f;\nf = 1.5;\n"));
        assertEquals("Error: Strings not yet supported.\n", error("arm", "string s;\ns = \"a\";\n"));
    }

    @Test
    void dan71WritesEightMemoryWords() throws Exception
    {
        // The compiled example is compared line by line: two header lines and then eight words of
        // eight binary digits.
        assertEquals(List.of("Dan! 71 : CPU : MS Contents", "1",
            "00000111", "00100110", "00000111", "00010110", "00100111", "11110000", "00000000", "00000000"),
            compile("dan71", "double", ".dpp"));
        // Only the start of this message is fixed.
        assertTrue(error("dan71", "int a;\nint b;\na = 3;\nb = a + a;\n").startsWith("Error: Program too long for Dan! 71 CPU Simulator."));
        assertEquals("Error: For loops are not supported.\n", error("dan71", "int a;\nfor (a = 0; a < 2; a++) a = a;\n"));
        assertEquals("Error: Function calls are not supported.\n", error("dan71", "f { }\nf;\n"));
        // A repeat loop jumps back when its condition is false, as an if jumps to its else.
        String repeat = output("dan71", "bool P_1;\nbool P_2;\nrepeat\n    P_2 = P_1;\nuntil (P_2);\n", ".dpp");
        // The run of words may sit anywhere in the file; only its contents and order are fixed.
        assertTrue(repeat.contains("\n00000110\n10100000\n11110000\n"), repeat);
        // The label after an if passes over a literal's data word, which moves after the code.
        String data = output("dan71", "bool P_1;\nif (P_1) {\n}\nP_1 = true;\n", ".dpp");
        assertTrue(data.contains("\n00000111\n10100010\n00000101\n00100111\n11110000\n00000001\n"), data);
    }

    @Test
    void picWritesAssemblyWithTheTrisSetUpOfItsPins() throws Exception
    {
        String asm = String.join("\n", compile("pic", "button", ".asm"));
        assertTrue(asm.contains("\tlist\tP=PIC16F84, R=D\n\tinclude\t\"P16F84.INC\""));
        // b'00000001' sets only bit 0 of TRISB, the pin that BTFSC PORTB, 0 reads below.
        assertTrue(asm.contains("\tMOVLW b'00000'\n\tMOVWF TRISA\n\tMOVLW b'00000001'\n\tMOVWF TRISB"));
        assertTrue(asm.contains("\tBTFSC PORTB, 0") && asm.contains("\tBSF PORTA, 1") && asm.contains("\tBCF PORTA, 1"));
        // i < 3 holds when 3 - i leaves no borrow and is not zero.
        assertTrue(asm.contains("\tSUBWF SCRATCH1, 0\n\tBTFSS STATUS, C\n\tGOTO _ELSE7\n\tBTFSC STATUS, Z\n\tGOTO _ELSE7\n\tMOVLW 01h"));
        assertEquals("Error: Strings are not supported.\n", error("pic", "string s;\ns = \"a\";\n"));
        // The jump back of a repeat loop is skipped once its condition holds.
        String loop = output("pic", "int n = 0;\nbool b;\nrepeat\n    n = n + 1;\nuntil (n == 5);\nb = !(n == 5);\n", ".asm");
        // Bit 0 of SCRATCH1 holds the comparison; when it is set, the GOTO back to _LOOP1 is
        // skipped.
        assertTrue(loop.contains("\tMOVWF SCRATCH1\n\tBTFSS SCRATCH1, 0\n\tGOTO _LOOP1\n"), loop);
        // ! flips bit 0 of the bool in W.
        assertTrue(loop.contains("\tXORLW 01h\n\tMOVWF 011h\n"), loop);
        // * adds the RHS from a scratch register to W; ^ multiplies its result by the LHS on each
        // pass and moves it into W.
        String arithmetic = output("pic", "int a = 3;\nint b;\nint c;\nb = a * 5;\nc = a ^ 3;\n", ".asm");
        // Every block is reached from the start, through the skips of DECFSZ too.
        assertFalse(PuckTesting.run("", () -> PuckC.main(new String[] {"-p", "pic", folder.resolve("prog.pk").toString()})).contains("unreachable"));
        // n > 2 holds when n - 2 leaves no borrow and is not zero.
        assertTrue(output("pic", "int n = 3;\nbool b;\nb = n > 2;\n", ".asm").contains("\tMOVLW 02h\n\tSUBWF SCRATCH1, 0\n\tMOVLW 00h\n"
            + "\tBTFSS STATUS, C\n\tGOTO _ELSE2\n\tBTFSC STATUS, Z\n\tGOTO _ELSE2\n\tMOVLW 01h\n"));
        // SCRATCH2 keeps the value added on each pass, and the count in SCRATCH1 drops by one
        // before the first ADDWF at _MUL1.
        assertTrue(arithmetic.contains("\tMOVWF SCRATCH2\n\tDECF SCRATCH1, 1\n_MUL1\tADDWF SCRATCH2, 0\n"), arithmetic);
        // a, b and c lie at 10h, 11h and 12h. The inner _MUL3 loop counts SCRATCH3 down with
        // DECFSZ, and once _POW2 ends, SCRATCH3 goes through W into c at 012h.
        assertTrue(arithmetic.contains("_MUL3\tADDWF SCRATCH1, 0\n\tDECFSZ SCRATCH3, 1\n\tGOTO _MUL3\n\tMOVWF SCRATCH3\n")
            && arithmetic.contains("\tGOTO _POW2\n\tMOVF SCRATCH3, 0\n\tMOVWF 012h\n"), arithmetic);
        // An empty loop body keeps the loop's label.
        String empty = output("pic", "int a;\na = 0;\nrepeat {\n} until (a == 0);\n", ".asm");
        // a, the only variable, lies at 010h, and the label goes on its load for the condition.
        assertTrue(empty.contains("_LOOP1\tMOVF 010h, 0\n"), empty);
    }

    @Test
    void picCompilesAProgramWhoseLastBlockFillsTheFlowGraph() throws Exception
    {
        String asm = output("pic", "int total = 0;\nint i;\nint j = 9;\nbool RB2;\nbool RB3;\nbool RB4;\n"
            + "int double(int a)\n{\n    return a + a;\n}\n"
            + "run\n{\n    for (i = 0; i < 4; i++)\n        total = total + double(i);\n"
            + "    while (j >= 4)\n        j = j - 2;\n    RB2 = (total <= 12) && (j != 3);\n"
            + "    RB3 = !(total == 12) || (j > 2);\n    RB4 = (total >= 13);\n}\nrun;\n", ".asm");
        // Only the call of run is looked for; the program must compile through, its last block
        // included.
        assertTrue(asm.contains("\tCALL run\n"), asm);
    }

    @Test
    void picCallsKeepTheScratchRegistersInUseAndFindGlobalsAtTheirAddresses() throws Exception
    {
        // b and g are the only globals, at 10h and 11h; parameters and block locals are reached on
        // the stack through SP, FSR and INDF.
        String asm = output("pic", "int b;\nint g = 3;\nint addg(int x)\n{\n    {\n        int y;\n        y = x;\n    }\n"
            + "    return x + g;\n}\nint twice(int n)\n{\n    return n + addg(n);\n}\nbump\n{\n    g = g + 10;\n}\n"
            + "b = 1 + twice(2);\nrepeat\n    bump;\nuntil (g > 20);\nrepeat\n    b++;\nuntil (b > 9);\nrepeat\n    --b;\nuntil (b < 5);\n", ".asm");
        // n waits in SCRATCH1, which is pushed before the argument, so n lies one further from SP,
        // and popped after the call while the result waits in SCRATCH2.
        assertTrue(asm.contains("\tMOVWF SCRATCH1\n\tINCF SP, 1\n\tMOVF SP, 0\n\tMOVWF FSR\n\tMOVF SCRATCH1, 0\n\tMOVWF INDF\n"
            + "\tMOVF SP, 0\n\tMOVWF FSR\n\tDECF FSR, 1\n\tMOVF INDF, 0\n\tCALL addg\n\tMOVWF SCRATCH2\n\tMOVF SP, 0\n"
            + "\tMOVWF FSR\n\tMOVF INDF, 0\n\tMOVWF SCRATCH1\n\tDECF SP, 1\n\tMOVF SCRATCH2, 0\n\tADDWF SCRATCH1, 0\n"), asm);
        // g is at 11h, however deep the call; the return pops the parameter alone, since the inner
        // block has popped y.
        assertTrue(asm.contains("\tMOVF 011h, 0\n\tADDWF SCRATCH1, 0\n\tDECF SP, 1\n\tRETURN"), asm);
        // A call with no argument carries the loop's label.
        assertTrue(asm.contains("_LOOP1\tCALL bump\n"), asm);
        // A ++ or -- on the stack that opens a loop body carries the loop's label on its first
        // instruction only.
        assertTrue(asm.contains("\n_LOOP4\tMOVF SP, 0\n"), asm);
        // Each label at the start of a line appears once, so no label is emitted twice.
        assertEquals(asm.lines().filter(l -> l.startsWith("_")).count(),
            asm.lines().filter(l -> l.startsWith("_")).map(l -> l.split("\t")[0]).distinct().count(), asm);
    }
}
