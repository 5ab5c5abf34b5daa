/*
 * Collects static fields and methods, each method a list of the generator's instructions, and
 * turns them into class bytes through ASM only when saveToFile is called. saveToFile declares the
 * class, its source attribute, every field as public static and every method as static. It then
 * replays each method's instructions in order through addInstruction. addInstruction maps the
 * listing's operation name to an ASM opcode by reflection and picks the visitor call from the
 * shape of that name. Labels live in a map per method, so a jump may name a label before the
 * instruction that carries it is written.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * A Java class file built from the instructions of the JVM generator, the same ones that it
 * prints to the .j listing. The bytes are written by the ASM library.
 */
class JVMClassFile
{
    /**
     * A static field of the class.
     */
    static class Field
    {
        public String name;
        public String descriptor;
        
        public Field(String name, String descriptor)
        {
            this.name       = name;
            this.descriptor = descriptor;
        }
    }
    
    
    /**
     * A static method of the class: main is public, the program's functions private.
     */
    static class Method
    {
        public String name;
        public String descriptor;
        
        /**
         * The limits the generator counted. The writer computes the exact ones itself, since a
         * float takes two slots where the generator counts one.
         */
        public int maxStack;
        public int maxLocals;
        
        /**
         * Holds CodeGenerator.Instruction objects in the order they were added, and saveToFile
         * writes them in that same order, so this order is the bytecode order.
         */
        private Vector instructions = new Vector();
        
        public Method(String name, String descriptor)
        {
            this.name       = name;
            this.descriptor = descriptor;
        }
        
        public void addInstruction(CodeGenerator.Instruction instruction)
        {
            instructions.add(instruction);
        }
    }
    
    
    /**
     * The source file, named in the class file's SourceFile attribute.
     */
    public String source;
    
    private String className;
    private Vector fields = new Vector();
    private Vector methods = new Vector();
    
    
    public JVMClassFile(String className)
    {
        this.className = className;
    }
    
    
    /**
     * Adds the field unless the class has one of the same name and descriptor already, and says
     * whether it did.
     */
    public boolean addField(Field field)
    {
        // A linear scan. A field with the same name but a different descriptor is still added.
        for (int i = 0; i < fields.size(); i++)
        {
            Field other = (Field)fields.elementAt(i);
            if (other.name.equals(field.name) && other.descriptor.equals(field.descriptor))
                return false;
        }
        // Vector.add always returns true, so the result is false only for a duplicate.
        return fields.add(field);
    }
    
    
    public void addMethod(Method method)
    {
        methods.add(method);
    }
    
    
    /**
     * Whether the operation's parameters name a method, printed as owner/name(args)result,
     * rather than a field, printed as owner/name type.
     */
    public static boolean isMethodRef(String op)
    {
        return op.startsWith("invoke");
    }
    
    
    /**
     * Writes the class file. Its version, Java 5, needs no stack map frames, which the generator
     * does not give.
     */
    public void saveToFile(String filename) throws IOException
    {
        // With COMPUTE_MAXS, ASM works out the stack and local limits itself, so the counts passed
        // to visitMaxs below do not decide the written limits.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className, null, "java/lang/Object", null);
        if (source != null)
            writer.visitSource(source, null);
        
        for (int i = 0; i < fields.size(); i++)
        {
            Field field = (Field)fields.elementAt(i);
            writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, field.name, field.descriptor, null, null).visitEnd();
        }
        
        for (int i = 0; i < methods.size(); i++)
        {
            Method method = (Method)methods.elementAt(i);
            // Only a method named exactly main is public; every other method is private to the
            // class.
            int access = Opcodes.ACC_STATIC | (method.name.equals("main") ? Opcodes.ACC_PUBLIC : Opcodes.ACC_PRIVATE);
            MethodVisitor code = writer.visitMethod(access, method.name, method.descriptor, null, null);
            code.visitCode();
            // A fresh map for each method, so a label name reused in another method gets a new
            // Label rather than one placed in other code.
            HashMap labels = new HashMap();
            for (int j = 0; j < method.instructions.size(); j++)
                addInstruction(code, (CodeGenerator.Instruction)method.instructions.elementAt(j), labels);
            code.visitMaxs(method.maxStack, method.maxLocals);
            code.visitEnd();
        }
        
        writer.visitEnd();
        // Nothing is written until the whole class is built, and the stream is closed in finally
        // even when the write fails.
        FileOutputStream output = new FileOutputStream(filename);
        try
        {
            output.write(writer.toByteArray());
        }
        finally
        {
            output.close();
        }
    }
    
    
    /**
     * Writes one instruction, after its label and line number if it has them. Operations are
     * named as in the listing, e.g. iload, if_icmpeq, invokestatic.
     */
    private void addInstruction(MethodVisitor code, CodeGenerator.Instruction instruction, HashMap labels)
    {
        // The label is placed before the line-number marker and the operation, so a jump to it
        // lands on this instruction.
        if (instruction.label != null)
            code.visitLabel(label(instruction.label, labels));
        // A negative lineNumber means none; otherwise an unnamed Label marks the instruction's
        // start for the line-number entry.
        if (instruction.lineNumber >= 0)
        {
            Label line = new Label();
            code.visitLabel(line);
            code.visitLineNumber(instruction.lineNumber, line);
        }
        
        String op = instruction.op;
        String[] params = instruction.params;
        int opcode;
        try
        {
            // The upper-cased name must be a public int field of Opcodes, e.g. iload becomes
            // ILOAD. Any other name fails the lookup and is reported as IllegalArgumentException
            // naming the operation.
            opcode = Opcodes.class.getField(op.toUpperCase()).getInt(null);
        }
        catch (Exception exception)
        {
            throw new IllegalArgumentException("Unknown JVM operation " + op);
        }
        
        // The order of the tests matters: invokestatic ends in static but is caught first as a
        // method reference, and so only getstatic-like names reach the field branch. The load and
        // store forms take one slot number, e.g. "iload 2", and operations without operands, such
        // as iadd, end in visitInsn.
        if (op.equals("goto") || op.startsWith("if"))
            code.visitJumpInsn(opcode, label(params[0], labels));
        else if (isMethodRef(op))
            code.visitMethodInsn(opcode, params[0], params[1], params[2], false);
        else if (op.endsWith("static"))
            code.visitFieldInsn(opcode, params[0], params[1], params[2]);
        else if (op.matches("[ida](load|store)"))
            code.visitVarInsn(opcode, Integer.parseInt(params[0]));
        else if (op.equals("newarray"))
            code.visitIntInsn(opcode, Integer.parseInt(params[0]));
        else if (op.equals("anewarray"))
            code.visitTypeInsn(opcode, params[0]);
        else if (op.equals("ldc"))
        {
            // Strings come quoted, and floats (doubles) with a leading F.
            if (params[0].charAt(0) == '"')
                code.visitLdcInsn(params[0].substring(1, params[0].length() - 1));
            else if (params[0].charAt(0) == 'F')
                code.visitLdcInsn(Double.valueOf(params[0].substring(1)));
            else
                code.visitLdcInsn(Integer.valueOf(params[0]));
        }
        else
            code.visitInsn(opcode);
    }
    
    
    /**
     * Returns one Label for every use of a name within a method, creating it on first use, whether
     * that use is the jump or the labelled instruction.
     */
    private Label label(String name, HashMap labels)
    {
        if (!labels.containsKey(name))
            labels.put(name, new Label());
        return (Label)labels.get(name);
    }
}
