/*
 * Tests the Java type hashing settings on class files generated with ASM. thing emits a public
 * class Thing in a given package, implementing Runnable, with a private field of its own type and
 * a run method that reads it, tagged with a chosen source line. hashJavaTypes adds whole-class
 * bytecode and signature hashes and hashJavaTypeMembers adds per-type, per-field and per-method
 * hashes, each in a package-qualified and a NOPKG_ form; the tests check which of them survive a
 * move to another package or another line.
 */
package app.dependency;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static app.dependency.ScanFixture.find;
import static app.dependency.ScanFixture.scan;
import static app.dependency.ScanFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class JavaTypeHashTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A class with a field and a method that uses it, compiled as if at the given line. */
    private static byte[] thing(String packagePath, int line) {
        // packagePath must end with a slash; com/acme/ gives the internal name com/acme/Thing.
        String name = packagePath + "Thing";
        // COMPUTE_MAXS makes ASM work out maximum stack and local sizes itself.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", new String[]{"java/lang/Runnable"});
        // The field's type is the class itself, so its descriptor contains the package and changes
        // when the class is relocated.
        writer.visitField(Opcodes.ACC_PRIVATE, "next", "L" + name + ";", null, null).visitEnd();
        MethodVisitor run = writer.visitMethod(Opcodes.ACC_PUBLIC, "run", "()V", null, null);
        run.visitCode();
        Label start = new Label();
        run.visitLabel(start);
        // The line-number entry is all that differs between Thing and Moved, so the bytecode hash
        // must not depend on it.
        run.visitLineNumber(line, start);
        run.visitVarInsn(Opcodes.ALOAD, 0);
        // GETFIELD names its owner class, which puts the package into the method body as well.
        run.visitFieldInsn(Opcodes.GETFIELD, name, "next", "L" + name + ";");
        run.visitInsn(Opcodes.POP);
        run.visitInsn(Opcodes.RETURN);
        run.visitMaxs(0, 0);
        run.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    /**
     * Scans root with the given settings and returns the hash map of the item at path.
     */
    private Map<HashType, List<String>> hashesOf(File root, String path, String... settings) {
        return find(scan(root, settings).getItems(), path).getHashes();
    }

    @Test
    public void hashJavaTypesGivesBytecodeAndSignatureHashes() throws Exception {
        File root = temp.newFolder("p");
        write(root, "Thing.class", thing("com/acme/", 1));
        write(root, "a.txt", "not a class");

        Map<HashType, List<String>> hashes = hashesOf(root, "p/Thing.class", "hashJavaTypes=true");

        // Four hashes for the class: bytecode and signature, each with and without package names.
        assertEquals(EnumSet.of(HashType.BYTECODE, HashType.SIGNATURE, HashType.NOPKG_BYTECODE,
                HashType.NOPKG_SIGNATURE), hashes.keySet());
        assertEquals(40, hashes.get(HashType.BYTECODE).get(0).length());
        // A non-class file gets no type hashes, and hashFiles=false turns type hashes off as well.
        assertTrue(hashesOf(root, "p/a.txt", "hashJavaTypes=true").isEmpty());
        assertTrue(hashesOf(root, "p/Thing.class", "hashJavaTypes=true", "hashFiles=false").isEmpty());
    }

    @Test
    public void hashJavaTypeMembersGivesAHashForEachMember() throws Exception {
        File root = temp.newFolder("p");
        write(root, "Thing.class", thing("com/acme/", 1));

        Map<HashType, List<String>> hashes = hashesOf(root, "p/Thing.class", "hashJavaTypeMembers=true");

        assertEquals(EnumSet.of(HashType.TYPE, HashType.FIELD, HashType.METHOD, HashType.METHOD_SIGNATURE,
                HashType.NOPKG_TYPE, HashType.NOPKG_FIELD, HashType.NOPKG_METHOD, HashType.NOPKG_METHOD_SIGNATURE),
                hashes.keySet());
        // thing declares one field and, having no constructor, only the run method, so each member
        // kind has one hash.
        assertEquals(1, hashes.get(HashType.FIELD).size());
        assertEquals(1, hashes.get(HashType.METHOD).size());
        assertEquals(1, hashes.get(HashType.NOPKG_METHOD_SIGNATURE).size());
    }

    @Test
    public void aRelocatedCopySharesOnlyTheNoPackageHashes() throws Exception {
        File root = temp.newFolder("p");
        write(root, "Thing.class", thing("com/acme/", 1));
        write(root, "shaded/Thing.class", thing("shaded/com/acme/", 20));
        write(root, "Moved.class", thing("com/acme/", 20));

        FileInfo info = scan(root, "hashJavaTypes=true", "hashJavaTypeMembers=true");

        Map<HashType, List<String>> original = find(info.getItems(), "p/Thing.class").getHashes();
        Map<HashType, List<String>> relocated = find(info.getItems(), "p/shaded/Thing.class").getHashes();
        for (HashType type : original.keySet()) {
            // Only NOPKG_ hashes and METHOD_SIGNATURE match across packages; run's signature ()V
            // names no package at all.
            if (type.name().startsWith("NOPKG_") || type == HashType.METHOD_SIGNATURE) {
                assertEquals(type.name(), original.get(type), relocated.get(type));
            } else {
                assertNotEquals(type.name(), original.get(type), relocated.get(type));
            }
        }
        assertEquals("other line numbers hash the same", original.get(HashType.BYTECODE),
                find(info.getItems(), "p/Moved.class").getHashes().get(HashType.BYTECODE));
    }

    @Test
    public void aClassFileThatCannotBeReadIsReported() throws Exception {
        File root = temp.newFolder("p");
        write(root, "Broken.class", "no class");

        FileInfo info = scan(root, "hashJavaTypes=true");

        ScanResult broken = find(info.getItems(), "p/Broken.class");
        // A .class file whose bytes cannot be read as a class gets an error, no SHA-1, and counts
        // as inaccessible.
        assertTrue(broken.getError().startsWith("Could not read metadata of p/Broken.class"));
        assertNull(broken.getSha1());
        assertEquals(1, info.getSummary().getInaccessibleFiles());
    }
}
